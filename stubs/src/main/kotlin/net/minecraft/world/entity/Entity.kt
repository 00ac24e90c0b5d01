// Stand-in for Minecraft 1.20.1's Entity: position, motion, rotation and the flags the mod reads, with
// the SRG names Forge runs with. The host (or a test) moves it by setting the plain host-side state
// below and calling [tickStandIn], which plays the part of the game's tick.
package net.minecraft.world.entity

import net.minecraft.world.phys.Vec3

open class Entity {
    /** tickCount */
    @JvmField var f_19797_: Int = 0
    /** xo, yo, zo: the position at the previous tick */
    @JvmField var f_19854_: Double = 0.0
    @JvmField var f_19855_: Double = 0.0
    @JvmField var f_19856_: Double = 0.0
    /** yRotO, xRotO: the rotation at the previous tick */
    @JvmField var f_19859_: Float = 0f
    @JvmField var f_19860_: Float = 0f
    /** fallDistance */
    @JvmField var f_19789_: Float = 0f

    // Host-side state, not Minecraft members.
    var position: Vec3 = Vec3(0.0, 0.0, 0.0)
    var motion: Vec3 = Vec3(0.0, 0.0, 0.0)
    var yaw: Float = 0f
    var pitch: Float = 0f
    var grounded: Boolean = true
    var inWater: Boolean = false
    var underWater: Boolean = false
    var inLava: Boolean = false
    var raining: Boolean = false
    var burning: Boolean = false
    var crouching: Boolean = false
    var invisible: Boolean = false
    var sprinting: Boolean = false
    val riders: MutableList<Entity> = ArrayList()
    var vehicle: Entity? = null

    /** One game tick: the previous position and rotation are kept, then [motion] moves the entity. */
    fun tickStandIn() {
        f_19854_ = position.f_82479_; f_19855_ = position.f_82480_; f_19856_ = position.f_82481_
        f_19859_ = yaw; f_19860_ = pitch
        position = Vec3(position.f_82479_ + motion.f_82479_, position.f_82480_ + motion.f_82480_, position.f_82481_ + motion.f_82481_)
        f_19797_++
    }

    /** getX, getY, getZ */
    fun m_20185_(): Double = position.f_82479_
    fun m_20186_(): Double = position.f_82480_
    fun m_20189_(): Double = position.f_82481_
    /** getYRot, getXRot */
    fun m_146908_(): Float = yaw
    fun m_146909_(): Float = pitch
    /** getDeltaMovement */
    fun m_20184_(): Vec3 = motion
    /** onGround */
    fun m_20096_(): Boolean = grounded
    /** isVehicle */
    fun m_20160_(): Boolean = riders.isNotEmpty()
    /** getPassengers */
    fun m_20197_(): List<Entity> = riders.toList()
    /** isPassenger */
    fun m_20159_(): Boolean = vehicle != null
    /** getControllingPassenger: the first rider that is a living entity */
    open fun m_6688_(): LivingEntity? = riders.firstOrNull() as? LivingEntity
    /** isInWater */
    fun m_20069_(): Boolean = inWater
    /** isUnderWater */
    fun m_5842_(): Boolean = underWater
    /** isInWaterOrRain */
    fun m_20070_(): Boolean = inWater || raining
    /** isInLava */
    fun m_20077_(): Boolean = inLava
    /** isOnFire */
    fun m_6060_(): Boolean = burning
    /** isCrouching */
    fun m_6047_(): Boolean = crouching
    /** isInvisible */
    fun m_20145_(): Boolean = invisible
    /** isSprinting */
    fun m_20142_(): Boolean = sprinting
}
