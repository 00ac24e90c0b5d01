package com.dalmedex.cobblemonmodelsbackport.animation

import com.cobblemon.mod.common.client.render.models.blockbench.PoseableEntityModel
import com.cobblemon.mod.common.client.render.models.blockbench.PoseableEntityState
import com.cobblemon.mod.common.client.render.models.blockbench.animation.StatelessAnimation
import com.cobblemon.mod.common.client.render.models.blockbench.frame.ModelFrame
import net.minecraft.world.entity.Entity

/**
 * Ondulacion de una cadena de huesos (p. ej. una cola): sigue el rastro de movimiento reciente de
 * la entidad ([SerpentTrail]) y posa la cadena resuelta a partir de [SerpentSpec].
 *
 * Se puede desactivar con `-Dcobblemonmodelsbackport.serpent=false`.
 */
class SerpentAnimation(frame: ModelFrame, private val spec: SerpentSpec) : StatelessAnimation<Entity, ModelFrame>(frame) {

    override val targetFrame: Class<ModelFrame> = ModelFrame::class.java

    private var chain: SerpentChain? = null
    private var resolved = false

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
        // Zero or negative intensity returns before the trail update, so the trail does not
        // advance while the animation is faded out.
        if (!ENABLED || entity == null || state == null || intensity <= 0F) return

        // La cadena se resuelve una sola vez; si no se encuentra, la animacion no hace nada.
        if (!resolved) {
            // resolved is set before resolving. A null result, or an exception, is never retried,
            // and the animation stays inert for this instance.
            resolved = true
            chain = SerpentChain.resolve(model, spec)
        }
        val chain = chain ?: return

        val now = WorldFrame.of(entity, state, state.partialTicks)
        // The trail is looked up by state and spec.root, so its history is kept outside this
        // animation instance.
        val trail = SerpentTrail.of(state, spec.root)
        // The trail length is the chain length in pixels converted to blocks with the current
        // frame's scale.
        trail.update(
            entity, state, now,
            chain.anchor[0], chain.anchor[1], chain.anchor[2],
            chain.totalPx * now.blocksPerPixel(),
            ageInTicks, spec.moveWeight,
        )

        val w = (trail.effectiveWeight * intensity).toDouble()
        // Below 0.001 nothing is posed, but the trail above has already been updated.
        if (w < 0.001) return // peso despreciable: no se aplica

        chain.pose(trail, now, w, spec)
    }

    companion object {
        // -Dcobblemonmodelsbackport.serpent=false desactiva la animacion.
        private val ENABLED: Boolean = !"false".equals(System.getProperty("cobblemonmodelsbackport.serpent"), ignoreCase = true)
    }
}
