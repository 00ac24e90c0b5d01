// Stand-in for Cobblemon 1.5.2's PoseableEntityState: the per-entity render state and its Molang runtime.
package com.cobblemon.mod.common.client.render.models.blockbench

import com.bedrockk.molang.runtime.MoLangRuntime
import com.cobblemon.mod.common.api.molang.MoLangFunctions.addStandardFunctions
import com.cobblemon.mod.common.api.molang.MoLangFunctions.getQueryStruct
import net.minecraft.world.entity.Entity

abstract class PoseableEntityState<T : Entity> {
    val runtime = MoLangRuntime().also { it.environment.getQueryStruct().addStandardFunctions() }

    var partialTicks: Float = 0f

    /** The name of the pose the entity is in; null for the model's first pose. */
    var currentPose: String? = null

    /** The animation seconds of the last frame; effects play from there to the next frame's. */
    var animationSeconds: Float = 0f
}
