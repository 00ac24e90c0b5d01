/*
 * Hooks the end of the client delegate's initialize for a PokemonEntity and hands that same entity
 * to CompatQueries.install.
 */
package com.dalmedex.cobblemonmodelsbackport.mixin

import com.cobblemon.mod.common.entity.pokemon.PokemonEntity
import com.dalmedex.cobblemonmodelsbackport.molang.CompatQueries
import org.spongepowered.asm.mixin.Mixin
import org.spongepowered.asm.mixin.injection.At
import org.spongepowered.asm.mixin.injection.Inject
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo

/** Instala [CompatQueries] sobre cada entidad-Pokemon recién inicializada en el cliente. */
@Mixin(targets = ["com.cobblemon.mod.common.client.entity.PokemonClientDelegate"])
abstract class PokemonClientDelegateMixin {

    /**
     * With TAIL, install runs after initialize's own body has finished, and it runs again on every
     * call of initialize.
     */
    @Inject(
        method = ["initialize(Lcom/cobblemon/mod/common/entity/pokemon/PokemonEntity;)V"],
        at = [At("TAIL")]
    )
    private fun cobblemonmodelsbackport_installCompatQueries(entity: PokemonEntity, ci: CallbackInfo) {
        CompatQueries.install(entity)
    }
}
