/*
 * A class_1646 that is fully set up in its constructor: it equips fixed items in six slots, takes
 * a translated name, calls method_5880(true) and method_5971, and takes the profession from
 * ModProfessions.chiefEntry. Its goals add a melee class_1366 and the same two target goals as the
 * guards, and method_18395 keeps it from targeting class_1646 and guards.
 */
package fr.pelrinia.invillagers.entity;

import fr.pelrinia.invillagers.registry.ModItems;
import fr.pelrinia.invillagers.registry.ModProfessions;

import net.minecraft.class_1299;
import net.minecraft.class_1304;
import net.minecraft.class_1309;
import net.minecraft.class_1361;
import net.minecraft.class_1366;
import net.minecraft.class_1400;
import net.minecraft.class_1588;
import net.minecraft.class_1646;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1937;
import net.minecraft.class_2561;
import net.minecraft.class_3763;
import net.minecraft.class_4291;
import net.minecraft.class_5132;
import net.minecraft.class_5134;
import net.minecraft.class_9334;

public class VillageChiefEntity extends class_1646 {
    public VillageChiefEntity(class_1299<? extends class_1646> entityType, class_1937 world) {
        super(entityType, world);
        this.equipChiefGear();
        this.method_5665(class_2561.method_43471("entity.invillagers.village_chief"));
        this.method_5880(true);
        // The current data from method_7231 is copied with method_16921, applied to the entry that
        // ModProfessions.chiefEntry returns for method_56673(), and then stored back with
        // method_7195.
        this.method_7195(this.method_7231().method_16921(ModProfessions.chiefEntry(this.method_56673())));
        this.method_5971();
    }

    public static class_5132.class_5133 createVillageChiefAttributes() {
        // Its field_23719 of 0.45 is the highest of the shown sets, against 0.38 for the guards
        // and the companion golem and 0.35 for DiamondGolemEntity.
        return class_1646.method_26955()
                .method_26868(class_5134.field_23716, 60.0)
                .method_26868(class_5134.field_23721, 10.0)
                .method_26868(class_5134.field_23724, 20.0)
                .method_26868(class_5134.field_23719, 0.45)
                .method_26868(class_5134.field_23717, 40.0);
    }

    @Override
    protected void method_5959() {
        super.method_5959();
        // The melee goal goes in at priority 1 with 1.15 and true; the swordsman adds the same
        // goal type at priority 2 with 1.1.
        this.field_6201.method_6277(1, new class_1366(this, 1.15, true));
        this.field_6201.method_6277(5, new class_4291(this, 0.7F, false));
        this.field_6201.method_6277(6, new class_1361(this, class_1657.class, 8.0F));
        this.field_6185.method_6277(1, new class_1400<>(this, class_3763.class, true));
        this.field_6185.method_6277(2, new class_1400<>(this, class_1588.class, true));
    }

    @Override
    public boolean method_18395(class_1309 target) {
        if (target instanceof class_1646 || target instanceof AbstractVillageGuardEntity) return false;
        return super.method_18395(target);
    }

    private void equipChiefGear() {
        this.method_5673(class_1304.field_6169, new class_1799(class_1802.field_8805));
        this.method_5673(class_1304.field_6174, new class_1799(class_1802.field_8058));
        this.method_5673(class_1304.field_6172, new class_1799(class_1802.field_8348));
        this.method_5673(class_1304.field_6166, new class_1799(class_1802.field_8285));
        this.method_5673(class_1304.field_6173, new class_1799(class_1802.field_8802));
        // The banner stack gets the translated name under class_9334.field_49631 before it goes
        // into slot field_6171, the sixth slot filled here.
        class_1799 chiefBanner = new class_1799(ModItems.VILLAGE_CHIEF_BANNER);
        chiefBanner.method_57379(class_9334.field_49631, class_2561.method_43471("item.invillagers.village_chief_banner"));
        this.method_5673(class_1304.field_6171, chiefBanner);
    }
}
