package com.dalmedex.cobblemonmodelsbackport.json

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import com.dalmedex.cobblemonmodelsbackport.animation.ConditionalAnimationTable
import com.dalmedex.cobblemonmodelsbackport.pose.PoseConditionAliases

/**
 * Normaliza el JSON de poses `.poser` de un pack: renombra las claves de
 * condicion nuevas a sus nombres viejos (ver [PoseConditionAliases]),
 * convierte `transitions` de objeto a array y reescribe las animaciones
 * condicionales de `animations`.
 */
public object PoserJsonNormalizer {

    /**
     * Edits poseJson in place and returns that same object. A second pass over its own output adds
     * no notes.
     */
    public fun normalizePose(poseJson: JsonObject): JsonNormalizationResult {
        val report = JsonNormalizationResult.Builder()

        normalizeConditionKeys(poseJson, report)
        normalizeTransitions(poseJson, report)
        rewriteConditionalAnimations(poseJson, report)

        return JsonNormalizationResult(poseJson, report.build())
    }

    /**
     * Renombra cada clave de condicion nueva a su nombre viejo, salvo que el
     * nombre viejo ya este presente.
     */
    private fun normalizeConditionKeys(poseJson: JsonObject, report: JsonNormalizationResult.Builder) {
        for ((newKey, oldKey) in PoseConditionAliases.NEW_TO_OLD) {
            // If both names are present the new key stays where it is, the old value is kept, and
            // nothing is noted.
            if (poseJson.has(newKey) && !poseJson.has(oldKey)) {
                // remove hands back the removed value, so the value moves under the old name.
                poseJson.add(oldKey, poseJson.remove(newKey))
                report.note("condicion '$newKey' -> '$oldKey'")
            }
        }
    }

    /**
     * Reescribe cada entrada `{condition, animation}` de `animations` a
     * `q.cond_bedrock(<id>, '<grupo>', '<animacion>')`, con el id que da
     * [ConditionalAnimationTable] para la condicion. Las entradas que no se
     * pueden reescribir se omiten y se anotan en el informe.
     */
    private fun rewriteConditionalAnimations(poseJson: JsonObject, report: JsonNormalizationResult.Builder) {
        // A missing or non-array `animations` leaves the pose untouched, with no note.
        val original = poseJson.get("animations") ?: return
        if (!original.isJsonArray) return
        val animations = original.asJsonArray

        // Sin ningun objeto en la lista no hay nada que reescribir.
        if (animations.none { it.isJsonObject }) return

        // Con la propiedad de sistema a "false" se omiten todas las animaciones
        // condicionales.
        val keepConditions = System.getProperty(DISABLE_PROPERTY) != "false"

        val rewritten = JsonArray()
        val applied = mutableListOf<String>()
        val dropped = mutableListOf<String>()

        // Non-objects keep their place and rewritten entries take the place of their object.
        // Omitted entries disappear, so the array can shrink.
        for (entry in animations) {
            if (!entry.isJsonObject) {
                // Lo que no es objeto se reemite intacto.
                rewritten.add(entry)
                continue
            }

            val obj = entry.asJsonObject
            // Only a JSON string counts; a number, null or object reads as missing.
            val condition = obj.get("condition")?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isString }?.asString
            val animation = obj.get("animation")?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isString }?.asString

            if (condition == null || animation == null) {
                dropped.add("objeto sin {condition, animation}")
                continue
            }
            // The shape check runs first, so malformed objects are reported as such even when the
            // switch is off.
            if (!keepConditions) {
                dropped.add("interruptor apagado: $condition")
                continue
            }

            // The whole string must match. A third argument is accepted but never read, so it is
            // lost in the rewrite.
            val call = BEDROCK_CALL.matchEntire(animation)
            // Solo se reescriben las llamadas `q.bedrock(...)`; el resto se omite.
            if (call == null) {
                dropped.add("animacion que no es q.bedrock(...): $animation")
                continue
            }

            // `q.cond_bedrock` recibe la condicion como id numerico de la tabla.
            // Si la condicion no parsea se omite la entrada.
            val id = ConditionalAnimationTable.intern(condition)
            // A negative id means the condition does not parse.
            if (id < 0) {
                dropped.add("condicion que no parsea: $condition")
                continue
            }

            val group = call.groupValues[1]
            val name = call.groupValues[2]
            // Example: id 3 with "q.bedrock('g', 'walk')" becomes "q.cond_bedrock(3, 'g',
            // 'walk')".
            rewritten.add(JsonPrimitive("q.cond_bedrock($id, '$group', '$name')"))
            applied.add("$group/$name si $condition")
        }

        // The array is replaced even when every object was omitted, leaving only the non-object
        // entries.
        poseJson.add("animations", rewritten)

        val summary = buildList {
            if (applied.isNotEmpty()) add(
                "${applied.size} animacion(es) condicional(es) conservada(s) [${applied.joinToString("; ")}]"
            )
            if (dropped.isNotEmpty()) add(
                "${dropped.size} omitida(s) [${dropped.joinToString("; ")}]"
            )
        }
        // At least one object entry exists here, so applied or dropped is non-empty and a note is
        // always added.
        report.note("'animations': ${summary.joinToString(", ")}")
    }

    /**
     * `q.bedrock('<grupo>', '<animacion>')`, con un tercer argumento opcional.
     */
    private val BEDROCK_CALL =
        Regex("""^\s*q\.bedrock\(\s*'([^']+)'\s*,\s*'([^']+)'\s*(?:,\s*'([^']*)'\s*)?\)\s*$""")

    /**
     * Only the exact value "false" disables rewriting; an unset property or any other value keeps
     * conditions.
     */
    private const val DISABLE_PROPERTY = "cobblemonmodelsbackport.conditionalAnimations"

    /**
     * `transitions` viejo es un objeto `{ destPose: animExpr }`; se convierte a
     * una lista de `{from, to, animation}` con `from` vacio.
     */
    private fun normalizeTransitions(poseJson: JsonObject, report: JsonNormalizationResult.Builder) {
        // A `transitions` that is already an array is left alone, which keeps a second pass
        // harmless.
        val transitions = poseJson.get("transitions") ?: return
        if (!transitions.isJsonObject) return
        val obj = transitions.asJsonObject

        val converted = JsonArray()
        // Entries keep the object's order. An empty object becomes an empty array and is still
        // noted with 0 entries.
        for ((destination, animationExpr) in obj.entrySet()) {
            converted.add(JsonObject().apply {
                addProperty("from", "")
                addProperty("to", destination)
                // The expression is carried over as it is, whatever its JSON type.
                add("animation", animationExpr)
            })
        }
        poseJson.add("transitions", converted)
        report.note("'transitions' convertido de objeto a array (${obj.size()} entradas)")
    }
}
