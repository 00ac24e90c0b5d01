// Stand-in for Cobblemon 1.5.2's ObjectValue: only the members this project calls.
package com.cobblemon.mod.common.api.molang

import com.bedrockk.molang.runtime.value.MoValue

class ObjectValue<T>(val obj: T) : MoValue {
    override fun value(): Any = obj as Any

    override fun asDouble(): Double = 0.0
}
