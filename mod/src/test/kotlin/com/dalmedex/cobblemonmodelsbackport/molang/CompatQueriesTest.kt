/*
 * Tests the Molang queries the mod adds to a Pokémon's client runtime. Each query is evaluated
 * through the delegate's MoLangRuntime while the test changes the entity's grounded, motion,
 * water, rider and yaw fields and moves ticks on with tickStandIn. Both tests also check that a
 * query a struct already defines is not replaced.
 */
package com.dalmedex.cobblemonmodelsbackport.molang

import com.bedrockk.molang.runtime.struct.QueryStruct
import com.bedrockk.molang.runtime.value.DoubleValue
import com.cobblemon.mod.common.api.molang.MoLangFunctions.addStandardFunctions
import com.cobblemon.mod.common.api.molang.MoLangFunctions.getQueryStruct
import com.cobblemon.mod.common.client.entity.PokemonClientDelegate
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity
import com.cobblemon.mod.common.util.asExpressionLike
import com.cobblemon.mod.common.util.resolve
import com.bedrockk.molang.runtime.MoLangRuntime
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.phys.Vec3
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class CompatQueriesTest {
    /**
     * Evaluates a Molang string on the entity's own client runtime and returns the raw value, a
     * Double or a String.
     */
    private fun PokemonEntity.query(expression: String) =
        (delegate as PokemonClientDelegate).runtime.resolve(expression.asExpressionLike()).value()

    @Test
    fun `compat queries answer from the entity's state, without replacing existing ones`() {
        val entity = PokemonEntity()
        // A fresh entity counts as on the ground and on land.
        assertEquals(0.0, entity.query("q.in_air"))
        assertEquals("LAND", entity.query("q.riding_style"))
        // A later take-off counts its ticks from the last tick on the ground, not from the first jump.
        entity.grounded = false
        // Three airborne ticks, then one grounded tick, then one airborne tick, with q.in_air
        // queried after each tick.
        repeat(3) { entity.tickStandIn(); entity.query("q.in_air") }
        entity.grounded = true
        entity.tickStandIn(); entity.query("q.in_air")
        entity.grounded = false
        entity.tickStandIn()
        // One tick after leaving the ground, with no upward motion, the entity does not yet count
        // as in the air.
        assertEquals(0.0, entity.query("q.in_air"))
        entity.grounded = false
        entity.motion = Vec3(0.0, 0.5, 0.0)
        // Upward motion of 0.5 makes q.in_air true at once, and the riding style becomes AIR.
        assertEquals(1.0, entity.query("q.in_air"))
        assertEquals("AIR", entity.query("q.riding_style"))
        entity.inWater = true
        // Being in water wins over being airborne, so the style is LIQUID.
        assertEquals("LIQUID", entity.query("q.riding_style"))
        entity.riders.add(LivingEntity())
        assertEquals(1.0, entity.query("q.is_ridden"))
        entity.yaw = 90f
        // At yaw 90, moving toward negative x gives a forward velocity of 1.
        entity.motion = Vec3(-1.0, 0.0, 0.0)
        assertEquals(1.0, entity.query("q.r.velocity_forward") as Double, 1e-9)
        // Three ticks that each turn 7.5 degrees. yaw_change(3) is then expected to be 0.5, which
        // is 7.5 divided by the 15 used as the divisor in RidingMotionHistoryTest.
        for (tick in 1..3) {
            entity.tickStandIn()
            entity.yaw += 7.5f
            entity.query("q.r.yaw_change(3)")
        }
        assertEquals(0.5, entity.query("q.r.yaw_change(3)") as Double, 1e-9)

        val struct = (entity.delegate as PokemonClientDelegate).runtime.environment.getQueryStruct()
        // A function registered before initialize runs again must survive, so re-initializing does
        // not overwrite is_ridden.
        struct.addFunction("is_ridden") { DoubleValue(7.0) }
        entity.delegate.initialize(entity)
        assertEquals(7.0, entity.query("q.is_ridden"))
    }

    @Test
    fun `q_failed is false in every standard struct, and an existing one is kept`() {
        // A bare runtime whose query struct has only the standard functions added.
        val runtime = MoLangRuntime().also { it.environment.getQueryStruct().addStandardFunctions() }
        assertEquals(0.0, runtime.resolve("q.failed".asExpressionLike()).asDouble())
        // A struct that already defines failed keeps its own answer after the standard functions
        // are added.
        val own = QueryStruct(hashMapOf()).apply { addFunction("failed") { DoubleValue(1.0) } }.addStandardFunctions()
        runtime.environment.structs["query"] = own
        assertEquals(1.0, runtime.resolve("q.failed".asExpressionLike()).asDouble())
    }
}
