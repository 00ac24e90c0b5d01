/*
 * Tests the pure helpers of FallbackRules on path strings and JSON text, with no game folder
 * involved. Each path is matched per FallbackKind against a set of species names, and JSON text is
 * scanned for bone names and referenced model names.
 */
package com.dalmedex.cobblemonmodelsbackport.fallback

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class FallbackRulesTest {
    @Test
    fun `paths belong to a species only in their own kind's tree`() {
        // The dex-number prefix of the species folder is dropped and the name is lowercased, so
        // 0025_Pikachu gives pikachu.
        assertEquals("pikachu", FallbackRules.speciesFolderOf(FallbackKind.MODEL, "bedrock/pokemon/models/0025_Pikachu/a.geo.json"))
        // The same models path asked about as ANIMATION gives null, because it is not in the
        // animations tree.
        assertNull(FallbackRules.speciesFolderOf(FallbackKind.ANIMATION, "bedrock/pokemon/models/0025_pikachu/a.geo.json"))
        // A file placed directly in models/, with no species folder, belongs to no species.
        assertNull(FallbackRules.speciesFolderOf(FallbackKind.MODEL, "bedrock/pokemon/models/pikachu.geo.json"))
    }

    @Test
    fun `fallback paths by species folder, and posers by name or form prefix`() {
        val species = setOf("pikachu")
        // Resolver paths match on their species folder, and 0026_raichu is not in the set.
        assertTrue(FallbackRules.isFallbackPath(FallbackKind.RESOLVER, "bedrock/pokemon/resolvers/0025_pikachu/0.json", species))
        assertFalse(FallbackRules.isFallbackPath(FallbackKind.RESOLVER, "bedrock/pokemon/resolvers/0026_raichu/0.json", species))
        // Posers are flat files matched by name. pikachu_belle counts as a pikachu form because of
        // the underscore after the name, but pikachuxyz does not.
        assertTrue(FallbackRules.isFallbackPath(FallbackKind.POSER, "bedrock/pokemon/posers/pikachu_belle.json", species))
        assertFalse(FallbackRules.isFallbackPath(FallbackKind.POSER, "bedrock/pokemon/posers/pikachuxyz.json", species))
        // MODEL still needs a species folder, even when the species is in the set.
        assertFalse(FallbackRules.isFallbackPath(FallbackKind.MODEL, "bedrock/pokemon/models/pikachu.geo.json", species))
        // With an empty species set, no path is a fallback path.
        assertFalse(FallbackRules.isFallbackPath(FallbackKind.POSER, "bedrock/pokemon/posers/pikachu.json", emptySet()))
    }

    @Test
    fun `bones and referenced models are read from the JSON`() {
        // geoBones must skip a leading byte-order mark and read bones from both the
        // minecraft:geometry array and an older geometry.* key. A numeric name is kept as the text
        // "1", and an object name is dropped.
        assertEquals(setOf("a", "b", "1"), FallbackRules.geoBones(
            """${'\uFEFF'}{"minecraft:geometry": [{"bones": [{"name": "a"}, {"name": 1}, {"name": {}}]}], "geometry.old": {"bones": [{"name": "b"}]}}"""))
        // animationBones joins the bone keys of every animation in the file.
        assertEquals(setOf("head", "tail"), FallbackRules.animationBones(
            """{"animations": {"x": {"bones": {"head": {}}}, "y": {"bones": {"tail": {}}}}}"""))
        // A model name without a namespace gets cobblemon:, and models nested inside layers are
        // collected as well.
        assertEquals(setOf("cobblemon:a.geo", "other:b.geo"), FallbackRules.referencedModels(
            """{"variations": [{"model": "a.geo"}, {"layers": [{"model": "other:b.geo"}]}]}"""))
        // Text that is not valid JSON gives an empty set, not an exception.
        assertEquals(emptySet<String>(), FallbackRules.referencedModels("{not json"))
        // The name is built from the file name without .json, with the given namespace in front.
        assertEquals("cobblemon:pikachu.geo", FallbackRules.modelNameOf("cobblemon", "bedrock/pokemon/models/0025_pikachu/pikachu.geo.json"))
    }
}
