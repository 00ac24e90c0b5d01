// Stand-in for Cobblemon 1.5.2's StatelessAnimation: an animation that poses a model's bones each frame.
package com.cobblemon.mod.common.client.render.models.blockbench.animation

import com.cobblemon.mod.common.client.render.models.blockbench.PoseableEntityModel
import com.cobblemon.mod.common.client.render.models.blockbench.PoseableEntityState
import com.cobblemon.mod.common.client.render.models.blockbench.frame.ModelFrame
import net.minecraft.world.entity.Entity

abstract class StatelessAnimation<T : Entity, F : ModelFrame>(val frame: F) {
    abstract val targetFrame: Class<F>

    fun apply(
        entity: T?,
        model: PoseableEntityModel<T>,
        state: PoseableEntityState<T>?,
        limbSwing: Float,
        limbSwingAmount: Float,
        ageInTicks: Float,
        headYaw: Float,
        headPitch: Float,
        intensity: Float,
    ) = setAngles(entity, model, state, limbSwing, limbSwingAmount, ageInTicks, headYaw, headPitch, intensity)

    abstract fun setAngles(
        entity: T?,
        model: PoseableEntityModel<T>,
        state: PoseableEntityState<T>?,
        limbSwing: Float,
        limbSwingAmount: Float,
        ageInTicks: Float,
        headYaw: Float,
        headPitch: Float,
        intensity: Float,
    )

    /** Particles and sounds between two points of the animation; none by default. */
    open fun applyEffects(entity: T, state: PoseableEntityState<T>, previousSeconds: Float, newSeconds: Float) {}
}
