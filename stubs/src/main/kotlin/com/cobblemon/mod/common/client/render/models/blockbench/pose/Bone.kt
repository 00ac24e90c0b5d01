// Stand-in for Cobblemon 1.5.2's Bone: a node of a model's bone tree (Minecraft's ModelPart is one).
package com.cobblemon.mod.common.client.render.models.blockbench.pose

interface Bone {
    val children: Map<String, Bone>
}
