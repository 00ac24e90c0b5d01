// Stand-in for Cobblemon 1.5.2's bedrock animation: bone keyframes (rotation and position, numbers or
// Molang) and particle/sound effect keyframes.
package com.cobblemon.mod.common.client.render.models.blockbench.bedrock.animation

import com.bedrockk.molang.runtime.MoLangRuntime
import com.cobblemon.mod.common.api.molang.ExpressionLike
import com.cobblemon.mod.common.util.resolveDouble
import java.util.TreeMap

class BedrockAnimation(
    val shouldLoop: Boolean,
    val animationLength: Double,
    val effects: List<BedrockEffectKeyframe>,
    val boneTimelines: Map<String, BedrockBoneTimeline>,
)

/** A particle or sound effect at [seconds], attached to [locator] when it names one. */
class BedrockEffectKeyframe(val seconds: Double, val type: String, val effect: String, val locator: String?)

class BedrockBoneTimeline(val rotation: BedrockKeyframes?, val position: BedrockKeyframes?)

/** Keyframes by time in seconds; between two of them the value is interpolated linearly. */
class BedrockKeyframes(private val frames: TreeMap<Double, List<ExpressionLike>>) {
    fun resolve(seconds: Double, runtime: MoLangRuntime): DoubleArray {
        val before = frames.floorEntry(seconds) ?: frames.firstEntry()
        val after = frames.ceilingEntry(seconds) ?: frames.lastEntry()
        val a = before.value.map { runtime.resolveDouble(it) }
        val b = after.value.map { runtime.resolveDouble(it) }
        val span = after.key - before.key
        val t = if (span <= 0.0) 0.0 else (seconds - before.key) / span
        return DoubleArray(3) { a[it] + (b[it] - a[it]) * t }
    }
}
