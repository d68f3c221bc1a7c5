// Stand-in for Minecraft's ShapelessRecipe: a crafting recipe whose ingredients may lie anywhere in the grid.
package net.minecraft;

import it.unimi.dsi.fastutil.ints.IntArrayList;

import java.util.ArrayList;
import java.util.List;

/**
 * Matches by backtracking each non-empty stack onto a distinct ingredient, instead of through the
 * input's recipe matcher as Minecraft's shapeless recipe does.
 */
public class class_1867 implements class_3955 {
	private final List<class_1856> ingredients;
	private final class_1799 result;

	public class_1867(List<class_1856> ingredients, class_1799 result) {
		this.ingredients = List.copyOf(ingredients);
		this.result = result;
	}

	@Override
	public boolean method_8115(class_9694 input, class_1937 world) {
		List<class_1799> stacks = input.stacks().stream().filter(stack -> !stack.method_7960()).toList();
		return stacks.size() == ingredients.size() && assign(stacks, 0, new ArrayList<>(ingredients));
	}

	private static boolean assign(List<class_1799> stacks, int index, List<class_1856> left) {
		if (index == stacks.size()) {
			return true;
		}
		for (int i = 0; i < left.size(); i++) {
			class_1856 ingredient = left.get(i);
			if (ingredient.method_8093(stacks.get(index))) {
				left.remove(i);
				if (assign(stacks, index + 1, left)) {
					return true;
				}
				left.add(i, ingredient);
			}
		}
		return false;
	}

	public class_1799 method_17729(class_9694 input, class_7225.class_7874 registries) {
		return result.method_7972();
	}

	@Override
	public class_1799 method_8116(class_9694 input, class_7225.class_7874 registries) {
		return method_17729(input, registries);
	}

	@Override
	public class_9887 method_61671() {
		IntArrayList slots = new IntArrayList();
		for (int i = 0; i < ingredients.size(); i++) {
			slots.add(i);
		}
		return new class_9887(ingredients, slots);
	}
}
