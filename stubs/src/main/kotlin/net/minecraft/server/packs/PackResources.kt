// Stand-in for Minecraft 1.20.1's PackResources: one pack's files, by path inside the pack.
package net.minecraft.server.packs

import java.io.InputStream

abstract class PackResources(private val id: String) : AutoCloseable {
    /** packId */
    fun m_5542_(): String = id

    /** The file at [path] (e.g. `pack.mcmeta`, `assets/cobblemon/...`), or null when the pack lacks it. */
    internal abstract fun open(path: String): InputStream?

    /** Every file path the pack holds. */
    internal abstract fun paths(): List<String>

    override fun close() {}
}
