// Stand-in for Minecraft's IngredientPlacement: a recipe's distinct ingredients and, per grid slot, which one goes there (-1 for none).
package net.minecraft;

import it.unimi.dsi.fastutil.ints.IntList;

import java.util.List;

public final class class_9887 {
	private final List<class_1856> ingredients;
	private final IntList slots;

	class_9887(List<class_1856> ingredients, IntList slots) {
		this.ingredients = List.copyOf(ingredients);
		this.slots = slots;
	}

	public List<class_1856> method_64675() {
		return ingredients;
	}

	public List<class_1856> ingredients() {
		return ingredients;
	}

	public IntList method_65800() {
		return slots;
	}

	public boolean method_61687() {
		return ingredients.isEmpty();
	}
}
