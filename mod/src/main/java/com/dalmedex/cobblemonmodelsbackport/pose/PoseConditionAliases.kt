package com.dalmedex.cobblemonmodelsbackport.pose

/** Traduce nombres nuevos de condiciones de pose a sus nombres antiguos. */
object PoseConditionAliases {
    /**
     * Keys are new names and values old ones; lookup runs new to old only.
     */
    val NEW_TO_OLD: Map<String, String> = mapOf(
        "isInWaterOrRain" to "isTouchingWaterOrRain",
        "isUnderWater" to "isSubmergedInWater",
    )
}
