// Stand-in for Cobblemon 1.5.2's PoseableEntityModel: a bone tree with named parts, Molang functions
// (`q.bedrock`) for its poser, and poses whose animations set up the bones each frame.
package com.cobblemon.mod.common.client.render.models.blockbench

import com.bedrockk.molang.runtime.struct.QueryStruct
import com.cobblemon.mod.common.api.molang.ObjectValue
import com.cobblemon.mod.common.client.render.models.blockbench.animation.StatelessAnimation
import com.cobblemon.mod.common.client.render.models.blockbench.bedrock.animation.BedrockAnimationRepository
import com.cobblemon.mod.common.client.render.models.blockbench.bedrock.animation.BedrockStatelessAnimation
import com.cobblemon.mod.common.client.render.models.blockbench.frame.ModelFrame
import com.cobblemon.mod.common.client.render.models.blockbench.pose.Bone
import com.cobblemon.mod.common.client.render.models.blockbench.pose.Pose
import com.cobblemon.mod.common.entity.PoseType
import net.minecraft.client.model.geom.ModelPart
import net.minecraft.world.entity.Entity

abstract class PoseableEntityModel<T : Entity> : ModelFrame {
    val functions = QueryStruct(hashMapOf())
    val poses = LinkedHashMap<String, Pose>()
    val relevantPartsByName = HashMap<String, ModelPart>()

    override lateinit var rootPart: Bone

    init {
        functions.addFunction("bedrock") { params -> ObjectValue(bedrock(params.getString(0), params.getString(1))) }
    }

    fun bedrock(animationGroup: String, animation: String) =
        BedrockStatelessAnimation<T>(this, BedrockAnimationRepository.getAnimation(animationGroup, "animation.$animationGroup.$animation"))

    fun getPart(name: String): ModelPart = relevantPartsByName[name]!!

    /** Registers the parent's child [name] and every part below it by name. */
    fun registerChildWithAllChildren(parent: ModelPart, name: String): ModelPart {
        val child = parent.m_171324_(name)
        register(name, child)
        return child
    }

    private fun register(name: String, part: ModelPart) {
        relevantPartsByName[name] = part
        part.children.forEach { (childName, child) -> register(childName, child as ModelPart) }
    }

    /** Poses the model for [poseType] with no entity, as GUIs do. */
    fun setupAnimStateless(
        poseType: PoseType,
        limbSwing: Float = 0f,
        limbSwingAmount: Float = 0f,
        ageInTicks: Float = 0f,
        headYaw: Float = 0f,
        headPitch: Float = 0f,
    ) {
        // Only the idle animations of the first pose that lists poseType move the bones here.
        // Cobblemon's model also applies the pose's transformed parts, which this stub skips.
        val pose = poses.values.firstOrNull { poseType in it.poseTypes } ?: return
        animate(pose, null, null, limbSwing, limbSwingAmount, ageInTicks, headYaw, headPitch)
    }

    /** Poses the model for a rendered entity in the state's current pose, then plays the pose's effects since the last frame. */
    fun setupAnimStateful(
        entity: T?,
        state: PoseableEntityState<T>,
        limbSwing: Float,
        limbSwingAmount: Float,
        ageInTicks: Float,
        headYaw: Float,
        headPitch: Float,
    ) {
        // The pose is just state.currentPose, or else the first registered pose. Cobblemon's model
        // picks a pose whose condition fits the entity, can blend into it over transition ticks,
        // and plays quirks and transformed parts. This stub does none of that.
        val pose = state.currentPose?.let { poses[it] } ?: poses.values.firstOrNull() ?: return
        animate(pose, entity, state, limbSwing, limbSwingAmount, ageInTicks, headYaw, headPitch)
        if (entity == null) return
        val seconds = ageInTicks / 20f
        @Suppress("UNCHECKED_CAST")
        pose.idleAnimations.forEach { (it as StatelessAnimation<T, *>).applyEffects(entity, state, state.animationSeconds, seconds) }
        state.animationSeconds = seconds
    }

    @Suppress("UNCHECKED_CAST")
    private fun animate(
        pose: Pose, entity: T?, state: PoseableEntityState<T>?,
        limbSwing: Float, limbSwingAmount: Float, ageInTicks: Float, headYaw: Float, headPitch: Float,
    ) {
        relevantPartsByName.values.forEach { it.m_233569_() }
        for (animation in pose.idleAnimations) {
            (animation as StatelessAnimation<T, *>)
                .apply(entity, this, state, limbSwing, limbSwingAmount, ageInTicks, headYaw, headPitch, 1f)
        }
    }
}
