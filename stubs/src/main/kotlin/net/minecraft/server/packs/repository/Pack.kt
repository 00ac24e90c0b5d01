// Stand-in for Minecraft 1.20.1's Pack: an offered pack, created only when its pack.mcmeta reads.
package net.minecraft.server.packs.repository

import com.google.gson.JsonParser
import net.minecraft.network.chat.Component
import net.minecraft.server.packs.PackResources
import net.minecraft.server.packs.PackType

class Pack private constructor(
    private val id: String,
    internal val title: Component,
    internal val required: Boolean,
    internal val resources: ResourcesSupplier,
    internal val type: PackType,
    internal val position: Position,
    internal val source: PackSource,
    internal val packFormat: Int,
) {
    /** getId */
    fun m_10446_(): String = id

    enum class Position { TOP, BOTTOM }

    fun interface ResourcesSupplier {
        /** open */
        fun m_247679_(id: String): PackResources
    }

    companion object {
        /** readMetaAndCreate: null when the pack has no readable pack.mcmeta. */
        @JvmStatic
        fun m_245429_(
            id: String,
            title: Component,
            required: Boolean,
            resources: ResourcesSupplier,
            type: PackType,
            position: Position,
            source: PackSource,
        ): Pack? {
            val format = try {
                resources.m_247679_(id).use { pack ->
                    pack.open("pack.mcmeta")?.use { stream ->
                        JsonParser.parseString(stream.readBytes().toString(Charsets.UTF_8))
                            .asJsonObject.getAsJsonObject("pack").get("pack_format").asInt
                    }
                }
            } catch (e: Exception) {
                // A missing or unreadable pack.mcmeta gives null with no log here; Minecraft logs
                // a warning first.
                null
            } ?: return null
            return Pack(id, title, required, resources, type, position, source, format)
        }
    }
}
