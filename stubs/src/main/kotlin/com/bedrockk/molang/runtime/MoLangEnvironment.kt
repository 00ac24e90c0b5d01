// Stand-in for the bedrockk Molang runtime used by Cobblemon 1.5.2: only the members this project calls.
package com.bedrockk.molang.runtime

import com.bedrockk.molang.runtime.struct.MoStruct
import com.bedrockk.molang.runtime.struct.QueryStruct
import com.bedrockk.molang.runtime.struct.VariableStruct

class MoLangEnvironment {
    val structs: HashMap<String, MoStruct> = hashMapOf(
        "query" to QueryStruct(hashMapOf()),
        "variable" to VariableStruct(),
        "context" to VariableStruct(),
    )
}
