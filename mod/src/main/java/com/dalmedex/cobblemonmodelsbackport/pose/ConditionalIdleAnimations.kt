package com.dalmedex.cobblemonmodelsbackport.pose

/**
 * Animaciones de visual idle condicionales.
 *
 * Aun sin implementar: [parseEntry] y [resolveActiveAnimations] lanzan `NotImplementedError`
 * en todos los caminos, asi cualquier llamador prematuro falla alto y visible.
 */
object ConditionalIdleAnimations {

    /**
     * Una entrada de `idleStates`.
     *
     * @property condition Condicion opcional de la entrada (`null` si no tiene).
     * @property animationReference Referencia de animación tal cual.
     */
    data class ConditionalAnimationEntry(
        val condition: String?,
        val animationReference: String
    )

    /**
     * Pendiente de implementacion; siempre lanza `NotImplementedError`.
     *
     * @return [ConditionalAnimationEntry] -- nunca alcanzado.
     */
    fun parseEntry(): ConditionalAnimationEntry =
        throw NotImplementedError(
            "pendiente de implementacion, ver hoja de ruta"
        )

    /**
     * Pendiente de implementacion; siempre lanza `NotImplementedError`.
     *
     * @param entries Entradas ya parseadas (ver [parseEntry]).
     * @return Lista de referencias de animación a reproducir -- nunca alcanzado.
     */
    @Suppress("UNUSED_PARAMETER")
    fun resolveActiveAnimations(entries: List<ConditionalAnimationEntry>): List<String> =
        throw NotImplementedError(
            "pendiente de implementacion, ver hoja de ruta"
        )
}
