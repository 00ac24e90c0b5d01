// Stand-in for Cobblemon 1.5.2's ActionEffectKeyframeAdapter: reads a keyframe by its `type`, in the 1.5.2
// shape (a particle's `locator` is one name).
package com.cobblemon.mod.common.util.adapters

import com.cobblemon.mod.common.api.moves.animations.keyframes.ActionEffectKeyframe
import com.cobblemon.mod.common.api.moves.animations.keyframes.ParticleActionEffectKeyframe
import com.cobblemon.mod.common.api.moves.animations.keyframes.PauseActionEffectKeyframe
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type

object ActionEffectKeyframeAdapter : JsonDeserializer<ActionEffectKeyframe> {
    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): ActionEffectKeyframe {
        val keyframe = json.asJsonObject
        // Only particle and pause keyframes are read here, and any other type throws, whereas
        // Cobblemon's adapter also reads further keyframe types such as sound and animation.
        return when (val type = keyframe.get("type").asString) {
            "particle" -> ParticleActionEffectKeyframe(keyframe.get("effect").asString, keyframe.get("locator")?.asString ?: "root")
            "pause" -> PauseActionEffectKeyframe(keyframe.get("pause").asFloat)
            else -> throw IllegalArgumentException("Unknown action effect keyframe type $type")
        }
    }
}
