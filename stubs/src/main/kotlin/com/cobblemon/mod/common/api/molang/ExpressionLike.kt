// Stand-in for Cobblemon 1.5.2's ExpressionLike: only the members this project calls.
package com.cobblemon.mod.common.api.molang

import com.bedrockk.molang.runtime.MoLangRuntime
import com.bedrockk.molang.runtime.value.MoValue

interface ExpressionLike {
    fun resolve(runtime: MoLangRuntime): MoValue
}
