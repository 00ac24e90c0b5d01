// Stand-in for the bedrockk Molang runtime used by Cobblemon 1.5.2: only the members this project calls.
package com.bedrockk.molang.runtime.struct

import com.bedrockk.molang.runtime.MoParams
import com.bedrockk.molang.runtime.value.MoValue

interface MoStruct : MoValue {
    fun get(key: String, params: MoParams): MoValue

    fun set(key: String, value: MoValue)

    override fun value(): Any = this

    override fun asDouble(): Double = 0.0
}
