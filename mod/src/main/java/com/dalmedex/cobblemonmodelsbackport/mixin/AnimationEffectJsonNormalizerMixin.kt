/*
 * Runs every JSON object given to Cobblemon's BedrockAnimationAdapter.deserialize through
 * AnimationEffectJsonNormalizer first. The result is logged to PackCompatibilityReport, and the
 * adapter then deserializes the JSON that the normalizer returned.
 */
package com.dalmedex.cobblemonmodelsbackport.mixin

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.dalmedex.cobblemonmodelsbackport.diagnostics.PackCompatibilityReport
import com.dalmedex.cobblemonmodelsbackport.json.AnimationEffectJsonNormalizer
import org.spongepowered.asm.mixin.Mixin
import org.spongepowered.asm.mixin.injection.At
import org.spongepowered.asm.mixin.injection.ModifyVariable

@Mixin(targets = ["com.cobblemon.mod.common.client.render.models.blockbench.bedrock.animation.BedrockAnimationAdapter"])
public abstract class AnimationEffectJsonNormalizerMixin {

    /**
     * Injecting at HEAD with argsOnly makes the returned element stand in for the first
     * deserialize argument for the rest of the method.
     */
    @ModifyVariable(
        method = ["deserialize(Lcom/google/gson/JsonElement;Ljava/lang/reflect/Type;Lcom/google/gson/JsonDeserializationContext;)Lcom/cobblemon/mod/common/client/render/models/blockbench/bedrock/animation/BedrockAnimation;"],
        at = At("HEAD"),
        argsOnly = true,
    )
    private fun cobblemonmodelsbackport_normalizeAnimationEffects(json: JsonElement): JsonElement {
        // Non-object input skips both normalization and the report entry.
        if (json !is JsonObject) return json
        val result = AnimationEffectJsonNormalizer.normalize(json)
        // `json.hashCode()` como identificador de la entrada en el informe.
        PackCompatibilityReport.record(json.hashCode().toString(), result)
        return result.json
    }
}
