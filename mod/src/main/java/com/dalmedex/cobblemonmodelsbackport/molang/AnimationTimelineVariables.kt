package com.dalmedex.cobblemonmodelsbackport.molang

/**
 * Setear variables de script de timeline (p. ej. `v.limb_swing`, `v.limb_swing_amount`)
 * en el environment Molang antes de que corran los timelines. Aun sin implementar.
 */
object AnimationTimelineVariables {

    /** Balanceo de las extremidades. */
    const val VAR_LIMB_SWING = "limb_swing"

    /** Amplitud del balanceo de las extremidades. */
    const val VAR_LIMB_SWING_AMOUNT = "limb_swing_amount"

    /** Ticks de vida de la entidad. */
    const val VAR_AGE_IN_TICKS = "age_in_ticks"

    fun setVariables(): Unit =
        throw NotImplementedError("pendiente de implementacion, ver hoja de ruta")
}
