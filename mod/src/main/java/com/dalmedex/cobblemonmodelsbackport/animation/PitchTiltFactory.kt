package com.dalmedex.cobblemonmodelsbackport.animation

import com.cobblemon.mod.common.api.molang.ObjectValue
import com.cobblemon.mod.common.client.render.models.blockbench.PoseableEntityModel
import com.cobblemon.mod.common.client.render.models.blockbench.frame.ModelFrame
import com.cobblemon.mod.common.client.render.models.blockbench.pose.Bone
import com.cobblemon.mod.common.util.getDoubleOrNull
import com.cobblemon.mod.common.util.getStringOrNull
import com.dalmedex.cobblemonmodelsbackport.CobblemonModelsBackport
import net.minecraft.world.entity.Entity
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Registra la funcion `q.pitch_tilt(<bone>, <max_change_per_tick>, <min_pitch>, <max_pitch>)`
 * (portada de Cobblemon 1.8): inclina el modelo del vehiculo segun su trayectoria de vuelo. Los
 * argumentos omitidos toman los valores por defecto de [PitchTiltAnimation].
 */
object PitchTiltFactory {

    const val FUNCTION_NAME = "pitch_tilt"

    fun register(model: PoseableEntityModel<Entity>) {
        val struct = model.functions
        // Idempotencia: no re-registrar si el modelo ya tiene la funcion.
        if (FUNCTION_NAME in struct.functions) return

        struct.addFunction(FUNCTION_NAME) { params ->
            val bone = params.getStringOrNull(0) ?: PitchTiltAnimation.DEFAULT_BONE
            // Missing arguments fall back to defaults. Example: q.pitch_tilt('body') uses 1.5 per
            // call and a range of -45..45.
            val maxChange = params.getDoubleOrNull(1)?.toFloat() ?: PitchTiltAnimation.DEFAULT_MAX_CHANGE_PER_TICK
            val minPitch = params.getDoubleOrNull(2)?.toFloat() ?: PitchTiltAnimation.DEFAULT_MIN_PITCH
            // min and max are not compared here. coerceIn in PitchTiltAnimation throws if minPitch
            // is greater than maxPitch.
            val maxPitch = params.getDoubleOrNull(3)?.toFloat() ?: PitchTiltAnimation.DEFAULT_MAX_PITCH
            // The double cast through Any lets the part be cast to Bone. It throws
            // ClassCastException if the part is not a Bone.
            ObjectValue(
                PitchTiltAnimation(
                    model as? ModelFrame ?: NoOpFrame,
                    model.getPart(bone) as Any as Bone,
                    maxChange,
                    minPitch,
                    maxPitch,
                )
            )
        }
        // loggedOnce is shared by all models, so this logs once per process.
        if (!loggedOnce.getAndSet(true)) {
            CobblemonModelsBackport.LOGGER.info(
                "[{}] q.{} registrado (portado de Cobblemon 1.8): las animaciones de inclinacion en vuelo de los packs modernos vuelven a reproducirse",
                CobblemonModelsBackport.MOD_NAME,
                FUNCTION_NAME,
            )
        }
    }

    private val loggedOnce = AtomicBoolean(false)

    /** Frame inerte para cuando el modelo no es un [ModelFrame]. */
    private object NoOpFrame : ModelFrame {
        // Any read of rootPart throws, so this frame works only where nothing asks for the root.
        override val rootPart: Bone
            get() = throw UnsupportedOperationException("NoOpFrame no expone rootPart: PitchTiltAnimation no lo necesita")
    }
}
