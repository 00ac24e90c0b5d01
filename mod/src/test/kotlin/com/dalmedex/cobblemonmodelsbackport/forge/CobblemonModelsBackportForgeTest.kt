/*
 * Checks that the mod class is the single mod built on both client and dedicated server. Whether
 * config/cobblemonmodelsbackport.json appears is used as the sign that the client-only pack finder
 * listener was registered.
 */
package com.dalmedex.cobblemonmodelsbackport.forge

import com.dalmedex.cobblemonmodelsbackport.TestFiles
import java.io.File
import net.minecraftforge.api.distmarker.Dist
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import standin.host.ClientStart

class CobblemonModelsBackportForgeTest {
    @Test
    fun `on the client the pack finder listener is on the mod bus`() {
        val dir = TestFiles.gameDir()
        val session = ClientStart.start(dir)
        assertTrue(session.mods.single() is CobblemonModelsBackportForge)
        // Only the listener reads (and so writes) the config.
        assertTrue(File(dir, "config/cobblemonmodelsbackport.json").isFile)
    }

    @Test
    fun `on a dedicated server it is not`() {
        val dir = TestFiles.gameDir()
        // The same start as a dedicated server, where the config file must not appear.
        val session = ClientStart.start(dir, Dist.DEDICATED_SERVER)
        assertTrue(session.mods.single() is CobblemonModelsBackportForge)
        assertFalse(File(dir, "config/cobblemonmodelsbackport.json").exists())
    }
}
