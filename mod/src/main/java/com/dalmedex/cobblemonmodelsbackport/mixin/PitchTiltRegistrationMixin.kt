/*
 * Runs at the end of every PoseableEntityModel constructor, since the mixin is merged into that
 * class, and passes the finished model to three factories in a fixed order. Each new model
 * therefore gets its extensions registered exactly once, at construction.
 */
package com.dalmedex.cobblemonmodelsbackport.mixin

import com.cobblemon.mod.common.client.render.models.blockbench.PoseableEntityModel
import com.dalmedex.cobblemonmodelsbackport.animation.ConditionalBedrockFactory
import com.dalmedex.cobblemonmodelsbackport.animation.PitchTiltFactory
import com.dalmedex.cobblemonmodelsbackport.animation.SerpentFactory
import net.minecraft.world.entity.Entity
import org.spongepowered.asm.mixin.Mixin
import org.spongepowered.asm.mixin.injection.At
import org.spongepowered.asm.mixin.injection.Inject
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo

/**
 * Al terminar cada constructor de PoseableEntityModel, registra sobre el modelo las extensiones de
 * [PitchTiltFactory], [ConditionalBedrockFactory] y [SerpentFactory].
 */
@Mixin(targets = ["com.cobblemon.mod.common.client.render.models.blockbench.PoseableEntityModel"])
abstract class PitchTiltRegistrationMixin {

    /**
     * TAIL places the call just before the constructor returns, so the model's own setup is done
     * before any factory sees it.
     */
    @Inject(method = ["<init>"], at = [At("TAIL")])
    private fun cobblemonmodelsbackport_registerModelFunctions(ci: CallbackInfo) {
        // Here `this` is the model instance itself. The cast to an Entity-typed model is
        // unchecked.
        @Suppress("UNCHECKED_CAST")
        val model = this as PoseableEntityModel<Entity>

        PitchTiltFactory.register(model)
        ConditionalBedrockFactory.register(model)
        SerpentFactory.register(model)
    }
}
