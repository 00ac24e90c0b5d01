package com.dalmedex.cobblemonmodelsbackport.mixin

import com.dalmedex.cobblemonmodelsbackport.fallback.BaseFallback
import com.dalmedex.cobblemonmodelsbackport.fallback.FallbackKind
import org.spongepowered.asm.mixin.Mixin
import org.spongepowered.asm.mixin.injection.At
import org.spongepowered.asm.mixin.injection.Redirect

/**
 * Hace pasar los modelos (.geo.json) que carga el repositorio de modelos de Cobblemon por el
 * filtro de fallback de [BaseFallback].
 */
@Mixin(targets = ["com.cobblemon.mod.common.client.render.models.blockbench.repository.VaryingModelRepository"])
public abstract class BaseFallbackModelMixin {

    @Redirect(
        method = ["registerModels"],
        at = At(value = "INVOKE", target = "Ljava/util/Map;entrySet()Ljava/util/Set;", ordinal = 0),
    )
    private fun cobblemonmodelsbackport_fallbackModels(
        map: MutableMap<Any, Any>,
    ): Set<Map.Entry<Any, Any>> =
        BaseFallback.filter(FallbackKind.MODEL, map)
}
