// Stand-in for Cobblemon 1.5.2's JsonPokemonPoseableModel: a Pokémon model made from a geometry and a
// poser JSON (`rootBone`, `poses`), each pose read by PoseAdapter in the 1.5.2 shape.
package com.cobblemon.mod.common.client.render.models.blockbench.pokemon

import com.bedrockk.molang.runtime.MoLangRuntime
import com.cobblemon.mod.common.client.render.models.blockbench.PoseableEntityModel
import com.cobblemon.mod.common.client.render.models.blockbench.animation.StatelessAnimation
import com.cobblemon.mod.common.client.render.models.blockbench.pose.Pose
import com.cobblemon.mod.common.entity.PoseType
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity
import com.cobblemon.mod.common.util.asExpressionLike
import com.cobblemon.mod.common.util.resolveObject
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.lang.reflect.Type
import net.minecraft.client.model.geom.ModelPart

class JsonPokemonPoseableModel(root: ModelPart, rootBone: String) : PoseableEntityModel<PokemonEntity>() {
    init {
        rootPart = registerChildWithAllChildren(root, rootBone)
    }

    /** Reads a pose; its animations are Molang evaluated against the model's functions. */
    class PoseAdapter(private val model: JsonPokemonPoseableModel) : JsonDeserializer<Pose> {
        override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): Pose {
            val pose = json.asJsonObject
            val runtime = MoLangRuntime()
            runtime.environment.structs["query"] = model.functions
            // Quirks listed in a pose are not read here, whereas Cobblemon's adapter builds them
            // into the pose.
            return Pose(
                pose.get("poseName").asString,
                pose.getAsJsonArray("poseTypes")?.map { PoseType.valueOf(it.asString.uppercase()) }?.toSet() ?: emptySet(),
                CONDITIONS.filter { pose.has(it) }.associateWith { pose.get(it).asBoolean },
                pose.getAsJsonArray("transitions")?.map {
                    val transition = it.asJsonObject
                    Pose.Transition(transition.get("from").asString, transition.get("to").asString, transition.get("animation").asString)
                } ?: emptyList(),
                pose.getAsJsonArray("animations")?.map {
                    runtime.resolveObject(it.asString.asExpressionLike()).obj as StatelessAnimation<*, *>
                } ?: emptyList(),
            )
        }

        private companion object {
            val CONDITIONS = listOf("isBattle", "isTouchingWater", "isTouchingWaterOrRain", "isSubmergedInWater", "isStandingOnRedSand", "isStandingOnSand")
        }
    }

    companion object {
        /**
         * Only rootBone and poses are read from the poser, whereas Cobblemon's model also takes
         * fields such as head, portraitScale and profileScale, which are ignored here.
         */
        fun from(poser: JsonObject, root: ModelPart): JsonPokemonPoseableModel {
            val rootBone = poser.get("rootBone")?.asString ?: (root.children.keys.firstOrNull() ?: "root")
            val model = JsonPokemonPoseableModel(root, rootBone)
            val gson = GsonBuilder().registerTypeAdapter(Pose::class.java, PoseAdapter(model)).create()
            poser.getAsJsonObject("poses")?.entrySet()?.forEach { (name, pose) ->
                model.poses[name] = gson.fromJson(pose, Pose::class.java)
            }
            return model
        }
    }
}
