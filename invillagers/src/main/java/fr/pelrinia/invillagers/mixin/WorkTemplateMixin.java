/*
 * After method_15172 of class_3499 returns true, passes this instance, the level, the position and
 * the nbt argument to Work0311.rememberTemplate; false results are ignored.
 */
package fr.pelrinia.invillagers.mixin;

import fr.pelrinia.invillagers.patch.Work0311;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Remembers successfully placed structure templates. */
@Mixin(targets = "net.minecraft.class_3499", remap = false)
public abstract class WorkTemplateMixin {
	/**
	 * Settings, block and flags are required by the target signature but are not forwarded.
	 */
	@Inject(method = "method_15172", at = @At("RETURN"), require = 1, remap = false)
	private void invillagers$rememberPlacedNbt(@Coerce Object level, @Coerce Object pos, @Coerce Object settings, @Coerce Object nbt, @Coerce Object block, int flags, CallbackInfoReturnable<Boolean> result) { if (result.getReturnValueZ()) Work0311.rememberTemplate(this, level, pos, nbt); }
}
