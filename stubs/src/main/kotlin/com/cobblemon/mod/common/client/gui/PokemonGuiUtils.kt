// Stand-in for Cobblemon 1.5.2's GUI Pokémon drawing: poses the species' model for its profile; the
// drawing itself (a renderer) is not rebuilt.
package com.cobblemon.mod.common.client.gui

import com.cobblemon.mod.common.client.render.models.blockbench.PoseableEntityState
import com.cobblemon.mod.common.client.render.models.blockbench.repository.PokemonModelRepository
import com.cobblemon.mod.common.entity.PoseType
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity
import com.mojang.blaze3d.vertex.PoseStack
import net.minecraft.resources.ResourceLocation
import org.joml.Quaternionf

fun drawProfilePokemon(
    species: ResourceLocation,
    aspects: Set<String>,
    matrixStack: PoseStack,
    rotation: Quaternionf,
    state: PoseableEntityState<PokemonEntity>?,
    partialTicks: Float,
    scale: Float,
) {
    val model = PokemonModelRepository.getPoser(species, aspects)
    state?.partialTicks = partialTicks
    model.setupAnimStateless(PoseType.PROFILE)
}
