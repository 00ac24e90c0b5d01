// Stand-in for Forge's FMLPaths: the game directory is the setting `standin.gameDir` (default: the
// working directory), and config/ lies under it.
package net.minecraftforge.fml.loading

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths

enum class FMLPaths(private val relative: String) {
    GAMEDIR(""),
    CONFIGDIR("config");

    fun get(): Path {
        val gameDir = Paths.get(System.getProperty("standin.gameDir") ?: System.getProperty("user.dir")).toAbsolutePath()
        return if (relative.isEmpty()) gameDir else Files.createDirectories(gameDir.resolve(relative))
    }
}
