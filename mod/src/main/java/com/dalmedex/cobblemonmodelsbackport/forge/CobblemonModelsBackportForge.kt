package com.dalmedex.cobblemonmodelsbackport.forge

import com.dalmedex.cobblemonmodelsbackport.CobblemonModelsBackport
import net.minecraftforge.api.distmarker.Dist
import net.minecraftforge.fml.common.Mod
import net.minecraftforge.fml.loading.FMLEnvironment

@Mod("cobblemonmodelsbackport")
class CobblemonModelsBackportForge {
    init {
        // Common init runs on every side, before the client-only pack registration.
        CobblemonModelsBackport.init()
        // Los resource packs son solo de cliente: un servidor dedicado no los usa.
        if (FMLEnvironment.dist == Dist.CLIENT) {
            BasePackForge.register()
        }
    }
}
