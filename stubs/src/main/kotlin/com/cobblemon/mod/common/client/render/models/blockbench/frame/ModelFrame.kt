// Stand-in for Cobblemon 1.5.2's ModelFrame: something with a root bone that animations pose.
package com.cobblemon.mod.common.client.render.models.blockbench.frame

import com.cobblemon.mod.common.client.render.models.blockbench.pose.Bone

interface ModelFrame {
    val rootPart: Bone
}
