package com.dalmedex.cobblemonmodelsbackport.basepack

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonParser
import com.dalmedex.cobblemonmodelsbackport.CobblemonModelsBackport
import java.io.File

/**
 * Configuración del Enabler leída desde
 * `config/cobblemonmodelsbackport.json` (valores por defecto si el archivo no
 * existe o un campo no está en el JSON).
 */
class EnablerConfig {
    /** Si el pack base está activado. */
    var basePackEnabled: Boolean = false

    /** Carpeta de la instancia de Cobblemon que sirve de fuente. */
    var basePackSourceFolder: String = "cobblemon-source"

    /** Si el pack base se selecciona automáticamente. */
    var basePackAutoSelect: Boolean = true

    /**
     * Especies que se sirven desde el pack base. Admiten un prefijo
     * `<algo>:` que [fallbackSpecies] descarta.
     */
    var fallbackToBase: List<String>? = ArrayList()

    /**
     * Modo del detector automático de fallback: `off` (por defecto),
     * `missing` o `broken`. Cualquier otro valor cuenta como `off`
     * (ver [autoFallbackMode]).
     */
    var autoFallback: String = "off"

    /** Mínimo de huesos ausentes para que el detector automático revierta un modelo. */
    var autoFallbackMinMissingBones: Int = 3

    /** Namespaces de packs base instalados que se tienen en cuenta. */
    var fallbackBaseLayers: List<String>? = mutableListOf(
        "cobblemonmodelsbackport_base",
        "cobblemon18-models-backport",
    )

    /**
     * Nombres de especie en minúsculas SIN namespace, tal y como vienen en
     * `fallbackToBase` (lo que va antes del primer `:`, si lo hay, se descarta).
     */
    fun fallbackSpecies(): Set<String> =
        (fallbackToBase ?: emptyList())
            .mapNotNull { it?.trim()?.lowercase()?.substringAfter(':')?.ifEmpty { null } }
            .toSet()

    /** El modo de [autoFallback] normalizado; `off` si no es `missing` ni `broken`. */
    fun autoFallbackMode(): String {
        val mode = autoFallback.trim().lowercase()
        return if (mode == "missing" || mode == "broken") mode else "off"
    }

    /** Entradas de `fallbackBaseLayers` recortadas, en minúsculas y sin vacías. */
    fun baseLayerHints(): List<String> =
        (fallbackBaseLayers ?: emptyList())
            .mapNotNull { it?.trim()?.lowercase()?.ifEmpty { null } }

    companion object {
        private val gson: Gson = GsonBuilder().setPrettyPrinting().create()

        @Volatile
        private var installed: EnablerConfig? = null

        /** La configuración actual; se carga del archivo la primera vez. */
        val current: EnablerConfig
            get() {
                // The volatile read lets calls after the first return without taking the lock.
                installed?.let { return it }
                // The second null check under the lock means two racing threads load the file only
                // once.
                return synchronized(this) {
                    installed ?: load(File("config", "cobblemonmodelsbackport.json")).also { installed = it }
                }
            }

        /** Fija la configuración que usará el Enabler. */
        fun install(config: EnablerConfig) {
            // A config installed here is returned by current from then on, and the file is never
            // read.
            installed = config
        }

        /** Lee el JSON; por defecto si no existe o no se puede leer. */
        fun load(file: File): EnablerConfig {
            if (!file.isFile) return createDefault(file)
            try {
                // Fields absent from the JSON keep the defaults set by the no-arg constructor. An
                // explicit JSON null can still null the lists, which is why they are nullable.
                val config = file.reader().use { gson.fromJson(it, EnablerConfig::class.java) }
                // Gson yields null for an empty file, which falls through to the defaults.
                if (config != null) {
                    completeFileWithNewKeys(file, config)
                    return config
                }
            } catch (e: Exception) {
                CobblemonModelsBackport.LOGGER.warn(
                    "[{}] no se pudo leer {} ({}); se usan los valores por defecto",
                    "Futurepack Enabler", file.name, e.message
                )
            }
            // On a read failure the file is left untouched and nothing is written back.
            return EnablerConfig()
        }

        /**
         * Si al .json del usuario le faltan claves, lo reescribe con lo que
         * ya configuró más los campos nuevos con su valor por defecto.
         */
        private fun completeFileWithNewKeys(file: File, loaded: EnablerConfig) {
            try {
                // A root that is not a JSON object skips the rewrite.
                val present = file.reader().use { JsonParser.parseReader(it) }
                    .takeIf { it.isJsonObject }?.asJsonObject?.keySet() ?: return
                // The expected keys come from serializing a fresh default instance.
                val expected = gson.toJsonTree(EnablerConfig()).asJsonObject.keySet()
                if (present.containsAll(expected)) return
                // The file is rewritten from the parsed object, so unknown keys and the user's
                // formatting are dropped.
                file.writeText(gson.toJson(loaded), Charsets.UTF_8)
            } catch (e: Exception) {
                CobblemonModelsBackport.LOGGER.warn(
                    "[{}] no se pudo completar {}: {}", "Futurepack Enabler", file.name, e.message
                )
            }
        }

        /** Escribe el `.json` por defecto para que el usuario pueda editarlo. */
        private fun createDefault(file: File): EnablerConfig {
            val defaults = EnablerConfig()
            try {
                file.parentFile?.mkdirs()
                file.writeText(gson.toJson(defaults), Charsets.UTF_8)
            } catch (e: Exception) {
                CobblemonModelsBackport.LOGGER.warn(
                    "[{}] no se pudo escribir {}", "Futurepack Enabler", file.name, e
                )
            }
            // The defaults are returned even if writing the file failed.
            return defaults
        }
    }
}
