// Stand-in for Minecraft 1.20.1's client: its options and the resource manager of the selected packs.
package net.minecraft.client

import net.minecraft.server.packs.PackType
import net.minecraft.server.packs.resources.ResourceManager

class Minecraft(
    /** options */
    @JvmField val f_91066_: Options,
) {
    internal var resourceManager = ResourceManager(PackType.CLIENT_RESOURCES, emptyList())

    /** getResourceManager */
    fun m_91098_(): ResourceManager = resourceManager

    companion object {
        internal var instance: Minecraft? = null

        /** getInstance: null until the host's start has made the client. */
        @JvmStatic
        fun m_91087_(): Minecraft? = instance
    }
}
