package com.dalmedex.cobblemonmodelsbackport.animation

import com.cobblemon.mod.common.client.render.models.blockbench.PoseableEntityModel
import com.cobblemon.mod.common.client.render.models.blockbench.pose.Bone
import com.dalmedex.cobblemonmodelsbackport.CobblemonModelsBackport
import java.util.IdentityHashMap
import kotlin.math.sqrt
import net.minecraft.client.model.geom.ModelPart
import net.minecraft.world.entity.Entity

/**
 * Cadena articulada resuelta sobre los huesos de un modelo, lista para animar.
 */
class SerpentChain private constructor(
    private val parts: Array<ModelPart>,
    /** Índice del padre de cada hueso dentro de [parts], o -1 si el padre no es de la cadena. */
    private val parentIdx: IntArray,
    /** Huesos del padre externo, raíz → padre, para cada hueso con `parentIdx = -1`; `null` en el resto. */
    private val externalPath: Array<Array<ModelPart>?>,
    /** Dirección del eje del segmento hueso→hijo, en marco local, en reposo. */
    private val restDir: DoubleArray,
    /** Pitch/yaw en reposo (el del Blockbench), para resolver los ángulos relativos. */
    private val restX: DoubleArray,
    private val restY: DoubleArray,
    /** Largos: [zócalo→hueso0, hueso0→hueso1, …]. */
    private val lengths: DoubleArray,
    /** Posición fija en el marco del cuerpo (la cadera del ancla `root`), donde nace la cola. */
    val anchor: DoubleArray,
    /** Largo total de la cadena, en las mismas unidades que [lengths]. */
    val totalPx: Double,
) {
    private val n = parts.size

    // ── Buffers reutilizables entre frames ──────────────────────────────────────────────────────
    private var pts = DoubleArray(12 * 32) // (cadena+1) * 3, validado por tamaño
    private val joints = DoubleArray(3 * (n + 1))
    /** Marco actual acumulado de cada hueso. Por hueso hijo = padre.marco * rot(curPose). */
    private val frames = DoubleArray(9 * n)
    private val external = DoubleArray(9)
    private val rot = DoubleArray(9)
    private val t = DoubleArray(3)
    private val sol = DoubleArray(2)
    private val desired = DoubleArray(2 * n)
    private val valid = BooleanArray(n)

    /**
     * Empuja la pose actual de cada hueso hacia la dirección que marca el rastro, bajo el peso [w].
     */
    fun pose(trail: SerpentTrail, frame: WorldFrame, w: Double, spec: SerpentSpec) {
        // ── Mundo → marco del cuerpo → articulaciones ─────────────────────────────────────────
        val count = trail.points.size + 1
        // Grows to twice the needed size so a trail that lengthens a little each frame does not
        // reallocate every time. For example, 40 points need 123 slots and get 246.
        if (pts.size < 3 * count) pts = DoubleArray(3 * count * 2)
        pts[0] = anchor[0]
        pts[1] = anchor[1]
        pts[2] = anchor[2]
        var i = 1
        for (p in trail.points) {
            frame.worldToModel(p[0], p[1], p[2], pts, 3 * i++)
        }
        SerpentMath.chordWalk(pts, count, lengths, 0.0, 0.0, 1.0, joints)

        val maxTurn = Math.toRadians(spec.maxTurnDeg.coerceIn(0.0, 180.0))

        // ── Segmentos, de la base hacia la punta: cada marco se compone sobre el de su padre ───
        for (b in 0 until n) {
            // ── 1. Marco del padre: su propia cadena, o las poses actuales del externo ─────────
            val parentFrame: DoubleArray
            val parentOff: Int
            if (parentIdx[b] >= 0) {
                parentFrame = frames
                parentOff = 9 * parentIdx[b]
            } else {
                // A parent outside the chain gets its frame rebuilt from the live poses of its
                // bones every frame, so it follows whatever other animations set this frame. An
                // empty path gives the identity.
                actualFrame(externalPath[b]!!, external)
                parentFrame = external
                parentOff = 0
            }

            val bone = parts[b]
            val u = bone.f_104205_.toDouble()
            val dx = joints[3 * b + 3] - joints[3 * b]
            val dy = joints[3 * b + 4] - joints[3 * b + 1]
            val dz = joints[3 * b + 5] - joints[3 * b + 2]
            val len = sqrt(dx * dx + dy * dy + dz * dz)

            var ox = bone.f_104203_.toDouble()
            var oy = bone.f_104204_.toDouble()
            // A segment with no length keeps the current angles and is skipped in the blend. Its
            // frame is still written so that its children have a parent frame.
            valid[b] = len > 1e-6
            if (valid[b]) {
                // dirección del segmento, llevada al marco del padre: d = Pᵀ · dirM
                SerpentMath.transformTransposed(parentFrame, parentOff, dx / len, dy / len, dz / len, t, 0)
                // ángulos locales que llevan la dirección de reposo a d
                SerpentMath.solveLocal(
                    t[0], t[1], t[2],
                    restDir[3 * b], restDir[3 * b + 1], restDir[3 * b + 2],
                    u, restX[b], sol,
                )
                // el giro respecto del reposo se limita a ±maxTurn
                ox = restX[b] + SerpentMath.wrap(sol[0] - restX[b]).coerceIn(-maxTurn, maxTurn)
                oy = restY[b] + SerpentMath.wrap(sol[1] - restY[b]).coerceIn(-maxTurn, maxTurn)
            }

            desired[2 * b] = ox
            desired[2 * b + 1] = oy
            SerpentMath.rotZYX(u, oy, ox, rot)
            // Frames are built from the desired angles, not the blended ones, so each child is
            // aimed against where its parent points. A parent's slot must be written earlier in
            // this loop than any child that reads it.
            SerpentMath.mul(parentFrame, parentOff, rot, 0, frames, 9 * b)
        }

        // ── Mezcla eje a eje, en ángulos relativos al reposo ─────────────────────
        //   pitch += W * (pitchWeight * path + keep * vivo - vivo)
        //   yaw   += W * (path + keep * vivo - vivo)
        // Con W = 0 la pose queda como estaba.
        val keep = spec.keep
        val pitchW = spec.pitchWeight
        // With w 0.5, keep 0, pitchWeight 1, a current relative pitch of 0.2 and a desired one of
        // 0.6, the pitch grows by 0.2. With w 1 and keep 0 it lands on the desired pitch. The
        // first angle passed to rotZYX is never blended.
        for (b in 0 until n) {
            if (!valid[b]) continue
            val bone = parts[b]
            val vr = SerpentMath.wrap(bone.f_104203_ - restX[b]) // pose actual, menos el rest
            val vp = SerpentMath.wrap(bone.f_104204_ - restY[b])
            val pr = SerpentMath.wrap(desired[2 * b] - restX[b])
            val pp = SerpentMath.wrap(desired[2 * b + 1] - restY[b])
            bone.f_104203_ += (w * (pitchW * pr + keep * vr - vr)).toFloat() // pitch
            bone.f_104204_ += (w * (pp + keep * vp - vp)).toFloat() // yaw
        }
    }

    /** Marco actual de una cadena de huesos, acumulado raíz → hoja. */
    private fun actualFrame(path: Array<ModelPart>, out: DoubleArray) {
        SerpentMath.identity(out)
        for (p in path) {
            SerpentMath.rotZYX(p.f_104205_.toDouble(), p.f_104204_.toDouble(), p.f_104203_.toDouble(), rot)
            // The result is multiplied on the right, root first, so it matches the order used in
            // restPivot.
            SerpentMath.mul(out, 0, rot, 0, out, 0)
        }
    }

    companion object {
        /** Rechaza segmentos de longitud insignificante (división por cero en el eje de proyección). */
        private const val MIN_LENGTH_PX = 0.5

        /**
         * Arma la cadena, o devuelve `null` si el modelo no tiene la columna pedida.
         * Cada fallo deja un `warn`.
         */
        fun resolve(model: PoseableEntityModel<Entity>, spec: SerpentSpec): SerpentChain? {
            // The cast goes through Any because the declared type of rootPart is not ModelPart. A
            // root of another type turns the effect off instead of throwing.
            val modelRoot = (model.rootPart as Any) as? ModelPart
                ?: return fail(spec, "la raiz del modelo no es una ModelPart")

            // ── Nombres únicos + padre de cada hueso ───────────────────────────────────────────
            val names = HashMap<String, ModelPart>()
            val parentOf = IdentityHashMap<ModelPart, ModelPart>()
            val stack = ArrayDeque<ModelPart>().apply { addLast(modelRoot) }
            while (stack.isNotEmpty()) {
                val p = stack.removeLast()
                for ((name, child) in (p as Any as Bone).children) {
                    val cp = (child as Any) as? ModelPart ?: continue
                    // With duplicate names the first one popped from the stack wins. Later ones
                    // stay reachable only as parents.
                    names.putIfAbsent(name, cp)
                    parentOf[cp] = p
                    stack.addLast(cp)
                }
            }

            // ── Huesos de la columna ───────────────────────────────────────────────────────────
            val boneNames = parseBones(spec.bones, names)
            if (boneNames.size < 2) {
                return fail(spec, "hacen falta al menos 2 huesos (encontrados: $boneNames)")
            }
            val missing = boneNames.filterNot(names::containsKey)
            if (missing.isNotEmpty()) {
                return fail(spec, "huesos inexistentes $missing")
            }
            val parts = Array(boneNames.size) { names.getValue(boneNames[it]) }
            // A root name not found in the model falls back to the parent of the first bone.
            val rootBone = names[spec.root] ?: parentOf[parts[0]]
                ?: return fail(spec, "no existe el hueso raiz '${spec.root}'")

            val n = parts.size
            val index = IdentityHashMap<ModelPart, Int>()
            parts.forEachIndexed { i, p -> index[p] = i }
            val parentIdx = IntArray(n) { index[parentOf[parts[it]]] ?: -1 }
            // Huesos cuyo padre queda fuera de la cadena: camino raíz → padre.
            val externalPath = Array(n) { i ->
                if (parentIdx[i] >= 0) null
                else parentOf[parts[i]]?.let { pathTo(parentOf, it) } ?: emptyArray()
            }

            // ── Reposo: dirección y largo de cada segmento ─────────────────────────────────────
            // El vector hacia el hueso SIGUIENTE (su pivote), en marco local. El último hueso no
            // tiene hijo que lo mida: hereda el del anterior.
            val restDir = DoubleArray(3 * n)
            val autoLen = DoubleArray(n)
            for (i in 0 until n) {
                // The rest direction is measured only when the next bone is a direct child.
                // Otherwise the value is copied from the previous bone.
                val next = if (i + 1 < n && parentOf[parts[i + 1]] === parts[i]) parts[i + 1].m_233566_() else null
                val nx = next?.f_171405_?.toDouble() ?: 0.0
                val ny = next?.f_171406_?.toDouble() ?: 0.0
                val nz = next?.f_171407_?.toDouble() ?: 0.0
                val len = sqrt(nx * nx + ny * ny + nz * nz)
                if (next != null && len >= MIN_LENGTH_PX) {
                    restDir[3 * i] = nx / len
                    restDir[3 * i + 1] = ny / len
                    restDir[3 * i + 2] = nz / len
                    autoLen[i] = len
                } else if (i > 0) {
                    restDir[3 * i] = restDir[3 * i - 3]
                    restDir[3 * i + 1] = restDir[3 * i - 2]
                    restDir[3 * i + 2] = restDir[3 * i - 1]
                    autoLen[i] = autoLen[i - 1]
                } else {
                    restDir[2] = 1.0 // la cadena no tiene ni un hueso que mirar: que cuelgue al frente
                    // A bone 0 without a measurable child gets length 0. Every later bone copies
                    // that 0, so the check below rejects the chain unless explicit lengths are
                    // given.
                    autoLen[i] = 0.0
                }
            }

            // Largos explícitos del spec, o los derivados de los pivotes.
            val explicit = try {
                parseLengths(spec.lengths, n)
            } catch (e: NumberFormatException) {
                return fail(spec, "largos ilegibles '${spec.lengths}'")
            }
            val boneLen = explicit ?: autoLen
            // This also rejects negative lengths written in the spec.
            if (boneLen.any { it < MIN_LENGTH_PX }) {
                return fail(spec, "largos de segmento invalidos ${boneLen.toList()}")
            }

            // ── Ancla y tramo del zócalo al primer hueso ───────────────────────────────────────
            // Ambos pivotes se miden en la pose de reposo.
            val anchor = restPivot(parentOf, rootBone)
            val first = restPivot(parentOf, parts[0])
            val dx = first[0] - anchor[0]
            val dy = first[1] - anchor[1]
            val dz = first[2] - anchor[2]
            // The lead is clamped so an anchor on top of the first pivot still yields a usable
            // segment.
            val lead = sqrt(dx * dx + dy * dy + dz * dz).coerceAtLeast(MIN_LENGTH_PX)

            // The layout is [lead, bone0, …, bone(n-1)], so there are n+1 segments and joints
            // holds n+1 points.
            val lengths = DoubleArray(n + 1).also {
                it[0] = lead
                for (i in 0 until n) it[i + 1] = boneLen[i]
            }
            val restX = DoubleArray(n) { parts[it].m_233566_().f_171408_.toDouble() }
            val restY = DoubleArray(n) { parts[it].m_233566_().f_171409_.toDouble() }

            return SerpentChain(
                parts, parentIdx, externalPath,
                restDir, restX, restY,
                lengths,
                anchor, lengths.sum(),
            )
        }

        /**
         * Resuelve los nombres de hueso. Tres dialectos:
         * - lista A MANO: "SE_bone2,SE_bone3,SE_bone4";
         * - rango numérico con prefijo: "SE_bone2-11" (inicio-fin, sin espacios);
         * - prefijo sin número: "SE_bone" → toma SE_bone1, SE_bone2, … hasta que alguno no exista.
         */
        fun parseBones(spec: String, names: Map<String, ModelPart>): List<String> {
            val s = spec.trim()
            // A comma makes it a list even when items look like ranges. "a1-3,b" gives ["a1-3",
            // "b"].
            if (',' in s) return s.split(',').map(String::trim).filter(String::isNotEmpty)
            // The lazy prefix leaves every digit before the dash to the start number, so "b12-15"
            // means 12 to 15. Descending ranges work: "x5-2" gives x5, x4, x3, x2.
            Regex("""^(.*?)(\d+)-(\d+)$""").matchEntire(s)?.let { m ->
                val a = m.groupValues[2].toInt()
                val b = m.groupValues[3].toInt()
                return (if (a <= b) a..b else a downTo b).map { "${m.groupValues[1]}$it" }
            }
            return buildList {
                var k = 1
                // Counting starts at 1 and stops at the first gap. A prefix with no "…1" bone
                // gives an empty list, which the caller rejects.
                while (names.containsKey("$s$k")) { add("$s$k"); k++ }
            }
        }

        /**
         * Resuelve los largos de segmento. Cadena vacía/`"auto"` → `null`, o sea: largos
         * derivados de los pivotes del modelo. `"5"` → constante; `"6*3,10,9*5,12,8"` → listas y
         * repeticiones. Si hay más segmentos que valores se repite el último; los valores de
         * sobra se ignoran.
         */
        fun parseLengths(spec: String, count: Int): DoubleArray? {
            val s = spec.trim()
            if (s.isEmpty() || s.equals("auto", ignoreCase = true)) return null
            val values = ArrayList<Double>()
            for (tok in s.split(',')) {
                val tk = tok.trim()
                if (tk.isEmpty()) continue
                val star = tk.indexOf('*')
                if (star > 0) {
                    val v = tk.substring(0, star).trim().toDouble()
                    val times = tk.substring(star + 1).trim().toInt()
                    repeat(times) { values.add(v) }
                } else {
                    values.add(tk.toDouble())
                }
            }
            // Input made only of commas and spaces counts as "auto".
            if (values.isEmpty()) return null
            // "6*3,10" with count 6 gives 6,6,6,10,10,10. Five values with count 3 keep only the
            // first three.
            return DoubleArray(count) { values[minOf(it, values.size - 1)] }
        }

        private fun fail(spec: SerpentSpec, why: String): SerpentChain? {
            CobblemonModelsBackport.LOGGER.warn(
                "[{}] q.serpent('{}', root '{}') desactivado en un modelo: {}",
                "Futurepack Enabler", spec.bones, spec.root, why,
            )
            return null
        }

        /** Huesos de [p] hacia la raíz, devueltos en orden raíz → [p]. */
        private fun pathTo(parentOf: IdentityHashMap<ModelPart, ModelPart>, p: ModelPart): Array<ModelPart> {
            val out = ArrayList<ModelPart>()
            var cur: ModelPart? = p
            while (cur != null) {
                out.add(cur)
                cur = parentOf[cur]
            }
            out.reverse()
            return out.toTypedArray()
        }

        /** Posición de reposo de la cadera de [p] en el marco del cuerpo. */
        private fun restPivot(parentOf: IdentityHashMap<ModelPart, ModelPart>, p: ModelPart): DoubleArray {
            val pos = DoubleArray(3)
            val q = DoubleArray(9)
            SerpentMath.identity(q)
            val r = DoubleArray(9)
            val off = DoubleArray(3)
            for (part in pathTo(parentOf, p)) {
                val pose = part.m_233566_()
                // The offset is rotated by the ancestors' accumulated rotation before this part's
                // own rotation joins it. Reordering these two steps moves every pivot.
                SerpentMath.transform(q, 0, pose.f_171405_.toDouble(), pose.f_171406_.toDouble(), pose.f_171407_.toDouble(), off, 0)
                pos[0] += off[0]; pos[1] += off[1]; pos[2] += off[2]
                SerpentMath.rotZYX(pose.f_171410_.toDouble(), pose.f_171409_.toDouble(), pose.f_171408_.toDouble(), r)
                SerpentMath.mul(q, 0, r, 0, q, 0)
            }
            return pos
        }
    }
}
