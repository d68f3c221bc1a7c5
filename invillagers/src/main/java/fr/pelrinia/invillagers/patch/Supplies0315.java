/*
 * Moves construction materials from village storage into the inventories carried by villagers, and
 * turns villager inventories into storage nodes or dropped items. load copies every storage and
 * villager inventory, asks VillageConstructionMaterials to craft whatever storage lacks, transfers
 * the missing amounts, and rejects the transfer if storage would fall below half of any item it
 * held. Item lookups go through the built-in item registry, and ids are cached in ITEMS on first
 * use. Every container and stack call is reflective, and Growth0315.n chooses the member spelling.
 */
package fr.pelrinia.invillagers.patch;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class Supplies0315 {
	/**
	 * Maps an item id string to its registry entry. It is filled all at once on the first item
	 * call and is never refreshed afterwards.
	 */
	static final Map<String, Object> ITEMS = new HashMap<>();

	static Object registry() {
		return War0310.field(Faction037.type(Growth0315.n("net.minecraft.core.registries.BuiltInRegistries", "net.minecraft.class_7923")), Growth0315.n("ITEM", "field_41178"));
	}

	public static String itemId(Object stack) {
		return Growth0315.c(registry(), Growth0315.n("getKey", "method_10221"), stack).toString();
	}

	public static Object item(String id) {
		// An empty map triggers the fill, so the registry is scanned only once unless it yielded
		// no entries.
		if (ITEMS.isEmpty()) for (Object value : (Iterable<?>) registry()) ITEMS.put(itemId(value), value);
		Object value = ITEMS.get(id);
		if (value == null) throw new IllegalArgumentException("Unknown item " + id);
		return value;
	}

	static int size(Object container) { return (int) Growth0315.c(container, Growth0315.n("getContainerSize", "method_5439")); }
	static Object get(Object container, int slot) { return Growth0315.c(container, Growth0315.n("getItem", "method_5438"), slot); }
	static void set(Object container, int slot, Object stack) { Growth0315.c(container, Growth0315.n("setItem", "method_5447"), slot, stack); }
	static Object copy(Object stack) { return Growth0315.c(stack, Growth0315.n("copy", "method_7972")); }
	static int count(Object stack) { return (int) Growth0315.c(stack, Growth0315.n("getCount", "method_7947")); }
	static Object stack(String id, int count) { return Work0311.make(Work0311.type("stack"), item(id), count); }

	static Object cloneInventory(Object inventory) {
		// Builds a same-size container holding copies of each stack, so changes to the snapshot do
		// not reach the source inventory.
		Object snapshot = Work0311.make(Faction037.type(Growth0315.n("net.minecraft.world.SimpleContainer", "net.minecraft.class_1277")), size(inventory));
		for (int i = 0; i < size(inventory); i++) set(snapshot, i, copy(get(inventory, i)));
		return snapshot;
	}

	public static Map<String, Integer> contents(Collection<?> inventories) {
		Map<String, Integer> total = new HashMap<>();
		for (Object inventory : inventories) for (int i = 0; i < size(inventory); i++) {
			Object stack = get(inventory, i);
			// Sums counts per item id across all inventories and skips empty slots; for example,
			// two slots holding 10 and 5 of one item give that item 15.
			if (count(stack) > 0) total.merge(itemId(Growth0315.c(stack, Growth0315.n("getItem", "method_7909"))), count(stack), Integer::sum);
		}
		return total;
	}

	/**
	 * Wraps an inventory as a storage node at pos, using the first StorageCategory constant as its
	 * category.
	 */
	static Object node(Object pos, Object inventory) { return Work0311.make(Faction037.type("fr.pelrinia.invillagers.patch.FortifiedVillageLogisticsSystem$StorageNode"), pos, inventory, Faction037.type("fr.pelrinia.invillagers.patch.FortifiedVillageLogisticsSystem$StorageCategory").getEnumConstants()[0]); }

	/**
	 * Feeds the stack through the inventories in list order, passing on whatever each one leaves
	 * over; this returns true once the leftover count reaches 0.
	 */
	static boolean insert(List<?> inventories, Object stack) {
		Object left = stack;
		for (Object inventory : inventories) {
			left = Growth0315.c(Faction037.type("fr.pelrinia.invillagers.logic.VillagerLogistics"), "insertIntoInventory", inventory, left);
			if (count(left) == 0) return true;
		}
		return false;
	}

	// Works on copies of every inventory and only writes them back once the whole transfer succeeded.
	public static boolean load(Object village, List<?> storages, List<?> villagers, Map<String, Integer> required) {
		List<Object> live = new ArrayList<>();
		List<Object> original = new ArrayList<>();
		List<Object> snapshots = new ArrayList<>();
		List<Object> carried = new ArrayList<>();
		List<Object> nodes = new ArrayList<>();
		Set<Object> seen = Collections.newSetFromMap(new IdentityHashMap<>());
		for (Object storage : storages) {
			Object inventory = Growth0315.c(storage, "inventory");
			// Repeated storage inventories are counted once, but a villager inventory already seen
			// aborts the whole load.
			if (!seen.add(inventory)) continue;
			live.add(inventory);
			Object copy = cloneInventory(inventory);
			original.add(inventory);
			snapshots.add(copy);
			nodes.add(node(Growth0315.c(storage, "pos"), copy));
		}
		for (Object villager : villagers) {
			Object inventory = Growth0315.c(villager, "invillagers$getInventory");
			if (!seen.add(inventory)) return false;
			Object copy = cloneInventory(inventory);
			original.add(inventory);
			snapshots.add(copy);
			carried.add(copy);
		}
		if (carried.isEmpty()) return false;
		Map<String, Integer> before = contents(live);
		Map<String, Integer> after;
		// Crafting and withdrawals act on the snapshot copies held by the nodes, not on live
		// storage.
		List<Object> storageInventories = nodes.stream().map(value -> Growth0315.c(value, "inventory")).toList();
		for (Map.Entry<String, Integer> need : MigrationRules0315.missing(required, contents(carried)).entrySet()) {
			int remaining = need.getValue();
			int attempts = 0;
			// Crafts until the copies hold at least the remaining amount, giving up after 64
			// attempts or the first failed craft.
			while ((int) contents(storageInventories).getOrDefault(need.getKey(), 0) < remaining) {
				if (++attempts > 64 || !(boolean) Growth0315.mod("VillageConstructionMaterials", "craft", village, nodes, item(need.getKey()))) return false;
			}
			// Withdraws slot by slot, moving at most what is still needed from each stack, then
			// shrinks the source only after the whole portion was inserted.
			for (Object inventory : storageInventories) for (int i = 0; i < size(inventory) && remaining > 0; i++) {
				Object stack = get(inventory, i);
				if (count(stack) == 0 || !itemId(Growth0315.c(stack, Growth0315.n("getItem", "method_7909"))).equals(need.getKey())) continue;
				int moved = Math.min(remaining, count(stack));
				Object copy = copy(stack);
				Growth0315.c(copy, Growth0315.n("setCount", "method_7939"), moved);
				if (!insert(carried, copy)) return false;
				Growth0315.c(stack, Growth0315.n("shrink", "method_7934"), moved);
				remaining -= moved;
			}
			if (remaining != 0) return false;
		}
		after = contents(storageInventories);
		// Storage has to keep at least half of every item it held before.
		for (Map.Entry<String, Integer> entry : before.entrySet()) {
			// Rounds half upward, so 5 items before require at least 3 after and 1 item requires
			// 1.
			if ((int) after.getOrDefault(entry.getKey(), 0) < (entry.getValue() + 1) / 2) return false;
		}
		// Success is the only point where live inventories are overwritten, slot by slot, from
		// their copies.
		for (int i = 0; i < original.size(); i++) {
			for (int slot = 0; slot < size(original.get(i)); slot++) set(original.get(i), slot, copy(get(snapshots.get(i), slot)));
		}
		return true;
	}

	public static List<?> carried(List<?> villagers) {
		List<Object> result = new ArrayList<>();
		for (Object villager : villagers) {
			// Unlike load, these nodes wrap each villager's live inventory directly, not a copy.
			result.add(node(Growth0315.c(villager, Work0311.name("blockPos")), Growth0315.c(villager, "invillagers$getInventory")));
		}
		return result;
	}

	public static void drop(Object world, Object villager) {
		Object inventory = Growth0315.c(villager, "invillagers$getInventory");
		Object pos = Growth0315.c(villager, Work0311.name("blockPos"));
		for (int i = 0; i < size(inventory); i++) {
			Object stack = get(inventory, i);
			if (count(stack) == 0) continue;
			Object entity = Work0311.make(Faction037.type(Growth0315.n("net.minecraft.world.entity.item.ItemEntity", "net.minecraft.class_1542")), world, Work0311.coord(pos, 0) + 0.5, Work0311.coord(pos, 1) + 0.5, Work0311.coord(pos, 2) + 0.5, copy(stack));
			// A slot is emptied only when the world accepts the spawned entity, so a rejected
			// spawn keeps the item in the inventory.
			if ((boolean) Growth0315.c(world, Growth0315.n("addFreshEntity", "method_8649"), entity)) set(inventory, i, stack("minecraft:air", 0));
		}
	}
}
