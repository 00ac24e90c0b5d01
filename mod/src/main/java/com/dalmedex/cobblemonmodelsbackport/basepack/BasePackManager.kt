/*
 * Builds, or reuses from cache, a resource pack zip made from a Cobblemon jar that the user drops
 * into a folder under the game directory. prepare is the entry point: it returns null when the
 * feature is off, and it catches any throwable from doPrepare, logs it and records it in the
 * compatibility report. doPrepare checks the folder setting, creates the folder with a readme on
 * first run, and picks a jar with pickSource. It then compares that jar's metadata JSON with the
 * stored copy to decide whether BasePackGenerator must run again.
 */
package com.dalmedex.cobblemonmodelsbackport.basepack

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.dalmedex.cobblemonmodelsbackport.CobblemonModelsBackport.LOGGER
import com.dalmedex.cobblemonmodelsbackport.diagnostics.PackCompatibilityReport
import java.io.File
import java.io.InputStreamReader
import java.util.zip.ZipFile

/**
 * Gestiona el pack base generado a partir del jar oficial de Cobblemon (1.6 o superior) que el usuario deja en
 * la carpeta `basePackSourceFolder`. Lo genera (una sola vez o cuando cambia el jar), deja el zip en la
 * cache y lo devuelve.
 */
object BasePackManager {

    const val PACK_ID = "cobblemonmodelsbackport_base"
    const val PACK_TITLE = "Cobblemon 1.8 base (Futurepack Enabler)"

    private const val BRAND = "Futurepack Enabler"

    /**
     * regenerated is true only when the generator ran during this call, and false when the cached
     * zip was reused.
     */
    data class Prepared(val zip: File, val sourceJar: File, val regenerated: Boolean)

    private val gson: Gson = GsonBuilder().setPrettyPrinting().create()

    /**
     * This is set from doPrepare's result even when that result is null. It keeps its previous
     * value when doPrepare throws, because the assignment is then skipped.
     */
    @Volatile var last: Prepared? = null
        private set

    fun prepare(gameDir: File, configDir: File, config: EnablerConfig): Prepared? {
        if (!config.basePackEnabled) return null
        return try {
            doPrepare(gameDir, configDir, config).also { last = it }
        } catch (t: Throwable) {
            LOGGER.error("[{}] no se pudo preparar el pack base desde el jar de Cobblemon 1.8: el juego sigue sin el", BRAND, t)
            PackCompatibilityReport.recordNote("pack base", "fallo al generarlo: ${t.message}")
            null
        }
    }

    private fun doPrepare(gameDir: File, configDir: File, config: EnablerConfig): Prepared? {
        // A blank value, or any value containing "..", is refused before a File is built from it
        // under gameDir.
        if (config.basePackSourceFolder.isBlank() || config.basePackSourceFolder.contains("..")) {
            LOGGER.warn("[{}] basePackSourceFolder invalida: '{}'", BRAND, config.basePackSourceFolder)
            return null
        }
        val sourceDir = File(gameDir, config.basePackSourceFolder)
        // When the folder is missing, it is created with the readme and null is returned, so the
        // pack can only appear after a restart with a jar in place.
        if (!sourceDir.isDirectory) {
            sourceDir.mkdirs()
            File(sourceDir, "LEEME.txt").writeText(LEEME, Charsets.UTF_8)
            LOGGER.info("[{}] pack base activado pero '{}' no existia: se creo. Deja ahi el jar de Cobblemon 1.8 y reinicia.",
                BRAND, sourceDir.name)
            return null
        }

        val source = pickSource(sourceDir)
        if (source == null) {
            LOGGER.warn("[{}] pack base activado, pero '{}' no contiene ningun jar de Cobblemon 1.6+/1.8 con assets de Pokemon",
                BRAND, sourceDir.name)
            return null
        }

        val outDir = File(configDir, "cobblemonmodelsbackport/generated")
        val zip = File(outDir, "cobblemon-base.zip")
        val meta = File(outDir, "cobblemon-base.meta.json")
        // The expected metadata is computed before the cache check. It is written to disk only
        // after generation succeeds.
        val expected = metaOf(source)

        // A cache hit needs both files to exist and the stored JSON to equal the expected one
        // member by member. A change in generator version, jar name, size or modification time
        // forces a rebuild.
        if (zip.isFile && meta.isFile && readMeta(meta) == expected) {
            LOGGER.info("[{}] pack base al dia (origen: {}); se reutiliza la cache", BRAND, source.name)
            return Prepared(zip, source, regenerated = false)
        }

        LOGGER.info("[{}] generando el pack base desde {} (solo la primera vez, o si cambia el jar)...",
            BRAND, source.name)
        val t0 = System.currentTimeMillis()
        val stats = BasePackGenerator.generate(source, zip, source.name)
        // The metadata is written after the zip. If generate throws, the old metadata stays
        // mismatched, and the next start tries again.
        meta.writeText(gson.toJson(expected), Charsets.UTF_8)
        // Elapsed seconds use integer division, so 2500 ms is logged as 2.
        LOGGER.info("[{}] pack base generado en {} s: {} archivos ({} modelos, {} posers){}",
            BRAND, (System.currentTimeMillis() - t0) / 1000, stats.entries, stats.models, stats.posers,
            if (stats.patched.isEmpty()) "" else "; erratas de origen corregidas: ${stats.patched.size}")
        PackCompatibilityReport.recordNote(
            "pack base", "generado desde ${source.name}: ${stats.entries} archivos")
        return Prepared(zip, source, regenerated = true)
    }

    /**
     * These four properties form the cache key that is compared in doPrepare.
     */
    private fun metaOf(jar: File): JsonObject = JsonObject().apply {
        addProperty("generator", BasePackGenerator.GENERATOR_VERSION)
        addProperty("source", jar.name)
        addProperty("size", jar.length())
        addProperty("modified", jar.lastModified())
    }

    private fun readMeta(file: File): JsonObject? =
        try { JsonParser.parseString(file.readText(Charsets.UTF_8)).asJsonObject } catch (_: Exception) { null }

    private fun pickSource(dir: File): File? {
        // listFiles returns null when the folder cannot be listed, and that case is treated as
        // having no source.
        val jars = dir.listFiles { f -> f.isFile && f.name.endsWith(".jar", ignoreCase = true) } ?: return null
        return jars
            .filter { jar ->
                if (!BasePackGenerator.hasPokemonAssets(jar)) {
                    LOGGER.info("[{}] se ignora {}: no trae assets de Pokemon de Cobblemon", BRAND, jar.name)
                    return@filter false
                }
                val v = versionOf(jar)
                // Only a parsed version below 1.6 excludes a jar: 1.5 is dropped and 2.0 is kept.
                // Jars whose version cannot be read stay as candidates.
                if (v != null && (v.first < 1 || (v.first == 1 && v.second < 6))) {
                    LOGGER.warn("[{}] se ignora {}: es Cobblemon {}.{} y el pack base solo tiene sentido con 1.6 o superior",
                        BRAND, jar.name, v.first, v.second)
                    return@filter false
                }
                true
            }
            .maxWithOrNull(compareBy({ versionOf(it)?.first ?: 0 }, { versionOf(it)?.second ?: 0 }, { it.lastModified() }))
    }

    /** Lee `version` de `fabric.mod.json` (o de `META-INF/neoforge.mods.toml` / `META-INF/mods.toml`) y lo devuelve como mayor.minor. */
    internal fun versionOf(jar: File): Pair<Int, Int>? = try {
        // fabric.mod.json is tried first. The TOML files are read only when it is absent or has no
        // version field. Any parse or I/O error makes the whole result null.
        ZipFile(jar).use { zip ->
            val raw = zip.getEntry("fabric.mod.json")
                ?.let { JsonParser.parseString(InputStreamReader(zip.getInputStream(it), Charsets.UTF_8).readText()).asJsonObject.get("version")?.asString }
                ?: listOf("META-INF/neoforge.mods.toml", "META-INF/mods.toml").firstNotNullOfOrNull { path ->
                    zip.getEntry(path)?.let {
                        // The first line of the form version = "..." is taken, and the NeoForge
                        // file is checked before mods.toml.
                        Regex("""(?m)^\s*version\s*=\s*"([^"]+)"""").find(InputStreamReader(zip.getInputStream(it), Charsets.UTF_8).readText())?.groupValues?.get(1)
                    }
                }
            // Only the leading digits are kept: "1.8.0+1.21.1" gives (1, 8), while a non-numeric
            // placeholder gives null.
            raw?.let { Regex("^(\\d+)\\.(\\d+)").find(it)?.let { m -> m.groupValues[1].toInt() to m.groupValues[2].toInt() } }
        }
    } catch (_: Exception) { null }

    /**
     * This readme text is written into the source folder when doPrepare creates it.
     */
    private const val LEEME = """Futurepack Enabler -- carpeta de origen del pack base de Cobblemon
===================================================================

Deja AQUI (no en mods/) el jar oficial de Cobblemon 1.6 o superior (por ejemplo Cobblemon-fabric-1.8.x+1.21.1.jar,
o la version NeoForge: los assets son los mismos). El mod generara un resource pack con sus modelos, animaciones,
posers, resolvers y texturas de Pokemon, adaptado para Cobblemon 1.5.2, en:

    config/cobblemonmodelsbackport/generated/cobblemon-base.zip

- Se genera una sola vez (o cuando cambie el jar). Es una cache: se puede borrar.
- Se crea EN TU MAQUINA a partir de TU jar; no se redistribuye nada de Cobblemon.
- Se activa solo, por debajo de tus demas packs (basePackAutoSelect en config/cobblemonmodelsbackport.json).
- Para desactivar la funcion: basePackEnabled=false en ese mismo archivo.
"""
}
