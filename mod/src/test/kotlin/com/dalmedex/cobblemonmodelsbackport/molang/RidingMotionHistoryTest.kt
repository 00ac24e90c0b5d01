/*
 * Tests RidingMotionHistory, which records one motion sample per entity tick. From the newest
 * samples in a window it answers yaw change, vertical velocity, dive and pitch change.
 */
package com.dalmedex.cobblemonmodelsbackport.molang

import net.minecraft.world.entity.Entity
import net.minecraft.world.phys.Vec3
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class RidingMotionHistoryTest {
    @Test
    fun `windows average the newest samples, one per tick, clamped and normalized`() {
        val entity = Entity()
        // Four ticks that turn 3, 6, 9 and 350 degrees. Querying twice in the same tick must not
        // add a second sample.
        for (turn in listOf(3f, 6f, 9f, 350f)) {
            entity.tickStandIn()
            entity.yaw += turn
            entity.motion = Vec3(0.0, -0.25, 0.0)
            RidingMotionHistory.yawChange(entity, 1)
            RidingMotionHistory.yawChange(entity, 1)
        }
        // 350 wraps to -10: the newest sample
        assertEquals(-10.0 / 15, RidingMotionHistory.yawChange(entity, 1), 1e-6)
        assertEquals((9.0 - 10.0) / 2 / 15, RidingMotionHistory.yawChange(entity, 2), 1e-6)
        // A window of 50 is clamped to the four samples held, giving (3 + 6 + 9 - 10) / 4 / 15.
        assertEquals((3.0 + 6 + 9 - 10) / 4 / 15, RidingMotionHistory.yawChange(entity, 50), 1e-6)
        assertEquals(-0.5, RidingMotionHistory.velocityY(entity, 4), 1e-6)
        // dive mirrors velocityY, so -0.5 gives 0.5.
        assertEquals(0.5, RidingMotionHistory.dive(entity, 4), 1e-6)
        assertEquals(0.0, RidingMotionHistory.pitchChange(entity, 4))
        entity.tickStandIn()
        entity.yaw += 40f
        // A 40-degree turn gives 40 / 15, which is clamped to 1.
        assertEquals(1.0, RidingMotionHistory.yawChange(entity, 1))
    }
}
