// Stand-in for Minecraft 1.20.1's ItemStack: only whether it holds anything.
package net.minecraft.world.item

class ItemStack(private val count: Int) {
    /** isEmpty */
    fun m_41619_(): Boolean = count <= 0
}
