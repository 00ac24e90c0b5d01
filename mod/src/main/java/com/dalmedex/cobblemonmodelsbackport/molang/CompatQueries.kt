package com.dalmedex.cobblemonmodelsbackport.molang

import com.bedrockk.molang.runtime.MoParams
import com.bedrockk.molang.runtime.struct.QueryStruct
import com.bedrockk.molang.runtime.value.DoubleValue
import com.bedrockk.molang.runtime.value.StringValue
import com.cobblemon.mod.common.api.molang.MoLangFunctions
import com.cobblemon.mod.common.client.entity.PokemonClientDelegate
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity
import com.dalmedex.cobblemonmodelsbackport.CobblemonModelsBackport
import java.util.concurrent.atomic.AtomicBoolean
import java.util.function.Function
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

/**
 * Puente Molang. Registra, al usarse una entidad, las queries que los packs legados/1.8
 * consultan, incluida la familia `q.r.*` (objeto "riding"). No pisa las queries que ya existen.
 */
object CompatQueries {
    /** Ventana (en ticks) para los q.r.* leida del 1er argumento de la query. Default y minimo 1. */
    private fun windowOf(params: MoParams): Int = if (params.contains(0)) params.getDouble(0).toInt().coerceAtLeast(1) else 1

    fun install(entity: PokemonEntity) {
        // Only client delegates carry a Molang runtime; any other delegate leaves the struct
        // untouched.
        val delegate = entity.delegate as? PokemonClientDelegate ?: return
        val struct   = with(MoLangFunctions) { delegate.runtime.environment.getQueryStruct() }
        val existing = struct.functions

        // Insertion order is kept, so queries register in the order listed.
        val additions = linkedMapOf(
            // --- estado volador ---
            "in_air"           to Function<MoParams, Any> { bool(isActuallyInAir(entity)) },
            "is_air"           to Function<MoParams, Any> { bool(isActuallyInAir(entity)) },
            "is_standing_on_blocks" to Function<MoParams, Any> { bool(!isActuallyInAir(entity)) },
            "is_sprinting"     to Function<MoParams, Any> { bool(isEffectivelySprinting(entity)) },
            "is_ridden"        to Function<MoParams, Any> { bool(entity.m_20160_()) },
            "is_flying"        to Function<MoParams, Any> { bool(isActuallyInAir(entity) && !entity.m_20069_()) },
            "is_gliding"       to Function<MoParams, Any> { bool(isActuallyInAir(entity) && entity.m_20184_().f_82480_ < 0.0 && !entity.m_20069_()) },

            // --- shims de compatibilidad ---
            "is_in_lava"         to Function<MoParams, Any> { bool(entity.m_20077_()) },
            "is_holding_item"    to Function<MoParams, Any> { bool(!entity.m_21205_().m_41619_()) },
            "riding_style"       to Function<MoParams, Any> {
                // Water is checked first, so a Pokémon in water but off the ground reports LIQUID,
                // not AIR.
                StringValue(when { entity.m_20069_() -> "LIQUID"; isActuallyInAir(entity) -> "AIR"; else -> "LAND" })
            },
            "horizontal_velocity" to Function<MoParams, Any> { num(horizontalSpeed(entity)) },
            "vertical_velocity"   to Function<MoParams, Any> { num(entity.m_20184_().f_82480_) },

            // --- escalares genericos ---
            "velocity_x"        to Function<MoParams, Any> { num(entity.m_20184_().f_82479_) },
            "velocity_y"        to Function<MoParams, Any> { num(entity.m_20184_().f_82480_) },
            "velocity_z"        to Function<MoParams, Any> { num(entity.m_20184_().f_82481_) },
            "is_on_ground"      to Function<MoParams, Any> { bool(entity.m_20096_()) },
            "is_in_water"       to Function<MoParams, Any> { bool(entity.m_20069_()) },
            "is_underwater"     to Function<MoParams, Any> { bool(entity.m_5842_()) },
            "is_touching_water" to Function<MoParams, Any> { bool(entity.m_20069_()) },
            "is_touching_water_or_rain" to Function<MoParams, Any> { bool(entity.m_20070_()) },
            "is_on_fire"        to Function<MoParams, Any> { bool(entity.m_6060_()) },
            "is_sneaking"       to Function<MoParams, Any> { bool(entity.m_6047_()) },
            "is_invisible"      to Function<MoParams, Any> { bool(entity.m_20145_()) },
            "is_passenger"      to Function<MoParams, Any> { bool(entity.m_20159_()) },
            "is_riding"         to Function<MoParams, Any> { bool(entity.m_20159_()) },
            "is_wearing_hat"    to Function<MoParams, Any> { bool(false) },

            // --- objeto "riding": familia q.r.*, reconstruido en cada evaluacion de `q.r`.
            "r" to Function<MoParams, Any> { ridingStruct(entity) },
            // atajos directos
            "riding_yaw_change" to Function<MoParams, Any> { p -> num(RidingMotionHistory.yawChange(entity, windowOf(p))) },
            "input_up"          to Function<MoParams, Any> { num(signOf(entity.m_20184_().f_82480_)) },
        )

        // Counts only new names. A second install on the same entity adds 0 and never logs.
        var added = 0
        // Existing queries win; a pack-defined or Cobblemon-defined name keeps its own function.
        additions.forEach { (name, fn) ->
            if (!existing.containsKey(name)) { struct.addFunction(name, fn); added++ }
        }

        // Una sola linea en el log en toda la sesion, confirmando que el puente esta vivo.
        if (added > 0 && loggedOnce.compareAndSet(false, true)) {
            CobblemonModelsBackport.LOGGER.info(
                "[{}] puente Molang activo: {} queries registradas (in_air, is_ridden, q.r.*, ...) -- los packs de Cobblemon 1.6+/1.8 no necesitan edicion",
                "Futurepack Enabler", added,
            )
        }
    }

    /** Objeto `q.r` (riding): velocidades del movimiento actual y cambios medidos por
     *  [RidingMotionHistory]. */
    private fun ridingStruct(entity: PokemonEntity): QueryStruct {
        val fns = HashMap<String, Function<MoParams, Any>>()
        // Motion is read once per build. velocity_x/z, forward, right and speed return this value,
        // while the windowed queries read RidingMotionHistory on each call.
        val motion = entity.m_20184_()

        val yawRad  = Math.toRadians(entity.m_146908_().toDouble())
        // Projects motion onto the body yaw. Example: yRot 90 with x -1, z 0 gives forward 1 and
        // right 0.
        val forward = -sin(yawRad) * motion.f_82479_ + cos(yawRad) * motion.f_82481_
        val right   =  cos(yawRad) * motion.f_82479_ + sin(yawRad) * motion.f_82481_

        // La ventana (1er argumento, p.ej. q.r.yaw_change(3)) se lee del MoParams en cada llamada
        // y se pasa a RidingMotionHistory.
        fns["yaw_change"]   = Function<MoParams, Any> { p -> num(RidingMotionHistory.yawChange(entity, windowOf(p))) }
        fns["pitch_change"] = Function<MoParams, Any> { p -> num(RidingMotionHistory.pitchChange(entity, windowOf(p))) }
        // Always 0; no roll is tracked.
        fns["roll_change"]  = Function<MoParams, Any> { num(0.0) }
        fns["velocity_x"]   = Function<MoParams, Any> { num(motion.f_82479_) }
        // Unlike velocity_x/z, this comes from the history window rather than from the current
        // deltaMovement.
        fns["velocity_y"]   = Function<MoParams, Any> { p -> num(RidingMotionHistory.velocityY(entity, windowOf(p))) }
        fns["velocity_z"]   = Function<MoParams, Any> { num(motion.f_82481_) }
        fns["velocity_forward"] = Function<MoParams, Any> { num(forward) }
        fns["velocity_right"]   = Function<MoParams, Any> { num(right) }
        fns["velocity_up"]      = Function<MoParams, Any> { num(motion.f_82480_) }

        // Input signs come from the direction of motion, not from any key state.
        fns["input_forward"] = Function<MoParams, Any> { num(signOf(forward)) }
        fns["input_right"]   = Function<MoParams, Any> { num(signOf(right)) }
        fns["input_up"]      = Function<MoParams, Any> { num(signOf(motion.f_82480_)) }

        fns["dive"] = Function<MoParams, Any> { p -> num(RidingMotionHistory.dive(entity, windowOf(p))) }

        // Horizontal only; the vertical motion is left out.
        fns["speed"] = Function<MoParams, Any> { num(Math.sqrt(motion.f_82479_ * motion.f_82479_ + motion.f_82481_ * motion.f_82481_)) }

        return QueryStruct(fns)
    }

    private fun isEffectivelySprinting(entity: PokemonEntity): Boolean {
        // A sprinting rider also counts, so a ridden mount reads as sprinting when its controller
        // sprints.
        if (entity.m_20142_()) return true
        val controller = entity.m_6688_() ?: return false
        return controller.m_20142_()
    }

    /** En el aire: no toca el suelo y lleva al menos 2 ticks despegado, se mueve en vertical
     *  o ya acumula caida. */
    private fun isActuallyInAir(entity: PokemonEntity): Boolean {
        // Se consulta tambien en el suelo, para que el tracker guarde el ultimo tick apoyado.
        val ticksOffGround = AirborneTracker.ticksOffGround(entity)
        if (entity.m_20096_()) return false
        // Any one cue is enough: 2+ ticks off ground, |dy| above 0.02, or a fall over 0.5 blocks.
        return ticksOffGround >= 2
                || abs(entity.m_20184_().f_82480_) > 0.02
                || entity.f_19789_ > 0.5f
    }

    /** Velocidad horizontal: se usa deltaMovement y se cae a la posicion si viene a 0. */
    private fun horizontalSpeed(entity: PokemonEntity): Double {
        val reported = entity.m_20184_().m_165924_()                 // sqrt(x²+z²)
        // Below 0.0001, it falls back to movement since the last tick. Example: dx 0.3, dz 0.4
        // gives 0.5.
        if (reported > 0.0001) return reported
        val dx = entity.m_20185_() - entity.f_19854_
        val dz = entity.m_20189_() - entity.f_19856_
        return Math.sqrt(dx * dx + dz * dz)
    }

    private fun wrapDegrees(d: Double): Double {
        var angle = d % 360.0
        if (angle >= 180.0) angle -= 360.0
        if (angle < -180.0) angle += 360.0
        return angle
    }

    /** Signo para inputs: -1/0/+1 por el sentido del movimiento. */
    private fun signOf(v: Double): Double = when {
        // Dead zone, so tiny drift reads as 0 rather than ±1.
        abs(v) < 0.0001 -> 0.0
        v > 0.0 -> 1.0
        else -> -1.0
    }

    /**
     * Booleans map to the shared 1.0/0.0 values that Molang uses for true and false.
     */
    private fun bool(value: Boolean): Any = if (value) DoubleValue.ONE else DoubleValue.ZERO
    private fun num(value: Double): Any = DoubleValue(value)

    private val loggedOnce = AtomicBoolean(false)
}
