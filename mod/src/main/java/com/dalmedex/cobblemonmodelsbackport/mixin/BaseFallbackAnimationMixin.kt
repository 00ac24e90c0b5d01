package com.dalmedex.cobblemonmodelsbackport.mixin

import com.dalmedex.cobblemonmodelsbackport.fallback.BaseFallback
import com.dalmedex.cobblemonmodelsbackport.fallback.FallbackKind
import org.spongepowered.asm.mixin.Mixin
import org.spongepowered.asm.mixin.injection.At
import org.spongepowered.asm.mixin.injection.Redirect

/**
 * Hace pasar las animaciones que carga `BedrockAnimationRepository` por el
 * filtro de fallback de [BaseFallback].
 */
@Mixin(targets = ["com.cobblemon.mod.common.client.render.models.blockbench.bedrock.animation.BedrockAnimationRepository"])
public abstract class BaseFallbackAnimationMixin {

    /**
     * ordinal = 0 redirects only the first entrySet call in loadAnimations; later calls see the
     * unfiltered map.
     *
     * The loop walks the filtered set instead of the map's own entries.
     */
    @Redirect(
        method = ["loadAnimations"],
        at = At(value = "INVOKE", target = "Ljava/util/Map;entrySet()Ljava/util/Set;", ordinal = 0),
    )
    private fun cobblemonmodelsbackport_fallbackAnimations(
        map: MutableMap<Any, Any>,
    ): Set<Map.Entry<Any, Any>> =
        BaseFallback.filter(FallbackKind.ANIMATION, map)
}
