// Stand-in for Kotlin for Forge's mod loading context and its mod event bus.
package thedarkcolour.kotlinforforge

class KotlinModLoadingContext {
    val kEventBus = KotlinEventBus()

    companion object {
        /** The context of the mod being constructed; the host sets a fresh one for each start. */
        @JvmStatic
        var current = KotlinModLoadingContext()

        @JvmStatic
        fun get(): KotlinModLoadingContext = current
    }
}

/** Delivers each posted event to the listeners registered for its type, in registration order. */
class KotlinEventBus {
    private val listeners = ArrayList<Pair<Class<*>, (Any) -> Unit>>()

    inline fun <reified T : Any> addListener(noinline consumer: (T) -> Unit) = addListener(T::class.java, consumer)

    @Suppress("UNCHECKED_CAST")
    fun <T : Any> addListener(type: Class<T>, consumer: (T) -> Unit) {
        listeners.add(type to consumer as (Any) -> Unit)
    }

    fun post(event: Any) {
        listeners.filter { it.first.isInstance(event) }.forEach { it.second(event) }
    }
}
