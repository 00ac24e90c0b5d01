/*
 * Builds poseable models the way a reload would, from a geo string plus a poser made by
 * ReloadFixture.poser. It also puts animation clips straight into BedrockAnimationRepository
 * without a reload, and runs one animation frame of a model for an entity. Tests call animation
 * before model or frame so that q.bedrock references can find their clip.
 */
package com.dalmedex.cobblemonmodelsbackport

import com.cobblemon.mod.common.client.entity.PokemonClientDelegate
import com.cobblemon.mod.common.client.render.models.blockbench.TexturedModel
import com.cobblemon.mod.common.client.render.models.blockbench.bedrock.animation.BedrockAnimation
import com.cobblemon.mod.common.client.render.models.blockbench.bedrock.animation.BedrockAnimationAdapter
import com.cobblemon.mod.common.client.render.models.blockbench.bedrock.animation.BedrockAnimationRepository
import com.cobblemon.mod.common.client.render.models.blockbench.pokemon.JsonPokemonPoseableModel
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity
import com.google.gson.GsonBuilder
import com.google.gson.JsonParser

/** Models made the way Cobblemon makes them (geometry + poser), and frames rendered for an entity. */
object RenderFixture {
    /**
     * Gson is given Cobblemon's BedrockAnimationAdapter, so a clip's JSON is read the same way the
     * animation files are.
     */
    private val gson = GsonBuilder().registerTypeAdapter(BedrockAnimation::class.java, BedrockAnimationAdapter).create()

    fun model(geo: String, root: String, vararg animations: String): JsonPokemonPoseableModel =
        JsonPokemonPoseableModel.from(JsonParser.parseString(ReloadFixture.poser(root, *animations)).asJsonObject, TexturedModel.from(geo).create())

    /** Puts animation `animation.<group>.<name>` into the repository, from its JSON. */
    fun animation(group: String, name: String, json: String) {
        // Merging with the existing group keeps the other clips of that group. A clip with the
        // same key replaces the old one, since the right-hand pair of + wins.
        val animations = BedrockAnimationRepository.animationGroups[group].orEmpty() + ("animation.$group.$name" to gson.fromJson(json, BedrockAnimation::class.java))
        BedrockAnimationRepository.animationGroups[group] = animations
    }

    /**
     * Every other numeric argument is passed as 0; only ageInTicks is set by callers, who step it
     * to advance time.
     */
    fun frame(model: JsonPokemonPoseableModel, entity: PokemonEntity, ageInTicks: Float = 0f) =
        model.setupAnimStateful(entity, entity.delegate as PokemonClientDelegate, 0f, 0f, ageInTicks, 0f, 0f)
}
