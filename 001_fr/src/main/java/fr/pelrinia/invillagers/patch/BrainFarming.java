package fr.pelrinia.invillagers.patch;

import fr.pelrinia.invillagers.inventory.VillagerInventoryCarrier;
import fr.pelrinia.invillagers.logic.VillagerLogistics;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gamerules.GameRules;

public final class BrainFarming {
    private BrainFarming() {}
    /**
     * Harvests a mature vanilla crop at a work site and replants it at age 0. Loot goes to the
     * villager's inventory, and any overflow drops in the world.
     */
    public static boolean harvest(Villager villager, BlockPos checked) {
        if (!(villager.level() instanceof ServerLevel level) || !(villager instanceof VillagerInventoryCarrier carrier)) return false;
        // Harvesting changes blocks, so it honours the mob griefing game rule.
        if (!level.getGameRules().get(GameRules.MOB_GRIEFING) || BrainIntegration.emergency(villager)) return false;
        if (!ProfessionFieldWorkSystem.isAtWork(villager, checked)) return false;
        BlockState state = level.getBlockState(checked);
        if (!(state.getBlock() instanceof CropBlock crop) || !crop.isMaxAge(state)) return false;
        // Only these four crops are handled; any other CropBlock returns false.
        Item seed = state.is(Blocks.WHEAT) ? Items.WHEAT_SEEDS : state.is(Blocks.BEETROOTS) ? Items.BEETROOT_SEEDS : state.is(Blocks.CARROTS) ? Items.CARROT : state.is(Blocks.POTATOES) ? Items.POTATO : null;
        if (seed == null) return false;
        SimpleContainer inventory = carrier.invillagers$getInventory();
        List<ItemStack> drops = new ArrayList<>();
        // Drops are copied so that the shrink for the replant seed cannot change the returned
        // stacks.
        for (ItemStack drop : Block.getDrops(state, level, checked, level.getBlockEntity(checked), villager, ItemStack.EMPTY)) drops.add(drop.copy());
        boolean hasReplant = false;
        int replantSlot = -1;
        // Take the replant seed from the drops first, otherwise from the inventory
        for (ItemStack drop : drops) if (drop.is(seed) && !drop.isEmpty()) {
            drop.shrink(1);
            hasReplant = true;
            break;
        }
        // The inventory slot is only noted here and shrunk after setBlock succeeds, so a failed
        // placement costs no seed.
        if (!hasReplant) for (int slot = 0; slot < inventory.getContainerSize(); slot++) if (inventory.getItem(slot).is(seed) && !inventory.getItem(slot).isEmpty()) {
            replantSlot = slot;
            hasReplant = true;
            break;
        }
        drops.removeIf(ItemStack::isEmpty);
        // All drops must fit before the block changes; the popResource fallback below only covers
        // a mismatch between this check and the actual inserts.
        if (!hasReplant || !VillagerLogistics.canInsertAll(List.of(inventory), drops)) return false;
        // Flag 3 updates neighbours and sends the change to clients.
        if (!level.setBlock(checked, crop.getStateForAge(0), 3)) return false;
        if (replantSlot >= 0) inventory.getItem(replantSlot).shrink(1);
        for (ItemStack drop : drops) {
            ItemStack remainder = VillagerLogistics.insertIntoInventory(inventory, drop);
            if (!remainder.isEmpty()) Block.popResource(level, checked, remainder);
        }
        inventory.setChanged();
        BrainIntegration.harvested(true, villager, checked);
        return true;
    }
}
