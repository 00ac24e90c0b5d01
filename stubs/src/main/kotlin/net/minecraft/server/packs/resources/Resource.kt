// Stand-in for Minecraft 1.20.1's Resource: one file of one pack.
package net.minecraft.server.packs.resources

import java.io.InputStream
import net.minecraft.server.packs.PackResources

class Resource(private val source: PackResources, private val path: String) {
    /** sourcePackId */
    fun m_215506_(): String = source.m_5542_()

    /** open */
    fun m_215507_(): InputStream = source.open(path) ?: throw java.io.FileNotFoundException(path)
}
