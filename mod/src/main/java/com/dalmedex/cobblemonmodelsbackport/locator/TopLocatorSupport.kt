/*
 * Exposes the name by which the `top` locator is referred to as a compile-time constant.
 */
package com.dalmedex.cobblemonmodelsbackport.locator

/**
 * Soporte del locator `top`.
 */
public object TopLocatorSupport {

    public const val LOCATOR_NAME: String = "top"

    public fun computePosition(): Unit =
        throw NotImplementedError("pendiente de implementacion, ver hoja de ruta")
}
