/*
 * Checks ConditionalAnimationTable. intern gives equal strings the same id and returns -1 for a
 * string that does not parse, while test evaluates an id against a client state. A condition that
 * parses but fails when evaluated counts as false and adds only one report note, however often it
 * is tested.
 */
package com.dalmedex.cobblemonmodelsbackport.animation

import com.cobblemon.mod.common.client.entity.PokemonClientDelegate
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity
import com.dalmedex.cobblemonmodelsbackport.diagnostics.PackCompatibilityReport
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ConditionalAnimationTableTest {
    @Test
    fun `conditions are interned once, and a failing one counts as false, noted once`() {
        val id = ConditionalAnimationTable.intern("q.is_on_ground && !q.is_in_water")
        assertEquals(id, ConditionalAnimationTable.intern("q.is_on_ground && !q.is_in_water"))
        // A trailing && does not parse, so intern returns -1 instead of an id.
        assertEquals(-1, ConditionalAnimationTable.intern("q.is_on_ground &&"))
        val state = PokemonEntity().delegate as PokemonClientDelegate
        assertTrue(ConditionalAnimationTable.test(id, state))
        // Id -1 always tests false.
        assertFalse(ConditionalAnimationTable.test(-1, state))
        val failing = ConditionalAnimationTable.intern("q.unknown_1_8_query")
        // q.unknown_1_8_query interns, but evaluating it fails. Both calls give false, and the
        // count below expects a single note.
        assertFalse(ConditionalAnimationTable.test(failing, state))
        assertFalse(ConditionalAnimationTable.test(failing, state))
        assertEquals(1, PackCompatibilityReport.snapshot().count { it.startsWith("[condicion 'q.unknown_1_8_query']") })
    }
}
