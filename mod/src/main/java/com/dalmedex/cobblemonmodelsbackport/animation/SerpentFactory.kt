package com.dalmedex.cobblemonmodelsbackport.animation

import com.cobblemon.mod.common.api.molang.ObjectValue
import com.cobblemon.mod.common.client.render.models.blockbench.PoseableEntityModel
import com.cobblemon.mod.common.util.getDoubleOrNull
import com.cobblemon.mod.common.util.getStringOrNull
import com.dalmedex.cobblemonmodelsbackport.CobblemonModelsBackport
import java.util.concurrent.atomic.AtomicBoolean
import net.minecraft.world.entity.Entity

/**
 * Registra `q.serpent` como una "Molang function" en las funciones del PoseableEntityModel.
 * La función construye un [SerpentSpec] con sus parámetros y devuelve una [SerpentAnimation]
 * envuelta en un [ObjectValue].
 */
object SerpentFactory {
    /** Nombre de la función. `q.serpent(...)` queda disponible dentro de las animaciones. */
    const val FUNCTION_NAME = "serpent"

    /**
     * Shared by every model, so the message is logged once per process even though register runs
     * for each model.
     */
    private val loggedOnce = AtomicBoolean(false)

    /**
     * Registra `q.serpent` en el modelo si aún no está. El registro se anuncia en el log una sola vez.
     *
     * @param model el modelo del pokémon en cuyas funciones se registra `q.serpent`.
     */
    fun register(model: PoseableEntityModel<Entity>) {
        val functions = model.functions
        // Calling register again on the same model does nothing, so the first closure stays
        // registered.
        if (!functions.functions.containsKey(FUNCTION_NAME)) {
            // Missing or non-numeric arguments fall back to the defaults. The three weights are
            // clamped to 0..1, but maxTurnDeg is passed through unclamped.
            functions.addFunction(FUNCTION_NAME) { params ->
                val serpent = SerpentSpec(
                    bones = params.getStringOrNull(0) ?: "seg",
                    lengths = params.getStringOrNull(1) ?: "auto",
                    root = params.getStringOrNull(2) ?: "body",
                    moveWeight = (params.getDoubleOrNull(3) ?: 1.0).coerceIn(0.0, 1.0),
                    maxTurnDeg = params.getDoubleOrNull(4) ?: 30.0,
                    keep = (params.getDoubleOrNull(5) ?: 0.0).coerceIn(0.0, 1.0),
                    pitchWeight = (params.getDoubleOrNull(6) ?: 1.0).coerceIn(0.0, 1.0),
                )
                // Every evaluation builds a new SerpentAnimation bound to this model.
                ObjectValue(SerpentAnimation(model, serpent))
            }
            // compareAndSet lets exactly one caller log, even when several models register at the
            // same time.
            if (loggedOnce.compareAndSet(false, true)) {
                CobblemonModelsBackport.LOGGER.info(
                    "[{}] q.serpent registrado: los cuerpos largos pueden seguir el camino de la cabeza",
                    "Futurepack Enabler"
                )
            }
        }
    }
}
