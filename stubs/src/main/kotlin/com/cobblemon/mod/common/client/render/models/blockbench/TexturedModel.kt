// Stand-in for Cobblemon 1.5.2's TexturedModel: a bedrock geometry (.geo.json) whose bones become a
// fresh ModelPart tree each time a model is made from it (cubes and textures are not rebuilt).
package com.cobblemon.mod.common.client.render.models.blockbench

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import net.minecraft.client.model.geom.ModelPart
import net.minecraft.client.model.geom.PartPose

class TexturedModel private constructor(private val bones: List<JsonObject>) {
    /** The root part; the geometry's top-level bones are its children. */
    fun create(): ModelPart = part(null, emptyList())

    private fun part(parent: JsonObject?, parentPivot: List<Float>): ModelPart {
        val children = LinkedHashMap<String, ModelPart>()
        for (bone in bones.filter { it.get("parent")?.asString == parent?.get("name")?.asString }) {
            val pivot = floats(bone, "pivot")
            val rotation = floats(bone, "rotation").map { Math.toRadians(it.toDouble()).toFloat() }
            val child = part(bone, pivot)
            // Bedrock pivots are absolute with y up; Java parts are offsets from the parent with y down.
            val pose = if (parent == null) {
                PartPose.m_171423_(pivot[0], 24f - pivot[1], pivot[2], -rotation[0], -rotation[1], rotation[2])
            } else {
                PartPose.m_171423_(pivot[0] - parentPivot[0], parentPivot[1] - pivot[1], pivot[2] - parentPivot[2], -rotation[0], -rotation[1], rotation[2])
            }
            child.m_233560_(pose)
            child.m_171322_(pose)
            children[bone.get("name").asString] = child
        }
        return ModelPart(emptyList(), children)
    }

    private fun floats(bone: JsonObject, key: String) = bone.getAsJsonArray(key)?.map { it.asFloat } ?: listOf(0f, 0f, 0f)

    companion object {
        fun from(json: String): TexturedModel {
            val geometry = JsonParser.parseString(json.removePrefix("\uFEFF")).asJsonObject
                .getAsJsonArray("minecraft:geometry").first().asJsonObject
            return TexturedModel(geometry.getAsJsonArray("bones")?.map { it.asJsonObject } ?: emptyList())
        }
    }
}
