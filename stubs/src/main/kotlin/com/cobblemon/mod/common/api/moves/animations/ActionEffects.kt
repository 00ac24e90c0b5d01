// Stand-in for Cobblemon 1.5.2's ActionEffects registry: each file's `timeline` of keyframes.
package com.cobblemon.mod.common.api.moves.animations

import com.cobblemon.mod.common.api.moves.animations.keyframes.ActionEffectKeyframe
import com.cobblemon.mod.common.util.adapters.ActionEffectKeyframeAdapter
import com.google.gson.GsonBuilder
import com.google.gson.JsonParser
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.packs.resources.ResourceManager
import org.slf4j.LoggerFactory

object ActionEffects {
    private val LOGGER = LoggerFactory.getLogger("Cobblemon")
    private val gson = GsonBuilder().registerTypeAdapter(ActionEffectKeyframe::class.java, ActionEffectKeyframeAdapter).create()

    val actionEffects = LinkedHashMap<ResourceLocation, List<ActionEffectKeyframe>>()

    fun reload(resourceManager: ResourceManager) {
        actionEffects.clear()
        for ((location, resource) in resourceManager.m_214159_("action_effects") { it.m_135815_().endsWith(".json") }) {
            try {
                val text = resource.m_215507_().use { it.readBytes().toString(Charsets.UTF_8) }
                val timeline = JsonParser.parseString(text).asJsonObject.getAsJsonArray("timeline")
                actionEffects[location] = timeline.map { gson.fromJson(it, ActionEffectKeyframe::class.java) }
            } catch (e: Exception) {
                LOGGER.error("Failed to load action effect {}: {}", location, e.toString())
            }
        }
    }
}
