// Stand-in for Minecraft 1.20.1's PoseStack: only passed through (nothing is rendered on the stand-in).
package com.mojang.blaze3d.vertex

class PoseStack
