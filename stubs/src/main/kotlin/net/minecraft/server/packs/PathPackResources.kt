// Stand-in for Minecraft 1.20.1's PathPackResources: a pack read from a folder.
package net.minecraft.server.packs

import java.io.InputStream
import java.nio.file.Files
import java.nio.file.Path

/**
 * The builtin flag is dropped here, whereas Minecraft keeps it and reports it through isBuiltin().
 */
class PathPackResources(id: String, private val root: Path, @Suppress("UNUSED_PARAMETER") builtin: Boolean) : PackResources(id) {
    override fun open(path: String): InputStream? =
        root.resolve(path).takeIf { Files.isRegularFile(it) }?.let { Files.newInputStream(it) }

    override fun paths(): List<String> = Files.walk(root).use { files ->
        files.filter { Files.isRegularFile(it) }.map { root.relativize(it).toString().replace('\\', '/') }.toList()
    }
}
