/*
 * Holds the mod's identifiers and shared logger. Other classes use MOD_NAME as their log prefix
 * and LOGGER for their messages, and init only writes one startup line.
 */
package com.dalmedex.cobblemonmodelsbackport

import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Clase principal del backport de modelos/animaciones de Cobblemon 1.6+ hacia 1.5.2.
 */
object CobblemonModelsBackport {
    const val MOD_ID = "cobblemonmodelsbackport"
    const val MOD_NAME = "Futurepack Enabler"

    /**
     * The logger is named after MOD_NAME, not MOD_ID.
     */
    val LOGGER: Logger = LoggerFactory.getLogger(MOD_NAME)

    fun init() {
        LOGGER.info(
            "[{}] Inicializando capa de compatibilidad de modelos/animaciones Cobblemon 1.6+ -> 1.5.2",
            MOD_NAME,
        )
    }
}
