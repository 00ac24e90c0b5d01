// Stand-in host: the class loader that plays Forge's transforming loader. It defines the mod's and the
// stand-in host's classes itself and passes each one through Mixin, so the mod's mixins are applied.
package standin.boot

/**
 * Installed as the JVM's system class loader (`-Djava.system.class.loader=standin.boot.HostClassLoader`).
 * Everything that must stay shared (the JDK, this package, Kotlin, Mixin, ASM, JUnit, Maven, SLF4J,
 * Gson) comes from the parent; every other class is read from the class path, transformed and defined
 * here. Mixin is booted on the first class this loader defines.
 */
class HostClassLoader(parent: ClassLoader) : ClassLoader("standin-host", parent) {

    override fun loadClass(name: String, resolve: Boolean): Class<*> {
        if (SHARED.any { name.startsWith(it) }) return super.loadClass(name, resolve)
        synchronized(getClassLoadingLock(name)) {
            val loaded = findLoadedClass(name) ?: define(name)
            if (resolve) resolveClass(loaded)
            return loaded
        }
    }

    private fun define(name: String): Class<*> {
        val bytes = parent.getResourceAsStream(name.replace('.', '/') + ".class")?.use { it.readBytes() }
        // A name with no bytes is still offered to Mixin, which generates some classes itself.
        val transformed = HostMixin.transform(name, bytes) ?: throw ClassNotFoundException(name)
        return defineClass(name, transformed, 0, transformed.size)
    }

    private companion object {
        val SHARED = listOf(
            "java.", "javax.", "jdk.", "sun.", "com.sun.", "org.xml.", "org.w3c.", "org.ietf.",
            "standin.boot.", "kotlin.", "org.jetbrains.annotations.", "org.intellij.lang.annotations.",
            "org.spongepowered.", "org.objectweb.asm.", "org.junit.", "org.opentest4j.", "org.apiguardian.",
            "org.apache.maven.", "org.slf4j.", "com.google.gson.",
        )

        init {
            registerAsParallelCapable()
        }
    }
}
