// Stand-in for Minecraft's SmeltingRecipe: one input smelted into a result in a furnace.
package net.minecraft;

public class class_3861 extends class_3972 {
	private final int cookingTime;

	public class_3861(class_1856 ingredient, class_1799 result, int cookingTime) {
		super(ingredient, result);
		this.cookingTime = cookingTime;
	}

	public int method_8167() {
		return cookingTime;
	}

	@Override
	public class_3956<?> method_17716() {
		return class_3956.field_17546;
	}
}
