package com.dalmedex.cobblemonmodelsbackport.fallback

/** The JSON categories the asset fallback covers. */
enum class FallbackKind { POSER, RESOLVER, MODEL, ANIMATION }
