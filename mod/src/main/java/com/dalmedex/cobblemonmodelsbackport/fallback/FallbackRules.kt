package com.dalmedex.cobblemonmodelsbackport.fallback

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser

/**
 * Pure, Minecraft-free policy for the asset fallback: Futurepack's asset paths group as
 * `bedrock/pokemon/{category}/{dex}_{species}/...`, and this decides which of those a pack
 * "missed". It only reads JSON — it never modifies anything and has no Minecraft dependency.
 */
object FallbackRules {

    /**
     * Group 1 is the category and group 2 the species after the dex digits. For example,
     * `bedrock/pokemon/models/0025_pikachu/a.json` gives `models` and `pikachu`. The trailing
     * slash means only files inside the folder match.
     */
    private val DEX_FOLDER = Regex("""bedrock/pokemon/(posers|resolvers|models|animations)/\d+_([^/]+)/""")
    /**
     * The name may not contain a slash, so files inside species folders never match.
     */
    private val POSER_FILE = Regex("""bedrock/pokemon/posers/([^/]+)\.json$""")

    /** Lowercase species folder a path belongs to, or null if it's not under this category's tree. */
    fun speciesFolderOf(kind: FallbackKind, path: String): String? {
        val m = DEX_FOLDER.find(path) ?: return null
        val expected = when (kind) {
            FallbackKind.POSER -> "posers"
            FallbackKind.RESOLVER -> "resolvers"
            FallbackKind.MODEL -> "models"
            FallbackKind.ANIMATION -> "animations"
        }
        // A path in another category's tree yields null rather than that category's species.
        return if (m.groupValues[1] == expected) m.groupValues[2].lowercase() else null
    }

    /** Lowercase poser file name for a `posers/<name>.json` path, or null. */
    fun poserNameOf(path: String): String? = POSER_FILE.find(path)?.groupValues?.get(1)?.lowercase()

    /**
     * True when [path] is one we should supply from the backport rather than leave to the pack.
     * With an empty [species] set nothing falls back. Otherwise we only supply paths for the species
     * in [species]. Files directly under `posers/` (no species folder) go by name: by exact name, or
     * to a form/raid-tier poser whose name starts with a listed `<species>_` (e.g. `pikachu_belle.json`
     * with `pikachu` listed).
     */
    fun isFallbackPath(kind: FallbackKind, path: String, species: Set<String>): Boolean {
        if (species.isEmpty()) return false
        // A matching species folder decides alone, and its poser file name is never checked.
        speciesFolderOf(kind, path)?.let { return it in species }
        if (kind != FallbackKind.POSER) return false
        val name = poserNameOf(path) ?: return false
        // The underscore keeps `pikachu` from claiming an unrelated `pikachuxyz.json`.
        return name in species || species.any { name.startsWith("${it}_") }
    }

    /** Bone names of every geometry a Bedrock-geo file defines (`bones[].name`). */
    fun geoBones(json: String): Set<String> {
        val out = HashSet<String>()
        val root = parseObject(json) ?: return out
        // Both layouts are read and merged: the `minecraft:geometry` array and top-level
        // `geometry.*` keys.
        root.getAsJsonArray("minecraft:geometry")?.forEach { g ->
            if (g.isJsonObject) collectBoneNames(g.asJsonObject.getAsJsonArray("bones"), out)
        }
        root.entrySet().forEach { (key, value) ->
            if (key.startsWith("geometry.") && value.isJsonObject) {
                collectBoneNames(value.asJsonObject.getAsJsonArray("bones"), out)
            }
        }
        return out
    }

    private fun collectBoneNames(bones: JsonArray?, out: MutableSet<String>) {
        bones?.forEach { b ->
            val name = (b as? JsonObject)?.get("name")
            // Numeric names are added in string form, while null, object or array names are
            // skipped.
            if (name != null && name.isJsonPrimitive) out.add(name.asString)
        }
    }

    /** Every bone name a Bedrock-anim file keyframes (union across its animations). */
    fun animationBones(json: String): Set<String> {
        val out = HashSet<String>()
        val animations = parseObject(json)?.getAsJsonObject("animations") ?: return out
        animations.entrySet().forEach { (_, anim) ->
            (anim as? JsonObject)?.getAsJsonObject("bones")?.let { out.addAll(it.keySet()) }
        }
        return out
    }

    /**
     * Models a resolver file references through any string `model` field. Walks the whole JSON;
     * a bare name like `gumshoos` gets [defaultNamespace].
     */
    fun referencedModels(resolverJson: String, defaultNamespace: String = "cobblemon"): Set<String> {
        val out = HashSet<String>()
        val root = try {
            JsonParser.parseString(strip(resolverJson))
        } catch (e: Exception) {
            // Unparsable JSON yields an empty set rather than an error.
            return out
        }
        collectModels(root, defaultNamespace, out)
        return out
    }

    private fun collectModels(e: JsonElement, ns: String, out: MutableSet<String>) {
        when {
            e.isJsonObject -> e.asJsonObject.entrySet().forEach { (k, v) ->
                if (k == "model" && v.isJsonPrimitive && v.asJsonPrimitive.isString) {
                    val s = v.asString
                    // A value that already has a namespace is kept as written. For example,
                    // `gumshoos` becomes `cobblemon:gumshoos`, while `other:gumshoos` stays
                    // unchanged.
                    out += if (':' in s) s else "$ns:$s"
                } else collectModels(v, ns, out)
            }
            e.isJsonArray -> e.asJsonArray.forEach { collectModels(it, ns, out) }
        }
    }

    /** The `<namespace>:<name>` key for a file path, taken from its file name without `.json`. */
    fun modelNameOf(namespace: String, path: String): String =
        "$namespace:${path.substringAfterLast('/').removeSuffix(".json")}"

    private fun parseObject(json: String): JsonObject? =
        try {
            val el = JsonParser.parseString(strip(json))
            // A top-level array or primitive is treated the same as unparsable input.
            if (el.isJsonObject) el.asJsonObject else null
        } catch (e: Exception) {
            null
        }

    /** Drops a leading byte-order mark. */
    private fun strip(s: String): String = if (s.startsWith("\uFEFF")) s.substring(1) else s
}
