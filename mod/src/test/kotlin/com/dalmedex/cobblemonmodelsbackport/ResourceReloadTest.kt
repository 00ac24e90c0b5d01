/*
 * Runs one client reload over ReloadFixture's game, with the base pack enabled, pikachu listed in
 * fallbackToBase and autoFallback set to "broken". It then checks what ended up in Cobblemon's
 * repositories and in PackCompatibilityReport. The PER_CLASS lifecycle lets the non-static
 * BeforeAll run that reload once, and every test only reads the shared result.
 */
package com.dalmedex.cobblemonmodelsbackport

import com.cobblemon.mod.common.api.moves.animations.ActionEffects
import com.cobblemon.mod.common.api.moves.animations.keyframes.ParticleActionEffectKeyframe
import com.cobblemon.mod.common.client.render.models.blockbench.bedrock.animation.BedrockAnimationRepository
import com.cobblemon.mod.common.client.render.models.blockbench.repository.PokemonModelRepository
import com.cobblemon.mod.common.pokemon.SpeciesAdditions
import com.dalmedex.cobblemonmodelsbackport.diagnostics.PackCompatibilityReport
import net.minecraft.resources.ResourceLocation
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance

/** Cobblemon's client reload over the base pack and a 1.8-style user pack (see [ReloadFixture]). */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ResourceReloadTest {
    private fun cobblemon(path: String) = ResourceLocation("cobblemon", path)
    /**
     * The poser for a species with no aspects.
     */
    private fun model(species: String) = PokemonModelRepository.getPoser(cobblemon(species), emptySet())

    @BeforeAll
    fun reload() {
        // Clearing first means notes left by earlier test classes do not count toward the snapshot
        // checks below.
        PackCompatibilityReport.clear()
        ReloadFixture.reload(ReloadFixture.game("""{"basePackEnabled": true, "fallbackToBase": ["pikachu"], "autoFallback": "broken"}"""))
    }

    @Test
    fun `listed and broken species come back to the base for all four kinds`() {
        // pikachu: base geometry, poser (root "pikachu") and animation; its file without a base is left out.
        assertEquals(setOf("pikachu", "body", "head"), model("pikachu").relevantPartsByName.keys)
        // Only the base clip's head bone remains; the user pack's ear_left clip is gone.
        assertEquals(setOf("head"), BedrockAnimationRepository.animationGroups.getValue("pikachu").values.single().boneTimelines.keys)
        // pikachu_extra exists only in the user pack, so falling back to the base drops it instead
        // of keeping it alongside.
        assertNull(BedrockAnimationRepository.animationGroups["pikachu_extra"])
        // charmander animates three bones its geometry lacks: found by "broken".
        assertEquals(setOf("tail"), BedrockAnimationRepository.animationGroups.getValue("charmander").values.single().boneTimelines.keys)
        // The exact text is matched, and the bones come out sorted (flame, wing_l, wing_r), not in
        // the pack's order (wing_l, wing_r, flame).
        assertTrue("[charmander] vuelve a la base (automatico: 3 huesos animados que su geometria no tiene: [flame, wing_l, wing_r])" in PackCompatibilityReport.snapshot())
    }

    @Test
    fun `a missing animation is an empty clip, noted once`() {
        val pose = model("eevee").poses.getValue("standing")
        // There are three entries: ground_idle, the conditional ride and nonexistent. The missing
        // clip still takes its slot.
        assertEquals(3, pose.idleAnimations.size)
        val empty = BedrockAnimationRepository.getAnimation("eevee", "animation.eevee.nonexistent")
        assertEquals(0.0, empty.animationLength)
        assertTrue(empty.boneTimelines.isEmpty())
        val existing = BedrockAnimationRepository.animationGroups.getValue("eevee").getValue("animation.eevee.ride")
        assertSame(existing, BedrockAnimationRepository.getAnimation("eevee", "animation.eevee.ride"))
        // The missing clip is asked for both by the poser load and by the getAnimation call above,
        // yet exactly one note is expected.
        assertEquals(1, PackCompatibilityReport.snapshot().count { it.startsWith("[eevee/animation.eevee.nonexistent]") })
    }

    @Test
    fun `a missing form model falls back to the species model`() {
        assertEquals(setOf("eevee", "body", "head"), model("eevee").relevantPartsByName.keys)
        // Trace: eevee_partner_form.geo is missing, so stripping "_form" gives eevee_partner.geo,
        // also missing, and stripping "_partner" gives eevee.geo, which the pack has.
        assertTrue("[cobblemon:eevee_partner_form.geo] modelo faltante 'cobblemon:eevee_partner_form.geo' sustituido por 'cobblemon:eevee.geo'" in PackCompatibilityReport.snapshot())
    }

    @Test
    fun `a 1_8 poser loads with old condition keys, transition array and a conditional animation`() {
        val pose = model("eevee").poses.getValue("standing")
        // The pack wrote isInWaterOrRain, but the loaded pose holds the key isTouchingWaterOrRain.
        assertEquals(mapOf("isTouchingWaterOrRain" to true), pose.conditions)
        assertEquals("walking", pose.transitions.single().to)
        // Index 1 is the entry written as an object with a condition and an animation.
        assertEquals("ConditionalBedrockAnimation", pose.idleAnimations[1].javaClass.simpleName)
    }

    @Test
    fun `bare string effects are read as effect objects`() {
        val effects = BedrockAnimationRepository.animationGroups.getValue("eevee").getValue("animation.eevee.ground_idle").effects
        // The bare string "cobblemon:sparkle", the bare string in the sound list and the sound
        // object all become effects, in the order they were written.
        assertEquals(listOf("cobblemon:sparkle", "cobblemon:cry", "cobblemon:step"), effects.map { it.effect })
    }

    @Test
    fun `action effect keyframes get one locator`() {
        val keyframes = ActionEffects.actionEffects.getValue(cobblemon("action_effects/thunder.json")).map { it as ParticleActionEffectKeyframe }
        // The first keyframe's locators [target, special] keep "target", and the second keyframe's
        // locator [head, root] keeps "head": in both cases, the first entry.
        assertEquals(listOf("target", "head"), keyframes.map { it.locator })
    }

    @Test
    fun `species addition ternaries become their else number`() {
        // "q.is_baby ? 0.5 : 0.35" becomes 0.35. wanderChance, a math.random call, does not appear
        // in the result.
        assertEquals(mapOf("moving.walk.walkSpeed" to 0.35f), SpeciesAdditions.additions.single().behaviour)
    }
}
