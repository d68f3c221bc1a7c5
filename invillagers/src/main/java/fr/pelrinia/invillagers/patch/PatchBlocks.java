/*
 * Registers four blocks, each with a class_1747 item under the same id in the MOD_ID namespace.
 * The work is done in the static field initializers through registerBlock, so it runs when the
 * class is first initialized. register() exists to trigger that and uses a flag to ignore repeat
 * calls. Each block's settings receive its registry key before the factory builds it.
 */
package fr.pelrinia.invillagers.patch;

import java.util.function.Function;
import java.util.function.UnaryOperator;

import net.minecraft.class_1747;
import net.minecraft.class_1792;
import net.minecraft.class_2248;
import net.minecraft.class_2378;
import net.minecraft.class_2498;
import net.minecraft.class_2960;
import net.minecraft.class_3619;
import net.minecraft.class_3620;
import net.minecraft.class_4970;
import net.minecraft.class_5321;
import net.minecraft.class_7923;
import net.minecraft.class_7924;

public final class PatchBlocks {
    public static final class_2248 LUMBERJACK_WORKSTATION = registerBlock(
            "lumberjack_workstation",
            class_2248::new,
            class_4970.class_2251.method_9637().method_31710(class_3620.field_16017).method_9626(class_2498.field_11547).method_9632(2.5F).method_50013().method_50012(class_3619.field_15974)
    );
    public static final class_2248 MINER_WORKSTATION = registerBlock(
            "miner_workstation",
            class_2248::new,
            class_4970.class_2251.method_9637().method_31710(class_3620.field_15996).method_9626(class_2498.field_11547).method_9632(2.5F).method_50013().method_50012(class_3619.field_15974)
    );
    /**
     * Built by CaravanCrateBlock::new; like the supply crate, its item settings get
     * method_7889(1). The path string is used as written to form the registry id.
     */
    public static final class_2248 CARAVAN_CRATE_IVILLAGER = registerBlock(
            "caisse_caravane_ivillager",
            CaravanCrateBlock::new,
            class_4970.class_2251.method_9637().method_31710(class_3620.field_16017).method_9626(class_2498.field_11547).method_9629(2.4F, 3.5F).method_50013().method_50012(class_3619.field_15971),
            settings -> settings.method_7889(1)
    );
    public static final class_2248 SUPPLY_CRATE_IVILLAGER = registerBlock(
            "caisse_ravitaillement_ivillager",
            SupplyCrateBlock::new,
            class_4970.class_2251.method_9637().method_31710(class_3620.field_15977).method_9626(class_2498.field_11547).method_9629(2.8F, 3.8F).method_50013().method_50012(class_3619.field_15971),
            settings -> settings.method_7889(1)
    );

    private static boolean registered;

    private PatchBlocks() {
    }

    /**
     * The flag makes any later call a no-op; the blocks were already registered during class
     * initialization, before this body first ran.
     */
    static void register() {
        if (registered) {
            return;
        }
        registered = true;
    }

    /**
     * Overload for blocks whose item needs no extra settings; it passes the identity updater.
     */
    private static class_2248 registerBlock(String path, Function<class_4970.class_2251, class_2248> factory, class_4970.class_2251 settings) {
        return registerBlock(path, factory, settings, UnaryOperator.identity());
    }

    private static class_2248 registerBlock(
            String path,
            Function<class_4970.class_2251, class_2248> factory,
            class_4970.class_2251 settings,
            UnaryOperator<class_1792.class_1793> itemSettingsUpdater
    ) {
        class_2960 id = class_2960.method_60655(InVillagersPatch.MOD_ID, path);
        class_5321<class_2248> blockKey = class_5321.method_29179(class_7924.field_41254, id);
        class_5321<class_1792> itemKey = class_5321.method_29179(class_7924.field_41197, id);
        // The block key is put into the settings via method_63500 before factory.apply. The block
        // is then registered in class_7923.field_41175 and its item in field_41178 under the same
        // id, wrapping the registered instance that is returned.
        class_2248 registeredBlock = class_2378.method_10230(class_7923.field_41175, id, factory.apply(settings.method_63500(blockKey)));
        class_1792.class_1793 itemSettings = itemSettingsUpdater.apply(new class_1792.class_1793().method_63686(itemKey));
        class_2378.method_10230(class_7923.field_41178, id, new class_1747(registeredBlock, itemSettings));
        return registeredBlock;
    }
}
