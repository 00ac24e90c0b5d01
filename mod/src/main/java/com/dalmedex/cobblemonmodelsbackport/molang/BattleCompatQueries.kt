/*
 * Adds a query named "failed" that always returns false to a MoLang query struct, at most once per
 * struct, and logs only the first registration.
 */
package com.dalmedex.cobblemonmodelsbackport.molang

import com.bedrockk.molang.runtime.struct.QueryStruct
import com.bedrockk.molang.runtime.value.DoubleValue
import com.dalmedex.cobblemonmodelsbackport.CobblemonModelsBackport
import java.util.concurrent.atomic.AtomicBoolean

object BattleCompatQueries {
    fun install(struct: QueryStruct) {
        // An existing "failed" function is left in place, so repeated calls on the same struct, or
        // a struct that already defines it, are not overwritten.
        if (struct.functions.containsKey(FAILED)) return
        struct.addFunction(FAILED) { DoubleValue(false) }
        // compareAndSet keeps this to a single info line across all structs and threads.
        if (loggedOnce.compareAndSet(false, true)) {
            CobblemonModelsBackport.LOGGER.info(
                "[{}] Registrada la query de batalla faltante 'q.{}' (siempre falso). Sin ella, los action_effects de Cobblemon 1.8 que la usan (protect, reflect, lightscreen, horndrill) abortan su timeline a medias y dejan el hold 'effects' sin soltar, colgando el turno.",
                "Futurepack Enabler",
                FAILED,
            )
        }
    }

    private val loggedOnce = AtomicBoolean(false)
    private const val FAILED = "failed"
}
