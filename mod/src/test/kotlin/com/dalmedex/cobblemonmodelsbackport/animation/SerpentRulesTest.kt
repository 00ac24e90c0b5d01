/*
 * Unit checks for the serpent helpers. SerpentChain parses bone lists and segment lengths, and
 * SerpentMath wraps angles, works on 3x3 matrices stored in flat arrays, solves two local angles
 * and walks a polyline. WorldFrame converts points between model and world, and SerpentTrail
 * builds up a weight as the entity moves.
 */
package com.dalmedex.cobblemonmodelsbackport.animation

import com.cobblemon.mod.common.entity.pokemon.PokemonEntity
import com.cobblemon.mod.common.client.entity.PokemonClientDelegate
import net.minecraft.client.model.geom.ModelPart
import net.minecraft.world.phys.Vec3
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class SerpentRulesTest {
    /**
     * A bare part with no cubes or children; only its presence as a map value matters.
     */
    private val part = ModelPart(emptyList(), emptyMap())

    @Test
    fun `bone lists, ranges and prefixes`() {
        // Commas split the entries, and spaces and the empty trailing entry are dropped. "a1-3"
        // stays as written, "b12-13" expands upward and "x5-3" counts down.
        assertEquals(listOf("a1-3", "b"), SerpentChain.parseBones("a1-3, b,", emptyMap()))
        assertEquals(listOf("b12", "b13"), SerpentChain.parseBones("b12-13", emptyMap()))
        assertEquals(listOf("x5", "x4", "x3"), SerpentChain.parseBones("x5-3", emptyMap()))
        // A bare name works as a prefix: seg1 and seg2 are taken, but seg4 is not, because
        // numbering stops at the gap. As the next line shows, it must also start at 1.
        assertEquals(listOf("seg1", "seg2"), SerpentChain.parseBones("seg", mapOf("seg1" to part, "seg2" to part, "seg4" to part)))
        assertEquals(emptyList<String>(), SerpentChain.parseBones("tail", mapOf("tail2" to part)))
    }

    @Test
    fun `segment lengths, repeated and cut to the chain`() {
        // "Auto" in any case and with spaces, or only blanks and commas, gives null.
        assertNull(SerpentChain.parseLengths(" Auto ", 3))
        assertNull(SerpentChain.parseLengths(" , ", 3))
        // "6*3" repeats 6 three times, and the last value, 10, fills the rest up to the chain
        // length of 6.
        assertArrayEquals(doubleArrayOf(6.0, 6.0, 6.0, 10.0, 10.0, 10.0), SerpentChain.parseLengths("6*3,10", 6))
        // Values beyond the chain length are cut off.
        assertArrayEquals(doubleArrayOf(1.0, 2.0), SerpentChain.parseLengths("1,2,3", 2))
        // A value that is not a number throws instead of being skipped.
        assertThrows(NumberFormatException::class.java) { SerpentChain.parseLengths("x", 2) }
    }

    @Test
    fun `angle wrap, rotations and the chord walk`() {
        // wrap lands in [-PI, PI): -3PI/2 becomes PI/2, and PI itself becomes -PI.
        assertEquals(Math.PI / 2, SerpentMath.wrap(-3 * Math.PI / 2), 1e-9)
        assertEquals(-Math.PI, SerpentMath.wrap(Math.PI), 1e-9)
        val m = DoubleArray(9).also { SerpentMath.rotZYX(0.3, -0.7, 1.1, it) }
        val v = DoubleArray(3).also { SerpentMath.transform(m, 0, 1.0, 2.0, 3.0, it, 0) }
        // transformTransposed undoes transform for this rotation, giving back (1,2,3).
        val back = DoubleArray(3).also { SerpentMath.transformTransposed(m, 0, v[0], v[1], v[2], it, 0) }
        assertArrayEquals(doubleArrayOf(1.0, 2.0, 3.0), back, 1e-9)
        val id = DoubleArray(9).also { SerpentMath.identity(it) }
        val product = DoubleArray(9).also { SerpentMath.mul(m, 0, id, 0, it, 0) }
        assertArrayEquals(m, product, 1e-12)
        val sol = DoubleArray(2).also { SerpentMath.solveLocal(1.0, 0.0, 0.0, 0.0, 0.0, 1.0, 0.0, 0.0, it) }
        assertArrayEquals(doubleArrayOf(0.0, Math.PI / 2), sol, 1e-9)
        // a path of 2 along x, then extended along it: points every 1.5
        val out = DoubleArray(6)
        // With steps of 1.5 from the start, the points land at 1.5 and 3.0 on x; the second lies
        // past the path's end at 2.
        SerpentMath.chordWalk(doubleArrayOf(0.0, 0.0, 0.0, 2.0, 0.0, 0.0), 2, doubleArrayOf(1.5, 1.5), 0.0, 0.0, 1.0, out)
        assertArrayEquals(doubleArrayOf(1.5, 0.0, 0.0, 3.0, 0.0, 0.0), out, 1e-9)
    }

    @Test
    fun `world frame round trip`() {
        val frame = WorldFrame(10.0, 64.0, -3.0, 37f, 1.7)
        val world = DoubleArray(3).also { frame.modelToWorld(2.0, 24.016, 5.0, it) }
        // The model point at height 24.016 lands at world y 64, the frame's own y, and converting
        // back returns the model point.
        assertEquals(64.0, world[1], 1e-9)
        val model = DoubleArray(3).also { frame.worldToModel(world[0], world[1], world[2], it, 0) }
        assertArrayEquals(doubleArrayOf(2.0, 24.016, 5.0), model, 1e-9)
    }

    @Test
    fun `the trail ramps its weight with real distance and resets on a teleport`() {
        val entity = PokemonEntity()
        val state = entity.delegate as PokemonClientDelegate
        val trail = SerpentTrail()
        fun step(age: Int) {
            entity.tickStandIn()
            trail.update(entity, state, WorldFrame.of(entity, state, 0f), 0.0, 24.0, 0.0, 1.0, age.toFloat(), 1.0)
        }
        entity.motion = Vec3(0.1, 0.0, 0.0)
        step(1)
        // The first update has no earlier point, so the weight starts at 0.
        assertEquals(0.0, trail.effectiveWeight)
        val weights = (2..12).map { step(it); trail.effectiveWeight }
        // Over ticks 2 to 12 the weight never drops and ends above 0.9.
        assertTrue(weights.zipWithNext().all { (a, b) -> b >= a } && weights.last() > 0.9)
        // Moving to x=100 in one step sets the weight back to 0 and leaves the trail with 2
        // points.
        entity.position = Vec3(100.0, 0.0, 0.0)
        step(13)
        assertEquals(0.0, trail.effectiveWeight)
        assertEquals(2, trail.points.size)
    }
}
