package com.dalmedex.cobblemonmodelsbackport.mixin

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.dalmedex.cobblemonmodelsbackport.diagnostics.PackCompatibilityReport
import com.dalmedex.cobblemonmodelsbackport.json.PoserJsonNormalizer
import org.spongepowered.asm.mixin.Mixin
import org.spongepowered.asm.mixin.injection.At
import org.spongepowered.asm.mixin.injection.ModifyVariable

/**
 * Capa de compatibilidad de JSON: normaliza el JSON de cada pose con [PoserJsonNormalizer] antes de
 * que el PoseAdapter de Cobblemon lo deserialice, y registra el resultado en el reporte de
 * compatibilidad.
 */
@Mixin(targets = ["com.cobblemon.mod.common.client.render.models.blockbench.pokemon.JsonPokemonPoseableModel\$PoseAdapter"])
abstract class PoserLoadingMixin {

    /**
     * HEAD with argsOnly replaces the json argument before the original deserialize reads it.
     */
    @ModifyVariable(
        method = ["deserialize(Lcom/google/gson/JsonElement;Ljava/lang/reflect/Type;Lcom/google/gson/JsonDeserializationContext;)" +
                "Lcom/cobblemon/mod/common/client/render/models/blockbench/pose/Pose;"],
        at = At("HEAD"),
        argsOnly = true
    )
    private fun normalizePoseJson(json: JsonElement): JsonElement {
        // Arrays, primitives and JsonNull pass through unchanged.
        if (json !is JsonObject) return json

        val result = PoserJsonNormalizer.normalizePose(json)
        // Gson's JsonObject hashCode depends on content, so poses with the same content share one
        // report key.
        PackCompatibilityReport.record(json.hashCode().toString(), result)
        return result.json
    }
}
