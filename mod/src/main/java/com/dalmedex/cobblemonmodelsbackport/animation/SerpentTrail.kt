package com.dalmedex.cobblemonmodelsbackport.animation

import com.cobblemon.mod.common.client.render.models.blockbench.PoseableEntityState
import java.util.ArrayDeque
import java.util.Collections
import java.util.HashMap
import java.util.WeakHashMap
import kotlin.math.exp
import kotlin.math.sqrt
import net.minecraft.world.entity.Entity

/**
 * Estado de seguimiento para UN cuerpo: el camino del ancla en coordenadas de MUNDO,
 * con el punto más reciente primero, y el peso con el que se aplica el seguimiento.
 */
class SerpentTrail {

    /**
     * Each element is a world position [x, y, z], with the newest first.
     */
    val points = ArrayDeque<DoubleArray>()

    /** Último tick del juego en el que se muestreó el camino ([update]). */
    private var lastTick = Int.MIN_VALUE

    /** Tick y partial del último frame procesado; el mismo frame no se procesa dos veces. */
    private var frameTick = Int.MIN_VALUE
    /**
     * NaN never equals itself, so the first frame can never match and is always processed.
     */
    private var framePartial = Float.NaN

    /** `ageInTicks` de la última actualización (NaN = ninguna aún). */
    private var lastAge = Float.NaN

    /** Peso suavizado según la velocidad (0 quieto → `moveWeight` en movimiento). */
    private var weight = 0.0

    /** Longitud REAL añadida al camino desde el último reinicio, en bloques. */
    private var realBlocks = 0.0

    /** Peso efectivamente aplicado: `weight × smoothstep(realBlocks / RAMP_BLOCKS)`. */
    var effectiveWeight = 0.0
        private set

    fun update(
        entity: Entity,
        state: PoseableEntityState<*>,
        now: WorldFrame,
        anchorX: Double, anchorY: Double, anchorZ: Double,   // ancla en coordenadas de modelo
        bodyBlocks: Double, ageInTicks: Float, moveWeight: Double,
    ) {
        // Se procesa una sola vez por frame (tick + partial).
        val tick = entity.f_19797_
        val partial = state.partialTicks
        // Later calls in the same frame return here, so the weight smoothing cannot advance twice
        // in one frame.
        if (tick == frameTick && partial == framePartial) return
        frameTick = tick
        framePartial = partial

        val live = DoubleArray(3)
        now.modelToWorld(anchorX, anchorY, anchorZ, live)
        // Reinicia si no hay camino, el tick retrocede, hubo un hueco de ticks o el ancla saltó (teletransporte).
        val newest = points.peekFirst()
        // The teleport check compares the interpolated anchor with the newest stored point. A gap
        // of more than 3 ticks also resets the trail.
        if (newest == null || tick < lastTick || tick - lastTick > RESET_GAP_TICKS || dist(live, newest) > TELEPORT_BLOCKS) {
            points.clear()
            weight = 0.0
            realBlocks = 0.0
            // Int.MIN_VALUE forces a sample to be taken in this same frame.
            lastTick = Int.MIN_VALUE
        }

        if (tick != lastTick) {
            // Una muestra por tick de juego, tomada con partial 0.
            val frame0 = WorldFrame.of(entity, state, 0f)
            val start = DoubleArray(3)
            frame0.modelToWorld(anchorX, anchorY, anchorZ, start)
            val head = points.peekFirst()
            if (head == null) {
                // The seeded tail segment does not add to realBlocks, so it never counts toward
                // the ramp.
                seed(start, frame0, anchorX, anchorY, anchorZ, bodyBlocks)
            } else {
                // Solo se añade el punto si se alejó lo suficiente del anterior.
                val d = dist(start, head)
                // Steps under 0.02 blocks add no point and no length, so standing still does not
                // build up the path.
                if (d >= MIN_SPACING_BLOCKS) {
                    points.addFirst(start)
                    realBlocks += d
                }
            }
            lastTick = tick
            // Recorta el camino a la longitud del cuerpo más un margen.
            trim(bodyBlocks + TRIM_MARGIN_BLOCKS)
        }

        // Peso objetivo según la velocidad de la entidad en este tick.
        val dx = entity.m_20185_() - entity.f_19854_
        val dy = entity.m_20186_() - entity.f_19855_
        val dz = entity.m_20189_() - entity.f_19856_
        val speed = sqrt(dx * dx + dy * dy + dz * dz)
        // Example: speed 0.022 gives (0.018 / 0.036) = 0.5, smoothstep 0.5, and a target of half
        // of moveWeight.
        val target = moveWeight * smoothstep((speed - SPEED_STILL) / (SPEED_FULL - SPEED_STILL))
        // Suavizado exponencial según el tiempo transcurrido.
        val dt = if (lastAge.isNaN()) 0.0 else (ageInTicks - lastAge).toDouble().coerceIn(0.0, 5.0)
        lastAge = ageInTicks
        // Example: dt = 3 ticks with tau 3 closes 1 − e⁻¹ ≈ 63% of the gap.
        weight += (target - weight) * (1.0 - exp(-dt / WEIGHT_TAU_TICKS))
        // La rampa evita aplicar el peso completo mientras el camino real es aún corto.
        effectiveWeight = weight * smoothstep(realBlocks / RAMP_BLOCKS)
    }

    /**
     * Siembra dos puntos: el ancla actual y otro detrás de ella (hacia +Z de modelo), a la
     * longitud del cuerpo más el margen.
     */
    private fun seed(start: DoubleArray, frame: WorldFrame, anchorX: Double, anchorY: Double, anchorZ: Double, bodyBlocks: Double) {
        points.addFirst(start)
        // This converts blocks to model units. Example: scale 1 and a 4-block body give 6 / (1/16)
        // = 96 units.
        val behind = (bodyBlocks + TRIM_MARGIN_BLOCKS) / frame.blocksPerPixel()
        val hidden = DoubleArray(3)
        frame.modelToWorld(anchorX, anchorY, anchorZ + behind, hidden)
        points.addLast(hidden)
    }

    private fun trim(maxBlocks: Double) {
        var acc = 0.0
        var keep = 0
        var prev: DoubleArray? = null
        for (p in points) {
            if (prev != null) acc += dist(prev, p)
            keep++
            prev = p
            // The trail keeps nodes up to the first one whose cumulative length reaches maxBlocks,
            // so it is at least that long when enough points exist.
            if (acc >= maxBlocks) break
        }
        while (points.size > keep) points.removeLast()
    }

    private fun dist(a: DoubleArray, b: DoubleArray): Double {
        val dx = a[0] - b[0]; val dy = a[1] - b[1]; val dz = a[2] - b[2]
        return sqrt(dx * dx + dy * dy + dz * dz)
    }

    private fun smoothstep(x: Double): Double {
        val t = x.coerceIn(0.0, 1.0)
        return t * t * (3.0 - 2.0 * t)
    }

    companion object {
        /** Ticks sin muestreo tras los que se reinicia el camino. */
        const val RESET_GAP_TICKS = 3
        /** Salto del ancla, en bloques, que se trata como teletransporte. */
        const val TELEPORT_BLOCKS = 6.0
        /** Separación mínima en el mundo entre los nodos del camino. */
        const val MIN_SPACING_BLOCKS = 0.02
        /** Margen más allá de la longitud del cuerpo. */
        const val TRIM_MARGIN_BLOCKS = 2.0
        /** Velocidades (bloques por tick) de quieto y de movimiento pleno. */
        const val SPEED_STILL = 0.004
        const val SPEED_FULL = 0.04
        /** Constante de tiempo del suavizado del peso, en ticks. */
        const val WEIGHT_TAU_TICKS = 3.0
        /** Longitud de camino real necesaria para aplicar el peso completo. */
        const val RAMP_BLOCKS = 0.6

        /**
         * Un camino por `PoseableEntityState` y por raíz; las claves de estado son débiles.
         */
        private val trails: MutableMap<PoseableEntityState<*>, MutableMap<String, SerpentTrail>> =
            Collections.synchronizedMap(WeakHashMap())

        /**
         * Devuelve el camino de `state` para `root`, creándolo si aún no existe.
         */
        fun of(state: PoseableEntityState<*>, root: String): SerpentTrail =
            trails.getOrPut(state) { HashMap() }.getOrPut(root) { SerpentTrail() }
    }
}
