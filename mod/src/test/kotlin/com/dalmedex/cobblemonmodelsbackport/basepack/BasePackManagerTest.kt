/*
 * Tests how the base-pack manager picks a source jar, and how the enabler config file is loaded.
 * The first test builds jars in the game folder's cobblemon-source folder through TestFiles. It
 * expects prepare to choose the highest version at 1.6 or later that holds Pokémon model entries,
 * whether the version comes from TestFiles.cobblemonJar or from a NeoForge mods.toml. The second
 * test checks that EnablerConfig.load writes every default key and fills in missing keys, while
 * keeping the values already set.
 */
package com.dalmedex.cobblemonmodelsbackport.basepack

import com.dalmedex.cobblemonmodelsbackport.TestFiles
import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class BasePackManagerTest {
    /**
     * A single model entry at the TestFiles.MURKROW_FEMALE path with empty JSON content; a jar
     * holding it counts as having Pokémon models.
     */
    private val model = mapOf(TestFiles.MURKROW_FEMALE to "{}")

    @Test
    fun `the newest Cobblemon 1_6+ jar with Pokemon models is chosen`() {
        val dir = TestFiles.gameDir()
        val source = File(dir, "cobblemon-source")
        // old.jar is 1.5.2, below 1.6, and nomodels.jar is 1.9.0 but holds only a lang file, so
        // neither may win. Of a.jar (1.6.1) and b.jar (1.7.0, read from its mods.toml), the higher
        // version must be chosen.
        TestFiles.cobblemonJar(File(source, "old.jar"), "1.5.2", model)
        TestFiles.cobblemonJar(File(source, "nomodels.jar"), "1.9.0", mapOf("assets/cobblemon/lang/en_us.json" to "{}"))
        TestFiles.cobblemonJar(File(source, "a.jar"), "1.6.1", model)
        TestFiles.zip(File(source, "b.jar"), model + ("META-INF/neoforge.mods.toml" to "[[mods]]\nmodId=\"cobblemon\"\nversion = \"1.7.0+1.21.1\"\n"))
        // basePackEnabled must be set for prepare to return a result; its default is false, as the
        // second test checks.
        val config = EnablerConfig().apply { basePackEnabled = true }
        assertEquals("b.jar", BasePackManager.prepare(dir, File(dir, "config"), config)!!.sourceJar.name)

        // versionOf keeps only major and minor, so 1.8.1+1.21.1 gives 1 to 8, and a version string
        // with no numbers gives null.
        assertEquals(1 to 8, BasePackManager.versionOf(TestFiles.cobblemonJar(File(dir, "v.jar"), "1.8.1+1.21.1", model)))
        assertNull(BasePackManager.versionOf(TestFiles.cobblemonJar(File(dir, "w.jar"), "snapshot", model)))
        // Only the source folder's jars are read.
        assertNull(BasePackManager.prepare(dir, File(dir, "config"), EnablerConfig().apply { basePackEnabled = true; basePackSourceFolder = "../x" }))
    }

    @Test
    fun `config defaults are written and a file missing keys is completed`() {
        val dir = TestFiles.gameDir()
        val file = File(dir, "config/cobblemonmodelsbackport.json")
        // Loading a file that does not exist returns the defaults and also writes them to disk,
        // which the next lines read back.
        val defaults = EnablerConfig.load(file)
        assertEquals(false, defaults.basePackEnabled)
        val written = com.google.gson.JsonParser.parseString(file.readText()).asJsonObject
        // The written file must hold exactly these seven keys, so adding a config field means
        // updating this set.
        assertEquals(setOf("basePackEnabled", "basePackSourceFolder", "basePackAutoSelect", "fallbackToBase", "autoFallback",
            "autoFallbackMinMissingBones", "fallbackBaseLayers"), written.keySet())

        // A partial file. The fallbackToBase entries are expected back lowercased, trimmed and
        // without the cobblemon: namespace, so "cobblemon:Pikachu" gives "pikachu".
        file.writeText("""{"basePackEnabled": true, "fallbackToBase": ["cobblemon:Pikachu", " eevee "]}""")
        val loaded = EnablerConfig.load(file)
        assertEquals(setOf("pikachu", "eevee"), loaded.fallbackSpecies())
        val completed = com.google.gson.JsonParser.parseString(file.readText()).asJsonObject
        // Loading rewrites the file with the missing keys added, and the user's basePackEnabled
        // value of true stays.
        assertEquals(written.keySet(), completed.keySet())
        assertEquals(true, completed.get("basePackEnabled").asBoolean)
    }
}
