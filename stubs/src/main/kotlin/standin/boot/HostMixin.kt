// Stand-in host: boots the real Mixin library the way Forge does, without Forge.
package standin.boot

import java.util.jar.Manifest
import org.spongepowered.asm.launch.MixinBootstrap
import org.spongepowered.asm.mixin.MixinEnvironment
import org.spongepowered.asm.mixin.Mixins
import org.spongepowered.asm.mixin.transformer.IMixinTransformer
import org.spongepowered.asm.mixin.transformer.IMixinTransformerFactory

/**
 * Mixin on the CLIENT side with the configs that the mods' manifests name in `MixinConfigs` (or the
 * system property `standin.mixinConfigs`), booted on the first class the host loader defines.
 */
object HostMixin {
    /** Handed over by Mixin through [HostMixinService.offer]. */
    @Volatile
    internal var factory: IMixinTransformerFactory? = null

    private var transformer: IMixinTransformer? = null
    private var booting = false

    @Synchronized
    fun transform(name: String, bytes: ByteArray?): ByteArray? {
        if (transformer == null && !booting) boot()
        // Classes asked for while Mixin itself boots are defined as they are.
        val current = transformer ?: return bytes
        return current.transformClassBytes(name, name, bytes)
    }

    private fun boot() {
        booting = true
        try {
            MixinBootstrap.init()
            MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT)
            configs().forEach { Mixins.addConfiguration(it) }
            val gotoPhase = MixinEnvironment::class.java.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase::class.java)
            gotoPhase.isAccessible = true
            gotoPhase.invoke(null, MixinEnvironment.Phase.INIT)
            gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT)
            transformer = (factory ?: error("Mixin did not offer a transformer factory")).createTransformer()
        } finally {
            booting = false
        }
    }

    private fun configs(): List<String> {
        System.getProperty("standin.mixinConfigs")?.let { return it.split(',').map(String::trim) }
        val loader = HostMixin::class.java.classLoader
        return loader.getResources("META-INF/MANIFEST.MF").toList().flatMap { url ->
            val value = url.openStream().use { Manifest(it) }.mainAttributes.getValue("MixinConfigs")
            value?.split(',')?.map(String::trim)?.filter(String::isNotEmpty) ?: emptyList()
        }.distinct()
    }
}
