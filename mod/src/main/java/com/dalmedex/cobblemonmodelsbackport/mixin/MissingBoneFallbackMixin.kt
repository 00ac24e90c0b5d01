package com.dalmedex.cobblemonmodelsbackport.mixin

import com.cobblemon.mod.common.client.render.models.blockbench.PoseableEntityModel
import com.dalmedex.cobblemonmodelsbackport.CobblemonModelsBackport
import com.dalmedex.cobblemonmodelsbackport.diagnostics.PackCompatibilityReport
import java.util.concurrent.ConcurrentHashMap
import net.minecraft.client.model.geom.ModelPart
import org.spongepowered.asm.mixin.Mixin
import org.spongepowered.asm.mixin.injection.At
import org.spongepowered.asm.mixin.injection.Inject
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable

/**
 * Tolerancia ante huesos faltantes: si un hueso que pide un poser (p. ej. uno hecho para
 * Cobblemon 1.6+) no existe en el modelo, quien lo pide recibe un ModelPart vacío (sin cubos,
 * sin hijos) en vez de crashear -- lo que ese hueso tendría que haber controlado deja de animar,
 * pero todo lo demás renderiza.
 */
@Mixin(targets = ["com.cobblemon.mod.common.client.render.models.blockbench.PoseableEntityModel"])
abstract class MissingBoneFallbackMixin {

    private companion object {
        /** Un aviso por hueso por proceso, no uno por cada llamada con el hueso faltante. */
        val reportedBones: MutableSet<String> = ConcurrentHashMap.newKeySet()
    }

    @Inject(
        method = ["getPart(Ljava/lang/String;)Lnet/minecraft/client/model/geom/ModelPart;"],
        at = [At("HEAD")],
        cancellable = true
    )
    private fun cobblemonmodelsbackport_fallbackForMissingBone(name: String, cir: CallbackInfoReturnable<ModelPart>) {
        // The mixin is merged into PoseableEntityModel, so at runtime this is always that model
        // and the cast holds.
        val self = this as PoseableEntityModel<*>
        // Los huesos existentes siguen por el getPart original.
        if (self.relevantPartsByName.containsKey(name)) return
        // add returns true only for the first caller with a given name, even across threads, so
        // the warning and the report note appear once per bone name per process.
        if (reportedBones.add(name)) {
            val note = "hueso '$name' no existe en el modelo; se ignora en vez de crashear"
            CobblemonModelsBackport.LOGGER.warn(
                "[{}] {} " +
                    "(tipico de un poser hecho para Cobblemon 1.6+ sobre un modelo de 1.5.2, " +
                    "o de una geometria reemplazada por un pack que un modelo codificado de 1.5.2 no esperaba)",
                "Futurepack Enabler", note
            )
            // Queda también en el reporte de compatibilidad.
            PackCompatibilityReport.recordNote(name, note)
        }
        // Setting the return value cancels the original getPart, which needs cancellable = true
        // above; every miss gets its own new empty part.
        cir.returnValue = ModelPart(emptyList(), emptyMap())
    }
}
