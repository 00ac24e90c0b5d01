package com.dalmedex.cobblemonmodelsbackport.mixin

import com.dalmedex.cobblemonmodelsbackport.CobblemonModelsBackport
import com.dalmedex.cobblemonmodelsbackport.diagnostics.PackCompatibilityReport
import org.spongepowered.asm.mixin.Mixin
import org.spongepowered.asm.mixin.injection.At
import org.spongepowered.asm.mixin.injection.Redirect

/**
 * Cuando `VaryingRenderableResolver.initialize` pide un modelo que no está en el mapa de modelos
 * cargados, se SUSTITUYE el faltante por el modelo base del mismo nombre (quitando sufijos `_...`)
 * o, en último caso, por cualquier modelo cargado, para que la carga no aborte. Ambos caminos
 * dejan una nota en el reporte de compatibilidad.
 */
@Mixin(targets = ["com.cobblemon.mod.common.client.render.VaryingRenderableResolver"])
abstract class MissingModelFallbackMixin {

    /**
     * This replaces every Map.get call inside initialize, not only the model lookup; keys that are
     * found still return their own value.
     */
    @Redirect(
        method = ["initialize"],
        at = At(
            value = "INVOKE",
            target = "Ljava/util/Map;get(Ljava/lang/Object;)Ljava/lang/Object;"
        )
    )
    private fun cobblemonmodelsbackport_fallbackForMissingModel(
        texturedModels: Map<Any?, Any?>,
        modelName: Any?
    ): Any? {
        // A key mapped to null is treated as missing.
        texturedModels[modelName]?.let { return it }
        // A null key returns null, the same as a plain miss.
        val requested = modelName?.toString() ?: return null

        // Se quitan sufijos `_...` uno a uno y se usa el primer modelo que exista con ese nombre.
        if (!requested.endsWith(".geo")) return null
        // Each loop drops the last `_` segment: "foo_bar_baz.geo" tries "foo_bar.geo", then
        // "foo.geo". Names without ".geo" have already returned null.
        var base = requested.dropLast(".geo".length)
        while (base.contains('_')) {
            base = base.substringBeforeLast('_')
            val substitute = "$base.geo"
            // Keys are compared through toString, so the entries are scanned instead of using get;
            // null values are skipped.
            texturedModels.entries.firstOrNull { it.value != null && it.key?.toString() == substitute }
                ?.let { match ->
                    val note = "modelo faltante '$requested' sustituido por '$substitute'"
                    CobblemonModelsBackport.LOGGER.warn(
                        "[{}] {} (la forma especial se vera como la forma base)",
                        "Futurepack Enabler", note
                    )
                    PackCompatibilityReport.recordNote(requested, note)
                    return match.value
                }
        }

        // Último recurso: cualquier modelo cargado del mapa, solo para no abortar la carga.
        texturedModels.entries.firstOrNull { it.value != null }?.let { anyValid ->
            val note = "modelo faltante '$requested' sin hermano; sustituido por '${anyValid.key}' " +
                "solo para no abortar la carga"
            // Which model is used depends on the map's iteration order.
            CobblemonModelsBackport.LOGGER.error("[{}] {}", "Futurepack Enabler", note)
            PackCompatibilityReport.recordNote(requested, note)
            return anyValid.value
        }
        CobblemonModelsBackport.LOGGER.error(
            "[{}] modelo faltante '{}' y no hay ningun modelo cargado para sustituirlo; " +
                "Cobblemon va a fallar al cargar este resolver",
            "Futurepack Enabler", requested
        )
        // Returns null, the same as the original get would.
        return null
    }
}
