package com.dalmedex.cobblemonmodelsbackport.resolver

/** Supplier de texturas variables (pendiente). */
object VariableTextureSupplier {

    /** Valor marcador reservado. */
    const val MARKER_VALUE = "variable"

    /** Pendiente. */
    fun createSupplier(): Unit = throw NotImplementedError("pendiente de implementacion, ver hoja de ruta")
}
