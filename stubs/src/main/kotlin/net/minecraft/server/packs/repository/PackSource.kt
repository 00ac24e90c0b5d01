// Stand-in for Minecraft 1.20.1's PackSource: where a pack comes from.
package net.minecraft.server.packs.repository

class PackSource private constructor(internal val name: String) {
    companion object {
        /** BUILT_IN */
        @JvmField
        val f_10528_ = PackSource("built-in")
    }
}
