/*
 * Counts the ticks since an entity was last seen on the ground, keyed weakly per entity under a
 * single lock.
 */
package com.dalmedex.cobblemonmodelsbackport.molang

import net.minecraft.world.entity.Entity
import java.util.WeakHashMap

object AirborneTracker {
    fun ticksOffGround(entity: Entity): Int = synchronized(lastGroundTick) {
        if (entity.m_20096_()) {
            lastGroundTick[entity] = entity.f_19797_
            0
        } else {
            // An entity first seen airborne stores the current tick and returns 0; with 100 stored
            // and f_19797_ at 103, the result is 3.
            entity.f_19797_ - lastGroundTick.getOrPut(entity) { entity.f_19797_ }
        }
    }

    private val lastGroundTick = WeakHashMap<Entity, Int>()
}
