// Stand-in for Cobblemon 1.5.2's model repositories: geometries, posers and resolvers loaded from the
// packs, then each resolver initialized into its models.
package com.cobblemon.mod.common.client.render.models.blockbench.repository

import com.cobblemon.mod.common.client.render.VaryingRenderableResolver
import com.cobblemon.mod.common.client.render.models.blockbench.PoseableEntityModel
import com.cobblemon.mod.common.client.render.models.blockbench.TexturedModel
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.packs.resources.Resource
import net.minecraft.server.packs.resources.ResourceManager
import org.slf4j.LoggerFactory

abstract class VaryingModelRepository {
    private val LOGGER = LoggerFactory.getLogger("Cobblemon")

    abstract val type: String
    val texturedModels = HashMap<ResourceLocation, TexturedModel>()
    val posers = HashMap<ResourceLocation, JsonObject>()
    val variations = LinkedHashMap<ResourceLocation, VaryingRenderableResolver>()

    fun reload(resourceManager: ResourceManager) {
        texturedModels.clear(); posers.clear(); variations.clear()
        registerModels(resourceManager)
        registerPosers(resourceManager)
        registerVariations(resourceManager)
        initializeModels()
    }

    fun registerModels(resourceManager: ResourceManager) {
        val files = resourceManager.m_214159_("bedrock/$type/models") { it.m_135815_().endsWith(".geo.json") }
        for ((location, resource) in files) {
            load(location) { texturedModels[named(location, ".json")] = TexturedModel.from(read(resource)) }
        }
        LOGGER.info("Loaded {} {} models", texturedModels.size, type)
    }

    fun registerPosers(resourceManager: ResourceManager) {
        val files = resourceManager.m_214159_("bedrock/$type/posers") { it.m_135815_().endsWith(".json") }
        for ((location, resource) in files) {
            load(location) { posers[named(location, ".json")] = JsonParser.parseString(read(resource)).asJsonObject }
        }
        LOGGER.info("Loaded {} {} posers", posers.size, type)
    }

    fun registerVariations(resourceManager: ResourceManager) {
        val files = resourceManager.m_214159_("bedrock/$type/resolvers") { it.m_135815_().endsWith(".json") }
        for ((location, resource) in files) {
            load(location) {
                val resolver = VaryingRenderableResolver.from(JsonParser.parseString(read(resource)).asJsonObject)
                variations.merge(resolver.species, resolver) { old, new -> old.also { it.variations.addAll(new.variations) } }
            }
        }
    }

    fun initializeModels() {
        for ((species, resolver) in variations) {
            load(species) { resolver.initialize(texturedModels, posers) }
        }
        LOGGER.info("Initialized {} {} resolvers", variations.values.count { it.models.isNotEmpty() }, type)
    }

    /** The model of the first variation whose aspects the given ones all include. */
    fun getPoser(species: ResourceLocation, aspects: Set<String>): PoseableEntityModel<*> =
        variations[species]?.let { resolver -> resolver.variations.firstOrNull { aspects.containsAll(it.aspects) }?.let { resolver.models[it] } }
            ?: throw IllegalStateException("No model for $species $aspects")

    private fun named(location: ResourceLocation, suffix: String) =
        ResourceLocation(location.m_135827_(), location.m_135815_().substringAfterLast('/').removeSuffix(suffix))

    private fun read(resource: Resource) = resource.m_215507_().use { it.readBytes().toString(Charsets.UTF_8) }

    private inline fun load(what: Any, action: () -> Unit) {
        try {
            action()
        } catch (e: Exception) {
            LOGGER.error("Failed to load {}: {}", what, e.toString())
        }
    }
}

object PokemonModelRepository : VaryingModelRepository() {
    override val type = "pokemon"
}
