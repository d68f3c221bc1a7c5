/*
 * Static wrappers around single calls: blockStateIs and itemStackIs compare the result of
 * method_26204 or method_7909 by reference (==), and the other two forward straight to method_7353
 * and class_243.method_24953.
 */
package fr.pelrinia.invillagers.patch;

import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2680;

public final class Mc26Compat {
    private Mc26Compat() {}

    public static boolean blockStateIs(class_2680 state, class_2248 block) {
        return state.method_26204() == block;
    }

    public static void playerDisplayClientMessage(class_1657 player, class_2561 component, boolean overlay) {
        player.method_7353(component, overlay);
    }

    public static boolean itemStackIs(class_1799 stack, class_1792 item) {
        return stack.method_7909() == item;
    }

    public static class_243 blockPosCenter(class_2338 pos) {
        return class_243.method_24953(pos);
    }
}
