// Stand-in for Minecraft 1.20.1's FilePackResources: a pack read from a zip file.
package net.minecraft.server.packs

import java.io.ByteArrayInputStream
import java.io.File
import java.io.InputStream
import java.util.zip.ZipFile

class FilePackResources(id: String, private val file: File, @Suppress("UNUSED_PARAMETER") builtin: Boolean) : PackResources(id) {
    /**
     * Opens the zip per call; Minecraft keeps one open until close.
     */
    override fun open(path: String): InputStream? = ZipFile(file).use { zip ->
        zip.getEntry(path)?.takeUnless { it.isDirectory }?.let { ByteArrayInputStream(zip.getInputStream(it).readBytes()) }
    }

    override fun paths(): List<String> = ZipFile(file).use { zip ->
        zip.entries().asSequence().filterNot { it.isDirectory }.map { it.name }.toList()
    }
}
