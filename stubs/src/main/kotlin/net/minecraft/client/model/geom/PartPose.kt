// Stand-in for Minecraft 1.20.1's PartPose: a part's pivot offset and rotation (radians).
package net.minecraft.client.model.geom

class PartPose private constructor(
    @JvmField val f_171405_: Float,
    @JvmField val f_171406_: Float,
    @JvmField val f_171407_: Float,
    @JvmField val f_171408_: Float,
    @JvmField val f_171409_: Float,
    @JvmField val f_171410_: Float,
) {
    companion object {
        /** ZERO */
        @JvmField
        val f_171404_ = PartPose(0f, 0f, 0f, 0f, 0f, 0f)

        /** offsetAndRotation */
        @JvmStatic
        fun m_171423_(x: Float, y: Float, z: Float, xRot: Float, yRot: Float, zRot: Float) = PartPose(x, y, z, xRot, yRot, zRot)
    }
}
