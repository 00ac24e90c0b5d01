/*
 * Checks RideOverlayApi marks, which are timed by the entity's f_19797_, and the lines
 * PackCompatibilityReport lists from recorded results and notes.
 */
package com.dalmedex.cobblemonmodelsbackport.api

import com.dalmedex.cobblemonmodelsbackport.diagnostics.PackCompatibilityReport
import com.dalmedex.cobblemonmodelsbackport.json.JsonNormalizationResult
import com.google.gson.JsonObject
import net.minecraft.world.entity.Entity
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class PublicApiTest {
    @Test
    fun `ride overlay marks expire after two ticks and match the last segment's prefix`() {
        val entity = Entity().apply { f_19797_ = 100 }
        RideOverlayApi.mark(entity, "eevee/ride_fly")
        entity.f_19797_ = 102
        // Marked at 100, the mark still counts at 102. isActive matches "ride" against the last
        // segment "ride_fly", but not "eevee".
        assertEquals(setOf("eevee/ride_fly"), RideOverlayApi.appliedLastFrame(entity))
        assertTrue(RideOverlayApi.isActive(entity, "ride"))
        assertFalse(RideOverlayApi.isActive(entity, "eevee"))
        entity.f_19797_ = 103
        // At 103, three ticks later, the mark no longer counts.
        assertFalse(RideOverlayApi.isActive(entity, "ride"))
        // An entity that was never marked gives an empty set.
        assertEquals(emptySet<String>(), RideOverlayApi.appliedLastFrame(Entity()))
    }

    @Test
    fun `the report lists what was worked around`() {
        PackCompatibilityReport.clear()
        // An unchanged result adds no line; each change becomes "[subject] text", in the order
        // recorded.
        PackCompatibilityReport.record("a", JsonNormalizationResult.unchanged(JsonObject()))
        PackCompatibilityReport.record("b", JsonNormalizationResult(JsonObject(), listOf("one", "two")))
        PackCompatibilityReport.recordNote("c", "three")
        val snapshot = PackCompatibilityReport.snapshot()
        assertEquals(listOf("[b] one", "[b] two", "[c] three"), snapshot)
        PackCompatibilityReport.clear()
        assertEquals(emptyList<String>(), PackCompatibilityReport.snapshot())
        // The snapshot taken before clear still holds its three lines, so clear does not empty a
        // list that was already returned.
        assertEquals(3, snapshot.size)
    }
}
