/*
 * Tests the generated base pack end to end on a client started with ClientStart.start. The session
 * that call returns lists the packs offered for each PackType and the final selected list. Each
 * test writes a config, optionally puts a Cobblemon jar into cobblemon-source, and then starts the
 * client. The tests check the result through the generated zip, its meta file and
 * BasePackManager.last, which shows whether the last start rebuilt the pack.
 */
package com.dalmedex.cobblemonmodelsbackport.forge

import com.dalmedex.cobblemonmodelsbackport.TestFiles
import com.dalmedex.cobblemonmodelsbackport.basepack.BasePackManager
import com.google.gson.JsonParser
import java.io.File
import net.minecraft.server.packs.PackType
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import standin.host.ClientStart

class BasePackForgeTest {
    /**
     * Id under which the generated base pack is both offered and selected.
     */
    private val base = "cobblemonmodelsbackport_base"

    /**
     * Maps each pack the session offered for the given type to its m_10446_ value, which the
     * assertions compare with pack ids.
     */
    private fun offered(session: ClientStart.Session, type: PackType) = session.offered.getValue(type).map { it.m_10446_() }

    @Test
    fun `base pack is generated from the source jar, offered, selected and then reused`() {
        val dir = TestFiles.gameDir()
        TestFiles.config(dir, """{"basePackEnabled": true}""")
        // First start, with no jar yet. A LEEME.txt file must appear in the source folder, and no
        // pack may be offered.
        val first = ClientStart.start(dir)
        assertTrue(File(dir, "cobblemon-source/LEEME.txt").isFile)
        assertEquals(emptyList<String>(), offered(first, PackType.CLIENT_RESOURCES))

        // The jar mixes model, animation and texture assets with a lang file and server data, and
        // only the first three kinds may reach the pack.
        val jar = TestFiles.cobblemonJar(File(dir, "cobblemon-source/Cobblemon-fabric-1.8.0.jar"), "1.8.0", mapOf(
            TestFiles.MURKROW_FEMALE to """{"minecraft:geometry": [{"description": {"identifier": "geometry.murkrow_male"}}]}""",
            "assets/cobblemon/bedrock/pokemon/animations/0025_pikachu/pikachu.animation.json" to "{}",
            "assets/cobblemon/textures/particle/spark.png" to "png",
            "assets/cobblemon/lang/en_us.json" to "{}",
            "data/cobblemon/species/pikachu.json" to "{}",
        ))
        val second = ClientStart.start(dir)
        // The pack is offered as client resources only, never as server data.
        assertEquals(listOf(base), offered(second, PackType.CLIENT_RESOURCES))
        assertEquals(emptyList<String>(), offered(second, PackType.SERVER_DATA))
        // Auto-select places it directly after vanilla and mod_resources.
        assertEquals(listOf("vanilla", "mod_resources", base), second.selected)
        val zip = File(dir, "config/cobblemonmodelsbackport/generated/cobblemon-base.zip")
        val entries = TestFiles.entries(zip)
        // Besides the three copied assets, the zip may hold only the pack.mcmeta and README.txt
        // that are generated for it.
        assertEquals(
            setOf(TestFiles.MURKROW_FEMALE, "assets/cobblemon/bedrock/pokemon/animations/0025_pikachu/pikachu.animation.json",
                "assets/cobblemon/textures/particle/spark.png", "pack.mcmeta", "README.txt"),
            entries.keys,
        )
        // In the jar this file carries the identifier geometry.murkrow_male. The copy in the pack
        // must carry geometry.murkrow_female, so the identifier is rewritten during generation.
        val identifier = JsonParser.parseString(entries.getValue(TestFiles.MURKROW_FEMALE)).asJsonObject
            .getAsJsonArray("minecraft:geometry")[0].asJsonObject.getAsJsonObject("description").get("identifier").asString
        assertEquals("geometry.murkrow_female", identifier)
        // The generated pack.mcmeta declares pack_format 15.
        assertEquals(15, JsonParser.parseString(entries.getValue("pack.mcmeta")).asJsonObject.getAsJsonObject("pack").get("pack_format").asInt)
        // Generation also writes a meta.json next to the zip, and last reports that the pack was
        // regenerated.
        assertTrue(File(dir, "config/cobblemonmodelsbackport/generated/cobblemon-base.meta.json").isFile)
        assertTrue(BasePackManager.last!!.regenerated)

        // A start with the same, unchanged jar must reuse the zip.
        ClientStart.start(dir)
        assertFalse(BasePackManager.last!!.regenerated)
        // Moving only the jar's modification time back by one minute must force a rebuild, so a
        // timestamp change alone counts as a changed source.
        jar.setLastModified(jar.lastModified() - 60_000)
        ClientStart.start(dir)
        assertTrue(BasePackManager.last!!.regenerated)
    }

    @Test
    fun `the pack goes just above mod_resources, below the user's packs, unless auto-select is off`() {
        val dir = TestFiles.gameDir()
        TestFiles.config(dir, """{"basePackEnabled": true}""")
        TestFiles.cobblemonJar(File(dir, "cobblemon-source/c.jar"), "1.8.0", mapOf(TestFiles.MURKROW_FEMALE to "{}"))
        // A user pack in resourcepacks shows up as file/mine.zip.
        TestFiles.zip(File(dir, "resourcepacks/mine.zip"), mapOf("pack.mcmeta" to """{"pack": {"pack_format": 15}}"""))
        // The base pack sits between mod_resources and the user's packs, so those packs are
        // applied over it.
        assertEquals(listOf("vanilla", "mod_resources", base, "file/mine.zip"), ClientStart.start(dir).selected)

        // With basePackAutoSelect false, the pack is still offered but left out of the selection.
        TestFiles.config(dir, """{"basePackEnabled": true, "basePackAutoSelect": false}""")
        val session = ClientStart.start(dir)
        assertEquals(listOf(base), offered(session, PackType.CLIENT_RESOURCES))
        assertEquals(listOf("vanilla", "mod_resources", "file/mine.zip"), session.selected)
    }

    @Test
    fun `disabled by default, nothing is offered or made`() {
        val dir = TestFiles.gameDir()
        // A usable jar is present, but no config is written, so basePackEnabled keeps its false
        // default.
        TestFiles.cobblemonJar(File(dir, "cobblemon-source/c.jar"), "1.8.0", mapOf(TestFiles.MURKROW_FEMALE to "{}"))
        val session = ClientStart.start(dir)
        assertEquals(emptyList<String>(), offered(session, PackType.CLIENT_RESOURCES))
        // While the pack is disabled, not even the generated folder may be created.
        assertFalse(File(dir, "config/cobblemonmodelsbackport/generated").exists())
    }
}
