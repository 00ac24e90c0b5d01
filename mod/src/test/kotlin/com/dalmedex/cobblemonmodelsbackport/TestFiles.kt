/*
 * Writes the files tests run against: a new temporary game directory, zip archives built from
 * path-to-text maps, a Cobblemon-like jar and the mod's config file. It can also read a zip back
 * into the same map form, so a test can compare what it wrote with what it reads.
 */
package com.dalmedex.cobblemonmodelsbackport

import java.io.File
import java.nio.file.Files
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream

/** Helpers for tests: game directories, jars and packs made on the spot. */
object TestFiles {
    fun gameDir(): File = Files.createTempDirectory("game").toFile()

    /**
     * Parent directories are made first. Entries are written in map order, and toByteArray encodes
     * them as UTF-8, the charset entries reads them back with.
     */
    fun zip(file: File, entries: Map<String, String>): File {
        file.parentFile.mkdirs()
        ZipOutputStream(file.outputStream()).use { out ->
            entries.forEach { (name, text) -> out.putNextEntry(ZipEntry(name)); out.write(text.toByteArray()); out.closeEntry() }
        }
        return file
    }

    /**
     * Every entry is read whole as UTF-8 text, keyed by its name inside the archive.
     */
    fun entries(zip: File): Map<String, String> = ZipFile(zip).use { z ->
        z.entries().toList().associate { it.name to z.getInputStream(it).readBytes().toString(Charsets.UTF_8) }
    }

    /** A Cobblemon-like jar: fabric.mod.json with [version] plus [assets]. */
    fun cobblemonJar(file: File, version: String, assets: Map<String, String>): File =
        zip(file, mapOf("fabric.mod.json" to """{"id": "cobblemon", "version": "$version"}""") + assets)

    /**
     * Overwrites any existing config and returns the file it wrote.
     */
    fun config(gameDir: File, json: String) = File(gameDir, "config/cobblemonmodelsbackport.json").apply { parentFile.mkdirs(); writeText(json) }

    const val MURKROW_FEMALE = "assets/cobblemon/bedrock/pokemon/models/0198_murkrow/murkrow_female.geo.json"
}
