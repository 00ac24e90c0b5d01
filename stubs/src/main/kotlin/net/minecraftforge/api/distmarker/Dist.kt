// Stand-in for Forge's Dist: the physical side the game runs on.
package net.minecraftforge.api.distmarker

enum class Dist { CLIENT, DEDICATED_SERVER }
