// Stand-in for Cobblemon 1.5.2's PokemonSideDelegate: the side-specific half of a Pokémon entity.
package com.cobblemon.mod.common.api.entity

import com.cobblemon.mod.common.entity.pokemon.PokemonEntity

interface PokemonSideDelegate {
    fun initialize(entity: PokemonEntity)
}
