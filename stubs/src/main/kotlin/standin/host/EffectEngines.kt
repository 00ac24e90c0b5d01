// Stand-in for Minecraft's particle engine and sound manager: an effect is neither drawn nor heard, only
// printed, one line each, with the tick of the entity it plays on.
package standin.host

import net.minecraft.world.entity.Entity

object EffectEngines {
    fun play(entity: Entity, type: String, effect: String, locator: String?) =
        println("[host] tick ${entity.f_19797_}: $type $effect at ${locator ?: "root"}")
}
