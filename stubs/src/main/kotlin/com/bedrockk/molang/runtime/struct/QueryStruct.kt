// Stand-in for the bedrockk Molang runtime used by Cobblemon 1.5.2: only the members this project calls.
package com.bedrockk.molang.runtime.struct

import com.bedrockk.molang.runtime.MoParams
import com.bedrockk.molang.runtime.value.MoValue
import java.util.function.Function

open class QueryStruct(val functions: HashMap<String, Function<MoParams, Any>>) : MoStruct {
    fun addFunction(name: String, function: Function<MoParams, Any>): QueryStruct {
        functions[name] = function
        return this
    }

    override fun get(key: String, params: MoParams): MoValue {
        val function = functions[key] ?: throw IllegalStateException("unknown query function '$key'")
        return MoValue.of(function.apply(params))
    }

    override fun set(key: String, value: MoValue) {
        throw UnsupportedOperationException("cannot assign '$key' on a query struct")
    }
}
