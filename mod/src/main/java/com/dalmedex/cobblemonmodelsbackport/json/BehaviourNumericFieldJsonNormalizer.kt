/*
 * Scans the root 'behaviour' object, and the 'behaviour' of each object in the 'forms' array, for
 * a fixed list of numeric fields. normalizeAdditionRoot builds a path prefix such as
 * 'forms[2].behaviour' so that each note names where the change happened. normalizeBehaviour walks
 * each field's container path, and coerceNumericField then keeps, replaces or removes the value in
 * place. The same root object is returned with the notes.
 */
package com.dalmedex.cobblemonmodelsbackport.json

import com.google.gson.JsonObject

/**
 * Molang ternary expressions in scalar numeric behaviour fields make Cobblemon 1.5.2 fail with
 * NumberFormatException when loading them. Such expressions are coerced to the ternary's else
 * branch, or removed when no numeric ternary can be recognized.
 */
object BehaviourNumericFieldJsonNormalizer {

    fun normalizeAdditionRoot(root: JsonObject): JsonNormalizationResult {
        val report = JsonNormalizationResult.Builder()

        root.getAsJsonObject("behaviour")?.let { normalizeBehaviour(it, "behaviour", report) }
        // Form entries that are not objects are skipped, but they still use up an index, so a
        // reported index matches the entry's position in the array.
        root.getAsJsonArray("forms")?.forEachIndexed { index, formElement ->
            if (formElement.isJsonObject) {
                formElement.asJsonObject.getAsJsonObject("behaviour")?.let { behaviour ->
                    normalizeBehaviour(behaviour, "forms[$index].behaviour", report)
                }
            }
        }

        return JsonNormalizationResult(root, report.build())
    }

    private fun normalizeBehaviour(
        behaviour: JsonObject,
        pathPrefix: String,
        report: JsonNormalizationResult.Builder,
    ) {
        KNOWN_NUMERIC_FIELDS.forEach { field ->
            val container = field.containerPath.fold(behaviour) { acc, segment ->
                acc.getAsJsonObject(segment) ?: return@forEach
            }
            // For example, prefix 'behaviour' with path [moving, walk] and key walkSpeed gives
            // 'behaviour.moving.walk.walkSpeed'.
            val containerPath = (listOf(pathPrefix) + field.containerPath).joinToString(".")
            coerceNumericField(container, field.key, "$containerPath.${field.key}", report)
        }
    }

    private fun coerceNumericField(
        container: JsonObject,
        key: String,
        fieldPath: String,
        report: JsonNormalizationResult.Builder,
    ) {
        val value = container[key] ?: return
        // Numbers, quoted plain numbers and other non-string values are kept, and only other
        // strings are treated as Molang expressions.
        if (!value.isJsonPrimitive) return
        val primitive = value.asJsonPrimitive
        if (!primitive.isString) return

        val expression = primitive.asString
        // A string that parses to NaN or an infinity is not finite, so it is handled as an
        // expression.
        if (expression.toDoubleOrNull()?.isFinite() == true) return
        // The ternary must close the string. 'q.is_baby ? 0.5 : 1.2' yields '1.2', while '? 1 :
        // q.x' has no numeric else branch and does not match.
        val fallback = TERNARY_NUMERIC_FALLBACK.find(expression)?.groupValues?.get(1)
        if (fallback == null) {
            // The key is removed rather than given a guessed value, so the field is left unset.
            container.remove(key)
            report.note(
                "'$fieldPath' traia una expresion Molang ('$expression') sin forma de ternario numero:numero reconocible: " +
                    "se borra para que Cobblemon 1.5.2 use su default, en vez de crashear.",
            )
        } else {
            container.addProperty(key, fallback.toDouble())
            report.note(
                "'$fieldPath' traia una expresion Molang ('$expression'): Cobblemon 1.5.2 declara este campo como numero puro y " +
                    "revienta con NumberFormatException al cargarlo. Se coacciona a la rama 'else' del ternario ($fallback) -- " +
                    "misma mitigacion que se aplico a mano al datapack, ahora generalizada en el mod.",
            )
        }
    }

    /**
     * Each entry pairs a path under 'behaviour' with a field name, and fields not listed here are
     * never inspected.
     */
    private val KNOWN_NUMERIC_FIELDS = listOf(
        NumericField(listOf("moving", "walk"), "walkSpeed"),
        NumericField(listOf("moving", "swim"), "swimSpeed"),
        NumericField(listOf("moving", "fly"), "flySpeedHorizontal"),
        NumericField(listOf("moving"), "stepHeight"),
        NumericField(listOf("moving"), "wanderChance"),
        NumericField(listOf("moving"), "wanderSpeed"),
        NumericField(listOf("resting"), "sleepChance"),
    )

    private data class NumericField(val containerPath: List<String>, val key: String)

    /**
     * Matches '?' and a number, then ':' and a captured number, then nothing but whitespace up to
     * the end of input. A number here is an optional minus, digits and an optional fraction, so
     * '.5' or '1e3' do not match.
     */
    private val TERNARY_NUMERIC_FALLBACK = Regex("""\?\s*-?\d+(?:\.\d+)?\s*:\s*(-?\d+(?:\.\d+)?)\s*\z""")
}
