// Stand-in for Cobblemon 1.5.2's VaryingRenderableResolver: a species' variations (aspects -> poser,
// model, texture) and, once initialized, the model made for each.
package com.cobblemon.mod.common.client.render

import com.cobblemon.mod.common.client.render.models.blockbench.PoseableEntityModel
import com.cobblemon.mod.common.client.render.models.blockbench.TexturedModel
import com.cobblemon.mod.common.client.render.models.blockbench.pokemon.JsonPokemonPoseableModel
import com.google.gson.JsonObject
import net.minecraft.resources.ResourceLocation

class VaryingRenderableResolver(val species: ResourceLocation, val variations: MutableList<ModelAssetVariation>) {
    class ModelAssetVariation(val aspects: Set<String>, val poser: ResourceLocation, val model: ResourceLocation, val texture: String?)

    val models = LinkedHashMap<ModelAssetVariation, PoseableEntityModel<*>>()

    fun initialize(texturedModels: Map<ResourceLocation, TexturedModel>, posers: Map<ResourceLocation, JsonObject>) {
        models.clear()
        for (variation in variations) {
            val model = texturedModels[variation.model] ?: throw IllegalStateException("Unknown model ${variation.model} for $species")
            val poser = posers[variation.poser] ?: throw IllegalStateException("Unknown poser ${variation.poser} for $species")
            models[variation] = JsonPokemonPoseableModel.from(poser, model.create())
        }
    }

    companion object {
        fun from(json: JsonObject): VaryingRenderableResolver {
            val species = location(json.get("species").asString)
            val variations = json.getAsJsonArray("variations").map {
                val variation = it.asJsonObject
                ModelAssetVariation(
                    variation.getAsJsonArray("aspects")?.map { aspect -> aspect.asString }?.toSet() ?: emptySet(),
                    location(variation.get("poser").asString),
                    location(variation.get("model").asString),
                    variation.get("texture")?.asString,
                )
            }
            return VaryingRenderableResolver(species, variations.toMutableList())
        }

        private fun location(text: String) =
            if (':' in text) ResourceLocation(text.substringBefore(':'), text.substringAfter(':')) else ResourceLocation("cobblemon", text)
    }
}
