// Stand-in for Minecraft's Inventories: helpers on a list of stacks, and saving it in a block entity's data.
package net.minecraft;

public final class class_1262 {
	private class_1262() {
	}

	public static class_1799 method_5430(java.util.List<class_1799> stacks, int slot, int amount) {
		return slot >= 0 && slot < stacks.size() && !stacks.get(slot).method_7960() && amount > 0 ? stacks.get(slot).method_7971(amount) : class_1799.field_8037;
	}

	public static class_1799 method_5428(java.util.List<class_1799> stacks, int slot) {
		return slot >= 0 && slot < stacks.size() ? stacks.set(slot, class_1799.field_8037) : class_1799.field_8037;
	}

	/** Writes each non-empty stack under its slot number, through the item stack codec. */
	public static void method_5426(class_11372 view, class_2371<class_1799> stacks) {
		// Unlike the game's Items list with Slot bytes, each slot is its own key here.
		class_2487 nbt = ((class_11362) view).method_71475();
		for (int slot = 0; slot < stacks.size(); slot++) {
			if (!stacks.get(slot).method_7960()) {
				nbt.method_10566(String.valueOf(slot), class_1799.field_24671.encodeStart(class_2509.field_11560, stacks.get(slot)).getOrThrow());
			}
		}
	}

	/** Reads the slots written by method_5426; slots absent from the data are left as they are. */
	public static void method_5429(class_11368 view, class_2371<class_1799> stacks) {
		class_2487 nbt = ((class_11352) view).nbt();
		for (String key : nbt.method_10541()) {
			int slot = Integer.parseInt(key);
			if (slot >= 0 && slot < stacks.size()) {
				stacks.set(slot, class_1799.field_24671.parse(class_2509.field_11560, nbt.method_10580(key)).getOrThrow());
			}
		}
	}
}
