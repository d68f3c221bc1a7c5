/*
 * A melee guard: it gets the armor from equipArmor, field_8371 in slot field_6173, and an extra
 * class_1366 goal at priority 2 with 1.1 and true. It may also drop field_8371 after the base
 * drops.
 */
package fr.pelrinia.invillagers.entity;

import net.minecraft.class_1282;
import net.minecraft.class_1299;
import net.minecraft.class_1304;
import net.minecraft.class_1366;
import net.minecraft.class_1646;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1937;
import net.minecraft.class_3218;

public class VillageGuardSwordsmanEntity extends AbstractVillageGuardEntity {
    public VillageGuardSwordsmanEntity(class_1299<? extends class_1646> entityType, class_1937 world) {
        super(entityType, world);
        this.equipArmor();
        this.method_5673(class_1304.field_6173, new class_1799(class_1802.field_8371));
    }

    @Override
    protected void method_5959() {
        super.method_5959();
        this.field_6201.method_6277(2, new class_1366(this, 1.1, true));
    }

    @Override
    public void method_6078(class_1282 damageSource) {
        super.method_6078(damageSource);

        class_1937 level;
        // This uses the same 0.12f draw as the archer and drops a new field_8371 stack, not the
        // held one.
        if (this.field_5974.method_43057() < 0.12f
                && (level = this.method_73183()) instanceof class_3218 world) {
            this.method_5775(world, new class_1799(class_1802.field_8371));
        }
    }
}
