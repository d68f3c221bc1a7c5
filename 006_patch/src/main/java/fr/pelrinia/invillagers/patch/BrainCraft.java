/*
 * Lets a villager whose held item fails BrainWork.usableTool craft a tool at a nearby field_9980
 * block, using items from its inventory. craft works on a copied bag. It first tries to reach two
 * field_8600 by running a 1x1 recipe on a log and a 1x2 recipe on planks. It then tries 3x3 tool
 * patterns with each candidate head material in turn. recipe checks that the bag holds every
 * ingredient and asks the server recipe manager for a match; only then does it remove ingredients
 * and store byproducts. The real inventory is overwritten from the bag only after a tool is made
 * and the held item fits, so a failed attempt leaves it unchanged.
 */
package fr.pelrinia.invillagers.patch;

import fr.pelrinia.invillagers.logic.VillagerLogistics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.class_1263;
import net.minecraft.class_1277;
import net.minecraft.class_1304;
import net.minecraft.class_1646;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_3218;
import net.minecraft.class_3955;
import net.minecraft.class_3956;
import net.minecraft.class_7923;
import net.minecraft.class_8786;
import net.minecraft.class_9694;

/**
 * Villager tool crafting support. Villagers consume wood and head materials from their
 * own bag and craft through the server recipe manager.
 */
public final class BrainCraft {
	private BrainCraft() {
	}

	/**
	 * Returns the path of the item's registry id without its namespace, so suffix checks such as
	 * "_planks" match items from any namespace.
	 */
	static String name(class_1799 stack) {
		return class_7923.field_41178.method_10221(stack.method_7909()).method_12832();
	}

	/**
	 * True when the inventory has at least one wood-like item and at least one head-material item.
	 * Planks and logs add to both totals, so a single stack of logs alone makes this true.
	 */
	static boolean materials(class_1263 inventory) {
		int wood = 0;
		int sticks = 0;
		for (int i = 0; i < inventory.method_5439(); i++) {
			class_1799 stack = inventory.method_5438(i);
			String id = name(stack);
			if (stack.method_31574(class_1802.field_8600) || id.endsWith("_planks") || id.endsWith("_log")) {
				wood += stack.method_7947();
			}
			if (stack.method_31574(class_1802.field_8620) || stack.method_31574(class_1802.field_8477)
					|| stack.method_31574(class_1802.field_20412) || id.endsWith("_planks") || id.endsWith("_log")) {
				sticks += stack.method_7947();
			}
		}
		return wood > 0 && sticks > 0;
	}

	static boolean craft(class_1646 villager, class_1263 inventory) {
		// Gives up off the server world, or when the held item already passes
		// BrainWork.usableTool, so a working tool is never replaced.
		if (!(villager.method_73183() instanceof class_3218 world) || BrainWork.usableTool(villager.method_6047(), villager)) {
			return false;
		}
		boolean workbench = false;
		// Searches a box reaching 2 blocks out horizontally and 1 vertically for a loaded
		// field_9980 block that BrainCampaign.near also accepts.
		for (class_2338 pos : class_2338.method_25996(villager.method_24515(), 2, 1, 2)) {
			if (world.method_22340(pos) && world.method_8320(pos).method_27852(class_2246.field_9980) && BrainCampaign.near(villager, pos)) {
				workbench = true;
				break;
			}
		}
		if (!workbench) {
			return false;
		}
		// All crafting happens on this copy, so intermediate crafts are thrown away if no tool
		// results.
		class_1277 bag = new class_1277(inventory.method_5439());
		for (int i = 0; i < inventory.method_5439(); i++) {
			bag.method_5447(i, inventory.method_5438(i).method_7972());
		}
		// Each conversion below runs at most once per call. For example, with one log and no
		// planks, the log goes through one 1x1 recipe, and the 1x2 recipe runs only if that yields
		// at least two planks of one type.
		if (count(bag, class_1802.field_8600) < 2) {
			class_1792 planks = find(bag, "_planks");
			if ((planks == null || count(bag, planks) < 2)) {
				class_1792 log = find(bag, "_log");
				if (log != null) {
					recipe(world, bag, 1, 1, List.of(new class_1799(log)), false, villager);
				}
				planks = find(bag, "_planks");
			}
			if (planks != null && count(bag, planks) >= 2) {
				recipe(world, bag, 1, 2, List.of(new class_1799(planks), new class_1799(planks)), false, villager);
			}
		}
		// Both handle slots of the tool grid need field_8600, so two are required before any
		// pattern is tried.
		if (count(bag, class_1802.field_8600) < 2) {
			return false;
		}
		// Head materials are tried in this order, and the first plank type found in the bag is
		// tried last.
		List<class_1792> tries = new ArrayList<>(List.of(
				class_1802.field_8477, class_1802.field_8620, class_1802.field_20412));
		class_1792 planks = find(bag, "_planks");
		if (planks != null) {
			tries.add(planks);
		}
		for (class_1792 tool : tries) {
			List<class_1799> items = new ArrayList<>();
			for (int i = 0; i < 9; i++) {
				items.add(class_1799.field_8037);
			}
			boolean miner = ProfessionCompat.isMiner(villager.method_7231().comp_3521());
			boolean lumberjack = ProfessionCompat.isLumberjack(villager.method_7231().comp_3521());
			// Pickaxe for miners, axe for lumberjacks, otherwise a shovel.
			int[] pattern = miner ? new int[]{0, 1, 2} : lumberjack ? new int[]{0, 1, 3} : new int[]{1};
			for (int p : pattern) {
				items.set(p, new class_1799(tool));
			}
			// Slots 4 and 7 form the middle column below the head, with the grid indexed row by
			// row. For example, a miner's grid holds the material in 0, 1 and 2 and field_8600 in
			// 4 and 7.
			items.set(4, new class_1799(class_1802.field_8600));
			items.set(7, new class_1799(class_1802.field_8600));
			// With tool=true the result is kept out of the bag, and a result that
			// BrainWork.usableTool refuses counts as no match.
			class_1799 result = recipe(world, bag, 3, 3, items, true, villager);
			if (!result.method_7960()) {
				class_1799 held = villager.method_6047();
				if (!held.method_7960()) {
					// If the held item cannot fit back into the bag, the whole craft is dropped
					// and the real inventory is left as it was.
					if (!VillagerLogistics.canInsertAll(List.of(bag), List.of(held))) {
						return false;
					}
					VillagerLogistics.insertIntoInventory(bag, held.method_7972());
				}
				// Copies the bag back slot by slot and marks the inventory changed before
				// equipping the tool in slot field_6173.
				for (int i = 0; i < inventory.method_5439(); i++) {
					inventory.method_5447(i, bag.method_5438(i));
				}
				inventory.method_5431();
				villager.method_5673(class_1304.field_6173, result);
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the item of the first non-empty slot whose id ends with suffix, or null. Only one
	 * item type is returned even when several match.
	 */
	private static class_1792 find(class_1263 inventory, String suffix) {
		for (int i = 0; i < inventory.method_5439(); i++) {
			if (!inventory.method_5438(i).method_7960() && name(inventory.method_5438(i)).endsWith(suffix)) {
				return inventory.method_5438(i).method_7909();
			}
		}
		return null;
	}

	/**
	 * Adds up the stack sizes of every slot holding item.
	 */
	private static int count(class_1263 inventory, class_1792 item) {
		int count = 0;
		for (int i = 0; i < inventory.method_5439(); i++) {
			if (inventory.method_5438(i).method_31574(item)) {
				count += inventory.method_5438(i).method_7947();
			}
		}
		return count;
	}

	private static class_1799 recipe(class_3218 world, class_1277 inventory, int width, int height,
			List<class_1799> items, boolean tool, class_1646 villager) {
		// Counts one unit per non-empty grid cell for each item type; the inventory must hold at
		// least that many before any recipe lookup.
		Map<class_1792, Integer> needed = new HashMap<>();
		for (class_1799 item : items) {
			if (!item.method_7960()) {
				needed.merge(item.method_7909(), 1, Integer::sum);
			}
		}
		if (needed.entrySet().stream().anyMatch(entry -> count(inventory, entry.getKey()) < entry.getValue())) {
			return class_1799.field_8037;
		}
		// Builds a width by height input from items in row order and takes the server's matching
		// crafting recipe, if there is one.
		class_9694 input = class_9694.method_59986(width, height, items);
		Optional<class_8786<class_3955>> match = world.method_8503().method_3772()
				.method_8132(class_3956.field_17545, input, world);
		if (match.isEmpty()) {
			return class_1799.field_8037;
		}
		class_1799 result = match.get().comp_1933().method_8116(input, world.method_30349());
		if (result.method_7960() || (tool && !BrainWork.usableTool(result, villager))) {
			return class_1799.field_8037;
		}
		// Ingredients are taken from a fresh copy, slot by slot in order, so the caller's
		// inventory stays unchanged if the byproducts later do not fit.
		class_1277 simulated = new class_1277(inventory.method_5439());
		for (int i = 0; i < inventory.method_5439(); i++) {
			simulated.method_5447(i, inventory.method_5438(i).method_7972());
		}
		for (var entry : needed.entrySet()) {
			int remaining = entry.getValue();
			for (int i = 0; i < simulated.method_5439() && remaining > 0; i++) {
				if (simulated.method_5438(i).method_31574(entry.getKey())) {
					int count = Math.min(remaining, simulated.method_5438(i).method_7947());
					simulated.method_5438(i).method_7934(count);
					remaining -= count;
				}
			}
		}
		// Stores the recipe's leftover items, plus the result itself for intermediate crafts.
		// Empty stacks are removed first so that only real items are checked for space.
		List<class_1799> byproducts = new ArrayList<>(match.get().comp_1933().method_17704(input));
		if (!tool) {
			byproducts.add(result);
		}
		byproducts.removeIf(class_1799::method_7960);
		if (!VillagerLogistics.canInsertAll(List.of(simulated), byproducts)) {
			return class_1799.field_8037;
		}
		for (class_1799 byproduct : byproducts) {
			VillagerLogistics.insertIntoInventory(simulated, byproduct.method_7972());
		}
		// The caller's inventory receives the copy only after every byproduct has fit.
		for (int i = 0; i < inventory.method_5439(); i++) {
			inventory.method_5447(i, simulated.method_5438(i));
		}
		return result;
	}
}
