// Stand-in for Minecraft 1.20.1's PackType.
package net.minecraft.server.packs

enum class PackType(internal val directory: String) {
    CLIENT_RESOURCES("assets"),
    SERVER_DATA("data"),
}
