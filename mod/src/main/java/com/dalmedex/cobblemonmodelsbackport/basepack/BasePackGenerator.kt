package com.dalmedex.cobblemonmodelsbackport.basepack

import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.util.zip.Deflater
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream

/**
 * Genera el resource pack base de Cobblemon (modelos, animaciones, posers, resolvers, texturas de Pokémon y
 * partículas) re-empaquetando el jar de Cobblemon del usuario. Nada se redistribuye: el pack sale
 * en cada instalación desde el propio jar.
 */
internal object BasePackGenerator {

    /** Versión del generador. */
    const val GENERATOR_VERSION = 1

    /** pack_format de los packs de 1.20.1. */
    const val PACK_FORMAT_1_20_1 = 15

    // Prefijos de las rutas del jar que se conservan en el pack.
    private val ASSET_PREFIXES = listOf(
        "assets/cobblemon/bedrock/pokemon/models/",
        "assets/cobblemon/bedrock/pokemon/animations/",
        "assets/cobblemon/bedrock/pokemon/posers/",
        "assets/cobblemon/bedrock/pokemon/resolvers/",
        "assets/cobblemon/textures/pokemon/",
    )
    private val PARTICLE_PREFIXES = listOf(
        "assets/cobblemon/bedrock/particles/",
        "assets/cobblemon/textures/particle/",
    )

    // Errata del jar de Cobblemon que se corrigen al re-empaquetar, POR ARCHIVO (ruta del zip ->
    // (identifier malo -> sano)). murkrow_female.geo.json lleva "geometry.murkrow_male" como identifier.
    private val MODEL_IDENTIFIER_FIXES: Map<String, Map<String, String>> = mapOf(
        "assets/cobblemon/bedrock/pokemon/models/0198_murkrow/murkrow_female.geo.json" to
            mapOf("geometry.murkrow_male" to "geometry.murkrow_female"),
    )

    /**
     * patched holds one readable line per rewritten identifier. It is empty when no fix applied.
     */
    data class Stats(val entries: Int, val models: Int, val posers: Int, val patched: List<String>)

    /** ¿El jar trae modelos de Pokémon de Cobblemon? Un jar ilegible cuenta como que no. */
    fun hasPokemonAssets(jar: File): Boolean = try {
        ZipFile(jar).use { z -> z.entries().asSequence().any { it.name.startsWith("assets/cobblemon/bedrock/pokemon/models/") } }
    } catch (e: Exception) { false }

    /**
     * Vuelca [sourceJar] a [outZip] como un pack válido para 1.20.1. Escribe a un .tmp y renombra al final.
     * @param sourceLabel nombre del jar fuente (para la atribución).
     */
    fun generate(sourceJar: File, outZip: File, sourceLabel: String): Stats {
        outZip.parentFile?.mkdirs()
        // The .tmp file sits beside outZip. A run that fails while writing leaves any earlier
        // outZip untouched.
        val tmp = File(outZip.parentFile, outZip.name + ".tmp")
        // Discards a .tmp left over from an interrupted run.
        tmp.delete()
        var entries = 0; var models = 0; var posers = 0; val patched = ArrayList<String>()

        val gson = GsonBuilder().setPrettyPrinting().create()
        ZipFile(sourceJar).use { src -> ZipOutputStream(tmp.outputStream().buffered(65536)).use { out ->
            out.setLevel(Deflater.DEFAULT_COMPRESSION)
            for (e in src.entries().asSequence()) {
                if (e.isDirectory) continue
                val p = e.name
                // Every kept prefix starts with "assets/", so no copied entry can be named
                // pack.mcmeta or README.txt. That avoids a duplicate-entry error when those two
                // are written below.
                if (PARTICLE_PREFIXES.none { p.startsWith(it) } && ASSET_PREFIXES.none { p.startsWith(it) }) continue

                var data = src.getInputStream(e).use { it.readBytes() }
                // Errata de Cobblemon: se re-etiqueta el identifier de geometría malo y se REESCRIBE el geo.json.
                val fixes = MODEL_IDENTIFIER_FIXES[p]
                // Only files listed in MODEL_IDENTIFIER_FIXES are parsed and re-serialized. All
                // other files are copied byte for byte.
                if (fixes != null) {
                    val jo = JsonParser.parseString(data.toString(Charsets.UTF_8).removePrefix("\uFEFF")).asJsonObject
                    // A missing geometry array or description is skipped silently. Only
                    // identifiers that match a key exactly are replaced.
                    jo.getAsJsonArray("minecraft:geometry")?.forEach { g ->
                        val desc = g.asJsonObject.getAsJsonObject("description")
                        val id = desc?.get("identifier")?.asString
                        if (desc != null && id != null && id in fixes) {
                            desc.addProperty("identifier", fixes.getValue(id))
                            patched.add("$p: identifier '$id' -> '${fixes.getValue(id)}'")
                        }
                    }
                    // The file is re-serialized pretty-printed even when no identifier matched, so
                    // its formatting can change without a fix.
                    data = gson.toJson(jo).toByteArray(Charsets.UTF_8)
                }
                // entries counts every copied file, models counts .geo.json files, and posers
                // counts .json files under a /posers/ directory.
                out.putNextEntry(ZipEntry(p)); out.write(data); out.closeEntry()
                entries++
                if (p.endsWith(".geo.json")) models++
                if ("/posers/" in p && p.endsWith(".json")) posers++
            }
            out.putNextEntry(ZipEntry("pack.mcmeta"))
            out.write(gson.toJson(JsonObject().apply { add("pack", JsonObject().apply {
                addProperty("pack_format", PACK_FORMAT_1_20_1)
                addProperty("description", "Cobblemon 1.8 base generada localmente por Futurepack Enabler (CC BY - The Cobblemon Team)")
            }) }).toByteArray(Charsets.UTF_8)); out.closeEntry()
            out.putNextEntry(ZipEntry("README.txt"))
            out.write(readme(sourceLabel).toByteArray(Charsets.UTF_8)); out.closeEntry()
        } }

        // The old pack is deleted before the rename. If renameTo then fails, outZip is already
        // gone and the .tmp stays behind.
        outZip.delete()
        if (!tmp.renameTo(outZip)) error("no se pudo mover ${tmp.name} a ${outZip.name}")
        return Stats(entries, models, posers, patched)
    }

    /**
     * trimIndent removes the shared leading indentation, and a final newline is appended.
     */
    private fun readme(sourceLabel: String) = """
        Cobblemon base pack (generado por Futurepack Enabler)
        =====================================================

        Este pack lo ha generado EN LOCAL el mod "Futurepack Enabler" (cobblemonmodelsbackport) a partir del jar
        de Cobblemon que el usuario colocó en la carpeta de origen de la instancia:

            $sourceLabel

        Contenido: modelos, animaciones, posers, resolvers y texturas de Pokémon, y las partículas completas.
        No se redistribuye: se crea en cada instalación a partir del jar del propio usuario.

        Atribución
        ----------
        Obra original: Cobblemon (The Cobblemon Team) -- https://cobblemon.com/
        Los modelos están bajo Creative Commons Attribution (CC BY); los archivos `license` originales se conservan junto a
        cada modelo. El código de Cobblemon es MPL-2.0 y este pack no incluye código.

        Cambios respecto de la obra original
        ------------------------------------
        Los archivos NO se modifican, salvo una errata del propio Cobblemon: `murkrow_female.geo.json` declaraba el mismo
        identificador de geometría que el macho y se corrige. El resto es un reempaquetado como resource pack para
        MC 1.20.1 / Cobblemon 1.5.2 y la selección del subconjunto de archivos incluido.

        Es un archivo de caché: se regenera solo si cambia el jar de origen. Se puede borrar sin riesgo.
    """.trimIndent() + "\n"
}
