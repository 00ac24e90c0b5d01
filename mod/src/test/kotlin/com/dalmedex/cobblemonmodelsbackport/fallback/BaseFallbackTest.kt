/*
 * Tests the base fallback through a full resource reload run by ReloadFixture. Each test writes a
 * game folder with a JSON config and a resource pack under resourcepacks/futurepack, reloads, and
 * then reads back the part names of each species' poser from PokemonModelRepository. The parts a
 * poser ends up with show whether a species kept the pack's model or was sent back to the base
 * one.
 */
package com.dalmedex.cobblemonmodelsbackport.fallback

import com.cobblemon.mod.common.client.render.models.blockbench.repository.PokemonModelRepository
import com.dalmedex.cobblemonmodelsbackport.ReloadFixture
import java.io.File
import net.minecraft.resources.ResourceLocation
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class BaseFallbackTest {
    /**
     * Names of the parts exposed by the loaded poser for the given cobblemon species, looked up
     * with an empty set as the second argument.
     */
    private fun parts(species: String) =
        PokemonModelRepository.getPoser(ResourceLocation("cobblemon", species), emptySet()).relevantPartsByName.keys

    @Test
    fun `missing mode sends back a species whose resolver names a model no layer has`() {
        // With autoFallback set to "missing", a species falls back when one of its resolvers names
        // a model that no loaded layer provides.
        val dir = ReloadFixture.game("""{"basePackEnabled": true, "autoFallback": "missing"}""")
        // The pack's charmander resolver names charmander_gmax.geo, but the pack only ships a
        // model identified as charmander_new, so charmander is expected to fall back.
        ReloadFixture.writePack(File(dir, "resourcepacks/futurepack"), mapOf(
            "assets/cobblemon/bedrock/pokemon/models/0004_charmander/charmander.geo.json" to ReloadFixture.geo("charmander_new"),
            "assets/cobblemon/bedrock/pokemon/resolvers/0004_charmander/0_charmander_base.json" to
                ReloadFixture.resolver("charmander", "charmander_gmax.geo"),
        ))
        ReloadFixture.reload(dir)
        // charmander and tail are the parts expected from the base charmander model, not from the
        // pack's model.
        assertEquals(setOf("charmander", "tail"), parts("charmander"))
        // broken bones are not looked at in this mode
        assertEquals(setOf("pikachu_root"), parts("pikachu"))
    }

    @Test
    fun `without a base pack mod_resources is the base, and a species with no base model is ignored`() {
        // bulbasaur's base files are this module's own test assets (mod_resources).
        val dir = ReloadFixture.game("""{"fallbackToBase": ["bulbasaur", "eevee"]}""")
        // The pack supplies a bulbasaur model named bulbasaur_new, yet bulbasaur is expected back
        // on the base parts from mod_resources.
        ReloadFixture.writePack(File(dir, "resourcepacks/futurepack"),
            ReloadFixture.species("0001", "bulbasaur", "bulbasaur_new", arrayOf("bulbasaur_new"), arrayOf("bulbasaur_new")))
        ReloadFixture.reload(dir)
        assertEquals(setOf("bulbasaur", "bulb"), parts("bulbasaur"))
        // eevee is listed but has no base model, so the listing is ignored and it keeps the parts
        // it loads with anyway.
        assertEquals(setOf("eevee", "body", "head"), parts("eevee"))
    }
}
