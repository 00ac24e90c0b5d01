/*
 * Keeps a 20-slot ring buffer per entity of clamped yaw and pitch deltas and vertical velocity,
 * and turns averages of the newest samples into values in [-1, 1]. Each public query first calls
 * sample, which creates the entity's history on first use and pushes one reading whenever the
 * stored tick value changes, so several queries in one tick share one sample. The weak map lets a
 * history go once its entity is no longer strongly referenced.
 */
package com.dalmedex.cobblemonmodelsbackport.molang

import net.minecraft.world.entity.Entity
import java.util.WeakHashMap

/**
 * Rolling per-entity history of yaw deltas, pitch deltas and vertical velocity.
 *
 * Each tick's yaw/pitch delta is clamped into [-[MAX_SAMPLE_DEG], +[MAX_SAMPLE_DEG]]
 * before it enters the rolling window; the averaged values are normalized by
 * [FULL_TURN_DEG_PER_TICK] (angles) or [FULL_VERTICAL_BLOCKS_PER_TICK] (vertical
 * velocity) and clamped into [-1, +1].
 */
object RidingMotionHistory {
    private const val WINDOW = 20
    private const val FULL_TURN_DEG_PER_TICK = 15f
    private const val FULL_VERTICAL_BLOCKS_PER_TICK = 0.5f
    private const val MAX_SAMPLE_DEG = 45f

    /**
     * Only accessed inside synchronized blocks, since WeakHashMap itself does no locking.
     */
    private val histories = WeakHashMap<Entity, Sample>()

    private class Sample {
        val yaw = FloatArray(WINDOW)
        val pitch = FloatArray(WINDOW)
        val velocityY = FloatArray(WINDOW)
        var filled = 0
        var cursor = 0
        var lastTick = Int.MIN_VALUE

        fun push(yawDelta: Float, pitchDelta: Float, velY: Float) {
            yaw[cursor] = yawDelta
            pitch[cursor] = pitchDelta
            velocityY[cursor] = velY
            // The cursor always points at the next slot to overwrite, just past the newest sample.
            cursor = (cursor + 1) % WINDOW
            if (filled < WINDOW) {
                filled++
            }
        }

        fun average(buffer: FloatArray, count: Int): Double {
            if (filled == 0) {
                return 0.0
            }
            // A window of 50 with 7 samples filled averages those 7, and a window of 0 or less
            // averages just the newest one.
            val n = count.coerceIn(1, filled)
            var sum = 0.0
            for (i in 1..n) {
                // Walks backwards from the newest sample, and adding WINDOW keeps the index
                // non-negative: cursor 0 with i 1 reads slot 19.
                sum += buffer[((cursor - i) + WINDOW) % WINDOW]
            }
            return sum / n
        }
    }

    /** Returns the entity's history, recording at most one new sample per entity tick. */
    private fun sample(entity: Entity): Sample =
        synchronized(histories) {
            val sample = histories.getOrPut(entity) { Sample() }
            // Skipping the push on a repeated value keeps the window advancing once per tick,
            // however many queries run.
            if (sample.lastTick != entity.f_19797_) {
                sample.lastTick = entity.f_19797_
                sample.push(
                    wrapDegrees(entity.m_146908_() - entity.f_19859_).coerceIn(-MAX_SAMPLE_DEG, MAX_SAMPLE_DEG),
                    (entity.m_146909_() - entity.f_19860_).coerceIn(-MAX_SAMPLE_DEG, MAX_SAMPLE_DEG),
                    entity.m_20184_().f_82480_.toFloat(),
                )
            }
            sample
        }

    fun yawChange(entity: Entity, window: Int): Double {
        val history = sample(entity)
        // An average of 7.5 degrees gives 0.5, while 30 degrees gives 2.0, clamped to 1.0.
        return (history.average(history.yaw, window) / FULL_TURN_DEG_PER_TICK).coerceIn(-1.0, 1.0)
    }

    fun pitchChange(entity: Entity, window: Int): Double {
        val history = sample(entity)
        return (history.average(history.pitch, window) / FULL_TURN_DEG_PER_TICK).coerceIn(-1.0, 1.0)
    }

    fun velocityY(entity: Entity, window: Int): Double {
        val history = sample(entity)
        return (history.average(history.velocityY, window) / FULL_VERTICAL_BLOCKS_PER_TICK).coerceIn(-1.0, 1.0)
    }

    fun dive(entity: Entity, window: Int): Double {
        val smoothed = velocityY(entity, window)
        // Only downward motion counts, as a positive magnitude, so rising or level motion gives 0.
        return if (smoothed < 0.0) -smoothed else 0.0
    }

    /** Wraps an angle in degrees into [-180, 180). */
    private fun wrapDegrees(degrees: Float): Float {
        // Kotlin's % keeps the dividend's sign, so d lies in (-360, 360) here: 350 becomes -10,
        // and -190 becomes 170.
        var d = degrees % 360f
        if (d >= 180f) {
            d -= 360f
        }
        if (d < -180f) {
            d += 360f
        }
        return d
    }
}
