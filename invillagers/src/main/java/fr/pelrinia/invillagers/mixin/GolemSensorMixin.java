/*
 * Before a static method of class_4307 runs, calls class_4307.method_30233 on the observer when
 * the optional list from method_18904 for field_18441 holds any entity that
 * SharedGolemSpawning.isProtectiveGolem accepts.
 */
package fr.pelrinia.invillagers.mixin;

import fr.pelrinia.invillagers.patch.SharedGolemSpawning;

import net.minecraft.class_1309;
import net.minecraft.class_4140;
import net.minecraft.class_4307;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_4307.class)
public abstract class GolemSensorMixin {
	@Inject(method = "method_20656", at = @At("HEAD"))
	private static void invillagers$detectEveryProtectiveGolem(final class_1309 observer, final CallbackInfo callback) {
		// An empty optional skips the check, and the callback is never cancelled, so the original
		// method always runs afterwards.
		observer.method_18868().method_18904(class_4140.field_18441).ifPresent(nearby -> {
			if (nearby.stream().anyMatch(SharedGolemSpawning::isProtectiveGolem)) class_4307.method_30233(observer);
		});
	}
}
