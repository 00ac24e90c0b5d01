package com.dalmedex.cobblemonmodelsbackport.mixin

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.dalmedex.cobblemonmodelsbackport.diagnostics.PackCompatibilityReport
import com.dalmedex.cobblemonmodelsbackport.json.BehaviourNumericFieldJsonNormalizer
import org.spongepowered.asm.mixin.Mixin
import org.spongepowered.asm.mixin.injection.At
import org.spongepowered.asm.mixin.injection.ModifyVariable

/**
 * Capa de compatibilidad del JSON de SpeciesAdditions: normaliza los campos numéricos de behaviour
 * de cada parámetro con [BehaviourNumericFieldJsonNormalizer] antes de que se deserialice, y
 * registra el resultado en el reporte de compatibilidad, con el `target` como sujeto cuando lo hay.
 */
@Mixin(targets = [
    "com.cobblemon.mod.common.pokemon.SpeciesAdditions\$AdditionParameterAdapter"
])
abstract class SpeciesAdditionsBehaviourNormalizerMixin {

    @ModifyVariable(
        method = ["deserialize(Lcom/google/gson/JsonElement;Ljava/lang/reflect/Type;" +
            "Lcom/google/gson/JsonDeserializationContext;)Lcom/cobblemon/mod/common/pokemon/" +
            "SpeciesAdditions\$AdditionParameter;"],
        at = At("HEAD"),
        argsOnly = true
    )
    private fun cobblemonmodelsbackport_normalizeAdditionBehaviour(json: JsonElement): JsonElement {
        // Only JsonObject roots are normalized; everything else reaches the original deserializer
        // untouched.
        if (json !is JsonObject) return json
        val result = BehaviourNumericFieldJsonNormalizer.normalizeAdditionRoot(json)
        // Only a primitive target is used as the subject. If it is missing, an object or an array,
        // the content hash is used instead.
        val subject = json.get("target")?.takeIf { it.isJsonPrimitive }?.asString ?: json.hashCode().toString()
        PackCompatibilityReport.record(subject, result)
        return result.json
    }
}
