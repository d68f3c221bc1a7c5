/*
 * Defines an item whose use, once finished, gives the user a PatchStatusEffects.GOOD_OMEN effect
 * if it is a class_3222, then hands any class_1657 user the result of class_5328.method_30012 with
 * a new field_8469 stack. Use always takes 32 ticks and adds one translated tooltip line.
 */
package fr.pelrinia.invillagers.patch;

import java.util.function.Consumer;

import net.minecraft.class_10712;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1293;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1836;
import net.minecraft.class_1839;
import net.minecraft.class_1937;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_5328;

final class GoodOmenDraughtItem extends class_1792 {
    /**
     * Effect length in ticks; at 20 ticks per second, 3600 is three minutes.
     */
    private static final int GOOD_OMEN_DURATION = 3600;

    GoodOmenDraughtItem(class_1792.class_1793 settings) {
        super(settings);
    }

    public class_1269 method_7836(class_1937 world, class_1657 user, class_1268 hand) {
        return class_5328.method_29282((class_1937)world, (class_1657)user, (class_1268)hand);
    }

    @Override
    public class_1799 method_7861(class_1799 stack, class_1937 world, class_1309 user) {
        // The superclass runs first, so the effect and the returned stack build on its result.
        class_1799 result = super.method_7861(stack, world, user);
        // Only class_3222 users get the effect, at amplifier 0, the lowest level.
        if (user instanceof class_3222 player) {
            player.method_6092(new class_1293(PatchStatusEffects.GOOD_OMEN, GOOD_OMEN_DURATION, 0, false, true, true));
        }
        // This check is separate from the one above, so any class_1657 user reaches it, not only
        // class_3222.
        if (user instanceof class_1657 player) {
            return class_5328.method_30012(result, player, new class_1799(class_1802.field_8469));
        }
        return result;
    }

    public class_1839 method_7853(class_1799 stack) {
        return class_1839.field_8946;
    }

    /**
     * Use length is fixed, whatever the stack or user.
     */
    public int method_7881(class_1799 stack, class_1309 user) {
        return 32;
    }

    public boolean method_7886(class_1799 stack) {
        return true;
    }

    public void method_67187(class_1799 stack, class_1792.class_9635 context, class_10712 displayComponent, Consumer<class_2561> textConsumer, class_1836 type) {
        textConsumer.accept(class_2561.method_43471("tooltip.invillagers.good_omen_draught"));
    }
}
