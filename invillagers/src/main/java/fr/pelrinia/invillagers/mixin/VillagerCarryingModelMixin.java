/*
 * Grafts extra arm parts into the model's root at construction and poses them after method_62123.
 * The constructor hook copies the root's children, lets CarryingVillagerArms add its parts and
 * writes the copy back; the pose hook reads the pose from CarryingVillagerState, falling back to
 * EMPTY.
 */
package fr.pelrinia.invillagers.mixin;

import fr.pelrinia.invillagers.client.CarryingVillagerArms;
import fr.pelrinia.invillagers.client.CarryingVillagerPose;
import fr.pelrinia.invillagers.client.CarryingVillagerState;

import java.util.HashMap;

import net.minecraft.class_10080;
import net.minecraft.class_620;
import net.minecraft.class_630;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Adds carrying arms to the villager model and poses them from the render state. */
@Mixin(class_620.class)
public abstract class VillagerCarryingModelMixin {
	/**
	 * Runs at the start of the constructor on the root argument, so the rest of the constructor
	 * already sees the added children.
	 */
	@ModifyVariable(method = "<init>", at = @At("HEAD"), argsOnly = true)
	private static class_630 invillagers$addArms(final class_630 root) {
		// The cast goes through Object because class_630 implements the accessor only once the
		// mixin is applied.
		final ModelPartChildrenAccessor accessor = (ModelPartChildrenAccessor) (Object) root;
		final var children = new HashMap<>(accessor.invillagers$getChildren());
		CarryingVillagerArms.addTo(children);
		accessor.invillagers$setChildren(children);
		return root;
	}

	@Inject(method = "method_62123", at = @At("TAIL"))
	private void invillagers$poseArms(final class_10080 state, final CallbackInfo callback) {
		// Angles are multiplied by 0.017453292, so 90 becomes about 1.5708, while field_53450 and
		// field_53451 pass through unchanged.
		final CarryingVillagerPose pose = state instanceof CarryingVillagerState carrying ? carrying.carryingPose : CarryingVillagerPose.EMPTY;
		// degrees to radians
		CarryingVillagerArms.animate(((class_620) (Object) this).method_63512(), pose, state.field_53450, state.field_53451, state.field_53447 * 0.017453292F, state.field_53448 * 0.017453292F);
	}
}
