/*
 * Moves farm items from a farmer villager's inventory into an owned storage block at its work
 * site. farmItem decides which stacks count. hasFarmSurplus tells whether any type exceeds what is
 * kept. deposit moves that surplus, keeping up to 16 of each of four item types. nearDeposit only
 * blocks a villager of profession field_17056 that is not at work at the given position.
 */
package fr.pelrinia.invillagers.patch;

import fr.pelrinia.invillagers.inventory.VillagerInventoryCarrier;
import fr.pelrinia.invillagers.logic.VillagerLogistics;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.class_1263;
import net.minecraft.class_1277;
import net.minecraft.class_1646;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2248;
import net.minecraft.class_2281;
import net.minecraft.class_2338;
import net.minecraft.class_3218;
import net.minecraft.class_3708;
import net.minecraft.class_3852;

/** Work-site and farm-surplus helpers for farmer crop deposits. */
public final class BrainLogistics {
	private BrainLogistics() {
	}

	/**
	 * False only when brain is a villager of profession field_17056, pos is a block position, and
	 * ProfessionFieldWorkSystem.isAtWork rejects it; every other argument pair passes.
	 */
	public static boolean nearDeposit(Object brain, Object pos) {
		return !(brain instanceof class_1646 villager) || !(pos instanceof class_2338 target)
				|| !villager.method_7231().comp_3521().method_40225(class_3852.field_17056)
				|| ProfessionFieldWorkSystem.isAtWork(villager, target);
	}

	public static boolean farmItem(class_1799 stack) {
		return stack.method_31574(class_1802.field_8861) || stack.method_31574(class_1802.field_8317)
				|| stack.method_31574(class_1802.field_8186) || stack.method_31574(class_1802.field_8309)
				|| stack.method_31574(class_1802.field_8179) || stack.method_31574(class_1802.field_8567)
				|| stack.method_31574(class_1802.field_8635);
	}

	/**
	 * Totals each farm item across all slots, so split stacks count together. The four kept types
	 * count as surplus only above 16 (for example, 17 spread over two stacks); any other farm item
	 * counts as surplus at any amount.
	 */
	public static boolean hasFarmSurplus(class_1646 villager) {
		if (!(villager instanceof VillagerInventoryCarrier carrier)) {
			return false;
		}
		Map<class_1792, Integer> items = new HashMap<>();
		class_1277 inventory = carrier.invillagers$getInventory();
		for (int i = 0; i < inventory.method_5439(); i++) {
			class_1799 stack = inventory.method_5438(i);
			if (!stack.method_7960() && farmItem(stack)) {
				items.merge(stack.method_7909(), stack.method_7947(), Integer::sum);
			}
		}
		return items.entrySet().stream().anyMatch(entry -> entry.getValue() > (
				entry.getKey() == class_1802.field_8317 || entry.getKey() == class_1802.field_8309
						|| entry.getKey() == class_1802.field_8179 || entry.getKey() == class_1802.field_8567 ? 16 : 0));
	}

	/**
	 * Returns false with no effect unless the villager is on the server world and the storage is
	 * loaded, at its work site, and owned by the home's faction.
	 */
	public static boolean deposit(class_1646 villager, class_2338 storage, class_2338 home) {
		if (!(villager.method_73183() instanceof class_3218 world)
				|| !(villager instanceof VillagerInventoryCarrier carrier)
				|| !world.method_22340(storage) || !ProfessionFieldWorkSystem.isAtWork(villager, storage)
				|| !VillageFaction.ownsStorage(world, home, storage)) {
			return false;
		}
		class_2248 block = world.method_8320(storage).method_26204();
		// Only class_2281 or class_3708 blocks whose block entity is an inventory are accepted.
		if (!(block instanceof class_2281) && !(block instanceof class_3708)
				|| !(world.method_8321(storage) instanceof class_1263 chest)) {
			return false;
		}
		class_1277 inventory = carrier.invillagers$getInventory();
		boolean changed = false;
		// Records how many of each kept type have been reserved so far, so the 16 limit applies
		// across all slots and not per stack.
		Map<class_1792, Integer> seedKept = new HashMap<>();
		for (int i = 0; i < inventory.method_5439(); i++) {
			class_1799 stack = inventory.method_5438(i);
			if (stack.method_7960() || !farmItem(stack)) {
				continue;
			}
			class_1792 item = stack.method_7909();
			int keep = stack.method_31574(class_1802.field_8317) || stack.method_31574(class_1802.field_8309)
					|| stack.method_31574(class_1802.field_8179) || stack.method_31574(class_1802.field_8567) ? 1 : 0;
			// Example: stacks of 10 and 12 of a kept type reserve 10 and then min(12, 16 - 10) =
			// 6, so 6 from the second stack are offered to the chest.
			int reserve = keep != 0 ? Math.min(stack.method_7947(), Math.max(0, 16 - seedKept.getOrDefault(item, 0))) : 0;
			seedKept.merge(item, reserve, Integer::sum);
			int surplus = stack.method_7947() - reserve;
			if (surplus > 0) {
				// The chest may take only part of the surplus; only the amount actually moved is
				// removed from the villager's stack.
				class_1799 remainder = VillagerLogistics.insertIntoInventory(chest, stack.method_46651(surplus));
				int moved = surplus - remainder.method_7947();
				if (moved > 0) {
					stack.method_7934(moved);
					changed = true;
				}
			}
		}
		// Both inventories are marked changed only when something moved, and the result reports
		// whether anything was deposited.
		if (changed) {
			inventory.method_5431();
			chest.method_5431();
		}
		return changed;
	}
}
