package fr.pelrinia.invillagers.patch;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * Registers the Good Omen effect when the class initialises; register() only exists to trigger
 * that.
 */
final class PatchStatusEffects {
    /**
     * Gives +6 max health (three hearts), +15% of total movement speed and +2 attack damage while
     * the effect is active.
     */
    static final Holder<MobEffect> GOOD_OMEN = Registry.registerForHolder(
        BuiltInRegistries.MOB_EFFECT,
        Identifier.fromNamespaceAndPath("invillagers", "good_omen"),
        new GoodOmenStatusEffect()
            .addAttributeModifier(
                Attributes.MAX_HEALTH,
                Identifier.fromNamespaceAndPath("invillagers", "good_omen_health"),
                6.0D,
                AttributeModifier.Operation.ADD_VALUE
            )
            .addAttributeModifier(
                Attributes.MOVEMENT_SPEED,
                Identifier.fromNamespaceAndPath("invillagers", "good_omen_speed"),
                0.15D,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL
            )
            .addAttributeModifier(
                Attributes.ATTACK_DAMAGE,
                Identifier.fromNamespaceAndPath("invillagers", "good_omen_attack"),
                2.0D,
                AttributeModifier.Operation.ADD_VALUE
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

    private static final class GoodOmenStatusEffect extends MobEffect {
        private GoodOmenStatusEffect() {
            // Beneficial category, with the colour used for particles and the icon.
            super(MobEffectCategory.BENEFICIAL, 0x4EC9A6);
        }
    }
}
