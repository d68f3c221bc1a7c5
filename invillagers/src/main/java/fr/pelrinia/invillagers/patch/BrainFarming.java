/*
 * Harvests one fully grown wheat, beetroot, carrot or potato crop for a villager at work and
 * replants it in place. The drops go into the villager's own inventory. harvest first checks the
 * world, the game rule, the emergency state and the work site. It then finds a replant seed and
 * confirms with VillagerLogistics that every drop fits before changing the block. Only then does
 * it reset the crop, store the drops and report the harvest to BrainIntegration.
 */
package fr.pelrinia.invillagers.patch;

import fr.pelrinia.invillagers.inventory.VillagerInventoryCarrier;
import fr.pelrinia.invillagers.logic.VillagerLogistics;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2338;
import net.minecraft.class_3218;
import net.minecraft.class_1277;
import net.minecraft.class_1646;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2248;
import net.minecraft.class_2246;
import net.minecraft.class_2302;
import net.minecraft.class_2680;
import net.minecraft.class_1928;

public final class BrainFarming {
    private BrainFarming() {}
    public static boolean harvest(class_1646 villager, class_2338 checked) {
        if (!(villager.level() instanceof class_3218 level) || !(villager instanceof VillagerInventoryCarrier carrier)) return false;
        if (!level.getGameRules().get(class_1928.MOB_GRIEFING) || BrainIntegration.emergency(villager)) return false;
        if (!ProfessionFieldWorkSystem.isAtWork(villager, checked)) return false;
        class_2680 state = level.getBlockState(checked);
        if (!(state.getBlock() instanceof class_2302 crop) || !crop.isMaxAge(state)) return false;
        // Only these four crops are handled, each mapped to the item that replants it; any other
        // crop block gives null and is refused.
        class_1792 seed = state.is(class_2246.WHEAT) ? class_1802.WHEAT_SEEDS : state.is(class_2246.BEETROOTS) ? class_1802.BEETROOT_SEEDS : state.is(class_2246.CARROTS) ? class_1802.CARROT : state.is(class_2246.POTATOES) ? class_1802.POTATO : null;
        if (seed == null) return false;
        class_1277 inventory = carrier.invillagers$getInventory();
        List<class_1799> drops = new ArrayList<>();
        // Drops are rolled with the villager as breaker and no tool, then copied so the seed
        // deduction below changes only this list.
        for (class_1799 drop : class_2248.getDrops(state, level, checked, level.getBlockEntity(checked), villager, class_1799.EMPTY)) drops.add(drop.copy());
        boolean hasReplant = false;
        int replantSlot = -1;
        // Take the replant seed from the drops first, otherwise from the inventory
        for (class_1799 drop : drops) if (drop.is(seed) && !drop.isEmpty()) {
            // Example: wheat dropping one wheat and two seeds keeps one seed here for storing, the
            // other being used to replant.
            drop.shrink(1);
            hasReplant = true;
            break;
        }
        // The inventory slot is only remembered here; its seed is spent after the block is
        // actually replanted, so a refused harvest consumes nothing.
        if (!hasReplant) for (int slot = 0; slot < inventory.getContainerSize(); slot++) if (inventory.getItem(slot).is(seed) && !inventory.getItem(slot).isEmpty()) {
            replantSlot = slot;
            hasReplant = true;
            break;
        }
        drops.removeIf(class_1799::isEmpty);
        // All drops must fit before the world changes, so a full inventory refuses the harvest
        // rather than leaving items behind.
        if (!hasReplant || !VillagerLogistics.canInsertAll(List.of(inventory), drops)) return false;
        // Resetting the crop to age 0 is the replant; if the world refuses the change, nothing has
        // been consumed yet.
        if (!level.setBlock(checked, crop.getStateForAge(0), 3)) return false;
        if (replantSlot >= 0) inventory.getItem(replantSlot).shrink(1);
        for (class_1799 drop : drops) {
            class_1799 remainder = VillagerLogistics.insertIntoInventory(inventory, drop);
            // Anything insertion still leaves over is dropped at the crop position.
            if (!remainder.isEmpty()) class_2248.popResource(level, checked, remainder);
        }
        inventory.setChanged();
        BrainIntegration.harvested(true, villager, checked);
        return true;
    }
}
