// Stand-in for Cobblemon 1.5.2's PoseType.
package com.cobblemon.mod.common.entity

enum class PoseType { STAND, WALK, SLEEP, HOVER, FLY, FLOAT, SWIM, SHOULDER_LEFT, SHOULDER_RIGHT, PROFILE, PORTRAIT, NONE }
