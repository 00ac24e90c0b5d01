package com.dalmedex.cobblemonmodelsbackport.animation

import com.cobblemon.mod.common.api.molang.ObjectValue
import com.cobblemon.mod.common.client.render.models.blockbench.PoseableEntityModel
import com.cobblemon.mod.common.client.render.models.blockbench.animation.StatelessAnimation
import com.cobblemon.mod.common.client.render.models.blockbench.frame.ModelFrame
import com.dalmedex.cobblemonmodelsbackport.CobblemonModelsBackport
import net.minecraft.world.entity.Entity
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Registra la funcion `q.cond_bedrock(<id de condicion>, "grupo", "animacion")`, el equivalente
 * condicional de `q.bedrock`.
 *
 * Flujo: se emite el ObjectValue de la animacion subyacente envuelta en [ConditionalBedrockAnimation];
 * la condicion se evalua con [ConditionalAnimationTable].
 */
object ConditionalBedrockFactory {

    const val FUNCTION_NAME = "cond_bedrock"

    fun register(model: PoseableEntityModel<Entity>) {
        val struct = model.functions
        // Idempotencia: no re-registrar si el modelo ya tiene la funcion.
        if (FUNCTION_NAME in struct.functions) return

        struct.addFunction(FUNCTION_NAME) { params ->
            val conditionId = params.getDouble(0).toInt()
            val group = params.getString(1)
            val name = params.getString(2)

            // La animacion bedrock subyacente.
            val inner = model.bedrock(group, name)

            // The generic cast is unchecked. A result that is not a StatelessAnimation at all
            // throws ClassCastException when the function is called.
            @Suppress("UNCHECKED_CAST")
            val conditional = ConditionalBedrockAnimation(
                inner as StatelessAnimation<Entity, ModelFrame>,
                conditionId,
                "$group/$name",
            )
            ObjectValue(conditional)
        }

        // loggedOnce is shared by all models, so this message appears once per process even though
        // register runs for each model.
        if (!loggedOnce.getAndSet(true)) {
            CobblemonModelsBackport.LOGGER.info(
                "[{}] q.{} registrado: las animaciones condicionales de los packs modernos (p. ej. ride_* con q.is_ridden) vuelven a reproducirse",
                CobblemonModelsBackport.MOD_NAME,
                FUNCTION_NAME,
            )
        }
    }

    private val loggedOnce = AtomicBoolean(false)
}
