package com.dalmedex.cobblemonmodelsbackport.mixin

import com.cobblemon.mod.common.client.render.models.blockbench.PoseableEntityModel
import com.cobblemon.mod.common.entity.PoseType
import com.dalmedex.cobblemonmodelsbackport.CobblemonModelsBackport
import com.dalmedex.cobblemonmodelsbackport.diagnostics.PackCompatibilityReport
import java.util.concurrent.ConcurrentHashMap
import org.spongepowered.asm.mixin.Mixin
import org.spongepowered.asm.mixin.injection.At
import org.spongepowered.asm.mixin.injection.Redirect

/**
 * The target is a Kotlin file class whose functions are static, so the handler is static in the
 * companion.
 */
@Mixin(targets = ["com.cobblemon.mod.common.client.gui.PokemonGuiUtilsKt"])
public abstract class GuiIconAnimationCrashGuardMixin {

    private companion object {
        /** Poses cuyo fallo ya se aviso, para avisar una sola vez por pose. */
        val reportedFailures: MutableSet<String> = ConcurrentHashMap.newKeySet()

        /**
         * Ejecuta la animacion del icono y, si falla, omite ese frame y lo avisa
         * una vez por pose en vez de crashear el cliente.
         *
         * The parameters mirror the `$default` bridge. mask and marker only fill its signature and
         * are not passed on.
         */
        @JvmStatic
        @Redirect(
            method = ["drawProfilePokemon(Lnet/minecraft/resources/ResourceLocation;Ljava/util/Set;Lcom/mojang/blaze3d/vertex/PoseStack;Lorg/joml/Quaternionf;Lcom/cobblemon/mod/common/client/render/models/blockbench/PoseableEntityState;FF)V"],
            at = At(
                value = "INVOKE",
                target = "Lcom/cobblemon/mod/common/client/render/models/blockbench/PoseableEntityModel;setupAnimStateless\$default(Lcom/cobblemon/mod/common/client/render/models/blockbench/PoseableEntityModel;Lcom/cobblemon/mod/common/entity/PoseType;FFFFFILjava/lang/Object;)V",
            ),
        )
        private fun cobblemonmodelsbackport_guardGuiIconAnimation(
            poseableModel: PoseableEntityModel<*>,
            poseType: PoseType,
            limbSwing: Float,
            limbSwingAmount: Float,
            ageInTicks: Float,
            headYaw: Float,
            headPitch: Float,
            mask: Int,
            marker: Any?,
        ) {
            try {
                // All six values are passed explicitly, so the non-default method is called
                // directly.
                poseableModel.setupAnimStateless(
                    poseType,
                    limbSwing,
                    limbSwingAmount,
                    ageInTicks,
                    headYaw,
                    headPitch,
                )
            } catch (exc: Throwable) {
                // add is true only the first time a pose name appears, so there is one warning per
                // pose across all models and threads. Later failures are still swallowed,
                // silently.
                if (reportedFailures.add(poseType.name)) {
                    val note = "fallo de animacion al dibujar un icono de Pokemon en una GUI " +
                        "(pose '${poseType.name}'); se omite ese frame en vez de crashear el cliente"
                    // Only exc.toString() is logged, without the stack trace.
                    CobblemonModelsBackport.LOGGER.warn("[{}] {}. Causa real: {}", "Futurepack Enabler", note, exc.toString())
                    PackCompatibilityReport.recordNote(poseType.name, note)
                }
            }
        }
    }
}
