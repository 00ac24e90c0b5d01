// Stand-in for Cobblemon 1.5.2's Pose: a named pose, the pose types it serves, its conditions and
// transitions, and the animations that run while in it.
package com.cobblemon.mod.common.client.render.models.blockbench.pose

import com.cobblemon.mod.common.client.render.models.blockbench.animation.StatelessAnimation
import com.cobblemon.mod.common.entity.PoseType

class Pose(
    val poseName: String,
    val poseTypes: Set<PoseType>,
    /** Entity conditions the pose needs, by the names Cobblemon 1.5.2 reads (e.g. isTouchingWaterOrRain). */
    val conditions: Map<String, Boolean>,
    val transitions: List<Transition>,
    val idleAnimations: List<StatelessAnimation<*, *>>,
) {
    class Transition(val from: String, val to: String, val animation: String)
}
