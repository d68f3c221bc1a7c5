/*
 * A ranged guard: the constructor adds AbstractVillageGuardEntity's armor and puts field_8102 in
 * slot field_6173, and method_7105 fires a field_8107 projectile at the target. method_6078 may
 * add a field_8102 drop after the base drops.
 */
package fr.pelrinia.invillagers.entity;

import net.minecraft.class_1282;
import net.minecraft.class_1299;
import net.minecraft.class_1304;
import net.minecraft.class_1309;
import net.minecraft.class_1603;
import net.minecraft.class_1646;
import net.minecraft.class_1665;
import net.minecraft.class_1675;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1937;
import net.minecraft.class_3218;
import net.minecraft.class_3417;

public class VillageGuardArcherEntity extends AbstractVillageGuardEntity implements class_1603 {
    public VillageGuardArcherEntity(class_1299<? extends class_1646> entityType, class_1937 world) {
        super(entityType, world);
        this.equipArmor();
        this.method_5673(class_1304.field_6173, new class_1799(class_1802.field_8102));
    }

    @Override
    public void method_7105(class_1309 target, float pullProgress) {
        class_1937 level = this.method_73183();
        if (!(level instanceof class_3218 serverWorld)) return;

        class_1799 bow = this.method_6047();
        class_1799 arrowStack = new class_1799(class_1802.field_8107);
        // The projectile comes from class_1675.method_18813, built from a new field_8107 stack,
        // pullProgress and the stack from method_6047.
        class_1665 arrow = class_1675.method_18813(this, arrowStack, pullProgress, bow);

        double dx = target.method_23317() - this.method_23317();
        double dy = target.method_23323(0.3333333333333333) - arrow.method_23318();
        double dz = target.method_23321() - this.method_23321();
        double horizontal = Math.sqrt(dx * dx + dz * dz);

        // The aim raises dy by 0.2 of the horizontal distance, so a target 10 blocks away
        // horizontally and level with the arrow gets dy raised by 2.0. dx and dz are measured from
        // the archer, while dy is measured from the arrow's own method_23318.
        arrow.method_7485(dx, dy + horizontal * 0.2, dz, 1.6f, 8.0f);
        this.method_5783(class_3417.field_14633, 1.0f, 1.0f);
        serverWorld.method_8649(arrow);
    }

    @Override
    public void method_6078(class_1282 damageSource) {
        super.method_6078(damageSource);

        class_1937 level;
        // The float must be below 0.12f, and the level check comes second, so the random draw is
        // made even when the level is not a class_3218.
        if (this.field_5974.method_43057() < 0.12f
                && (level = this.method_73183()) instanceof class_3218 world) {
            this.method_5775(world, new class_1799(class_1802.field_8102));
        }
    }
}
