/*
 * Helpers for turning logs into dark oak and for counting restocking owners, written against the
 * Inventory interface and plain functions so they need no game stack type.
 */
package fr.pelrinia.invillagers.patch;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

public final class WoodConversionPlan {
	private WoodConversionPlan() { }

	public static boolean recognizedLog(boolean froagistry, boolean vanillaFamily, String item) {
		// && binds tighter than ||, so froagistry alone accepts any item; otherwise vanillaFamily
		// must be set and the id must end in _log, _wood, _stem or _hyphae.
		return froagistry || vanillaFamily && (item.endsWith("_log") || item.endsWith("_wood")
				|| item.endsWith("_stem") || item.endsWith("_hyphae"));
	}

	public static boolean darkOakDemand(String item) {
		return item.startsWith("minecraft:dark_oak_") || item.startsWith("minecraft:stripped_dark_oak_");
	}

	/** Moves one converted log into a slot with room, otherwise converts the whole stack in place. */
	public static <S> boolean convertOne(Inventory<S> inventory) {
		for (int i = 0; i < inventory.size(); i++) {
			S stack = inventory.get(i);
			if (!inventory.convertible(stack)) continue;
			int count = inventory.count(stack);
			S converted = inventory.darkOak(stack, 1);
			// Only the first convertible slot is changed per call. Example: 5 logs in slot 0 and a
			// dark oak stack with room in slot 3 leave 4 logs and add one to slot 3; a single log,
			// or no room anywhere, converts the whole stack.
			if (count > 1) {
				for (int target = 0; target < inventory.size(); target++) {
					if (target == i) continue;
					S targetStack = inventory.get(target);
					if (inventory.room(targetStack, converted) > 0) {
						inventory.set(i, inventory.withCount(stack, count - 1));
						inventory.set(target, inventory.withCount(converted, inventory.count(targetStack) + 1));
						return true;
					}
				}
			}
			inventory.set(i, inventory.darkOak(stack, count));
			return true;
		}
		return false;
	}

	/** Counts the distinct owners that have at least one matching entry. */
	public static <T, K> int visitRequests(Iterable<T> entries, Function<T, K> owner,
			Predicate<T> restocking) {
		Set<K> owners = new HashSet<>();
		for (T entry : entries) {
			K key = owner.apply(entry);
			// owner is applied to every entry, but restocking is tested only until that owner has
			// been counted.
			if (!owners.contains(key) && restocking.test(entry)) owners.add(key);
		}
		return owners.size();
	}

	/**
	 * The operations convertOne needs on a slot-indexed inventory of stacks of type S.
	 */
	public interface Inventory<S> {
		int size();
		S get(int slot);
		void set(int slot, S stack);
		boolean convertible(S stack);
		int count(S stack);
		S darkOak(S source, int count);
		S withCount(S source, int count);
		int room(S target, S source);
	}
}
