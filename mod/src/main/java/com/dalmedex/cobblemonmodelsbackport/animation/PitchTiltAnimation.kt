/*
 * Tilts one bone about its X axis toward the angle of the entity's motion, eased from call to
 * call. setAngles turns the y and horizontal components into an angle in degrees and clamps it to
 * minPitch..maxPitch. It then negates that angle and moves from the last applied angle by at most
 * maxChangePerTick, scaling the result by intensity. The last applied angle is kept per render
 * state in a shared weak map. Each state therefore eases on its own, and entries for discarded
 * states can be dropped.
 */
package com.dalmedex.cobblemonmodelsbackport.animation

import com.cobblemon.mod.common.client.render.models.blockbench.PoseableEntityModel
import com.cobblemon.mod.common.client.render.models.blockbench.PoseableEntityState
import com.cobblemon.mod.common.client.render.models.blockbench.addRotation
import com.cobblemon.mod.common.client.render.models.blockbench.animation.StatelessAnimation
import com.cobblemon.mod.common.client.render.models.blockbench.frame.ModelFrame
import com.cobblemon.mod.common.client.render.models.blockbench.pose.Bone
import com.cobblemon.mod.common.util.math.geometry.toDegrees
import com.cobblemon.mod.common.util.math.geometry.toRadians
import net.minecraft.world.entity.Entity
import java.util.Collections
import java.util.WeakHashMap

/**
 * Inclinacion de cabeceo del modelo durante el vuelo, portada de `PitchTiltAnimation` de
 * Cobblemon 1.8: rota el hueso sobre el eje X hacia el angulo de la trayectoria, limitado a
 * [minPitch]..[maxPitch] y a [maxChangePerTick] por llamada.
 */
class PitchTiltAnimation(
    frame: ModelFrame,
    private val bone: Bone,
    private val maxChangePerTick: Float,
    private val minPitch: Float,
    private val maxPitch: Float,
) : StatelessAnimation<Entity, ModelFrame>(frame) {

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
        entity ?: return
        // No se aplica mientras la entidad lleve pasajeros.
        if (entity.m_20197_().isNotEmpty()) return

        val velocity = entity.m_20184_()
        val y = velocity.f_82480_
        val horizontal = velocity.m_165924_()

        // Vertical-only motion picks a limit directly: y > 0 gives maxPitch, y < 0 gives minPitch,
        // and no motion gives 0.
        val pitch: Float = if (horizontal == 0.0) {
            when {
                y > 0.0 -> maxPitch
                y < 0.0 -> minPitch
                else -> 0F
            }
        } else {
            Math.atan2(y, horizontal).toDegrees()
        }
        // The sign is flipped after clamping. For example, a climb of 30 degrees with limits of
        // ±45 becomes -30.
        val angleOfMotion = pitch.coerceIn(minPitch, maxPitch) * -1F

        // A null state or a first call starts from 0.
        val lastPitch = state?.let { previousAngles[it] } ?: 0F
        // Example: lastPitch 0, angleOfMotion -30, maxChangePerTick 1.5 and intensity 1 give -1.5.
        // The stored value is also scaled by intensity, so with intensity below 1 the stored angle
        // shrinks each call.
        val finalPitch = (lastPitch + (angleOfMotion - lastPitch).coerceIn(-maxChangePerTick, maxChangePerTick)) * intensity
        // Eje 0 = X (cabeceo).
        bone.addRotation(0, finalPitch.toRadians())
        state?.let { previousAngles[it] = finalPitch }
    }

    /**
     * Defaults used by PitchTiltFactory when q.pitch_tilt arguments are omitted. The pitch limits
     * and the change per tick are in degrees.
     */
    companion object {
        const val DEFAULT_BONE = "root"
        const val DEFAULT_MAX_CHANGE_PER_TICK = 1.5F
        const val DEFAULT_MIN_PITCH = -45F
        const val DEFAULT_MAX_PITCH = 45F

        /** Ultimo angulo aplicado por estado de render. */
        private val previousAngles = Collections.synchronizedMap(WeakHashMap<PoseableEntityState<*>, Float>())
    }
}
