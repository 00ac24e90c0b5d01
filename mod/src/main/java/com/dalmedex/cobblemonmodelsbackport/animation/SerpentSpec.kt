package com.dalmedex.cobblemonmodelsbackport.animation

/**
 * Parámetros de la cadena de seguimiento, tal como llegan de `q.serpent(...)`.
 */
class SerpentSpec(
    val bones: String,        // huesos de la cadena (por defecto "seg")
    val lengths: String,      // longitudes de los eslabones (por defecto "auto")
    val root: String,         // hueso raíz del cuerpo (por defecto "body")
    val moveWeight: Double,   // peso del seguimiento en movimiento, 0..1
    val maxTurnDeg: Double,   // giro máximo en grados
    val keep: Double,         // 0..1
    val pitchWeight: Double,  // peso del pitch, 0..1
)
