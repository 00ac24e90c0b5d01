/*
 * Tests the JSON normalizers. Each one edits a Gson JsonObject in place and returns a result with
 * a wasModified flag and a list of readable notes. Every test builds its input from a JSON
 * literal, runs one normalizer, and then reads the changed object back.
 */
package com.dalmedex.cobblemonmodelsbackport.json

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class JsonNormalizersTest {
    private fun json(text: String): JsonObject = JsonParser.parseString(text).asJsonObject

    @Test
    fun `poser entries that cannot be rewritten are dropped, and a second pass changes nothing`() {
        // Five animations: a plain string, a look with a valid condition, a condition that does
        // not parse, an entry with no condition, and a conditional bedrock call with a third
        // argument.
        val pose = json("""{"isUnderWater": true, "isSubmergedInWater": false, "transitions": [], "animations": ["q.bedrock('a', 'b')",
            {"condition": "q.is_ridden", "animation": "q.look('head')"}, {"condition": "q.is_ridden &&", "animation": "q.bedrock('a', 'c')"},
            {"animation": "q.bedrock('a', 'd')"}, {"condition": "q.in_air", "animation": "q.bedrock('a', 'fly', 'x')"}]}""")
        val result = PoserJsonNormalizer.normalizePose(pose)
        // the old key wins when both are present; an array of transitions is kept
        assertTrue(pose.has("isUnderWater"))
        assertEquals(false, pose.get("isSubmergedInWater").asBoolean)
        val animations = pose.getAsJsonArray("animations").map { it.asString }
        assertEquals("q.bedrock('a', 'b')", animations[0])
        // The surviving conditional entry becomes a q.cond_bedrock string with a generated number
        // first and the extra third argument removed.
        assertTrue(Regex("""q\.cond_bedrock\(\d+, 'a', 'fly'\)""").matches(animations[1]))
        // Only two entries remain, so the look, the broken condition and the entry with no
        // condition are the three omitted.
        assertEquals(2, animations.size)
        assertEquals(1, result.notes.size)
        // All omissions go into a single note that carries their count.
        assertTrue("3 omitida(s)" in result.notes.single())
        // A second run on the normalized object must report no change.
        assertFalse(PoserJsonNormalizer.normalizePose(pose).wasModified)
    }

    @Test
    fun `conditional animations are all dropped when switched off`() {
        // Setting this system property to false turns conditional animations off. It is cleared in
        // finally so that other tests see the default.
        System.setProperty("cobblemonmodelsbackport.conditionalAnimations", "false")
        try {
            val pose = json("""{"animations": [{"condition": "q.is_ridden", "animation": "q.bedrock('a', 'b')"}]}""")
            PoserJsonNormalizer.normalizePose(pose)
            // Even a well-formed condition is removed, which leaves an empty array.
            assertEquals(0, pose.getAsJsonArray("animations").size())
        } finally {
            System.clearProperty("cobblemonmodelsbackport.conditionalAnimations")
        }
    }

    @Test
    fun `effect frames already in object form are left unreported`() {
        // The whole object must come back unmodified, including the array frame at 1.0 and the
        // string value of sound_effects.
        val animation = json("""{"particle_effects": {"0.0": {"effect": "a"}, "1.0": [{"effect": "b"}]}, "sound_effects": "x"}""")
        assertFalse(AnimationEffectJsonNormalizer.normalize(animation).wasModified)
    }

    @Test
    fun `keyframe locators without a usable name are dropped`() {
        // Neither a number array in locator nor one in locators gives a usable name, so both keys
        // are removed with one note each.
        val unusable = json("""{"locator": [1, 2], "locators": [3]}""")
        val notes = ActionEffectKeyframeJsonNormalizer.normalize(unusable).notes
        assertEquals(setOf<String>(), unusable.keySet())
        assertEquals(2, notes.size)
        // When both keys are present, locator is kept and locators is removed.
        val both = json("""{"locator": "head", "locators": "tail"}""")
        ActionEffectKeyframeJsonNormalizer.normalize(both)
        assertEquals("head", both.get("locator").asString)
        assertFalse(both.has("locators"))
        // locators on its own is renamed to locator, and the note records the move.
        val single = json("""{"locators": "tail"}""")
        assertEquals(listOf("'locators' -> 'locator' = 'tail'"), ActionEffectKeyframeJsonNormalizer.normalize(single).notes)
    }

    @Test
    fun `behaviour numbers of forms are coerced too, and plain numbers kept`() {
        // The root behaviour holds a plain number, and form 1 holds a Molang string. Form 0 is a
        // bare number and must be skipped without error.
        val root = json("""{"behaviour": {"resting": {"sleepChance": 0.2}}, "forms": [1, {"behaviour": {"moving": {"stepHeight": "q.a ? 1 : -0.5 "}}}]}""")
        val result = BehaviourNumericFieldJsonNormalizer.normalizeAdditionRoot(root)
        assertEquals(0.2, root.getAsJsonObject("behaviour").getAsJsonObject("resting").get("sleepChance").asDouble)
        // The string "q.a ? 1 : -0.5 " is turned into the number -0.5.
        assertEquals(-0.5, root.getAsJsonArray("forms")[1].asJsonObject.getAsJsonObject("behaviour").getAsJsonObject("moving").get("stepHeight").asDouble)
        // Only the coerced field is reported, under a path that includes the form index.
        assertTrue(result.notes.single().startsWith("'forms[1].behaviour.moving.stepHeight'"))
    }
}
