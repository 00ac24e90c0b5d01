// Stand-in for the bedrockk Molang runtime used by Cobblemon 1.5.2: only the members this project calls.
package com.bedrockk.molang.runtime.struct

import com.bedrockk.molang.runtime.MoParams
import com.bedrockk.molang.runtime.value.DoubleValue
import com.bedrockk.molang.runtime.value.MoValue

class VariableStruct(val map: HashMap<String, MoValue> = hashMapOf()) : MoStruct {
    override fun get(key: String, params: MoParams): MoValue = map[key] ?: DoubleValue.ZERO

    override fun set(key: String, value: MoValue) {
        map[key] = value
    }
}
