/*
 * Hooks the end of method_1598 in class_312 and passes its vertical value to
 * StructurePlacementClient.adjustPreviewHeight.
 */
package fr.pelrinia.invillagers.mixin;

import fr.pelrinia.invillagers.client.StructurePlacementClient;

import net.minecraft.class_312;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_312.class)
public class MouseMixin {
    /**
     * TAIL runs this hook after the target method's own code, so its original handling still
     * happens first.
     */
    @Inject(method = "method_1598", at = @At("TAIL"))
    private void invillagers$onMouseScroll(long window, double horizontal, double vertical, CallbackInfo ci) {
        // Only the vertical value is forwarded; the horizontal one is ignored.
        StructurePlacementClient.adjustPreviewHeight(vertical);
    }
}
