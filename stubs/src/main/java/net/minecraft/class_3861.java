// Stand-in for Minecraft's SmeltingRecipe: one input smelted into a result in a furnace.
package net.minecraft;

import it.unimi.dsi.fastutil.ints.IntList;

import java.util.List;

public class class_3861 implements class_1860<class_9696> {
	private final class_1856 ingredient;
	private final class_1799 result;
	private final int cookingTime;

	public class_3861(class_1856 ingredient, class_1799 result, int cookingTime) {
		this.ingredient = ingredient;
		this.result = result;
		this.cookingTime = cookingTime;
	}

	public int method_8167() {
		return cookingTime;
	}

	@Override
	public boolean method_8115(class_9696 input, class_1937 world) {
		return ingredient.method_8093(input.comp_2676());
	}

	public class_1799 method_59998(class_9696 input, class_7225.class_7874 registries) {
		return result.method_7972();
	}

	@Override
	public class_1799 method_8116(class_9696 input, class_7225.class_7874 registries) {
		return method_59998(input, registries);
	}

	@Override
	public class_9887 method_61671() {
		return new class_9887(List.of(ingredient), IntList.of(0));
	}

	@Override
	public class_3956<?> method_17716() {
		return class_3956.field_17546;
	}
}
