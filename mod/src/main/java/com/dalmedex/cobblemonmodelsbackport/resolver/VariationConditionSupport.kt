package com.dalmedex.cobblemonmodelsbackport.resolver

/** Soporte de condiciones de variaciones (pendiente, T4.1). */
object VariationConditionSupport {
    /** Pendiente (T4.1). */
    fun matches(): Boolean = throw NotImplementedError("T4.1 -- pendiente de implementacion, ver hoja de ruta")
}
