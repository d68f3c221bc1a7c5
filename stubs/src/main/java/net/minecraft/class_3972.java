// Stand-in for Minecraft's SingleStackRecipe: one input ingredient turned into a result.
package net.minecraft;

import it.unimi.dsi.fastutil.ints.IntList;

import java.util.List;

/**
 * One matching input yields a copy of the result; unlike the game's recipe, it keeps no group.
 */
public abstract class class_3972 implements class_1860<class_9696> {
	private final class_1856 ingredient;
	private final class_1799 result;

	protected class_3972(class_1856 ingredient, class_1799 result) {
		this.ingredient = ingredient;
		this.result = result;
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
}
