// Stand-in for Cobblemon 1.5.2's PokemonEntity on the client: a living entity with its Pokémon and its
// client delegate, initialized when the entity is made.
package com.cobblemon.mod.common.entity.pokemon

import com.cobblemon.mod.common.api.entity.PokemonSideDelegate
import com.cobblemon.mod.common.client.entity.PokemonClientDelegate
import com.cobblemon.mod.common.pokemon.Pokemon
import net.minecraft.world.entity.LivingEntity

class PokemonEntity(val pokemon: Pokemon = Pokemon()) : LivingEntity() {
    val delegate: PokemonSideDelegate = PokemonClientDelegate()

    init {
        delegate.initialize(this)
    }
}
