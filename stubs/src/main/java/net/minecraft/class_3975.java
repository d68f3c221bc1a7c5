// Stand-in for Minecraft's StonecuttingRecipe: one input cut into a result on a stonecutter.
package net.minecraft;

public class class_3975 extends class_3972 {
	public class_3975(class_1856 ingredient, class_1799 result) {
		super(ingredient, result);
	}

	@Override
	public class_3956<?> method_17716() {
		return class_3956.field_17641;
	}
}
