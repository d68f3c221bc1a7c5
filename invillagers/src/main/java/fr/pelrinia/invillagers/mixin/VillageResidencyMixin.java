/*
 * Adds two hooks to class_1646: each method_5773 call first runs Reputation0314.residency, and
 * each method_5992 call first asks Reputation0314 whether this villager refuses the player.
 */
package fr.pelrinia.invillagers.mixin;

import fr.pelrinia.invillagers.patch.Reputation0314;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Reputation hooks on villager ticks and interactions. */
@Mixin(targets = "net.minecraft.class_1646", remap = false)
public abstract class VillageResidencyMixin {
	@Inject(method = "method_5773", at = @At("HEAD"), require = 1, remap = false)
	private void invillagers$residency(CallbackInfo callback) { Reputation0314.residency(this); }

	@Inject(method = "method_5992", at = @At("HEAD"), cancellable = true, require = 1, remap = false)
	private void invillagers$trade(@Coerce Object player, @Coerce Object hand, CallbackInfoReturnable<Object> result) {
		// A refusal sets the return value, which cancels the call so the original body is skipped;
		// otherwise offers are repaired and the original method then runs.
		if (Reputation0314.refuses(this, player)) result.setReturnValue(Reputation0314.failedInteraction());
		else Reputation0314.repairOffers(this);
	}
}
