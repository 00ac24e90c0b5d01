/*
 * Hooks the end of Cobblemon's MoLangFunctions.addStandardFunctions so that each query struct it
 * fills also receives the fallback battle query from BattleCompatQueries.
 */
package com.dalmedex.cobblemonmodelsbackport.mixin

import com.bedrockk.molang.runtime.struct.QueryStruct
import com.dalmedex.cobblemonmodelsbackport.molang.BattleCompatQueries
import org.spongepowered.asm.mixin.Mixin
import org.spongepowered.asm.mixin.injection.At
import org.spongepowered.asm.mixin.injection.Inject
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable

@Mixin(targets = ["com.cobblemon.mod.common.api.molang.MoLangFunctions"])
abstract class StandardMoLangFunctionsMixin {

    /**
     * TAIL runs after the standard functions are in place, so install's existing-key check sees
     * them; the handler changes the struct argument and never replaces cir's return value.
     */
    @Inject(
        method = ["addStandardFunctions(Lcom/bedrockk/molang/runtime/struct/QueryStruct;)Lcom/bedrockk/molang/runtime/struct/QueryStruct;"],
        at = [At("TAIL")]
    )
    private fun cobblemonmodelsbackport_addBattleFallbackQueries(
        struct: QueryStruct,
        cir: CallbackInfoReturnable<QueryStruct>
    ) {
        BattleCompatQueries.install(struct)
    }
}
