package com.dalmedex.cobblemonmodelsbackport.mixin

import com.dalmedex.cobblemonmodelsbackport.CobblemonModelsBackport
import com.dalmedex.cobblemonmodelsbackport.diagnostics.PackCompatibilityReport
import java.lang.reflect.Field
import java.lang.reflect.Method
import java.util.concurrent.ConcurrentHashMap
import net.minecraft.client.model.geom.ModelPart
import org.spongepowered.asm.mixin.Mixin
import org.spongepowered.asm.mixin.injection.At
import org.spongepowered.asm.mixin.injection.Inject
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable

/**
 * Tolerancia ante hijos RAIZ faltantes: si un modelo codificado de 1.5.2 (p. ej. MeowthAlolanModel)
 * se construye con una geometría empaquetada que no trae el hueso raíz que su constructor espera,
 * `registerChildWithAllChildren` usa una raíz renombrada si la encuentra o, si no, sirve un
 * ModelPart vacío. En ambos casos deja trazada la raíz faltante.
 */
@Mixin(targets = ["com.cobblemon.mod.common.client.render.models.blockbench.PoseableEntityModel"])
abstract class MissingChildFallbackMixin {

    private companion object {
        /**
         * Keyed by the requested name and shared by the renamed-root and empty-part paths, so a
         * name warned once as renamed is not warned again if it later falls back to an empty part.
         */
        val reportedChildren: MutableSet<String> = ConcurrentHashMap.newKeySet()

        /** Campo con el mapa de hijos de ModelPart, resuelto una vez por reflexión. */
        @Volatile
        private var childrenField: Field? = null

        @Volatile
        private var hasChildMethod: Method? = null

        @Volatile
        private var resolutionFailed = false

        /**
         * Invoca `registerChildWithAllChildren(parent, name)` sobre el modelo por reflexión;
         * devuelve null si la llamada falla.
         */
        fun registerSubstitute(model: Any, parent: ModelPart, name: String): ModelPart? = try {
            // getMethod only sees public methods, and the lookup is repeated on every call; any
            // reflection failure ends in null.
            model.javaClass.getMethod("registerChildWithAllChildren", ModelPart::class.java, String::class.java)
                .invoke(model, parent, name) as? ModelPart
        } catch (e: Exception) {
            CobblemonModelsBackport.LOGGER.error(
                "[{}] no se pudo registrar la raiz sustituta '{}'", "Futurepack Enabler", name, e
            )
            // A null result makes the caller fall through to the empty part.
            null
        }

        /**
         * Busca la raíz que probablemente sea la pedida con otro nombre: si el padre tiene
         * exactamente un hijo, ese; si no, el único hijo cuyo nombre empiece por el pedido o
         * por el que empiece el pedido.
         */
        fun findRenamedRoot(parent: ModelPart, name: String): String? {
            // If the children map cannot be read, no renamed root is tried.
            val children = childNames(parent) ?: return null
            // A sole child is taken whatever its name.
            if (children.size == 1) return children.first()
            // singleOrNull gives null for zero or several matches: asking for "body" with children
            // "body_root" and "tail" gives "body_root", but with "body_a" and "body_b" gives null.
            return children.singleOrNull { it.startsWith(name) || name.startsWith(it) }
        }

        private fun childNames(part: ModelPart): Set<String>? {
            // The first Map-typed field declared on ModelPart is taken as the children map. Only a
            // hit is cached, so a miss repeats the search on every call.
            val field = childrenField ?: ModelPart::class.java.declaredFields
                .firstOrNull { Map::class.java.isAssignableFrom(it.type) }
                ?.also { it.isAccessible = true }
                ?.also { childrenField = it }
                ?: return null
            // An unreadable field or a value that is not a map counts the same as no children map.
            return try {
                @Suppress("UNCHECKED_CAST")
                (field.get(part) as? Map<String, *>)?.keys
            } catch (e: Exception) {
                null
            }
        }

        /**
         * Llama a `ModelPart.hasChild(String)` por reflexión; devuelve null si el método no se
         * pudo resolver o la llamada falló.
         */
        fun hasChildSafely(part: ModelPart, name: String): Boolean? {
            val method = resolveHasChildMethod() ?: return null
            return try {
                method.invoke(part, name) as Boolean
            } catch (e: Exception) {
                // Ante cualquier fallo, el fallback queda inactivo para esta llamada.
                null
            }
        }

        /**
         * Synchronized so that resolution and the failure log happen at most once; after a miss,
         * resolutionFailed stops any further searches.
         */
        @Synchronized
        private fun resolveHasChildMethod(): Method? {
            hasChildMethod?.let { return it }
            if (resolutionFailed) return null
            // Matched by signature, not by name: the first declared boolean(String) method on
            // ModelPart is taken.
            val method = ModelPart::class.java.declaredMethods.firstOrNull {
                it.returnType == Boolean::class.javaPrimitiveType &&
                    it.parameterTypes.size == 1 &&
                    it.parameterTypes[0] == String::class.java
            }
            if (method == null) {
                resolutionFailed = true
                CobblemonModelsBackport.LOGGER.error(
                    "[{}] no se encontro ModelPart.hasChild(String) por reflexion; " +
                        "el respaldo de hijos raiz faltantes queda inactivo (un hijo raiz faltante volvera a crashear como sin este mod)",
                    "Futurepack Enabler"
                )
                return null
            }
            // Needed in case the method is not public; it is set before caching, so a cached
            // method is always callable.
            method.isAccessible = true
            hasChildMethod = method
            return method
        }
    }

    @Inject(
        method = ["registerChildWithAllChildren(Lnet/minecraft/client/model/geom/ModelPart;Ljava/lang/String;)Lnet/minecraft/client/model/geom/ModelPart;"],
        at = [At("HEAD")],
        cancellable = true
    )
    private fun cobblemonmodelsbackport_fallbackForMissingChild(
        parent: ModelPart, name: String, cir: CallbackInfoReturnable<ModelPart>
    ) {
        // Si hasChild no se pudo resolver, el método original sigue sin cambios.
        val hasChild = hasChildSafely(parent, name) ?: return
        // An existing child goes through the original method unchanged.
        if (hasChild) return
        // Raíz renombrada en la geometría: se registra la raíz real en su lugar y se cancela el
        // método con ese resultado.
        findRenamedRoot(parent, name)?.let { substitute ->
            if (reportedChildren.add(name)) {
                val note = "hueso raiz '$name' no existe; se usa '$substitute' (raiz renombrada en la geometria)"
                CobblemonModelsBackport.LOGGER.warn("[{}] {}", "Futurepack Enabler", note)
                PackCompatibilityReport.recordNote(name, note)
            }
            // The substitute comes from the parent's own children, so the reentrant call passes
            // the hasChild check and runs the original method. If registration fails, the empty
            // part below is used.
            registerSubstitute(this, parent, substitute)?.let {
                cir.returnValue = it
                return
            }
        }
        if (reportedChildren.add(name)) {
            val note = "hijo raiz '$name' no existe en el modelo; se ignora en vez de crashear"
            CobblemonModelsBackport.LOGGER.warn(
                "[{}] {} " +
                    "(tipico de una clase de modelo codificada de 1.5.2 -- p. ej. MeowthAlolanModel -- cuya " +
                    "geometria empaquetada no trae el hueso raiz que su constructor espera)",
                "Futurepack Enabler", note
            )
            // Queda también en el reporte de compatibilidad.
            PackCompatibilityReport.recordNote(name, note)
        }
        // The returned empty part cancels the original method, so the constructor keeps going.
        cir.returnValue = ModelPart(emptyList(), emptyMap())
    }
}
