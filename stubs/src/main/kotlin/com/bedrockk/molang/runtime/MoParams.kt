// Stand-in for the bedrockk Molang runtime used by Cobblemon 1.5.2: only the members this project calls.
package com.bedrockk.molang.runtime

import com.bedrockk.molang.runtime.value.MoValue

class MoParams(val params: List<MoValue>) {
    fun get(index: Int): MoValue = params[index]

    fun contains(index: Int): Boolean = index < params.size

    fun getDouble(index: Int): Double = get(index).asDouble()

    fun getString(index: Int): String = get(index).asString()
}
