// Stand-in for Minecraft's ShapedRecipe: a crafting pattern of width × height slots (mirrored patterns match too).
package net.minecraft;

import it.unimi.dsi.fastutil.ints.IntArrayList;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * Carries only size, slots and result; Minecraft's shaped recipe also has a group, a category and
 * a notification flag, and skips the mirrored check for symmetrical patterns.
 */
public class class_1869 implements class_3955 {
	private final int width;
	private final int height;
	private final List<Optional<class_1856>> ingredients;
	private final class_1799 result;

	public class_1869(int width, int height, List<Optional<class_1856>> ingredients, class_1799 result) {
		this.width = width;
		this.height = height;
		this.ingredients = List.copyOf(ingredients);
		this.result = result;
	}

	public int method_8150() {
		return width;
	}

	public int method_8158() {
		return height;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public List<Optional<class_1856>> getIngredients() {
		return ingredients;
	}

	@Override
	public boolean method_8115(class_9694 input, class_1937 world) {
		return input.width() == width && input.height() == height && (matches(input, false) || matches(input, true));
	}

	private boolean matches(class_9694 input, boolean mirrored) {
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				Optional<class_1856> ingredient = ingredients.get((mirrored ? width - 1 - x : x) + y * width);
				class_1799 stack = input.stacks().get(x + y * width);
				if (ingredient.isPresent() ? !ingredient.get().method_8093(stack) : !stack.method_7960()) {
					return false;
				}
			}
		}
		return true;
	}

	public class_1799 method_17727(class_9694 input, class_7225.class_7874 registries) {
		return result.method_7972();
	}

	@Override
	public class_1799 method_8116(class_9694 input, class_7225.class_7874 registries) {
		return method_17727(input, registries);
	}

	@Override
	public class_9887 method_61671() {
		List<class_1856> present = new ArrayList<>();
		IntArrayList slots = new IntArrayList();
		for (Optional<class_1856> ingredient : ingredients) {
			slots.add(ingredient.isPresent() ? present.size() : -1);
			ingredient.ifPresent(present::add);
		}
		return new class_9887(present, slots);
	}
}
