// Stand-in for Cobblemon 1.5.2's BedrockStatelessAnimation: applies a bedrock animation's bone keyframes
// at the entity's age, looked up by bone name through the model, and plays its effect keyframes.
package com.cobblemon.mod.common.client.render.models.blockbench.bedrock.animation

import com.bedrockk.molang.runtime.MoLangRuntime
import com.bedrockk.molang.runtime.value.DoubleValue
import com.cobblemon.mod.common.api.molang.MoLangFunctions.getQueryStruct
import com.cobblemon.mod.common.client.render.models.blockbench.PoseableEntityModel
import com.cobblemon.mod.common.client.render.models.blockbench.PoseableEntityState
import com.cobblemon.mod.common.client.render.models.blockbench.animation.StatelessAnimation
import com.cobblemon.mod.common.client.render.models.blockbench.frame.ModelFrame
import kotlin.math.floor
import net.minecraft.world.entity.Entity
import standin.host.EffectEngines

class BedrockStatelessAnimation<T : Entity>(frame: ModelFrame, val animation: BedrockAnimation) :
    StatelessAnimation<T, ModelFrame>(frame) {

    override val targetFrame: Class<ModelFrame> = ModelFrame::class.java

    override fun setAngles(
        entity: T?,
        model: PoseableEntityModel<T>,
        state: PoseableEntityState<T>?,
        limbSwing: Float,
        limbSwingAmount: Float,
        ageInTicks: Float,
        headYaw: Float,
        headPitch: Float,
        intensity: Float,
    ) {
        var seconds = ageInTicks / 20.0
        if (animation.shouldLoop && animation.animationLength > 0) seconds %= animation.animationLength
        val runtime = MoLangRuntime()
        runtime.environment.getQueryStruct().addFunction("anim_time") { DoubleValue(seconds) }
        for ((boneName, timeline) in animation.boneTimelines) {
            val part = model.getPart(boneName)
            timeline.rotation?.resolve(seconds, runtime)?.let { (x, y, z) ->
                part.f_104203_ += (-Math.toRadians(x) * intensity).toFloat()
                part.f_104204_ += (-Math.toRadians(y) * intensity).toFloat()
                part.f_104205_ += (Math.toRadians(z) * intensity).toFloat()
            }
            timeline.position?.resolve(seconds, runtime)?.let { (x, y, z) ->
                part.f_104200_ += (x * intensity).toFloat()
                part.f_104201_ -= (y * intensity).toFloat()
                part.f_104202_ += (z * intensity).toFloat()
            }
        }
    }

    /** Plays each effect keyframe whose time lies after [previousSeconds] and up to [newSeconds], looping as [setAngles] does. */
    override fun applyEffects(entity: T, state: PoseableEntityState<T>, previousSeconds: Float, newSeconds: Float) {
        val length = animation.animationLength
        for (effect in animation.effects) {
            val passed = if (animation.shouldLoop && length > 0) {
                floor((newSeconds - effect.seconds) / length) > floor((previousSeconds - effect.seconds) / length)
            } else {
                effect.seconds > previousSeconds && effect.seconds <= newSeconds
            }
            if (passed) EffectEngines.play(entity, effect.type, effect.effect, effect.locator)
        }
    }
}
