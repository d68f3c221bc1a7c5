/*
 * Iron-golem renderer that uses a custom render state to carry each patch golem's variant texture
 * from the entity into the texture lookup. Any other entity or state falls back to the vanilla
 * iron golem texture.
 */
package fr.pelrinia.invillagers.patch.client;

import fr.pelrinia.invillagers.patch.PatchGolemEntity;

import net.minecraft.class_10037;
import net.minecraft.class_1439;
import net.minecraft.class_2960;
import net.minecraft.class_5617;
import net.minecraft.class_913;

public final class PatchGolemRenderer extends class_913 {

    private static final class_2960 FALLBACK = class_2960.method_60655("minecraft", "textures/entity/iron_golem/iron_golem.png");

    public PatchGolemRenderer(class_5617.class_5618 context) {
        super(context);
    }

    public PatchGolemRenderState createRenderState() {
        return new PatchGolemRenderState();
    }

    @Override
    public void method_62467(class_1439 entity, class_10037 state, float tickProgress) {
        super.method_62467(entity, state, tickProgress);
        if (state instanceof PatchGolemRenderState patchState && entity instanceof PatchGolemEntity patchGolem) {
            patchState.texture = patchGolem.getPatchVariant().texture();
        }
    }

    @Override
    public class_2960 method_3987(class_10037 state) {
        // Uses FALLBACK if the state is a different type or no texture was copied into it.
        return state instanceof PatchGolemRenderState patchState && patchState.texture != null ? patchState.texture : FALLBACK;
    }

    @Override
    public class_10037 method_62468() {
        return createRenderState();
    }

    public static final class PatchGolemRenderState extends class_10037 {
        private class_2960 texture;
    }
}
