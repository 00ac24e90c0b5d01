// Stand-in for Cobblemon 1.5.2's BedrockAnimationRepository: the animation groups loaded from the packs,
// one group per .animation.json file, named after the file.
package com.cobblemon.mod.common.client.render.models.blockbench.bedrock.animation

import com.google.gson.GsonBuilder
import com.google.gson.JsonParser
import net.minecraft.server.packs.resources.ResourceManager
import org.slf4j.LoggerFactory

object BedrockAnimationRepository {
    private val LOGGER = LoggerFactory.getLogger("Cobblemon")
    private val gson = GsonBuilder().registerTypeAdapter(BedrockAnimation::class.java, BedrockAnimationAdapter).create()

    val animationGroups = HashMap<String, Map<String, BedrockAnimation>>()

    fun tryGetAnimation(fileName: String, animationName: String): BedrockAnimation? = animationGroups[fileName]?.get(animationName)

    fun getAnimation(fileName: String, animationName: String): BedrockAnimation =
        tryGetAnimation(fileName, animationName)
            ?: throw IllegalArgumentException("Animation $animationName not found in group $fileName")

    fun loadAnimations(resourceManager: ResourceManager, directories: List<String>) {
        animationGroups.clear()
        for (directory in directories) {
            val files = resourceManager.m_214159_(directory) { it.m_135815_().endsWith(".animation.json") }
            for ((location, resource) in files) {
                val group = location.m_135815_().substringAfterLast('/').removeSuffix(".animation.json")
                try {
                    val text = resource.m_215507_().use { it.readBytes().toString(Charsets.UTF_8) }
                    val animations = JsonParser.parseString(text).asJsonObject.getAsJsonObject("animations")
                    animationGroups[group] = animations.keySet().associateWith { gson.fromJson(animations.get(it), BedrockAnimation::class.java) }
                } catch (e: Exception) {
                    LOGGER.error("Failed to load animation file {}: {}", location, e.toString())
                }
            }
        }
        LOGGER.info("Loaded {} animation groups", animationGroups.size)
    }
}
