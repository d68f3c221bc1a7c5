package fr.pelrinia.invillagers.entity;

import fr.pelrinia.invillagers.registry.ModEntities;

import net.minecraft.class_1296;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1646;
import net.minecraft.class_1937;
import net.minecraft.class_3218;
import net.minecraft.class_3730;
import net.minecraft.class_5132;

/** Ne peut PAS se reproduire avec un Pillager Guard. */
public class InVillagerEntity extends class_1646 {

    /**
     * Villager variant that only breeds with its own kind and will not target its own kind or
     * pillager guards.
     */
    public InVillagerEntity(class_1299<? extends class_1646> type, class_1937 world) {
        super(type, world);
    }

    public static class_5132.class_5133 createInVillagerAttributes() {
        // Identiques au villageois vanilla
        return class_1646.method_26955();
    }

    @Override
    public boolean method_18395(class_1309 target) {
        // Ne pas attaquer les autres InVillagers, ni les pillager guards
        if (target instanceof InVillagerEntity || target instanceof PillagerGuardEntity) return false;
        return super.method_18395(target);
    }

    /**
     * Ne se reproduit qu'avec un autre InVillager ; le bébé est un InVillager du même type de villageois.
     */
    @Override
    public class_1646 method_7225(class_3218 world, class_1296 partner) {
        // Returning null means no child for this pair, for example a plain villager or a pillager
        // guard partner.
        if (!(partner instanceof InVillagerEntity)) return null; // Ni PillagerGuard ni aucun autre villageois
        // The child is always an InVillager, whatever the partner's own villager type.
        InVillagerEntity child = ModEntities.IN_VILLAGER.method_5883(world, class_3730.field_16466);
        if (child != null) {
            // The child copies this parent's villager type through method_16922; the partner's
            // type is not used.
            child.method_7195(child.method_7231().method_16922(this.method_7231().comp_3520()));
        }
        return child;
    }
}
