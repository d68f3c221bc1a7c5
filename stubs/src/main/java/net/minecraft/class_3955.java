// Stand-in for Minecraft's CraftingRecipe: a recipe of the crafting grid, which leaves each item's recipe remainder behind.
package net.minecraft;

public interface class_3955 extends class_1860<class_9694> {
	default class_2371<class_1799> method_17704(class_9694 input) {
		class_2371<class_1799> remainders = class_2371.method_10213(input.stacks().size(), class_1799.field_8037);
		for (int slot = 0; slot < remainders.size(); slot++) {
			remainders.set(slot, input.stacks().get(slot).method_7909().method_7858());
		}
		return remainders;
	}

	default class_2371<class_1799> getRemainingItems(class_9694 input) {
		return method_17704(input);
	}

	@Override
	default class_3956<?> method_17716() {
		return class_3956.field_17545;
	}
}
