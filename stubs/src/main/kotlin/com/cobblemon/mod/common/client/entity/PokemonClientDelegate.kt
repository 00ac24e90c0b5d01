// Stand-in for Cobblemon 1.5.2's PokemonClientDelegate: the Pokémon entity's render state on the client.
package com.cobblemon.mod.common.client.entity

import com.cobblemon.mod.common.api.entity.PokemonSideDelegate
import com.cobblemon.mod.common.client.render.models.blockbench.PoseableEntityState
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity

class PokemonClientDelegate : PoseableEntityState<PokemonEntity>(), PokemonSideDelegate {
    lateinit var currentEntity: PokemonEntity
    var entityScaleModifier: Float = 1f

    override fun initialize(entity: PokemonEntity) {
        currentEntity = entity
    }
}
