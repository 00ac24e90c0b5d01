// Stand-in for Minecraft 1.20.1's LivingEntity: body rotation and the main hand.
package net.minecraft.world.entity

import net.minecraft.world.item.ItemStack

open class LivingEntity : Entity() {
    /** yBodyRot, yBodyRotO */
    @JvmField var f_20883_: Float = 0f
    @JvmField var f_20884_: Float = 0f

    // Host-side state, not a Minecraft member.
    var mainHand: ItemStack = ItemStack(0)

    /** getMainHandItem */
    fun m_21205_(): ItemStack = mainHand
}
