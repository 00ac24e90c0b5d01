// Stand-in for Forge's FMLEnvironment: the side is set by the stand-in host's start.
package net.minecraftforge.fml.loading

import net.minecraftforge.api.distmarker.Dist

object FMLEnvironment {
    @JvmField
    var dist: Dist = Dist.CLIENT
}
