// Stand-in host: the Mixin service that Forge's mod launcher provides, for a plain JVM.
package standin.boot

import java.io.InputStream
import java.net.URL
import org.objectweb.asm.ClassReader
import org.objectweb.asm.tree.ClassNode
import org.spongepowered.asm.launch.platform.container.ContainerHandleVirtual
import org.spongepowered.asm.launch.platform.container.IContainerHandle
import org.spongepowered.asm.mixin.transformer.IMixinTransformerFactory
import org.spongepowered.asm.service.IClassBytecodeProvider
import org.spongepowered.asm.service.IClassProvider
import org.spongepowered.asm.service.IClassTracker
import org.spongepowered.asm.service.IGlobalPropertyService
import org.spongepowered.asm.service.IMixinAuditTrail
import org.spongepowered.asm.service.IMixinInternal
import org.spongepowered.asm.service.IPropertyKey
import org.spongepowered.asm.service.ITransformerProvider
import org.spongepowered.asm.service.MixinServiceAbstract

/** Class nodes come from the class path; classes are loaded through the host loader. */
class HostMixinService : MixinServiceAbstract(), IClassProvider, IClassBytecodeProvider {
    private val loader: ClassLoader get() = ClassLoader.getSystemClassLoader()

    override fun getName() = "Stand-in host"
    override fun isValid() = true
    override fun offer(internal: IMixinInternal) {
        if (internal is IMixinTransformerFactory) HostMixin.factory = internal
        super.offer(internal)
    }

    override fun getClassProvider(): IClassProvider = this
    override fun getBytecodeProvider(): IClassBytecodeProvider = this
    override fun getTransformerProvider(): ITransformerProvider? = null
    override fun getClassTracker(): IClassTracker? = null
    override fun getAuditTrail(): IMixinAuditTrail? = null
    override fun getPlatformAgents(): Collection<String> = emptyList()
    override fun getPrimaryContainer(): IContainerHandle = ContainerHandleVirtual(name)
    override fun getResourceAsStream(name: String): InputStream? = loader.getResourceAsStream(name)

    override fun getClassPath(): Array<URL> = emptyArray()
    override fun findClass(name: String): Class<*> = Class.forName(name, true, loader)
    override fun findClass(name: String, initialize: Boolean): Class<*> = Class.forName(name, initialize, loader)
    override fun findAgentClass(name: String, initialize: Boolean): Class<*> = Class.forName(name, initialize, loader)

    override fun getClassNode(name: String): ClassNode = getClassNode(name, true)
    override fun getClassNode(name: String, runTransformers: Boolean): ClassNode = getClassNode(name, runTransformers, 0)
    /**
     * This stub ignores runTransformers and always parses the untransformed bytes from the class
     * path, unlike Forge's service, which returns bytecode after the launcher's transformers.
     */
    override fun getClassNode(name: String, runTransformers: Boolean, readerFlags: Int): ClassNode {
        val path = name.replace('.', '/') + ".class"
        val bytes = loader.getResourceAsStream(path)?.use { it.readBytes() } ?: throw ClassNotFoundException(name)
        return ClassNode().also { ClassReader(bytes).accept(it, readerFlags) }
    }
}

/** Mixin's global properties, kept in a map. */
class HostGlobalPropertyService : IGlobalPropertyService {
    private data class Key(val name: String) : IPropertyKey

    /**
     * This stub keeps properties in a plain map, unlike Forge's service, which keeps them on the
     * launcher's blackboard.
     */
    private val properties = HashMap<IPropertyKey, Any?>()

    override fun resolveKey(name: String): IPropertyKey = Key(name)
    @Suppress("UNCHECKED_CAST")
    override fun <T> getProperty(key: IPropertyKey): T? = properties[key] as T?
    override fun setProperty(key: IPropertyKey, value: Any?) { properties[key] = value }
    @Suppress("UNCHECKED_CAST")
    override fun <T> getProperty(key: IPropertyKey, defaultValue: T): T = (properties[key] as T?) ?: defaultValue
    override fun getPropertyString(key: IPropertyKey, defaultValue: String): String = properties[key]?.toString() ?: defaultValue
}
