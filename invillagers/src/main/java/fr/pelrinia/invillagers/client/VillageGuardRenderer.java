/*
 * Turns an AbstractVillageGuardEntity into render data: method_55269 supplies an empty
 * class_10035, method_62355 copies the guard's values into it, and method_3885 picks the texture
 * from it. The class_575 model built from context.method_32167(class_5602.field_27576) and the
 * class_989 layer added in the constructor both draw from that class_10035.
 */
package fr.pelrinia.invillagers.client;

import fr.pelrinia.invillagers.entity.AbstractVillageGuardEntity;

import net.minecraft.class_10035;
import net.minecraft.class_10426;
import net.minecraft.class_1543;
import net.minecraft.class_1792;
import net.minecraft.class_1802;
import net.minecraft.class_2960;
import net.minecraft.class_5602;
import net.minecraft.class_5617;
import net.minecraft.class_575;
import net.minecraft.class_927;
import net.minecraft.class_989;

public final class VillageGuardRenderer extends class_927<AbstractVillageGuardEntity, class_10035, class_575<class_10035>> {
    public VillageGuardRenderer(class_5617.class_5618 context) {
        super(context, new class_575<>(context.method_32167(class_5602.field_27576)), 0.5F);
        method_4046(new class_989<>(this));
    }

    @Override
    public class_10035 method_55269() {
        return new class_10035();
    }

    @Override
    public class_2960 method_3885(class_10035 state) {
        return class_2960.method_60656("textures/entity/villager/villager.png");
    }

    @Override
    public void method_62355(AbstractVillageGuardEntity guard, class_10035 state, float partialTick) {
        // super runs first, so any of these fields that it also sets are overwritten by the guard
        // values written after it.
        super.method_62355(guard, state, partialTick);
        class_10426.method_65577(guard, state, field_55298);
        state.field_53423 = guard.method_6068();
        state.field_53427 = guard.method_6055(partialTick);
        state.field_53422 = guard.method_6510();
        state.field_53421 = guard.method_5765();
        state.field_53424 = armPose(guard.method_6047().method_7909(), guard.method_6510());
    }

    /**
     * The item checks come before aggression, so field_8162 yields field_7207 even when aggressive
     * is true. Example: an archer holding the field_8102 its constructor puts in slot field_6173
     * gets field_7208 when aggressive and field_21512 when not.
     */
    static class_1543.class_1544 armPose(class_1792 weapon, boolean aggressive) {
        return weapon == class_1802.field_8162
            ? class_1543.class_1544.field_7207
            : weapon == class_1802.field_8102 && aggressive
                ? class_1543.class_1544.field_7208
                : aggressive ? class_1543.class_1544.field_7211 : class_1543.class_1544.field_21512;
    }
}
