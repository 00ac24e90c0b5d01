// Stand-in for Minecraft 1.20.1's ResourceLocation: `namespace:path`.
package net.minecraft.resources

/**
 * Any namespace and path is accepted here, unlike Minecraft, which throws on invalid characters.
 */
class ResourceLocation(private val namespace: String, private val path: String) {
    /** getPath */
    fun m_135815_(): String = path

    /** getNamespace */
    fun m_135827_(): String = namespace

    override fun equals(other: Any?) = other is ResourceLocation && other.namespace == namespace && other.path == path
    override fun hashCode() = 31 * namespace.hashCode() + path.hashCode()
    override fun toString() = "$namespace:$path"
}
