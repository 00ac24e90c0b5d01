// Stand-in for Cobblemon 1.5.2's MoLangFunctions: only the members this project calls.
package com.cobblemon.mod.common.api.molang

import com.bedrockk.molang.runtime.MoLangEnvironment
import com.bedrockk.molang.runtime.struct.QueryStruct
import com.bedrockk.molang.runtime.value.DoubleValue
import org.slf4j.LoggerFactory
import kotlin.random.Random

object MoLangFunctions {
    private val LOGGER = LoggerFactory.getLogger("Cobblemon")

    // Member extension without @JvmStatic: a Mixin targets addStandardFunctions(QueryStruct)QueryStruct on the instance.
    fun QueryStruct.addStandardFunctions(): QueryStruct {
        addFunction("print") { params ->
            LOGGER.info(params.getString(0))
            DoubleValue.ZERO
        }
        addFunction("random") { DoubleValue(Random.nextDouble()) }
        return this
    }

    fun MoLangEnvironment.getQueryStruct(): QueryStruct = structs["query"] as QueryStruct
}
