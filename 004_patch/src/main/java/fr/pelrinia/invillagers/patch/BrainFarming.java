/*
 * Harvests one mature crop of four recognised block types for a villager at work and replants it
 * at once with the matching item. The drops are computed with method_9609 before the block
 * changes. One replant item is taken from those drops, or else from the carrier's inventory, and
 * the block is reset to crop.method_9828(0) only if every drop fits. Inventory changes happen
 * after the block is set, and BrainIntegration.harvested is then notified.
 */
package fr.pelrinia.invillagers.patch;

import fr.pelrinia.invillagers.inventory.VillagerInventoryCarrier;
import fr.pelrinia.invillagers.logic.VillagerLogistics;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1277;
import net.minecraft.class_1646;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1928;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2302;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_3218;

public final class BrainFarming {
    private BrainFarming() {
    }

    /**
     * Refuses unless the level is a class_3218, the villager carries an inventory, game rule
     * field_19388 is on, there is no emergency and the villager is at work at this position.
     */
    public static boolean harvest(class_1646 villager, class_2338 position) {
        if (!(villager.method_73183() instanceof class_3218 level) || !(villager instanceof VillagerInventoryCarrier carrier)
                || !level.method_64395().method_76185(class_1928.field_19388)
                || BrainIntegration.emergency(villager) || !ProfessionFieldWorkSystem.isAtWork(villager, position))
            return false;
        class_2680 state = level.method_8320(position);
        if (!(state.method_26204() instanceof class_2302 crop) || !crop.method_9825(state)) return false;
        // Maps each of the four block types to its replant item; any other class_2302 block gives
        // null and is left standing.
        class_1792 replant = state.method_27852(class_2246.field_10293) ? class_1802.field_8317
            : state.method_27852(class_2246.field_10341) ? class_1802.field_8309
            : state.method_27852(class_2246.field_10609) ? class_1802.field_8179
            : state.method_27852(class_2246.field_10247) ? class_1802.field_8567 : null;
        if (replant == null) return false;
        class_1277 inventory = carrier.invillagers$getInventory();
        List<class_1799> loot = new ArrayList<>();
        for (class_1799 stack : class_2248.method_9609(state, level, position, level.method_8321(position), villager, class_1799.field_8037))
            loot.add(stack.method_7972());
        boolean hasSeed = false;
        int sourceSlot = -1;
        // A replant item found among the drops is removed from the loot, so it never reaches the
        // inventory. Only when the drops have none is an inventory slot remembered, and that slot
        // is shrunk later, after the block change succeeds.
        for (class_1799 stack : loot)
            if (stack.method_31574(replant) && !stack.method_7960()) {
                stack.method_7934(1);
                hasSeed = true;
                break;
            }
        if (!hasSeed)
            for (int i = 0; i < inventory.method_5439(); i++)
                if (inventory.method_5438(i).method_31574(replant) && !inventory.method_5438(i).method_7960()) {
                    hasSeed = true;
                    sourceSlot = i;
                    break;
                }
        // Drops emptied by that removal, such as a stack of one seed, are discarded before the fit
        // check.
        loot.removeIf(class_1799::method_7960);
        if (!hasSeed || !VillagerLogistics.canInsertAll(List.of(inventory), loot)) return false;
        // If the block cannot be set, nothing has been consumed yet, so returning here leaves the
        // inventory unchanged.
        if (!level.method_8652(position, crop.method_9828(0), 3)) return false;
        if (sourceSlot >= 0) inventory.method_5438(sourceSlot).method_7934(1);
        for (class_1799 stack : loot) {
            // canInsertAll has already passed, but any leftover is dropped at the position with
            // method_9577 rather than lost.
            class_1799 leftover = VillagerLogistics.insertIntoInventory(inventory, stack);
            if (!leftover.method_7960()) class_2248.method_9577(level, position, leftover);
        }
        inventory.method_5431();
        BrainIntegration.harvested(true, villager, position);
        return true;
    }
}
