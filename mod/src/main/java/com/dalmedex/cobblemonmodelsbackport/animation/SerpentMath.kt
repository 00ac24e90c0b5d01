package com.dalmedex.cobblemonmodelsbackport.animation

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Matemática PURA (sin Minecraft / sin `net.minecraft`) del seguimiento de cola:
 * ángulos, matrices 3×3 row-major y recorrido del camino.
 */
object SerpentMath {

    private const val TWO_PI = 2.0 * PI

    /** Envuelve un ángulo en [-π, π). */
    fun wrap(a: Double): Double {
        // Kotlin's % keeps the sign of the dividend, so a negative remainder needs the shift
        // below. Example: wrap(-3π/2) gives (-π/2) + 2π − π = π/2. wrap(π) returns -π.
        var r = (a + PI) % TWO_PI
        if (r < 0.0) r += TWO_PI
        return r - PI
    }

    /** Escribe la identidad 3×3 (row-major) en `out`. */
    fun identity(out: DoubleArray) {
        for (i in 0 until 9) out[i] = 0.0
        out[0] = 1.0; out[4] = 1.0; out[8] = 1.0
    }

    /** Rz(z)·Ry(y)·Rx(x) → `out[9]` (row-major). */
    fun rotZYX(z: Double, y: Double, x: Double, out: DoubleArray) {
        val cz = cos(z); val sz = sin(z)
        val cy = cos(y); val sy = sin(y)
        val cx = cos(x); val sx = sin(x)
        out[0] = cz * cy;  out[1] = cz * sy * sx - sz * cx;  out[2] = cz * sy * cx + sz * sx
        out[3] = sz * cy;  out[4] = sz * sy * sx + cz * cx;  out[5] = sz * sy * cx - cz * sx
        out[6] = -sy;      out[7] = cy * sx;                 out[8] = cy * cx
    }

    /** Producto 3×3 row-major `out = a · b` (pasa por un arreglo temporal, así `out` puede ser `a` o `b`). */
    fun mul(a: DoubleArray, aOff: Int, b: DoubleArray, bOff: Int, out: DoubleArray, outOff: Int) {
        val t = DoubleArray(9)
        // Each matrix is read or written at its own offset, so several 3×3 matrices can share one
        // array.
        for (r in 0 until 3) for (c in 0 until 3) {
            t[r * 3 + c] = a[aOff + r * 3] * b[bOff + c] +
                    a[aOff + r * 3 + 1] * b[bOff + 3 + c] +
                    a[aOff + r * 3 + 2] * b[bOff + 6 + c]
        }
        System.arraycopy(t, 0, out, outOff, 9)
    }

    /** `out = m · v` (m 3×3 row-major en `m[mOff..]`), guarda sobre `out[outOff..]`. */
    fun transform(m: DoubleArray, mOff: Int, vx: Double, vy: Double, vz: Double, out: DoubleArray, outOff: Int) {
        out[outOff] = m[mOff] * vx + m[mOff + 1] * vy + m[mOff + 2] * vz
        out[outOff + 1] = m[mOff + 3] * vx + m[mOff + 4] * vy + m[mOff + 5] * vz
        out[outOff + 2] = m[mOff + 6] * vx + m[mOff + 7] * vy + m[mOff + 8] * vz
    }

    /** `out = mᵀ · v` (rotación INVERSA; sin traslación). */
    fun transformTransposed(
        m: DoubleArray, mOff: Int,
        vx: Double, vy: Double, vz: Double, out: DoubleArray, outOff: Int,
    ) {
        // This reads the columns of m as rows. It undoes transform only when m is a pure rotation,
        // because then the transpose is the inverse.
        out[outOff] = m[mOff] * vx + m[mOff + 3] * vy + m[mOff + 6] * vz
        out[outOff + 1] = m[mOff + 1] * vx + m[mOff + 4] * vy + m[mOff + 7] * vz
        out[outOff + 2] = m[mOff + 2] * vx + m[mOff + 5] * vy + m[mOff + 8] * vz
    }

    /**
     * Resuelve el pitch `x` y el yaw `z` locales de un eslabón para que su vector de referencia
     * `(rx, ry, rz)` apunte hacia el objetivo `(tx0, ty0, tz0)`, tras quitar el roll `zRot`.
     * De las dos soluciones de pitch elige la más cercana a `xRef`. Escribe `[x, z]` en `out`.
     *
     * @param tx0 Objetivo en x.
     * @param ty0 Ídem y.
     * @param tz0 Ídem z.
     * @param rx Vector de referencia en x.
     * @param ry Ídem y.
     * @param rz Ídem z.
     * @param zRot Roll que se quita del objetivo antes de resolver.
     * @param xRef Pitch de referencia para elegir la rama.
     * @param out Arreglo donde escribir `[x, z]`.
     */
    fun solveLocal(
        tx0: Double, ty0: Double, tz0: Double,
        rx: Double, ry: Double, rz: Double,
        zRot: Double, xRef: Double,
        out: DoubleArray,
    ) {
        // Quita el roll zRot del objetivo
        val cz = cos(zRot); val sz = sin(zRot)
        // This rotates (tx0, ty0) by -zRot about Z. tz0 does not change under a Z rotation, so it
        // is used as-is below.
        val tx = cz * tx0 + sz * ty0
        val ty = -sz * tx0 + cz * ty0

        // Con ρ = hypot(ry, rz) y φ = atan2(rz, ry) se busca x tal que ρ·cos(x + φ) = ty → x = ±acos(ty/ρ) − φ.
        val rho = hypot(ry, rz)
        val xc: Double
        if (rho < 1e-9) {
            // (ry, rz) es nulo: el pitch no es determinable → se mantiene el de referencia.
            xc = xRef
        } else {
            val phi = atan2(rz, ry)
            // The clamp keeps acos defined when |ty| > rho, meaning the target height is out of
            // reach. alpha then becomes 0 or π instead of NaN.
            val alpha = acos((ty / rho).coerceIn(-1.0, 1.0))
            val c1 = wrap(alpha - phi)
            val c2 = wrap(-alpha - phi)
            // Elige la rama más cercana a `xRef`.
            xc = if (abs(wrap(c1 - xRef)) <= abs(wrap(c2 - xRef))) c1 else c2
        }

        // Con x conocido, el yaw alinea (ux, uz) con (tx, tz0).
        val ux = rx
        // After pitching by xc, the reference becomes (rx, ry·cos xc − rz·sin xc, uz). Its y
        // already equals ty, so only the XZ heading is left for the yaw.
        val uz = ry * sin(xc) + rz * cos(xc)
        // The yaw is the difference between the target heading and the reference heading in the XZ
        // plane, both measured as atan2(x, z).
        val zc = wrap(atan2(tx, tz0) - atan2(ux, uz))

        out[0] = xc
        out[1] = zc
    }

    /**
     * Recorre la polilínea `pts` (3 coordenadas por nodo: `[x,y,z, …]`, nodo 0 = inicio) y escribe
     * en `out` un punto por cada `lengths[j]`, a esa distancia en línea recta del punto anterior
     * (el primero, desde el nodo 0). Si el camino se acaba, los puntos restantes siguen en línea
     * recta en la dirección del último tramo no degenerado, o en `(fbx, fby, fbz)` si no hay ninguno.
     *
     * @param pts Tiene tres coordenadas por nodo.
     * @param n Cantidad de nodos presentes.
     * @param lengths Distancia de cada punto de salida al anterior.
     * @param fbx Dirección de extensión de respaldo en x; `fby` y `fbz` ídem y, z.
     * @param out Arreglo donde escribir los `3 * lengths.size` puntos.
     */
    fun chordWalk(pts: DoubleArray, n: Int, lengths: DoubleArray, fbx: Double, fby: Double, fbz: Double, out: DoubleArray) {
        // c = último punto emitido, s = posición actual sobre el camino, k = nodo actual.
        var cx = pts[0]; var cy = pts[1]; var cz = pts[2]
        var sx = cx; var sy = cy; var sz = cz
        var k = 0

        // Dirección de extensión: el último tramo no degenerado del camino.
        var ex = fbx; var ey = fby; var ez = fbz
        // The scan runs backward from the last node so the extension continues the path's final
        // direction. Segments of 1e-6 or less are skipped. With n < 2 the fallback stays. The
        // extension below solves with a = 1, so the fallback is expected to be unit length.
        for (i in n - 1 downTo 1) {
            val dx = pts[3 * i] - pts[3 * i - 3]
            val dy = pts[3 * i + 1] - pts[3 * i - 2]
            val dz = pts[3 * i + 2] - pts[3 * i - 1]
            val d = sqrt(dx * dx + dy * dy + dz * dz)
            if (d > 1e-6) { ex = dx / d; ey = dy / d; ez = dz / d; break }
        }

        for (j in lengths.indices) {
            val L = lengths[j]
            var found = false
            while (k + 1 < n) {
                val bx = pts[3 * (k + 1)]; val by = pts[3 * (k + 1) + 1]; val bz = pts[3 * (k + 1) + 2]
                val ddx = bx - cx; val ddy = by - cy; val ddz = bz - cz
                // If node k+1 is at least L from c, the sphere around c is crossed somewhere on
                // [s, b]. Otherwise the walk moves on to the next node.
                if (ddx * ddx + ddy * ddy + ddz * ddz >= L * L) {
                    // interseca la esfera de radio L alrededor de c con la arista [s, b]: t = (−hb+sqrt(hb²−4a·cC))/2a ∈ [0,1]
                    val dx = bx - sx; val dy = by - sy; val dz = bz - sz
                    val a = dx * dx + dy * dy + dz * dz
                    if (a > 1e-12) {
                        val fx = sx - cx; val fy = sy - cy; val fz = sz - cz
                        val hb = 2.0 * (fx * dx + fy * dy + fz * dz)
                        val cC = fx * fx + fy * fy + fz * fz - L * L
                        val disc = (hb * hb - 4.0 * a * cC).coerceAtLeast(0.0)
                        // The larger root is where the edge leaves the sphere. s lies inside the
                        // sphere, so disc is normally ≥ 0, and the clamps absorb rounding.
                        val t = ((-hb + sqrt(disc)) / (2.0 * a)).coerceIn(0.0, 1.0)
                        sx += t * dx; sy += t * dy; sz += t * dz
                        found = true
                        break
                    }
                }
                // k never decreases, so each output point continues from where the previous one
                // stopped.
                k++; sx = pts[3 * k]; sy = pts[3 * k + 1]; sz = pts[3 * k + 2]
            }
            if (!found) {
                // El camino se acabó → extiende en línea recta en la dirección (ex, ey, ez).
                k = n
                val fx = sx - cx; val fy = sy - cy; val fz = sz - cz
                val hb = 2.0 * (fx * ex + fy * ey + fz * ez)
                val cC = fx * fx + fy * fy + fz * fz - L * L
                // This is the same quadratic with a = 1, and t ≥ 0 never moves backward. Example:
                // s = c and L = 0.5 give t = 0.5.
                val t = ((-hb + sqrt((hb * hb - 4.0 * cC).coerceAtLeast(0.0))) / 2.0).coerceAtLeast(0.0)
                sx += t * ex; sy += t * ey; sz += t * ez
            }
            out[3 * j] = sx; out[3 * j + 1] = sy; out[3 * j + 2] = sz
            // Spacing is the chord length from the previous output point, not the arc length along
            // the path.
            cx = sx; cy = sy; cz = sz
        }
    }
}
