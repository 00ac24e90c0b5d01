package com.dalmedex.cobblemonmodelsbackport.diagnostics

import com.dalmedex.cobblemonmodelsbackport.CobblemonModelsBackport
import com.dalmedex.cobblemonmodelsbackport.json.JsonNormalizationResult

/**
 * Collects the adjustments the pack-compat normalizer made to Futurepack's JSON
 * as a readable change log.
 *
 * This report records, per JSON id, which quirks Futurepack-Enabler worked around
 * and what it did about them.
 */
object PackCompatibilityReport {

    private val entries = mutableListOf<String>()

    /** Record the normalization outcome for one JSON id (a no-op if nothing changed). */
    fun record(jsonId: String, result: JsonNormalizationResult) {
        // Unmodified results add nothing, even when they carry notes.
        if (!result.wasModified) return
        result.notes.forEach { note ->
            val line = "[$jsonId] $note"
            entries.add(line)
            CobblemonModelsBackport.LOGGER.info("[{}] {}", "Futurepack Enabler", line)
        }
    }

    /** Record a pack-level note that isn't tied to a single JSON normalization. */
    fun recordNote(subject: String, note: String) {
        // Stored only, unlike record, which also logs each line.
        entries.add("[$subject] $note")
    }

    fun clear() = entries.clear()

    /**
     * Returns a copy, so a later clear or record does not change a list already handed out.
     */
    fun snapshot(): List<String> = entries.toList()
}
