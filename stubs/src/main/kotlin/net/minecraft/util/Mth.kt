// Stand-in for Minecraft 1.20.1's Mth: the interpolations the mod calls.
package net.minecraft.util

object Mth {
    /** lerp */
    @JvmStatic
    fun m_14139_(delta: Double, start: Double, end: Double): Double = start + delta * (end - start)

    /** rotLerp: the shortest way round, in degrees */
    @JvmStatic
    fun m_14189_(delta: Float, start: Float, end: Float): Float {
        var difference = (end - start) % 360f
        if (difference >= 180f) difference -= 360f
        if (difference < -180f) difference += 360f
        return start + delta * difference
    }
}
