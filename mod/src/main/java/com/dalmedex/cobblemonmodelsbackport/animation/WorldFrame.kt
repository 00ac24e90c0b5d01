package com.dalmedex.cobblemonmodelsbackport.animation

import com.cobblemon.mod.common.client.entity.PokemonClientDelegate
import com.cobblemon.mod.common.client.render.models.blockbench.PoseableEntityState
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity
import kotlin.math.cos
import kotlin.math.sin
import net.minecraft.util.Mth
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.LivingEntity

/**
 * Marco yaw-only de una entidad: convierte entre coordenadas de modelo (unidades de 1/16)
 * y coordenadas de mundo. Aplica la escala, la rotación `180° − yaw` y el desplazamiento
 * vertical de `1.501` bloques del modelo.
 *
 * @param px posición X de la entidad en el mundo.
 * @param py ídem Y.
 * @param pz ídem Z.
 * @param yawDeg yaw de la entidad en grados.
 * @param scale escala de render (mínimo 0.001).
 */
class WorldFrame(
    private val px: Double,
    private val py: Double,
    private val pz: Double,
    yawDeg: Float,
    scale: Double,
) {
    private val c: Double
    private val s: Double
    private val scale: Double

    init {
        // The lower bound keeps worldToModel from dividing by zero.
        this.scale = scale.coerceAtLeast(0.001)
        val rad = Math.toRadians(180.0 - yawDeg.toDouble())
        c = cos(rad)
        s = sin(rad)
    }

    /**
     * Posición de modelo → mundo. Escribe `x,y,z` de mundo en `out[off..off+2]`.
     */
    fun modelToWorld(mx: Double, my: Double, mz: Double, out: DoubleArray, off: Int = 0) {
        val u = mx / 16.0
        val v = my / 16.0
        val w = mz / 16.0
        // Model x and y are mirrored against world axes. The 1.501 offset is subtracted before
        // scaling, so model y = 24.016 (1.501·16) maps exactly to py.
        val sx = -scale * u
        val sy = -scale * (v - 1.501)
        val sz = scale * w
        // This rotates (sx, sz) by 180° − yaw in the XZ plane. y is not affected by yaw.
        out[off] = px + c * sx + s * sz
        out[off + 1] = py + sy
        out[off + 2] = pz - s * sx + c * sz
    }

    /**
     * Punto en mundo → posición de modelo; inversa de [modelToWorld]. Escribe `x,y,z` en `out[off..off+2]`.
     *
     * @param wx Coordenada world x.
     * @param wy Coordenada world y.
     * @param wz Coordenada world z.
     * @param out Destino de las coordenadas de modelo.
     * @param off Índice inicial en `out`.
     */
    fun worldToModel(wx: Double, wy: Double, wz: Double, out: DoubleArray, off: Int) {
        val tx = wx - px
        val tz = wz - pz
        // This applies the transpose of the modelToWorld rotation, which undoes it.
        val sx = c * tx - s * tz
        val sy = wy - py
        val sz = s * tx + c * tz
        // This reverses the mirroring, scaling and offset in the opposite order. A point
        // round-trips to the same model coordinates.
        out[off] = 16.0 * (-sx / scale)
        out[off + 1] = 16.0 * (-sy / scale + 1.501)
        out[off + 2] = 16.0 * (sz / scale)
    }

    /** Bloques de mundo por unidad de modelo. */
    fun blocksPerPixel(): Double = scale / 16.0

    companion object {
        /**
         * Construye el marco de `entity` interpolado con `partial`: posición, yaw del cuerpo
         * (o yaw de la entidad si no es un LivingEntity) y escala de render.
         */
        fun of(entity: Entity, state: PoseableEntityState<*>, partial: Float): WorldFrame {
            val p = partial.toDouble()
            val px = Mth.m_14139_(p, entity.f_19854_, entity.m_20185_())
            val py = Mth.m_14139_(p, entity.f_19855_, entity.m_20186_())
            val pz = Mth.m_14139_(p, entity.f_19856_, entity.m_20189_())
            val yaw = if (entity is LivingEntity) Mth.m_14189_(partial, entity.f_20884_, entity.f_20883_)
            else Mth.m_14189_(partial, entity.f_19859_, entity.m_146908_())
            return WorldFrame(px, py, pz, yaw, renderScale(entity, state))
        }

        /**
         * baseScale de la forma × scaleModifier del pokémon × entityScaleModifier del delegado.
         * Una entidad que no es Pokémon da 1.0.
         */
        private fun renderScale(entity: Entity, state: PoseableEntityState<*>): Double {
            // Entities that are not Pokémon use scale 1.
            if (entity !is PokemonEntity) return 1.0
            val pokemon = entity.pokemon
            // Only a PokemonClientDelegate state contributes entityScaleModifier. Any other state
            // uses 1.
            val modifier = if (state is PokemonClientDelegate) state.entityScaleModifier else 1.0f
            return (pokemon.form.baseScale * pokemon.scaleModifier * modifier).toDouble()
        }
    }
}
