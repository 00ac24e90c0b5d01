// Stand-in for Minecraft 1.20.1's client Options: only the selected resource pack ids.
package net.minecraft.client

class Options {
    /** resourcePacks, lowest first */
    @JvmField
    var f_92117_: MutableList<String> = ArrayList()
}
