package com.dalmedex.cobblemonmodelsbackport.resolver

/** Soporte de condiciones de variaciones (pendiente). */
object VariationConditionSupport {
    /** Pendiente. */
    fun matches(): Boolean = throw NotImplementedError("pendiente de implementacion, ver hoja de ruta")
}
