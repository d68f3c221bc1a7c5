/*
 * After a villager fills its offers, adds TradeOfferHelper trades for its profession, on server
 * levels only.
 */
package fr.pelrinia.invillagers.mixin;

import fr.pelrinia.invillagers.patch.compat.TradeOfferHelper;

import net.minecraft.class_1646;
import net.minecraft.class_3218;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Appends compatibility trades after a villager fills its offers on the server. */
@Mixin(class_1646.class)
abstract class VillagerTradeCompatMixin {
  @Inject(method = "method_7237", at = @At("TAIL"))
  private void invillagers$appendCompatTrades(CallbackInfo ci) {
    class_1646 villager = (class_1646) (Object) this;
    // Nothing is added when the level is not a class_3218 or the profession entry has no registry
    // key; otherwise the key, the villager data's comp_3522 value, the world and the villager go
    // to appendOffers.
    if (villager.method_73183() instanceof class_3218 world) {
      villager.method_7231().comp_3521().method_40230()
          .ifPresent(profession -> TradeOfferHelper.appendOffers(profession,
              villager.method_7231().comp_3522(), world, villager,
              villager.method_8264(), villager.method_59922()));
    }
  }
}
