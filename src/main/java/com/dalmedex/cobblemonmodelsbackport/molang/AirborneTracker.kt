package com.dalmedex.cobblemonmodelsbackport.molang

import net.minecraft.world.entity.Entity
import java.util.WeakHashMap

object AirborneTracker {
    fun ticksOffGround(entity: Entity): Int = synchronized(lastGroundTick) {
        if (entity.onGround()) {
            lastGroundTick[entity] = entity.tickCount
            0
        } else {
            // First off-ground sight stores the current tick, so it yields 0. Example: stored 100,
            // now 103 gives 3.
            entity.tickCount - lastGroundTick.getOrPut(entity) { entity.tickCount }
        }
    }

    private val lastGroundTick = WeakHashMap<Entity, Int>()
}
