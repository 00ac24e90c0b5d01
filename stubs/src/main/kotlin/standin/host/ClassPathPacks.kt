// Stand-in host: the built-in packs of the client's list, `vanilla` (nothing from the game itself is
// rebuilt) and `mod_resources` (the loaded mods' own assets/ and data/ from the class path).
package standin.host

import java.io.InputStream
import java.nio.file.FileSystemNotFoundException
import java.nio.file.FileSystems
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import net.minecraft.server.packs.PackResources

class VanillaPack : PackResources("vanilla") {
    override fun open(path: String): InputStream? = null
    override fun paths(): List<String> = emptyList()
}

class ModResourcesPack : PackResources("mod_resources") {
    private val roots: List<Path> = listOf("assets", "data").flatMap { top ->
        ClassLoader.getSystemClassLoader().getResources(top).toList().map { url ->
            val uri = url.toURI()
            if (uri.scheme == "jar") {
                try { FileSystems.getFileSystem(uri) } catch (e: FileSystemNotFoundException) { FileSystems.newFileSystem(uri, emptyMap<String, Any>()) }
            }
            Paths.get(uri).parent
        }
    }.distinct()

    override fun open(path: String): InputStream? =
        roots.map { it.resolve(path) }.firstOrNull { Files.isRegularFile(it) }?.let { Files.newInputStream(it) }

    override fun paths(): List<String> = roots.flatMap { root ->
        Files.walk(root).use { files ->
            files.filter { Files.isRegularFile(it) }.map { root.relativize(it).toString().replace('\\', '/') }.toList()
        }
    }.filter { it.startsWith("assets/") || it.startsWith("data/") }.distinct()
}
