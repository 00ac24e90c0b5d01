// Stand-in for Cobblemon 1.5.2's SpeciesAdditions: data-pack additions to species. Only the behaviour
// numbers the mod normalizes are read, as numbers, in the 1.5.2 shape.
package com.cobblemon.mod.common.pokemon

import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.lang.reflect.Type
import net.minecraft.server.packs.resources.ResourceManager
import org.slf4j.LoggerFactory

object SpeciesAdditions {
    private val LOGGER = LoggerFactory.getLogger("Cobblemon")
    private val gson = GsonBuilder().registerTypeAdapter(AdditionParameter::class.java, AdditionParameterAdapter).create()

    val additions = ArrayList<AdditionParameter>()

    /** The target species and the behaviour numbers, by path (`moving.walk.walkSpeed`, `forms[0].resting.sleepChance`). */
    class AdditionParameter(val target: String, val behaviour: Map<String, Float>)

    object AdditionParameterAdapter : JsonDeserializer<AdditionParameter> {
        private val FIELDS = listOf(
            "moving.walk.walkSpeed", "moving.swim.swimSpeed", "moving.fly.flySpeedHorizontal",
            "moving.stepHeight", "moving.wanderChance", "moving.wanderSpeed", "resting.sleepChance",
        )

        override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): AdditionParameter {
            val root = json.asJsonObject
            val behaviour = LinkedHashMap<String, Float>()
            root.getAsJsonObject("behaviour")?.let { read(it, "", behaviour) }
            root.getAsJsonArray("forms")?.forEachIndexed { index, form ->
                form.asJsonObject.getAsJsonObject("behaviour")?.let { read(it, "forms[$index].", behaviour) }
            }
            return AdditionParameter(root.get("target").asString, behaviour)
        }

        private fun read(behaviour: JsonObject, prefix: String, into: MutableMap<String, Float>) {
            for (path in FIELDS) {
                val segments = path.split('.')
                val container = segments.dropLast(1).fold(behaviour as JsonObject?) { acc, key -> acc?.getAsJsonObject(key) }
                container?.get(segments.last())?.let { into[prefix + path] = it.asFloat }
            }
        }
    }

    /**
     * Additions are only collected into the list here, whereas Cobblemon also applies each
     * addition to its target species once the species have loaded.
     */
    fun reload(resourceManager: ResourceManager) {
        additions.clear()
        for ((location, resource) in resourceManager.m_214159_("species_additions") { it.m_135815_().endsWith(".json") }) {
            try {
                val text = resource.m_215507_().use { it.readBytes().toString(Charsets.UTF_8) }
                additions.add(gson.fromJson(JsonParser.parseString(text), AdditionParameter::class.java))
            } catch (e: Exception) {
                LOGGER.error("Failed to load species addition {}: {}", location, e.toString())
            }
        }
    }
}
