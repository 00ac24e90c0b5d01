/*
 * Makes BedrockAnimationRepository.getAnimation tolerate unknown group/name pairs. The head
 * injection looks the animation up with tryGetAnimation and returns it, or an empty clip when
 * nothing is found. Either way a return value is set, so the original method body never runs. A
 * shared set of `group/name` keys limits the warning log and the PackCompatibilityReport note to
 * the first miss of each pair.
 */
package com.dalmedex.cobblemonmodelsbackport.mixin

import com.cobblemon.mod.common.client.render.models.blockbench.bedrock.animation.BedrockAnimation
import com.cobblemon.mod.common.client.render.models.blockbench.bedrock.animation.BedrockAnimationRepository
import com.dalmedex.cobblemonmodelsbackport.CobblemonModelsBackport
import com.dalmedex.cobblemonmodelsbackport.diagnostics.PackCompatibilityReport
import java.util.concurrent.ConcurrentHashMap
import org.spongepowered.asm.mixin.Mixin
import org.spongepowered.asm.mixin.injection.At
import org.spongepowered.asm.mixin.injection.Inject
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable

/**
 * Cuando se pide una animacion que no existe en su grupo, devuelve un clip
 * vacio en lugar de crashear y lo avisa una vez por (grupo, nombre).
 */
@Mixin(targets = ["com.cobblemon.mod.common.client.render.models.blockbench.bedrock.animation.BedrockAnimationRepository"])
public abstract class MissingAnimationFallbackMixin {

    private companion object {
        /** Claves `grupo/nombre` ya avisadas. */
        val reported: MutableSet<String> = ConcurrentHashMap.newKeySet()
    }

    @Inject(
        method = ["getAnimation(Ljava/lang/String;Ljava/lang/String;)Lcom/cobblemon/mod/common/client/render/models/blockbench/bedrock/animation/BedrockAnimation;"],
        at = [At("HEAD")],
        cancellable = true,
    )
    private fun cobblemonmodelsbackport_fallbackForMissingAnimation(
        group: String,
        name: String,
        cir: CallbackInfoReturnable<BedrockAnimation?>,
    ) {
        // The cast holds at runtime because the mixin is merged into BedrockAnimationRepository,
        // so `this` is the repository instance.
        val self = this as BedrockAnimationRepository
        val found = self.tryGetAnimation(group, name)
        if (found != null) {
            cir.returnValue = found
            return
        }

        val key = "$group/$name"
        // add returns false for a key already present, so repeat misses stay silent. The
        // concurrent set keeps that check-and-insert atomic across threads.
        if (reported.add(key)) {
            val note = "animacion '$name' no existe en el grupo '$group'; se ignora en vez de crashear"
            CobblemonModelsBackport.LOGGER.warn(
                "[{}] {} (el pack de origen no la definio con ese nombre)",
                "Futurepack Enabler",
                note,
            )
            PackCompatibilityReport.recordNote(key, note)
        }
        // Clip vacio: duracion 0, sin efectos ni huesos.
        cir.returnValue = BedrockAnimation(
            true,
            0.0,
            emptyList(),
            emptyMap(),
        )
    }
}
