// Stand-in for Minecraft's RecipeType: the kind of station a recipe belongs to.
package net.minecraft;

public final class class_3956<T extends class_1860<?>> {
	public static final class_3956<class_3955> field_17545 = new class_3956<>("crafting");
	public static final class_3956<class_3861> field_17546 = new class_3956<>("smelting");
	public static final class_3956<class_3975> field_17641 = new class_3956<>("stonecutting");
	private final String id;

	private class_3956(String id) {
		this.id = id;
	}

	@Override
	public String toString() {
		return "minecraft:" + id;
	}
}
