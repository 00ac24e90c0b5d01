package com.dalmedex.cobblemonmodelsbackport.fallback

import com.dalmedex.cobblemonmodelsbackport.CobblemonModelsBackport
import com.dalmedex.cobblemonmodelsbackport.basepack.EnablerConfig
import com.dalmedex.cobblemonmodelsbackport.diagnostics.PackCompatibilityReport
import java.util.AbstractMap
import java.util.concurrent.ConcurrentHashMap
import net.minecraft.client.Minecraft
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.packs.resources.Resource
import net.minecraft.server.packs.resources.ResourceManager

/**
 * Activa "volver a la base": las especies afectadas (lista manual y deteccion automatica)
 * usan los archivos de la capa BASE en vez de los de los packs que las sobrescriben.
 */
object BaseFallback {

    /** id del pack que agrupa los recursos propios de los mods */
    private const val NATIVE_PACK_ID = "mod_resources"

    /** estado compartido por todas las especies de una misma cadena de packs */
    private class State(
        /** TODAS las especies afectadas (manuales + automaticas) */
        val species: Set<String>,
        /** las escritas a mano en fallbackToBase */
        val manual: Set<String>,
        /** prioridad de cada pack: indice mas alto = capa mas alta */
        val ranks: Map<String, Int>,
        /** fragmentos de id que identifican un pack base */
        val baseHints: List<String>,
        /** id del pack nativo, si esta cargado */
        val nativeId: String?
    ) {
        fun isBaseId(id: String): Boolean = id == nativeId || isHintId(id)
        fun isHintId(id: String): Boolean {
            // Only the id is lowercased, and the hints are compared as given. Any substring match
            // counts.
            val l = id.lowercase()
            return baseHints.any { l.contains(it) }
        }
    }

    @Volatile private var cache: State? = null
    @Volatile private var cacheKey = 0

    /** avisos ya dados: uno por tipo y especie */
    private val warnedNoBase = ConcurrentHashMap.newKeySet<String>()

    @Volatile private var failed = false

    /**
     * Filtra un mapa de recursos del cliente. Los archivos de especies con fallback se sustituyen
     * por su version de la capa base (o se omiten si no tienen base). El resto se deja intacto.
     *
     * NUNCA puede tirar el arranque: ante cualquier fallo loguea, desactiva el fallback y deja
     * los recursos sin tocar.
     */
    @JvmStatic
    fun filter(kind: FallbackKind, map: Map<Any, Any>): Set<Map.Entry<Any, Any>> {
        val cfg = EnablerConfig.current
        // With auto mode "off" and an empty list there is nothing to do, so state is never built.
        if (failed || (cfg.autoFallbackMode() == "off" && cfg.fallbackSpecies().isEmpty())) {
            return map.entries
        }
        return try {
            doFilter(kind, map, cfg)
        } catch (t: Throwable) {
            // This flag is never reset. After one failure, every later call returns the map
            // unchanged.
            failed = true
            CobblemonModelsBackport.LOGGER.error(
                "[Futurepack Enabler] 'volver a la base' desactivado por un fallo inesperado", t
            )
            map.entries
        }
    }

    private fun doFilter(
        kind: FallbackKind,
        map: Map<Any, Any>,
        cfg: EnablerConfig
    ): Set<Map.Entry<Any, Any>> {
        // Without a resource manager the map is returned untouched.
        val rm = Minecraft.m_91087_()?.m_91098_() ?: return map.entries
        val st = state(rm, cfg)
        if (st.species.isEmpty()) return map.entries

        var touched = false
        val out = LinkedHashSet<Map.Entry<Any, Any>>(map.size * 2)

        // Keys that are not ResourceLocations are copied unchanged.
        for ((key, value) in map) {
            val rl = key as? ResourceLocation
            if (rl != null && FallbackRules.isFallbackPath(kind, rl.m_135815_(), st.species)) {
                touched = true
                val base = baseFor(rm, st, rl)
                if (base != null) {
                    // The key stays the same and only the resource is swapped for the base one.
                    out.add(AbstractMap.SimpleImmutableEntry(key, base))
                } else {
                    // sin version base el archivo del pack se omite; se avisa una sola vez por
                    // tipo y especie de cobblemon (los posers se omiten en silencio)
                    if (kind != FallbackKind.POSER) {
                        // When no species folder can be derived, the full path is used as the
                        // species name.
                        val species = FallbackRules.speciesFolderOf(kind, rl.m_135815_()) ?: rl.m_135815_()
                        // Only the cobblemon namespace warns. The key "kind:species" limits this
                        // to one warning per pair.
                        if (rl.m_135827_() == "cobblemon" && warnedNoBase.add("$kind:$species")) {
                            CobblemonModelsBackport.LOGGER.warn(
                                "[Futurepack Enabler] volver a la base: '{}' no tiene version base de {} ({}); se omite el archivo del pack",
                                species, kind.name.lowercase(), rl
                            )
                        }
                    }
                }
            } else {
                out.add(AbstractMap.SimpleImmutableEntry(key, value))
            }
        }
        // When no entry matched, the original entry set is returned and the copy is dropped.
        return if (touched) out else map.entries
    }

    /**
     * El archivo de la CAPA BASE para esa ruta: el del pack base conocido de capa mas alta si
     * existe; si no, el del pack nativo.
     */
    private fun baseFor(rm: ResourceManager, st: State, rl: ResourceLocation): Resource? {
        var hint: Resource? = null
        var hintRank = Int.MIN_VALUE
        var native: Resource? = null
        for (res in rm.m_213829_(rl)) {
            val id = res.m_215506_()
            if (st.isHintId(id)) {
                val rank = st.ranks[id] ?: 0
                // With >= the later of two equal ranks wins. A hint pack missing from ranks counts
                // as rank 0. A higher index is a higher layer, so the highest base pack is kept.
                if (rank >= hintRank) { hintRank = rank; hint = res }
            } else if (id == st.nativeId) {
                native = res
            }
        }
        // A matching hint pack always takes priority over the native pack. Null means no base
        // layer has this file.
        return hint ?: native
    }

    // ---------------------------------------------------------------------------------------
    // construccion del estado (una vez por cadena de packs)

    private fun state(rm: ResourceManager, cfg: EnablerConfig): State {
        val packs = rm.m_7536_().toList()
        val key = packs.hashCode()
        // The cache is keyed by the hash of the current pack list, so any change in packs or their
        // order rebuilds the state. The check is repeated inside the lock so that only one thread
        // builds it.
        cache?.let { if (cacheKey == key) return it }
        synchronized(this) {
            cache?.let { if (cacheKey == key) return it }
            val built = build(rm, cfg, packs.map { it.m_5542_() })
            cache = built
            cacheKey = key
            return built
        }
    }

    private fun build(rm: ResourceManager, cfg: EnablerConfig, packIds: List<String>): State {
        // If an id repeats, the last index wins.
        val ranks = packIds.withIndex().associate { (i, id) -> id to i }
        val nativeId = if (NATIVE_PACK_ID in ranks) NATIVE_PACK_ID else null
        if (nativeId == null) {
            CobblemonModelsBackport.LOGGER.warn(
                "[Futurepack Enabler] volver a la base: no se encontro la capa nativa '{}' entre los packs " +
                    "({}...); sin ella solo se vuelve a una capa base de pack",
                NATIVE_PACK_ID, packIds.take(8)
            )
        }
        val requested = cfg.fallbackSpecies()
        val hints = cfg.baseLayerHints()

        // estado provisional para buscar versiones base y analizar los packs
        val shell = State(requested, requested, ranks, hints, nativeId)

        // de la lista manual solo cuentan las especies con modelo en alguna capa base
        val withBase = try { speciesWithBase(rm, shell) } catch (t: Throwable) {
            CobblemonModelsBackport.LOGGER.error(
                "[Futurepack Enabler] volver a la base: fallo la busqueda de modelos en las capas base; se ignora la lista manual", t
            )
            setOf<String>()
        }
        val manual = requested.filter { it in withBase }.toSet()
        for (sp in requested - manual) {
            CobblemonModelsBackport.LOGGER.warn(
                "[Futurepack Enabler] volver a la base: '{}' no tiene modelo en ninguna capa base (o no existe en el pack); se ignora para no dejarla invisible",
                sp
            )
        }

        // deteccion automatica, salvo con el modo "off"; tambien limitada a especies con base
        val auto: Map<String, String> = if (cfg.autoFallbackMode() == "off") emptyMap()
        else try {
            // The threshold is forced to at least 1. With 0, the check at orphans.size >= 0 would
            // flag every species that has animations.
            analyse(rm, shell, cfg.autoFallbackMode(), cfg.autoFallbackMinMissingBones.coerceAtLeast(1))
                .filterKeys { it in withBase }
        } catch (t: Throwable) {
            CobblemonModelsBackport.LOGGER.error(
                "[Futurepack Enabler] volver a la base: fallo el analisis automatico; solo la lista manual", t
            )
            emptyMap()
        }

        // Manual species come first and in order. Duplicates with the automatic ones are merged.
        val all = LinkedHashSet(manual).apply { addAll(auto.keys) }
        // Rebuilding the state clears the warnings, so each new pack chain warns again once per
        // kind and species.
        warnedNoBase.clear()
        CobblemonModelsBackport.LOGGER.info(
            "[Futurepack Enabler] volver a la base: {} especies ({} de la lista, {} automaticas, modo '{}'); " +
                "capas base: {}; nativa: {}",
            all.size, manual.size, auto.size, cfg.autoFallbackMode(),
            packIds.filter { shell.isHintId(it) }, nativeId ?: "no encontrada"
        )
        for (sp in manual) PackCompatibilityReport.recordNote(sp, "vuelve a la base (lista fallbackToBase)")
        for ((sp, why) in auto) {
            CobblemonModelsBackport.LOGGER.info("[Futurepack Enabler]   automatico: {} -> base ({})", sp, why)
            PackCompatibilityReport.recordNote(sp, "vuelve a la base (automatico: $why)")
        }
        return State(all, manual, ranks, hints, nativeId)
    }

    // ---------------------------------------------------------------------------------------
    // deteccion automatica

    /**
     * Especies con algun .geo.json que tenga version en una capa base.
     */
    private fun speciesWithBase(rm: ResourceManager, st: State): Set<String> {
        val out = HashSet<String>()
        for ((rl, _) in rm.m_214159_("bedrock/pokemon/models") { it.m_135815_().endsWith(".geo.json") }) {
            val sp = FallbackRules.speciesFolderOf(FallbackKind.MODEL, rl.m_135815_()) ?: continue
            // A species is skipped once one of its models has been shown to have a base.
            if (sp in out) continue
            if (baseFor(rm, st, rl) != null) out.add(sp)
        }
        return out
    }

    /**
     * Encuentra en los packs de terceros (lo que NO es la capa base) los modelos, animaciones y
     * resolvers que una especie tiene; y solo para esas especies mira si algo de ese modelo anda
     * mal. Todo contra el contenido real de los packs, no contra listas fijas.
     */
    private fun analyse(rm: ResourceManager, st: State, mode: String, minMissingBones: Int): Map<String, String> {
        val models = rm.m_214159_("bedrock/pokemon/models") { it.m_135815_().endsWith(".geo.json") }
        val anims = rm.m_214159_("bedrock/pokemon/animations") { it.m_135815_().endsWith(".animation.json") }
        val resolvers = rm.m_214159_("bedrock/pokemon/resolvers") { it.m_135815_().endsWith(".json") }

        // especies con algun archivo de modelo, animacion o resolver fuera de las capas base
        val userTouched = HashSet<String>()
        fun scan(kind: FallbackKind, m: Map<ResourceLocation, Resource>) {
            for ((rl, res) in m) {
                val sp = FallbackRules.speciesFolderOf(kind, rl.m_135815_()) ?: continue
                // A species counts as touched if any of its files comes from a pack that is
                // neither native nor a hint.
                if (!st.isBaseId(res.m_215506_())) userTouched.add(sp)
            }
        }
        scan(FallbackKind.MODEL, models)
        scan(FallbackKind.ANIMATION, anims)
        scan(FallbackKind.RESOLVER, resolvers)
        if (userTouched.isEmpty()) return emptyMap()

        // ¿existe un modelo de ese nombre? en CUALQUIER capa (sirve para juzgar al resolver)
        val existingModels = HashSet<String>()
        // huesos de la geometria por especie (solo en modo "broken")
        val geoBones = HashMap<String, MutableSet<String>>()
        for ((rl, res) in models) {
            existingModels.add(FallbackRules.modelNameOf(rl.m_135827_(), rl.m_135815_()))
            val sp = FallbackRules.speciesFolderOf(FallbackKind.MODEL, rl.m_135815_()) ?: continue
            // Model names are recorded in every mode because step 1 needs them. Bones are only
            // gathered in "broken" mode, and only for touched species.
            if (mode != "broken") continue
            if (userTouched.contains(sp)) {
                geoBones.getOrPut(sp) { HashSet() }.addAll(
                    FallbackRules.geoBones(read(res))
                )
            }
        }

        val result = LinkedHashMap<String, String>()

        // 1) resolver que pide modelos que no existen en NINGUNA capa
        for ((rl, res) in resolvers) {
            val sp = FallbackRules.speciesFolderOf(FallbackKind.RESOLVER, rl.m_135815_()) ?: continue
            // The first reason found for a species is kept. Species flagged here are skipped in
            // the bone check below.
            if (sp !in userTouched || sp in result) continue
            // los resolvers de una capa base no se juzgan
            if (st.isBaseId(res.m_215506_())) continue
            val missing = FallbackRules.referencedModels(read(res), rl.m_135827_())
                .filterNot { it in existingModels }
            if (missing.isNotEmpty()) {
                result[sp] = "resolver pide modelos inexistentes: ${missing.take(3)}"
            }
        }

        // 2) "broken": huesos animados que la geometria del modelo no tiene
        if (mode == "broken") {
            val animBones = HashMap<String, MutableSet<String>>()
            for ((rl, res) in anims) {
                val sp = FallbackRules.speciesFolderOf(FallbackKind.ANIMATION, rl.m_135815_()) ?: continue
                if (sp !in userTouched || sp in result) continue
                animBones.getOrPut(sp) { HashSet() }.addAll(FallbackRules.animationBones(read(res)))
            }
            for ((sp, bones) in animBones) {
                // Species whose geometry bones were not gathered are never flagged by bones.
                val modelBones = geoBones[sp] ?: continue
                // Example: animated {head, tail, wing} minus geometry {head, tail} gives orphans
                // {wing}. Size 1 is flagged when the minimum is 1.
                val orphans = bones - modelBones
                if (orphans.size >= minMissingBones) {
                    // Sorting keeps the listed bones stable between runs.
                    result[sp] = "${orphans.size} huesos animados que su geometria no tiene: ${orphans.sorted().take(4)}"
                }
            }
        }

        return result
    }

    /**
     * The stream is closed by use and read as UTF-8.
     */
    private fun read(res: Resource): String =
        res.m_215507_().use { it.readBytes().toString(Charsets.UTF_8) }
}
