package fr.pelrinia.invillagers.patch;

import net.minecraft.class_6880;
import net.minecraft.class_2378;
import net.minecraft.class_7923;
import net.minecraft.class_2960;
import net.minecraft.class_1291;
import net.minecraft.class_4081;
import net.minecraft.class_1322;
import net.minecraft.class_5134;

/**
 * Registers the Good Omen effect when the class initialises; register() only exists to trigger
 * that.
 */
final class PatchStatusEffects {
    /**
     * Gives +6 max health (three hearts), +15% of total movement speed and +2 attack damage while
     * the effect is active.
     */
    static final class_6880<class_1291> GOOD_OMEN = class_2378.registerForHolder(
        class_7923.MOB_EFFECT,
        class_2960.fromNamespaceAndPath("invillagers", "good_omen"),
        new GoodOmenStatusEffect()
            .addAttributeModifier(
                class_5134.MAX_HEALTH,
                class_2960.fromNamespaceAndPath("invillagers", "good_omen_health"),
                6.0D,
                class_1322.class_1323.ADD_VALUE
            )
            .addAttributeModifier(
                class_5134.MOVEMENT_SPEED,
                class_2960.fromNamespaceAndPath("invillagers", "good_omen_speed"),
                0.15D,
                class_1322.class_1323.ADD_MULTIPLIED_TOTAL
            )
            .addAttributeModifier(
                class_5134.ATTACK_DAMAGE,
                class_2960.fromNamespaceAndPath("invillagers", "good_omen_attack"),
                2.0D,
                class_1322.class_1323.ADD_VALUE
            )
    );

    private static boolean registered;

    private PatchStatusEffects() {
    }

    static void register() {
        if (registered) {
            return;
        }

        registered = true;
    }

    private static final class GoodOmenStatusEffect extends class_1291 {
        private GoodOmenStatusEffect() {
            // Beneficial category, with the colour used for particles and the icon.
            super(class_4081.BENEFICIAL, 0x4EC9A6);
        }
    }
}
