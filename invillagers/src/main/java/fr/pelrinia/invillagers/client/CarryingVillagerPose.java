/*
 * Records which side holds items, which side is main, the swing value and a bow side. extract
 * builds it from an entity, and CarryingVillagerArms.animate reads it.
 */
package fr.pelrinia.invillagers.client;

import net.minecraft.class_1268;
import net.minecraft.class_1306;
import net.minecraft.class_1309;
import net.minecraft.class_1802;

public record CarryingVillagerPose(boolean rightHeld, boolean leftHeld,
                                   boolean mainRight, float swing,
                                   int bowArm) {
    /**
     * EMPTY holds nothing, so carrying() is false and animate leaves the arms part active.
     */
    public static final CarryingVillagerPose EMPTY =
            new CarryingVillagerPose(false, false, true, 0, 0);

    public boolean carrying() {
        return rightHeld || leftHeld;
    }

    public static CarryingVillagerPose extract(class_1309 villager, float partialTick) {
        boolean main = villager.method_6068() == class_1306.field_6183;
        boolean mainLoad = !villager.method_6047().method_7960();
        boolean offLoad = !villager.method_6079().method_7960();
        boolean bow = villager.method_6115()
                && villager.method_6030().method_31574(class_1802.field_8102);
        // bowArm is 0 without a bow in use; otherwise it is 1 when the method_6058 comparison with
        // field_5808 matches main, and -1 when it does not.
        int bowArm = bow ? villager.method_6058() == class_1268.field_5808
                == main ? 1 : -1 : 0;
        // Main and off hand are mapped to right and left: when main is false, the main-hand load
        // becomes leftHeld.
        return new CarryingVillagerPose(main ? mainLoad : offLoad,
                main ? offLoad : mainLoad, main, villager.method_6055(partialTick), bowArm);
    }
}
