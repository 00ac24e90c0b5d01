/*
 * Builds a temporary game directory for reload tests. geo, anim, poser and resolver render small
 * JSON assets as strings, and species bundles the four files of one species under Cobblemon's
 * bedrock layout. game writes a config, a Cobblemon-like 1.8.0 jar holding pikachu and charmander,
 * and a resource pack that overrides some of those files and adds eevee, a species addition and an
 * action effect. reload then starts the client over that directory and runs the reload, so game
 * has to be called first and its result passed in.
 */
package com.dalmedex.cobblemonmodelsbackport

import java.io.File
import standin.host.ClientStart

/**
 * A game directory with a Cobblemon 1.8-like jar for the base pack and a 1.8-style user pack: pikachu
 * overridden (and listed in fallbackToBase), charmander animating bones its geometry lacks, eevee
 * only in the user pack with a 1.8 poser, effects, a `_form` model, a species addition and an action effect.
 */
object ReloadFixture {
    /**
     * Path prefix shared by every Pokémon asset, in both the jar and the pack.
     */
    private const val A = "assets/cobblemon/bedrock/pokemon/"

    /**
     * Each bone spec is "name:parent:pivot", and padding the split with two empty strings lets a
     * bare "pikachu" give no parent and pivot 0,0,0. For example, "head:body:0,14,-2" gives parent
     * "body" and pivot [0,14,-2], because the pivot's commas are not split. The identifier is
     * always "geometry.x".
     */
    fun geo(vararg bones: String) = """{"minecraft:geometry": [{"description": {"identifier": "geometry.x"}, "bones": [""" +
        bones.joinToString(",") { b ->
            val (name, parent, pivot) = (b.split(':') + listOf("", "")).take(3)
            """{"name": "$name"${if (parent.isNotEmpty()) ", \"parent\": \"$parent\"" else ""}, "pivot": [${pivot.ifEmpty { "0,0,0" }}]}"""
        } + "]}]}"

    /**
     * Every listed bone gets the same constant rotation [10,0,0]. extra is inserted raw right
     * after animation_length, so it must start with a comma.
     */
    fun anim(group: String, name: String, vararg bones: String, extra: String = "") =
        """{"animations": {"animation.$group.$name": {"loop": true, "animation_length": 1.0$extra, "bones": {""" +
            bones.joinToString(",") { """"$it": {"rotation": [10, 0, 0]}""" } + "}}}}"

    /**
     * The only pose is "standing", and the animation strings go in raw, so callers pass them
     * already quoted or as JSON objects. pose, like extra, must start with a comma.
     */
    fun poser(root: String, vararg animations: String, pose: String = "") =
        """{"rootBone": "$root", "poses": {"standing": {"poseName": "standing", "poseTypes": ["STAND", "PROFILE"]$pose, "animations": [""" +
            animations.joinToString(",") + "]}}}"

    /**
     * One variation with no aspects, which uses the species' own poser and the given model name.
     */
    fun resolver(species: String, model: String) =
        """{"species": "cobblemon:$species", "variations": [{"aspects": [], "poser": "cobblemon:$species", "model": "cobblemon:$model"}]}"""

    /**
     * Each file sits in a "<dex>_<name>" folder, and the resolver asks for model "<name>.geo", the
     * stem of the geometry file written on the first line.
     */
    fun species(dex: String, name: String, root: String, bones: Array<String>, animated: Array<String>) = mapOf(
        A + "models/${dex}_$name/$name.geo.json" to geo(*bones),
        A + "animations/${dex}_$name/$name.animation.json" to anim(name, "ground_idle", *animated),
        A + "posers/${dex}_$name/$name.json" to poser(root, "\"q.bedrock('$name', 'ground_idle')\""),
        A + "resolvers/${dex}_$name/0_${name}_base.json" to resolver(name, "$name.geo"),
    )

    /**
     * A pack.mcmeta with pack_format 15 is added to every pack. A caller entry at that same path
     * would be replaced, because the right-hand side of + wins.
     */
    fun writePack(dir: File, files: Map<String, String>) {
        (files + ("pack.mcmeta" to """{"pack": {"pack_format": 15}}""")).forEach { (path, text) ->
            File(dir, path).apply { parentFile.mkdirs(); writeText(text) }
        }
    }

    fun game(config: String): File {
        val dir = TestFiles.gameDir()
        TestFiles.config(dir, config)
        // The base jar: pikachu has three bones and animates head, which it has; charmander has
        // two bones and animates tail, which it also has.
        TestFiles.cobblemonJar(File(dir, "cobblemon-source/Cobblemon-1.8.0.jar"), "1.8.0",
            species("0025", "pikachu", "pikachu", arrayOf("pikachu", "body:pikachu:0,8,0", "head:body:0,14,-2"), arrayOf("head")) +
                species("0004", "charmander", "charmander", arrayOf("charmander", "tail:charmander:0,4,4"), arrayOf("tail")))
        // The user pack: pikachu's geometry shrinks to one pikachu_root bone and its clip animates
        // ear_left, with an extra clip in a new file. Charmander keeps the base geometry but
        // animates wing_l, wing_r, flame and tail. Eevee exists only here, and its resolver asks
        // for eevee_partner_form.geo, which no pack contains. Its poser mixes a conditional object
        // with a clip that does not exist.
        writePack(File(dir, "resourcepacks/futurepack"), mapOf(
            A + "models/0025_pikachu/pikachu.geo.json" to geo("pikachu_root"),
            A + "animations/0025_pikachu/pikachu.animation.json" to anim("pikachu", "ground_idle", "ear_left"),
            A + "animations/0025_pikachu/pikachu_extra.animation.json" to anim("pikachu_extra", "wave"),
            A + "animations/0004_charmander/charmander.animation.json" to anim("charmander", "ground_idle", "wing_l", "wing_r", "flame", "tail"),
            A + "models/0133_eevee/eevee.geo.json" to geo("eevee", "body:eevee:0,6,0", "head:body:0,10,-3"),
            A + "animations/0133_eevee/eevee.animation.json" to """{"animations": {
                "animation.eevee.ground_idle": {"loop": true, "animation_length": 1.0, "bones": {"head": {"rotation": {"0.0": [0, 0, 0], "1.0": [20, 0, 0]}}},
                    "particle_effects": {"0.5": "cobblemon:sparkle"}, "sound_effects": {"0.0": ["cobblemon:cry", {"effect": "cobblemon:step"}]}},
                "animation.eevee.ride": {"loop": true, "animation_length": 1.0, "bones": {"body": {"rotation": [0, 0, 15]}}}}}""",
            A + "posers/0133_eevee/eevee.json" to poser("eevee", "\"q.bedrock('eevee', 'ground_idle')\"",
                """{"condition": "q.is_ridden", "animation": "q.bedrock('eevee', 'ride')"}""", "\"q.bedrock('eevee', 'nonexistent')\"",
                pose = """, "isInWaterOrRain": true, "transitions": {"walking": "q.bedrock('eevee', 'ground_idle')"}"""),
            A + "resolvers/0133_eevee/0_eevee_base.json" to resolver("eevee", "eevee_partner_form.geo"),
            "data/cobblemon/species_additions/eevee.json" to
                """{"target": "cobblemon:eevee", "behaviour": {"moving": {"walk": {"walkSpeed": "q.is_baby ? 0.5 : 0.35"}, "wanderChance": "math.random(1, 5)"}}}""",
            "data/cobblemon/action_effects/thunder.json" to """{"timeline": [
                {"type": "particle", "effect": "cobblemon:thunder", "locators": ["target", "special"], "targetLocators": ["target"]},
                {"type": "particle", "effect": "cobblemon:spark", "locator": ["head", "root"]}]}""",
        ))
        return dir
    }

    /** The start and Cobblemon's client reload, as the host runs them. */
    fun reload(dir: File): ClientStart.Session = ClientStart.start(dir).also(ClientStart::reload)
}
