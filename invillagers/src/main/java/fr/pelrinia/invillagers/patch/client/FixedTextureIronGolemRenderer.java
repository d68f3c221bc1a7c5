/*
 * Iron-golem renderer that draws every entity with the single texture passed to its constructor.
 */
package fr.pelrinia.invillagers.patch.client;

import net.minecraft.class_10037;
import net.minecraft.class_2960;
import net.minecraft.class_5617;
import net.minecraft.class_913;

final class FixedTextureIronGolemRenderer extends class_913 {

    private final class_2960 texture;

    FixedTextureIronGolemRenderer(class_5617.class_5618 context, class_2960 texture) {
        super(context);
        this.texture = texture;
    }

    @Override
    public class_2960 method_3987(class_10037 state) {
        return texture;
    }
}
