package com.dalmedex.cobblemonmodelsbackport.molang

/**
 * Funcion Molang `has_aspect("...")`. Aun sin implementar.
 */
object AspectQueryFunction {

    /** Nombre de la funcion en los packs (`q.has_aspect("...")`). */
    const val FUNCTION_NAME = "has_aspect"

    fun register(): Unit =
        throw NotImplementedError("pendiente de implementacion, ver hoja de ruta")
}
