// Stand-in for Cobblemon 1.5.2's angle conversions: only the members this project calls.
package com.cobblemon.mod.common.util.math.geometry

fun Double.toDegrees(): Float = Math.toDegrees(this).toFloat()

fun Float.toRadians(): Float = Math.toRadians(this.toDouble()).toFloat()
