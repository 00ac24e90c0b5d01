// Stand-in for Minecraft 1.20.1's Component: plain text only.
package net.minecraft.network.chat

class Component private constructor(internal val text: String) {
    override fun toString() = text

    companion object {
        /** literal */
        @JvmStatic
        fun m_237113_(text: String) = Component(text)
    }
}
