// Stand-in for Forge's @Mod: marks the class the loader constructs for a mod id of META-INF/mods.toml.
package net.minecraftforge.fml.common

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
annotation class Mod(val value: String)
