// Stand-in for Minecraft's Enchantments: keys of the vanilla enchantments the mod applies; loading it fills the enchantment registry.
package net.minecraft;

public final class class_1893 {
	public static final class_5321<class_1887> field_9101 = register("mending");
	public static final class_5321<class_1887> field_9103 = register("power");
	public static final class_5321<class_1887> field_9111 = register("protection");
	public static final class_5321<class_1887> field_9118 = register("sharpness");
	public static final class_5321<class_1887> field_9119 = register("unbreaking");
	public static final class_5321<class_1887> field_9131 = register("efficiency");

	private class_1893() {
	}

	private static class_5321<class_1887> register(String path) {
		class_2960 id = class_2960.method_60655("minecraft", path);
		class_2378.method_10230(class_2378.byKey(class_7924.field_41265), id, new class_1887());
		return class_5321.method_29179(class_7924.field_41265, id);
	}
}
