/*
 * Adds the base pack to client resource pack discovery. register subscribes onAddPackFinders to
 * the mod event bus. When the event fires for client resources, the handler loads and installs the
 * enabler config, asks BasePackManager to prepare the pack zip, and adds a repository source that
 * builds the pack from that zip. If the config flag is set, autoSelect then inserts the pack id
 * into the client options' active pack list. A null result from prepare stops the handler quietly,
 * and any exception is logged instead of reaching the loader.
 */
package com.dalmedex.cobblemonmodelsbackport.forge

import com.dalmedex.cobblemonmodelsbackport.CobblemonModelsBackport
import com.dalmedex.cobblemonmodelsbackport.basepack.BasePackManager
import com.dalmedex.cobblemonmodelsbackport.basepack.EnablerConfig
import net.minecraft.client.Minecraft
import net.minecraft.client.Options
import net.minecraft.network.chat.Component
import net.minecraft.server.packs.FilePackResources
import net.minecraft.server.packs.PackType
import net.minecraft.server.packs.repository.Pack
import net.minecraft.server.packs.repository.PackSource
import net.minecraftforge.event.AddPackFindersEvent
import net.minecraftforge.fml.loading.FMLPaths
import thedarkcolour.kotlinforforge.KotlinModLoadingContext

/**
 * Registra el pack base en el repositorio de resource packs de Forge.
 */
object BasePackForge {

    fun register() {
        KotlinModLoadingContext.get().kEventBus.addListener(::onAddPackFinders)
    }

    private fun onAddPackFinders(event: AddPackFindersEvent) {
        // Pack finders are requested once per pack type, and only the client resources pass gets
        // the base pack.
        if (event.packType != PackType.CLIENT_RESOURCES) return
        try {
            val configFile = FMLPaths.CONFIGDIR.get().resolve("cobblemonmodelsbackport.json").toFile()
            // The config is installed before prepare runs, so prepare sees the settings that were
            // just loaded.
            val config = EnablerConfig.load(configFile).also(EnablerConfig::install)
            // A null result means there is no pack to offer, so the handler returns without adding
            // a source or auto-selecting.
            val prepared = BasePackManager.prepare(
                FMLPaths.GAMEDIR.get().toFile(),
                FMLPaths.CONFIGDIR.get().toFile(),
                config,
            ) ?: return

            // The factory lambda opens prepared.zip under whatever id it is given, each time the
            // pack's resources are requested.
            event.addRepositorySource { consumer ->
                val pack = Pack.m_245429_(
                    BasePackManager.PACK_ID,
                    Component.m_237113_(BasePackManager.PACK_TITLE),
                    false,
                    { id -> FilePackResources(id, prepared.zip, false) },
                    PackType.CLIENT_RESOURCES,
                    Pack.Position.BOTTOM,
                    PackSource.f_10528_,
                )
                // The built pack may be null, and in that case the consumer gets nothing and the
                // pack does not show up.
                if (pack != null) consumer.accept(pack)
            }

            if (config.basePackAutoSelect) autoSelect()
        } catch (t: Throwable) {
            // Catching Throwable keeps a failure here from breaking pack discovery, and the error
            // is only logged.
            CobblemonModelsBackport.LOGGER.error("[{}] fallo registrando el pack base", "Futurepack Enabler", t)
        }
    }

    /**
     * Añade el pack base a la lista de resource packs activos, justo por debajo de los packs
     * del usuario (mod_resources, o vanilla si no existe). Solo actúa si el pack todavía no
     * está en la lista.
     */
    private fun autoSelect() {
        // Returns without changes if the client instance or its options are still null at this
        // point.
        val options: Options = Minecraft.m_91087_()?.f_91066_ ?: return
        val packs = options.f_92117_ ?: return
        if (BasePackManager.PACK_ID in packs) return
        // takeIf turns indexOf's -1 into null, so the chain falls through to the next candidate.
        // mod_resources wins when both it and vanilla are present.
        val anchor = packs.indexOf("mod_resources").takeIf { it >= 0 }
            ?: packs.indexOf("vanilla").takeIf { it >= 0 }
        // The pack is inserted one past the anchor. With [vanilla, mod_resources, a],
        // mod_resources is at 1, so the id goes to index 2. With neither anchor present, it goes
        // to index 0.
        packs.add(anchor?.plus(1) ?: 0, BasePackManager.PACK_ID)
        // The logged position is read back from the list, so it shows where the id actually
        // landed.
        CobblemonModelsBackport.LOGGER.info(
            "[{}] pack base activado en la lista de resource packs (posicion {}, por debajo de tus packs)",
            "Futurepack Enabler", packs.indexOf(BasePackManager.PACK_ID),
        )
    }
}
