/*
 * Drives small models through RenderFixture and Cobblemon's profile drawing to check runtime
 * behaviour: missing bones and roots, a clip that throws, pitch tilt, conditional clips with their
 * particles, and serpent chains. Notes are counted by their "[subject]" prefix in
 * PackCompatibilityReport, and each test checks a subject of its own (wing_left, body, PROFILE).
 */
package com.dalmedex.cobblemonmodelsbackport.animation

import com.cobblemon.mod.common.client.gui.drawProfilePokemon
import com.cobblemon.mod.common.client.render.VaryingRenderableResolver
import com.cobblemon.mod.common.client.render.models.blockbench.TexturedModel
import com.cobblemon.mod.common.client.render.models.blockbench.pokemon.JsonPokemonPoseableModel
import com.cobblemon.mod.common.client.render.models.blockbench.repository.PokemonModelRepository
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity
import com.dalmedex.cobblemonmodelsbackport.ReloadFixture
import com.dalmedex.cobblemonmodelsbackport.RenderFixture
import com.dalmedex.cobblemonmodelsbackport.api.RideOverlayApi
import com.dalmedex.cobblemonmodelsbackport.diagnostics.PackCompatibilityReport
import com.google.gson.JsonParser
import com.mojang.blaze3d.vertex.PoseStack
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import kotlin.math.abs
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.phys.Vec3
import org.joml.Quaternionf
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class RenderJobsTest {
    /**
     * Three bones, mon > body > head, with pivots set on body and head.
     */
    private val geo = ReloadFixture.geo("mon", "body:mon:0,6,0", "head:body:0,10,-3")
    private fun notes(subject: String) = PackCompatibilityReport.snapshot().count { it.startsWith("[$subject]") }

    @Test
    fun `a missing bone is an empty part, warned once`() {
        val model = RenderFixture.model(geo, "mon")
        // An existing bone comes back as the very part listed in relevantPartsByName.
        assertSame(model.relevantPartsByName["head"], model.getPart("head"))
        val missing = model.getPart("wing_left")
        assertTrue(missing.children.isEmpty())
        // A second lookup of the same missing bone adds no further note.
        model.getPart("wing_left")
        assertEquals(1, notes("wing_left"))
    }

    @Test
    fun `a renamed root is used, else an empty part`() {
        fun root(vararg children: String) = TexturedModel.from(ReloadFixture.geo(*children)).create()
        // For root "mon", a bone named mon_root is used. For root "body", body_main is used, and
        // the unrelated tail is left out. With only left and right, no part matches: the model has
        // no parts and one note under "body".
        assertEquals(setOf("mon_root", "body"), JsonPokemonPoseableModel(root("mon_root", "body:mon_root"), "mon").relevantPartsByName.keys)
        assertEquals(setOf("body_main"), JsonPokemonPoseableModel(root("body_main", "tail"), "body").relevantPartsByName.keys)
        val none = JsonPokemonPoseableModel(root("left", "right"), "body")
        assertTrue(none.relevantPartsByName.isEmpty())
        assertEquals(1, notes("body"))
    }

    @Test
    fun `a throwing animation skips the profile icon frame, warned once per pose`() {
        RenderFixture.animation("icon", "look", """{"bones": {"head": {"rotation": [30, 0, 0]}}}""")
        RenderFixture.animation("icon", "broken", """{"bones": {"head": {"rotation": ["q.not_in_1_5_2", 0, 0]}}}""")
        val species = ResourceLocation("cobblemon", "icon")
        // Builds a resolver for species "icon" around the named clip, installs it in
        // PokemonModelRepository.variations, and draws the profile icon twice, so a note can be
        // checked to appear only once per pose.
        fun draw(animation: String): JsonPokemonPoseableModel {
            val variation = VaryingRenderableResolver.ModelAssetVariation(emptySet(), species, species, null)
            val resolver = VaryingRenderableResolver(species, mutableListOf(variation))
            resolver.initialize(mapOf(species to TexturedModel.from(geo)),
                mapOf(species to JsonParser.parseString(ReloadFixture.poser("mon", "\"q.bedrock('icon', '$animation')\"")).asJsonObject))
            PokemonModelRepository.variations[species] = resolver
            drawProfilePokemon(species, emptySet(), PoseStack(), Quaternionf(), null, 0f, 20f)
            drawProfilePokemon(species, emptySet(), PoseStack(), Quaternionf(), null, 0f, 20f)
            return resolver.models.values.single() as JsonPokemonPoseableModel
        }
        // The look clip rotates head by 30 degrees, which reads as -30 degrees, in radians, on
        // head's f_104203_.
        assertEquals(Math.toRadians(-30.0).toFloat(), draw("look").getPart("head").f_104203_, 1e-5f)
        draw("broken")
        // Two draws with the broken clip add one note under "PROFILE".
        assertEquals(1, notes("PROFILE"))
    }

    @Test
    fun `pitch tilt follows the flight path, step-limited, not while carrying passengers`() {
        // q.pitch_tilt('body', 10, -30, 30); the trace below shows body's f_104203_ moving 10
        // degrees per frame, kept within -30 to 30.
        val model = RenderFixture.model(geo, "mon", "\"q.pitch_tilt('body', 10, -30, 30)\"")
        val entity = PokemonEntity().apply { motion = Vec3(1.0, 1.0, 0.0) }
        val tilts = (1..4).map { RenderFixture.frame(model, entity); Math.toDegrees(model.getPart("body").f_104203_.toDouble()) }
        // Motion (1,1,0) climbs at 45 degrees, but each frame moves only 10, so the tilt goes -10,
        // -20, -30, then holds at the -30 limit.
        assertEquals(listOf(-10.0, -20.0, -30.0, -30.0), tilts.map { Math.round(it).toDouble() })
        entity.riders.add(LivingEntity())
        RenderFixture.frame(model, entity)
        // With a rider added, the next frame puts the tilt back to 0.
        assertEquals(0f, model.getPart("body").f_104203_, 1e-6f)
    }

    @Test
    fun `a conditional bedrock animation plays only while its condition holds`() {
        RenderFixture.animation("cond", "ride", """{"bones": {"body": {"rotation": [0, 0, 15]}}}""")
        val model = RenderFixture.model(geo, "mon", """{"condition": "q.is_ridden", "animation": "q.bedrock('cond', 'ride')"}""")
        val entity = PokemonEntity()
        RenderFixture.frame(model, entity)
        // With no rider, body's f_104205_ stays 0 and no ride mark is set.
        assertEquals(0f, model.getPart("body").f_104205_, 1e-6f)
        assertFalse(RideOverlayApi.isActive(entity, "ride"))
        entity.riders.add(LivingEntity())
        RenderFixture.frame(model, entity)
        // Once the condition holds, the clip's 15-degree rotation applies, and RideOverlayApi
        // reports "ride" as active.
        assertEquals(Math.toRadians(15.0).toFloat(), model.getPart("body").f_104205_, 1e-5f)
        assertTrue(RideOverlayApi.isActive(entity, "ride"))
    }

    @Test
    fun `a conditional animation's particle plays only on frames where its condition holds`() {
        RenderFixture.animation("cond", "dust", """{"loop": true, "animation_length": 0.5, "particle_effects": {"0.25": "cobblemon:dust"}}""")
        val model = RenderFixture.model(geo, "mon", """{"condition": "q.is_ridden", "animation": "q.bedrock('cond', 'dust')"}""")
        val entity = PokemonEntity()
        // Particles show up as printed lines, so System.out is captured. The finally block
        // restores it even if a frame throws.
        val printed = ByteArrayOutputStream()
        val console = System.out
        System.setOut(PrintStream(printed))
        try {
            for (tick in 1..20) {
                if (tick == 11) entity.riders.add(LivingEntity())
                entity.tickStandIn()
                RenderFixture.frame(model, entity, tick.toFloat())
            }
        } finally {
            System.setOut(console)
        }
        // The clip lasts 0.5 and has one particle at 0.25. The rider joins at tick 11, and exactly
        // one line is expected, at tick 15, with nothing from the frames before the condition
        // held.
        assertEquals(listOf("[host] tick 15: particle cobblemon:dust at root"), printed.toString().lines().filter { "particle" in it })
    }

    @Test
    fun `serpent bends the chain behind a turning body, and stays inert when unresolved`() {
        // A chain body > seg1 > seg2 > seg3 > seg4, each pivot 4 further along z than the one
        // before.
        val snake = ReloadFixture.geo("snake", "body:snake:0,6,0", "seg1:body:0,6,4", "seg2:seg1:0,6,8", "seg3:seg2:0,6,12", "seg4:seg3:0,6,16")
        val model = RenderFixture.model(snake, "snake", "\"q.serpent('seg', 'auto', 'body')\"")
        // 'tail' matches no bone, so this model has no chain to move.
        val inert = RenderFixture.model(snake, "snake", "\"q.serpent('tail')\"")
        val entity = PokemonEntity()
        for (tick in 1..40) {
            // f_20884_ takes the old f_20883_ before f_20883_ takes the new yaw, so each frame
            // sees both the previous value and the current one.
            entity.f_20884_ = entity.f_20883_
            entity.tickStandIn()
            // Yaw turns 6 degrees a tick, and motion is 0.3 along the heading (-sin, cos), so the
            // entity moves around a circle.
            entity.yaw += 6f
            entity.f_20883_ = entity.yaw
            val heading = Math.toRadians(entity.yaw.toDouble())
            entity.motion = Vec3(-Math.sin(heading) * 0.3, 0.0, Math.cos(heading) * 0.3)
            RenderFixture.frame(model, entity, tick.toFloat())
            RenderFixture.frame(inert, entity, tick.toFloat())
        }
        // Each segment of the resolved chain ends with |f_104204_| above 0.01, while the
        // unresolved model leaves every one at exactly 0.
        assertTrue((1..4).all { abs(model.getPart("seg$it").f_104204_) > 0.01f })
        assertTrue((1..4).all { inert.getPart("seg$it").f_104204_ == 0f })
    }
}
