/*
 * After method_7708 of class_1747 returns, hands its context argument and its boolean result to
 * Protection0313.placed.
 */
package fr.pelrinia.invillagers.mixin;

import fr.pelrinia.invillagers.patch.Protection0313;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Reports block placements and whether they succeeded. */
@Mixin(targets = "net.minecraft.class_1747", remap = false)
public abstract class PlayerBlockMixin {
	/**
	 * At RETURN fires on every return path, failed placements included; require = 1 makes loading
	 * fail if the injection does not apply.
	 */
	@Inject(method = "method_7708", at = @At("RETURN"), require = 1, remap = false)
	private void invillagers$placed(@Coerce Object context, @Coerce Object state, CallbackInfoReturnable<Boolean> result) { Protection0313.placed(context, result.getReturnValueZ()); }
}
