/*
 * Checks which model a resolver ends up with when the requested geometry name was not loaded. made
 * builds one variation that asks for a model name, initializes the resolver against a list of
 * loaded models, and reads back the single root bone of the model it chose. Each fixture geo has
 * exactly one bone, named after its own model, so that bone name tells which model was picked. A
 * resolver that finds nothing throws IllegalStateException.
 */
package com.dalmedex.cobblemonmodelsbackport

import com.cobblemon.mod.common.client.render.VaryingRenderableResolver
import com.cobblemon.mod.common.client.render.models.blockbench.TexturedModel
import com.google.gson.JsonParser
import net.minecraft.resources.ResourceLocation
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test

class MissingModelFallbackTest {
    private fun cobblemon(path: String) = ResourceLocation("cobblemon", path)
    private val poser = JsonParser.parseString("""{"poses": {}}""").asJsonObject

    /** The root bone of the model the resolver made for [requested], out of [loaded] models. */
    private fun made(requested: String, loaded: List<String>): String {
        // The variation asks for poser "p", and the poser map passed to initialize always holds
        // "p", so only the model lookup can fail here.
        val variation = VaryingRenderableResolver.ModelAssetVariation(emptySet(), cobblemon("p"), cobblemon(requested), null)
        val resolver = VaryingRenderableResolver(cobblemon("x"), mutableListOf(variation))
        resolver.initialize(loaded.associate { cobblemon(it) to TexturedModel.from(ReloadFixture.geo(it)) }, mapOf(cobblemon("p") to poser))
        return resolver.models.values.single().relevantPartsByName.keys.single()
    }

    @Test
    fun `suffixes are stripped one at a time, then any model stands in`() {
        // Trace: "x_y_z.geo" is missing, so stripping "_z" gives "x_y.geo", which is loaded; it
        // wins over the shorter "x.geo".
        assertEquals("x_y.geo", made("x_y_z.geo", listOf("x.geo", "x_y.geo")))
        assertEquals("x.geo", made("x_y_z.geo", listOf("x.geo")))
        // With no prefix match at all, the one loaded model is used; the last line shows an exact
        // match is preferred over the others.
        assertEquals("other.geo", made("x_y.geo", listOf("other.geo")))
        assertEquals("x.geo", made("x.geo", listOf("x.geo", "y.geo")))
        // a name that is not a .geo model, or no model at all, stays missing
        assertThrows(IllegalStateException::class.java) { made("x_y", listOf("x")) }
        assertThrows(IllegalStateException::class.java) { made("x_y.geo", emptyList()) }
    }
}
