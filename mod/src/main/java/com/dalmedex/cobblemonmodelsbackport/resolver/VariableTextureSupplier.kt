package com.dalmedex.cobblemonmodelsbackport.resolver

/** Supplier de texturas variables (pendiente, T4.2). */
object VariableTextureSupplier {

    /** Valor marcador reservado. */
    const val MARKER_VALUE = "variable"

    /** Pendiente (T4.2). */
    fun createSupplier(): Unit = throw NotImplementedError("T4.2 -- pendiente de implementacion, ver hoja de ruta")
}
