package com.dalmedex.cobblemonmodelsbackport.api

import net.minecraft.world.entity.Entity
import java.util.WeakHashMap

/**
 * Registro de los overlays de monta aplicados: cada transformación marca el overlay que aplicó, y los
 * consumidores de animación lo consultan para decidir si su monta está activa.
 */
object RideOverlayApi {
    /**
     * Un overlay cuenta como aplicado solo si lo marcó un tick muy reciente; las marcas más viejas se
     * descartan al consultarlas.
     */
    private const val FRESH_TICKS = 2

    /** entidad -> (identificador del overlay -> tick en que se marcó). */
    private val marks = WeakHashMap<Entity, HashMap<String, Int>>()

    /** Marca que el overlay [label] se ha aplicado a [entity] en su tick actual. */
    @JvmStatic
    fun mark(entity: Entity, label: String) {
        // WeakHashMap is not thread-safe, so every access locks on marks. Weak keys let entities
        // that are no longer referenced drop out without cleanup.
        synchronized(marks) {
            marks.getOrPut(entity) { HashMap() }[label] = entity.f_19797_
        }
    }

    /** Overlays marcados en [entity] dentro de los últimos [FRESH_TICKS] ticks. */
    @JvmStatic
    fun appliedLastFrame(entity: Entity): Set<String> {
        synchronized(marks) {
            val perEntity = marks[entity] ?: return emptySet()
            val now = entity.f_19797_
            // Expiry is lazy and happens only on read: a mark made at 100 still counts at 102
            // (difference 2), but is removed at 103.
            perEntity.entries.removeIf { now - it.value > FRESH_TICKS }
            // Returns a copy, so callers never see later changes to the map.
            return perEntity.keys.toSet()
        }
    }

    /** ¿La monta está activa? Se compara el último tramo del identificador (tras la última '/') con [prefix]. */
    @JvmStatic
    fun isActive(entity: Entity, prefix: String): Boolean =
        appliedLastFrame(entity).any { it.substringAfterLast('/').startsWith(prefix) }
}
