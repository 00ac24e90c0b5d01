// Stand-in for Minecraft 1.20.1's Vec3.
package net.minecraft.world.phys

import kotlin.math.sqrt

/**
 * Unlike Minecraft's Vec3, this stub offers only horizontal distance.
 */
class Vec3(
    @JvmField val f_82479_: Double,
    @JvmField val f_82480_: Double,
    @JvmField val f_82481_: Double,
) {
    /** horizontalDistance */
    fun m_165924_(): Double = sqrt(f_82479_ * f_82479_ + f_82481_ * f_82481_)

}
