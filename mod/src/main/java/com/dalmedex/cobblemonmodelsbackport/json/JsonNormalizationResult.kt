package com.dalmedex.cobblemonmodelsbackport.json

import com.google.gson.JsonObject

/**
 * Resultado de normalizar un JSON de un pack: una copia parchada (o el mismo
 * objeto modificado in situ) y la lista de transformaciones aplicadas, apta
 * para mostrarse al usuario en un informe.
 */
public data class JsonNormalizationResult(
    public val json: JsonObject,
    public val notes: List<String>,
) {
    /**
     * Derived only from the notes, so any step that changes the JSON must add a note or the result
     * reads as unchanged.
     */
    public val wasModified: Boolean get() = notes.isNotEmpty()

    public companion object {
        public fun unchanged(json: JsonObject): JsonNormalizationResult =
            JsonNormalizationResult(json, emptyList())
    }

    public class Builder {
        private val notes = mutableListOf<String>()
        public fun note(message: String) {
            notes.add(message)
        }
        /**
         * Returns a copy, so notes added after a build do not show up in a list already built.
         */
        public fun build(): List<String> = notes.toList()
    }
}
