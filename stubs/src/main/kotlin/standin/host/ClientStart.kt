// Stand-in host: plays Forge's client start (mods constructed, pack finders asked for their packs),
// Cobblemon's client resource reload over the selected packs, then a short stretch of play for each
// loaded species. Run with the host loader as the system class loader so the mods' mixins are applied:
//   java -Djava.system.class.loader=standin.boot.HostClassLoader -cp ... standin.host.ClientStart <game dir>
package standin.host

import com.cobblemon.mod.common.api.moves.animations.ActionEffects
import com.cobblemon.mod.common.api.moves.animations.keyframes.ParticleActionEffectKeyframe
import com.cobblemon.mod.common.client.entity.PokemonClientDelegate
import com.cobblemon.mod.common.client.gui.drawProfilePokemon
import com.cobblemon.mod.common.client.render.models.blockbench.PoseableEntityModel
import com.cobblemon.mod.common.client.render.models.blockbench.bedrock.animation.BedrockAnimationRepository
import com.cobblemon.mod.common.client.render.models.blockbench.repository.PokemonModelRepository
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity
import com.cobblemon.mod.common.pokemon.SpeciesAdditions
import com.cobblemon.mod.common.util.asExpressionLike
import com.cobblemon.mod.common.util.resolveDouble
import com.mojang.blaze3d.vertex.PoseStack
import java.io.File
import java.nio.file.Files
import java.nio.file.Paths
import java.util.jar.JarFile
import net.minecraft.client.Minecraft
import net.minecraft.client.Options
import net.minecraft.server.packs.FilePackResources
import net.minecraft.server.packs.PackResources
import net.minecraft.server.packs.PackType
import net.minecraft.server.packs.PathPackResources
import net.minecraft.server.packs.repository.Pack
import net.minecraft.server.packs.repository.RepositorySource
import net.minecraft.server.packs.resources.ResourceManager
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.phys.Vec3
import net.minecraftforge.api.distmarker.Dist
import net.minecraftforge.event.AddPackFindersEvent
import net.minecraftforge.fml.loading.FMLEnvironment
import org.joml.Quaternionf
import org.objectweb.asm.ClassReader
import org.objectweb.asm.tree.ClassNode
import thedarkcolour.kotlinforforge.KotlinModLoadingContext

object ClientStart {
    /** What a start left: the packs offered per pack type, the mods made, and the client (null on a server). */
    class Session(val gameDir: File, val mods: List<Any>, val offered: Map<PackType, List<Pack>>, val client: Minecraft?) {
        val selected: List<String> get() = client?.f_91066_?.f_92117_ ?: emptyList()
    }

    @JvmStatic
    fun main(args: Array<String>) {
        val gameDir = File(args.firstOrNull() ?: System.getProperty("standin.gameDir") ?: ".")
        val session = start(gameDir)
        session.offered.forEach { (type, packs) -> println("[host] packs offered for $type: ${packs.map { it.m_10446_() }}") }
        println("[host] resource packs: ${session.selected}")
        reload(session)
        println("[host] animation groups: ${BedrockAnimationRepository.animationGroups.mapValues { it.value.keys.sorted() }.toSortedMap()}")
        println("[host] models: ${PokemonModelRepository.texturedModels.keys.map { it.toString() }.sorted()}")
        println("[host] posers: ${PokemonModelRepository.posers.keys.map { it.toString() }.sorted()}")
        for ((species, resolver) in PokemonModelRepository.variations) {
            val poses = resolver.models.values.map { model -> model.poses.values.map { "${it.poseName}${it.poseTypes}:${it.idleAnimations.size} animations" } }
            println("[host] resolver $species: ${resolver.models.size} of ${resolver.variations.size} variations made $poses")
        }
        SpeciesAdditions.additions.forEach { println("[host] species addition ${it.target}: ${it.behaviour}") }
        ActionEffects.actionEffects.forEach { (id, keyframes) ->
            println("[host] action effect $id: ${keyframes.map { k -> (k as? ParticleActionEffectKeyframe)?.let { "particle ${it.effect} at ${it.locator}" } ?: k.javaClass.simpleName }}")
        }
        play()
    }

    /**
     * A short stretch of play for each loaded species: a Pokémon stands, then flies forward while climbing
     * and turning, with a rider on its back for part of it. Each tick it moves and its first model is posed;
     * at a few ticks the changed bone rotations, `q.in_air`, `q.is_ridden` and the ride overlay marks (read
     * through the class the `standin.rideOverlayApi` property names, as other mods would) are printed. Then
     * its profile icon is drawn.
     */
    fun play() {
        val marks = System.getProperty("standin.rideOverlayApi")?.let { Class.forName(it).getMethod("appliedLastFrame", Entity::class.java) }
        val shownTicks = setOf(10, 15, 20, 25, 35)
        for ((species, resolver) in PokemonModelRepository.variations) {
            @Suppress("UNCHECKED_CAST")
            val model = resolver.models.values.firstOrNull() as? PoseableEntityModel<PokemonEntity> ?: continue
            val entity = PokemonEntity()
            val state = entity.delegate as PokemonClientDelegate
            for (tick in 1..40) {
                entity.f_20884_ = entity.f_20883_
                entity.tickStandIn()
                if (tick > 10) {
                    entity.grounded = false
                    entity.yaw += 6f
                    val heading = Math.toRadians(entity.yaw.toDouble())
                    entity.motion = Vec3(-Math.sin(heading) * 0.3, 0.2, Math.cos(heading) * 0.3)
                }
                entity.f_20883_ = entity.yaw
                if (tick == 21) entity.riders.add(LivingEntity()) else if (tick == 31) entity.riders.clear()
                model.setupAnimStateful(entity, state, 0f, 0f, tick.toFloat(), 0f, 0f)
                if (tick !in shownTicks) continue
                val rotations = model.relevantPartsByName.entries.sortedBy { it.key }.mapNotNull { (name, part) ->
                    val rest = part.m_233566_()
                    val angles = listOf(part.f_104203_ - rest.f_171408_, part.f_104204_ - rest.f_171409_, part.f_104205_ - rest.f_171410_)
                    if (angles.all { it == 0f }) null else name + angles.joinToString(", ", "(", ")") { "%.1f".format(Math.toDegrees(it.toDouble())) }
                }
                val queries = listOf("q.in_air", "q.is_ridden").joinToString { "$it=${state.runtime.resolveDouble(it.asExpressionLike())}" }
                println("[host] $species tick $tick: rotations $rotations; $queries; ride marks ${marks?.invoke(null, entity) ?: "-"}")
            }
            drawProfilePokemon(species, emptySet(), PoseStack(), Quaternionf(), null, 0f, 20f)
        }
    }

    /** Forge's client (or dedicated server) start in [gameDir]. */
    fun start(gameDir: File, dist: Dist = Dist.CLIENT): Session {
        System.setProperty("standin.gameDir", gameDir.absolutePath)
        FMLEnvironment.dist = dist
        // The selection here is vanilla, then mod_resources, then every folder or .zip under
        // resourcepacks sorted by name, unlike Minecraft, which reads the selected list from
        // options.txt.
        val client = if (dist == Dist.CLIENT) Minecraft(Options().apply { f_92117_ = (listOf("vanilla", "mod_resources") + userPacks(gameDir)).toMutableList() }) else null
        Minecraft.instance = client
        // All mods here share one context and one bus, so a pack-finder listener of any mod sees
        // every event, unlike Forge, where each mod's construction gets its own container's mod
        // bus.
        KotlinModLoadingContext.current = KotlinModLoadingContext()
        val mods = constructMods()
        val offered = PackType.values().associateWith { type ->
            val sources = ArrayList<RepositorySource>()
            KotlinModLoadingContext.get().kEventBus.post(AddPackFindersEvent(type) { sources.add(it) })
            ArrayList<Pack>().also { packs -> sources.forEach { it.m_7686_ { pack -> packs.add(pack) } } }
        }
        return Session(gameDir, mods, offered, client)
    }

    /** Cobblemon's client reload over the client's selected packs, lowest first. */
    fun reload(session: Session) {
        val client = session.client ?: return
        val packs = client.f_91066_.f_92117_.mapNotNull { open(it, session) }
        client.resourceManager = ResourceManager(PackType.CLIENT_RESOURCES, packs)
        BedrockAnimationRepository.loadAnimations(client.resourceManager, listOf("bedrock/pokemon/animations"))
        PokemonModelRepository.reload(client.resourceManager)
        val data = ResourceManager(PackType.SERVER_DATA, packs)
        SpeciesAdditions.reload(data)
        ActionEffects.reload(data)
    }

    private fun userPacks(gameDir: File): List<String> =
        File(gameDir, "resourcepacks").listFiles()?.filter { it.isDirectory || it.name.endsWith(".zip") }?.map { "file/${it.name}" }?.sorted() ?: emptyList()

    private fun open(id: String, session: Session): PackResources? = when {
        id == "vanilla" -> VanillaPack()
        id == "mod_resources" -> ModResourcesPack()
        id.startsWith("file/") -> File(session.gameDir, "resourcepacks/" + id.removePrefix("file/")).let {
            if (it.isDirectory) PathPackResources(id, it.toPath(), false) else FilePackResources(id, it, false)
        }
        else -> session.offered[PackType.CLIENT_RESOURCES]?.firstOrNull { it.m_10446_() == id }?.resources?.m_247679_(id)
            ?: null.also { println("[host] selected pack $id is not offered; left out") }
    }

    /** Each class annotated @Mod with a mod id of a META-INF/mods.toml, made from the jar or folder holding it. */
    private fun constructMods(): List<Any> {
        val loader = ClassLoader.getSystemClassLoader()
        // Mods are found with a regex for double-quoted modId lines in each mods.toml and a scan
        // of every class file beside it for a matching @Mod value, unlike Forge, which parses the
        // TOML and uses its own scan data.
        return loader.getResources("META-INF/mods.toml").toList().flatMap { url ->
            val ids = Regex("""(?m)^\s*modId\s*=\s*"([^"]+)"""").findAll(url.readText()).map { it.groupValues[1] }.toSet()
            classFiles(url.toString().removeSuffix("META-INF/mods.toml")).map { bytes ->
                ClassNode().also { ClassReader(bytes).accept(it, ClassReader.SKIP_CODE) }
            }.filter { node ->
                node.visibleAnnotations.orEmpty().any { it.desc == "Lnet/minecraftforge/fml/common/Mod;" && it.values?.getOrNull(1) in ids }
            }.map { node ->
                val name = node.name.replace('/', '.')
                println("[host] constructing mod $name")
                Class.forName(name, true, loader).getDeclaredConstructor().newInstance()
            }
        }
    }

    private fun classFiles(root: String): List<ByteArray> =
        if (root.startsWith("jar:")) {
            JarFile(root.removePrefix("jar:file:").removeSuffix("!/")).use { jar ->
                jar.entries().toList().filter { it.name.endsWith(".class") }.map { e -> jar.getInputStream(e).use { it.readBytes() } }
            }
        } else {
            Files.walk(Paths.get(java.net.URI(root))).use { files ->
                files.filter { it.toString().endsWith(".class") }.map { Files.readAllBytes(it) }.toList()
            }
        }
}
