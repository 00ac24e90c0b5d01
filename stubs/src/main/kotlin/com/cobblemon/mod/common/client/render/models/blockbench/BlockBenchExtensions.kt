// Stand-in for Cobblemon 1.5.2's bone extension functions: only the members this project calls.
package com.cobblemon.mod.common.client.render.models.blockbench

import com.cobblemon.mod.common.client.render.models.blockbench.pose.Bone
import net.minecraft.client.model.geom.ModelPart

/** Adds [angleInRadians] to the bone's rotation about axis 0 (X), 1 (Y) or 2 (Z). */
fun Bone.addRotation(axis: Int, angleInRadians: Float) {
    val part = this as ModelPart
    when (axis) {
        0 -> part.f_104203_ += angleInRadians
        1 -> part.f_104204_ += angleInRadians
        2 -> part.f_104205_ += angleInRadians
        else -> throw IllegalArgumentException("axis $axis")
    }
}
