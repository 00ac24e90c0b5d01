// Stand-in for Minecraft 1.20.1's ModelPart, which on Cobblemon 1.5.2 is also a Bone. As in Minecraft,
// its children map is its first Map field and hasChild(String) its only boolean(String) method.
package net.minecraft.client.model.geom

import com.cobblemon.mod.common.client.render.models.blockbench.pose.Bone

class ModelPart(
    /** cubes */
    private val f_104212_: List<Cube>,
    /** children */
    private val f_104213_: Map<String, ModelPart>,
) : Bone {
    /** x, y, z: the pivot offset */
    @JvmField var f_104200_: Float = 0f
    @JvmField var f_104201_: Float = 0f
    @JvmField var f_104202_: Float = 0f
    /** xRot, yRot, zRot (radians) */
    @JvmField var f_104203_: Float = 0f
    @JvmField var f_104204_: Float = 0f
    @JvmField var f_104205_: Float = 0f

    private var initialPose: PartPose = PartPose.f_171404_

    class Cube

    override val children: Map<String, Bone> get() = f_104213_

    /** getChild */
    fun m_171324_(name: String): ModelPart = f_104213_[name] ?: throw NoSuchElementException("Can't find part $name")

    /** hasChild */
    fun m_233562_(name: String): Boolean = f_104213_.containsKey(name)

    /** getInitialPose */
    fun m_233566_(): PartPose = initialPose

    /** setInitialPose */
    fun m_233560_(pose: PartPose) {
        initialPose = pose
    }

    /** loadPose */
    fun m_171322_(pose: PartPose) {
        f_104200_ = pose.f_171405_; f_104201_ = pose.f_171406_; f_104202_ = pose.f_171407_
        f_104203_ = pose.f_171408_; f_104204_ = pose.f_171409_; f_104205_ = pose.f_171410_
    }

    /** resetPose */
    fun m_233569_() = m_171322_(initialPose)
}
