// Stand-in for Minecraft's BlockEntityType: the registered type of a block entity; the blocks themselves create their block entities.
package net.minecraft;

public final class class_2591<T extends class_2586> {
	public static final class_2591<class_2595> field_11914 = register("chest");
	public static final class_2591<class_3719> field_16411 = register("barrel");
	public static final class_2591<class_2636> field_11889 = register("mob_spawner");

	private static <T extends class_2586> class_2591<T> register(String id) {
		return class_2378.method_10230(class_7923.field_41181, class_2960.method_60655("minecraft", id), new class_2591<>());
	}
}
