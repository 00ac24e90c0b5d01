// Stand-in for Cobblemon 1.5.2's move action effect keyframes: only particles and pauses.
package com.cobblemon.mod.common.api.moves.animations.keyframes

interface ActionEffectKeyframe

/** A particle effect played at [locator] of the user. */
class ParticleActionEffectKeyframe(val effect: String, val locator: String) : ActionEffectKeyframe

class PauseActionEffectKeyframe(val pause: Float) : ActionEffectKeyframe
