/*
 * At the start of the class_1309 overload of method_18395, returns false whenever War0310.allied
 * accepts this entity and the target, skipping the original check.
 */
package fr.pelrinia.invillagers.mixin;

import fr.pelrinia.invillagers.patch.War0310;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Forbids targeting an allied entity. */
@Mixin(targets = "net.minecraft.class_1309", remap = false)
public abstract class WarTargetMixin {
	/**
	 * Otherwise the callback is left alone and the original method decides; the full descriptor
	 * selects the single overload to hook.
	 */
	@Inject(method = "method_18395(Lnet/minecraft/class_1309;)Z", at = @At("HEAD"), cancellable = true, require = 1, remap = false)
	private void invillagers$protectOwnFaction(@Coerce Object target, CallbackInfoReturnable<Boolean> result) { if (War0310.allied(this, target)) result.setReturnValue(false); }
}
