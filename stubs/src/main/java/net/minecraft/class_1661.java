// Stand-in for Minecraft's PlayerInventory (Mojang: Inventory): 36 main slots, 4 armour slots and the off hand.
package net.minecraft;

import java.util.Arrays;

public class class_1661 {
	private final class_1799[] stacks = new class_1799[41];

	public class_1661() {
		Arrays.fill(stacks, class_1799.field_8037);
	}

	public int method_5439() {
		return stacks.length;
	}

	public class_1799 method_5438(int slot) {
		return stacks[slot];
	}

	public void method_5447(int slot, class_1799 stack) {
		stacks[slot] = stack;
	}

	/** Takes up to count items out of the slot and returns them. */
	public class_1799 method_5434(int slot, int count) {
		class_1799 stack = stacks[slot];
		if (stack.method_7960() || count <= 0) {
			return class_1799.field_8037;
		}
		class_1799 taken = stack.method_7971(count);
		if (stack.method_7960()) {
			stacks[slot] = class_1799.field_8037;
		}
		return taken;
	}

	/** Merges the stack into the main slots, shrinking it by what fits; true when all of it fitted. */
	public boolean method_7394(class_1799 stack) {
		// Unlike Minecraft, the held and off-hand stacks are not tried first.
		for (int slot = 0; slot < 36 && !stack.method_7960(); slot++) {
			class_1799 present = stacks[slot];
			if (!present.method_7960() && class_1799.method_31577(present, stack)) {
				int moved = Math.min(stack.method_7947(), present.method_7914() - present.method_7947());
				present.method_7933(moved);
				stack.method_7934(moved);
			}
		}
		for (int slot = 0; slot < 36 && !stack.method_7960(); slot++) {
			if (stacks[slot].method_7960()) {
				stacks[slot] = stack.method_7971(Math.min(stack.method_7947(), stack.method_7914()));
			}
		}
		return stack.method_7960();
	}
}
