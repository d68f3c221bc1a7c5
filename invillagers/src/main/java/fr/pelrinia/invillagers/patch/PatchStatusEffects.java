/*
 * Builds one class_1291 subclass instance, attaches three method_5566 entries to it, and hands it
 * with the invillagers good_omen pair to class_2378.method_47985, keeping the returned holder in
 * GOOD_OMEN. This happens in the static initializer, which Java runs the first time register() is
 * called.
 */
package fr.pelrinia.invillagers.patch;

import net.minecraft.class_6880;
import net.minecraft.class_2378;
import net.minecraft.class_7923;
import net.minecraft.class_2960;
import net.minecraft.class_1291;
import net.minecraft.class_4081;
import net.minecraft.class_1322;
import net.minecraft.class_5134;

final class PatchStatusEffects {
    /**
     * The chained method_5566 calls use two amounts with field_6328 (6.0 and 2.0) and 0.15 with
     * field_6331.
     */
    static final class_6880<class_1291> GOOD_OMEN = class_2378.method_47985(
        class_7923.field_41174,
        class_2960.method_60655("invillagers", "good_omen"),
        new GoodOmenStatusEffect()
            .method_5566(
                class_5134.field_23716,
                class_2960.method_60655("invillagers", "good_omen_health"),
                6.0D,
                class_1322.class_1323.field_6328
            )
            .method_5566(
                class_5134.field_23719,
                class_2960.method_60655("invillagers", "good_omen_speed"),
                0.15D,
                class_1322.class_1323.field_6331
            )
            .method_5566(
                class_5134.field_23721,
                class_2960.method_60655("invillagers", "good_omen_attack"),
                2.0D,
                class_1322.class_1323.field_6328
            )
    );

    /**
     * Only records that register() has run.
     */
    private static boolean registered;

    private PatchStatusEffects() {
    }

    /**
     * Calling this static method starts class initialization, and with it GOOD_OMEN's setup. Later
     * calls return at the flag check and do nothing more.
     */
    static void register() {
        if (registered) {
            return;
        }

        registered = true;
    }

    private static final class GoodOmenStatusEffect extends class_1291 {
        private GoodOmenStatusEffect() {
            // The colour constant is 0x4EC9A6, which splits into the bytes 4E, C9 and A6.
            super(class_4081.field_18271, 0x4EC9A6);
        }
    }
}
