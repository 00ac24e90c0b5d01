/*
 * Hooks Cobblemon's ActionEffectKeyframeAdapter.deserialize before its body runs. JSON objects are
 * passed through ActionEffectKeyframeJsonNormalizer, the outcome is recorded in
 * PackCompatibilityReport, and deserialization continues on the normalized JSON.
 */
package com.dalmedex.cobblemonmodelsbackport.mixin

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.dalmedex.cobblemonmodelsbackport.diagnostics.PackCompatibilityReport
import com.dalmedex.cobblemonmodelsbackport.json.ActionEffectKeyframeJsonNormalizer
import org.spongepowered.asm.mixin.Mixin
import org.spongepowered.asm.mixin.injection.At
import org.spongepowered.asm.mixin.injection.ModifyVariable

@Mixin(targets = ["com.cobblemon.mod.common.util.adapters.ActionEffectKeyframeAdapter"])
public abstract class ActionEffectKeyframeNormalizerMixin {

    /**
     * HEAD injection with argsOnly lets the function below replace the incoming JsonElement
     * parameter before deserialize reads it.
     */
    @ModifyVariable(
        method = ["deserialize(Lcom/google/gson/JsonElement;Ljava/lang/reflect/Type;Lcom/google/gson/JsonDeserializationContext;)Lcom/cobblemon/mod/common/api/moves/animations/keyframes/ActionEffectKeyframe;"],
        at = At("HEAD"),
        argsOnly = true,
    )
    private fun cobblemonmodelsbackport_normalizeActionEffectKeyframe(json: JsonElement): JsonElement {
        // Arrays, primitives and JSON null come back as they are, so only objects are normalized
        // or reported.
        if (json !is JsonObject) return json
        val result = ActionEffectKeyframeJsonNormalizer.normalize(json)
        // `json.hashCode()` como identificador de la entrada en el informe.
        PackCompatibilityReport.record(json.hashCode().toString(), result)
        return result.json
    }
}
