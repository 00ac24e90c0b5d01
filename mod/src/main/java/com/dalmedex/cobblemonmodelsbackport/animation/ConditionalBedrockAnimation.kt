/*
 * Wraps another stateless animation so that it runs only while a condition interned in
 * ConditionalAnimationTable evaluates true. setAngles and applyEffects each test the condition
 * again on every call. The pose and the effects therefore follow the condition call by call. While
 * the condition is false, or its id is invalid or fails to evaluate, nothing is delegated and the
 * inner animation's effects do not advance.
 */
package com.dalmedex.cobblemonmodelsbackport.animation

import com.cobblemon.mod.common.client.render.models.blockbench.PoseableEntityModel
import com.cobblemon.mod.common.client.render.models.blockbench.PoseableEntityState
import com.cobblemon.mod.common.client.render.models.blockbench.animation.StatelessAnimation
import com.cobblemon.mod.common.client.render.models.blockbench.frame.ModelFrame
import com.dalmedex.cobblemonmodelsbackport.api.RideOverlayApi
import net.minecraft.world.entity.Entity

/**
 * Una animacion Bedrock con guarda por condicion: solo se delega (y solo avanza su estado) cuando
 * la condicion evalua verdadero.
 */
class ConditionalBedrockAnimation(
    private val inner: StatelessAnimation<Entity, ModelFrame>,
    private val conditionId: Int,
    private val label: String,
) : StatelessAnimation<Entity, ModelFrame>(inner.frame) {

    override val targetFrame: Class<ModelFrame> = ModelFrame::class.java

    override fun setAngles(
        entity: Entity?,
        model: PoseableEntityModel<Entity>,
        state: PoseableEntityState<Entity>?,
        limbSwing: Float,
        limbSwingAmount: Float,
        ageInTicks: Float,
        headYaw: Float,
        headPitch: Float,
        intensity: Float,
    ) {
        // Without an entity and a state there is nothing to evaluate the condition against, so the
        // call does nothing.
        if (entity == null || state == null) return
        if (!ConditionalAnimationTable.test(conditionId, state)) return

        // The group/name label is marked only on calls where the condition passed, and before the
        // inner pose is applied.
        RideOverlayApi.mark(entity, label)
        inner.apply(entity, model, state, limbSwing, limbSwingAmount, ageInTicks, headYaw, headPitch, intensity)
    }

    override fun applyEffects(
        entity: Entity,
        state: PoseableEntityState<Entity>,
        previousSeconds: Float,
        newSeconds: Float,
    ) {
        // Here the parameters are non-null, so only the condition guards delegation.
        if (ConditionalAnimationTable.test(conditionId, state)) {
            inner.applyEffects(entity, state, previousSeconds, newSeconds)
        }
    }
}
