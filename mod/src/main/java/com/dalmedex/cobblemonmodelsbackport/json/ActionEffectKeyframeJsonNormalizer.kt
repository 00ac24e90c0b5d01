/*
 * Rewrites a particle keyframe JSON object in place in three fixed passes and returns the same
 * object with the collected notes. The first pass turns a non-string 'locator' into a string or
 * removes it. The second always removes 'locators' and copies its first string into 'locator'
 * unless that field is already present. The third removes 'targetLocators'. Because coercion runs
 * first, an unusable 'locator' is already gone when 'locators' is checked, so 'locators' can still
 * supply the name.
 */
package com.dalmedex.cobblemonmodelsbackport.json

import com.google.gson.JsonArray
import com.google.gson.JsonObject

/**
 * Converts the 1.8 particle keyframe `locators` array into the 1.5.2 `locator` string and drops
 * keyframe fields that 1.5.2 cannot use.
 */
object ActionEffectKeyframeJsonNormalizer {

    fun normalize(keyframeJson: JsonObject): JsonNormalizationResult {
        val report = JsonNormalizationResult.Builder()

        coerceMistypedLocator(keyframeJson, report)
        collapseLocators(keyframeJson, report)
        dropTargetLocators(keyframeJson, report)

        return JsonNormalizationResult(keyframeJson, report.build())
    }

    private fun coerceMistypedLocator(keyframeJson: JsonObject, report: JsonNormalizationResult.Builder) {
        // A missing 'locator' needs no work, and a string value is already in the expected shape.
        val locator = keyframeJson["locator"] ?: return
        if (locator.isJsonPrimitive && locator.asJsonPrimitive.isString) return

        // Only an array can yield a name. A number, boolean or object gives null, so the field is
        // removed. For example, [3, "head", "tail"] becomes "head".
        val first = (locator as? JsonArray)
            ?.firstOrNull { it.isJsonPrimitive && it.asJsonPrimitive.isString }
            ?.asString

        if (first == null) {
            keyframeJson.remove("locator")
            report.note("'locator' con valor no textual y sin nombre recuperable: se borra para usar el default de 1.5.2")
        } else {
            keyframeJson.addProperty("locator", first)
            report.note("'locator' venia como lista (errata de origen de 1.8): coaccionado a '$first'")
        }
    }

    private fun collapseLocators(keyframeJson: JsonObject, report: JsonNormalizationResult.Builder) {
        // remove both reads and deletes the field, so 'locators' is gone on every path below, even
        // when its value is not used.
        val locators = keyframeJson.remove(LOCATORS) ?: return

        // An existing 'locator' takes precedence, including one the previous pass just coerced
        // from a list.
        if (keyframeJson.has(LOCATOR)) {
            report.note("'locators' descartado: el keyframe ya declara 'locator'")
            return
        }

        // A single string is accepted as well as an array. Non-string array entries are skipped,
        // so [1, "a", "b"] picks "a".
        val first = when {
            locators.isJsonArray -> locators.asJsonArray
                .firstOrNull { it.isJsonPrimitive && it.asJsonPrimitive.isString }
                ?.asString

            locators.isJsonPrimitive && locators.asJsonPrimitive.isString -> locators.asString
            else -> null
        }

        if (first == null) {
            report.note("'locators' descartado: no contiene ningun nombre de locator utilizable")
            return
        }

        keyframeJson.addProperty(LOCATOR, first)
        // dropped counts every other array element, strings or not: ["a", "b", "c"] gives 2, [1,
        // "a", "b"] also gives 2, and a plain string gives 0.
        val dropped = (if (locators.isJsonArray) locators.asJsonArray.size() else 1) - 1
        report.note(
            if (dropped > 0) {
                "'locators' -> 'locator' = '$first' (se pierden $dropped emisores secundarios)"
            } else {
                "'locators' -> 'locator' = '$first'"
            },
        )
    }

    private fun dropTargetLocators(keyframeJson: JsonObject, report: JsonNormalizationResult.Builder) {
        // The field is removed whatever its value type.
        if (!keyframeJson.has(TARGET_LOCATORS)) return

        keyframeJson.remove(TARGET_LOCATORS)
        report.note("'targetLocators' descartado: Cobblemon 1.5.2 no transporta la entidad objetivo en el paquete de particulas")
    }

    private const val LOCATORS = "locators"
    private const val LOCATOR = "locator"
    private const val TARGET_LOCATORS = "targetLocators"
}
