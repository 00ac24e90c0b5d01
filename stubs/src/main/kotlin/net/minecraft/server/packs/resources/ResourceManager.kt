// Stand-in for Minecraft 1.20.1's ResourceManager: one pack type's files over the selected packs in list
// order (lowest first).
package net.minecraft.server.packs.resources

import java.util.function.Predicate
import java.util.stream.Stream
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.packs.PackResources
import net.minecraft.server.packs.PackType

class ResourceManager(private val type: PackType, private val packs: List<PackResources>) {
    /** listPacks */
    fun m_7536_(): Stream<PackResources> = packs.stream()

    /** getResourceStack: every pack's copy of the file, lowest pack first. */
    fun m_213829_(location: ResourceLocation): List<Resource> {
        val path = "${type.directory}/${location.m_135827_()}/${location.m_135815_()}"
        return packs.filter { pack -> pack.open(path)?.use { true } ?: false }.map { Resource(it, path) }
    }

    /** listResources: the top pack's file for each path under [directory] that [filter] accepts. */
    fun m_214159_(directory: String, filter: Predicate<ResourceLocation>): Map<ResourceLocation, Resource> {
        val found = LinkedHashMap<ResourceLocation, Resource>()
        for (pack in packs) {
            for (path in pack.paths()) {
                val parts = path.split('/', limit = 3)
                if (parts.size < 3 || parts[0] != type.directory || !parts[2].startsWith("$directory/")) continue
                val location = ResourceLocation(parts[1], parts[2])
                if (filter.test(location)) found[location] = Resource(pack, path)
            }
        }
        return found
    }
}
