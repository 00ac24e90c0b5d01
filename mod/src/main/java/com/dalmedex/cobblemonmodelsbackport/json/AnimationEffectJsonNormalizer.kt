/*
 * Rewrites the two effect timelines of an animation object in place and returns it with one note
 * per changed frame. A frame changes when its value is a bare string, or an array that contains at
 * least one. normalizeEntry returns null for frames that need no change, and normalizeTimeline
 * uses that null to decide whether to write back and report.
 */
package com.dalmedex.cobblemonmodelsbackport.json

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject

/**
 * Normalizes effect timeline shorthand where frames are written as bare strings:
 * `"80.0": "minecraft:crit"` becomes `"80.0": {"effect": "minecraft:crit"}`.
 *
 * The same transform is applied to particle and sound effect timelines, including bare strings
 * inside frame arrays.
 */
object AnimationEffectJsonNormalizer {

    fun normalize(animationJson: JsonObject): JsonNormalizationResult {
        val report = JsonNormalizationResult.Builder()
        // Timelines that are missing or are not objects are skipped without a note.
        EFFECT_TIMELINE_KEYS.forEach { key ->
            animationJson[key]
                ?.takeIf { it.isJsonObject }
                ?.asJsonObject
                ?.let { normalizeTimeline(it, key, report) }
        }
        return JsonNormalizationResult(animationJson, report.build())
    }

    private fun normalizeTimeline(
        timeline: JsonObject,
        sectionName: String,
        report: JsonNormalizationResult.Builder,
    ) {
        // The keys are copied to a list first, because the loop writes into the same object it is
        // walking.
        for (frameKey in timeline.keySet().toList()) {
            // A null result means nothing changed, so the frame is neither rewritten nor reported.
            val normalized = timeline[frameKey]?.let(::normalizeEntry) ?: continue
            timeline.add(frameKey, normalized)
            report.note("'$sectionName' frame '$frameKey': forma abreviada (string) normalizada a {'effect': ...}")
        }
    }

    private fun normalizeEntry(value: JsonElement): JsonElement? = when {
        value.isBareEffectString() -> wrapAsEffectObject(value.asString)
        value.isJsonArray -> {
            val array = value.asJsonArray
            // An array with no bare string returns null, so untouched arrays produce no note.
            // Otherwise a new array is built in the same order, and ["a", {"effect":"b"}] becomes
            // [{"effect":"a"}, {"effect":"b"}].
            if (array.none { it.isBareEffectString() }) {
                null
            } else {
                JsonArray(array.size()).also { rebuilt ->
                    array.forEach { entry ->
                        rebuilt.add(if (entry.isBareEffectString()) wrapAsEffectObject(entry.asString) else entry)
                    }
                }
            }
        }

        else -> null
    }

    /**
     * Any JSON string counts as an effect id, and its content is not checked.
     */
    private fun JsonElement.isBareEffectString(): Boolean = isJsonPrimitive && asJsonPrimitive.isString

    private fun wrapAsEffectObject(effect: String): JsonObject = JsonObject().apply {
        addProperty("effect", effect)
    }

    private val EFFECT_TIMELINE_KEYS = listOf("particle_effects", "sound_effects")
}
