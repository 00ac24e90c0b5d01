// Stand-in for Cobblemon 1.5.2's BedrockAnimationAdapter: reads one animation of an .animation.json in
// the 1.5.2 shape. Effect frames must be objects (or arrays of objects) with an `effect`.
package com.cobblemon.mod.common.client.render.models.blockbench.bedrock.animation

import com.cobblemon.mod.common.util.asExpressionLike
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.lang.reflect.Type
import java.util.TreeMap

object BedrockAnimationAdapter : JsonDeserializer<BedrockAnimation> {
    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): BedrockAnimation {
        val animation = json.asJsonObject
        val effects = ArrayList<BedrockEffectKeyframe>()
        for ((key, type) in listOf("particle_effects" to "particle", "sound_effects" to "sound")) {
            val timeline = animation.getAsJsonObject(key) ?: continue
            for ((time, frame) in timeline.entrySet()) {
                val entries = if (frame.isJsonArray) frame.asJsonArray.toList() else listOf(frame)
                entries.map { it.asJsonObject }.forEach {
                    effects.add(BedrockEffectKeyframe(time.toDouble(), type, it.get("effect").asString, it.get("locator")?.asString))
                }
            }
        }
        val bones = animation.getAsJsonObject("bones")?.entrySet()?.associate { (bone, timeline) ->
            val channels = timeline.asJsonObject
            bone to BedrockBoneTimeline(channels.get("rotation")?.let(::keyframes), channels.get("position")?.let(::keyframes))
        } ?: emptyMap()
        return BedrockAnimation(
            animation.get("loop")?.asBoolean ?: false,
            animation.get("animation_length")?.asDouble ?: 0.0,
            effects,
            bones,
        )
    }

    /** `[x, y, z]`, or `{"<seconds>": [x, y, z] | {"post": [x, y, z]}}`. */
    private fun keyframes(channel: JsonElement): BedrockKeyframes {
        val frames = TreeMap<Double, List<com.cobblemon.mod.common.api.molang.ExpressionLike>>()
        if (channel.isJsonArray) {
            frames[0.0] = vector(channel)
        } else {
            for ((time, value) in channel.asJsonObject.entrySet()) {
                // A keyframe object gives only its post vector here, and its pre value and any
                // lerp_mode are dropped, so every span is linear; Cobblemon instead keeps pre and
                // post as a jump keyframe and supports catmullrom smoothing.
                frames[time.toDouble()] = vector(if (value.isJsonObject) (value as JsonObject).get("post") else value)
            }
        }
        return BedrockKeyframes(frames)
    }

    private fun vector(value: JsonElement) = value.asJsonArray.map { it.asString.asExpressionLike() }
}
