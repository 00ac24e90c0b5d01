package com.dalmedex.cobblemonmodelsbackport.pose

/** Parseo y evaluación de la visibilidad (pendiente). */
object MolangVisibility {

    /** Origen de la visibilidad: fijo o expresión Molang. */
    sealed class VisibilitySource {
        /**
         * Fixed needs no evaluation: resolve returns visible as is.
         */
        data class Fixed(val visible: Boolean) : VisibilitySource()
        /**
         * The expression is stored as raw Molang text.
         */
        data class Expression(val molangExpression: String) : VisibilitySource()
    }

    /** Pendiente. */
    fun parse(): VisibilitySource = throw NotImplementedError("pendiente de implementacion, ver hoja de ruta")

    /** Resuelve la visibilidad: el valor fijo, o evaluación Molang (pendiente). */
    fun resolve(source: VisibilitySource): Boolean = when (source) {
        is VisibilitySource.Fixed -> source.visible
        is VisibilitySource.Expression -> throw NotImplementedError("evaluacion Molang pendiente")
    }
}
