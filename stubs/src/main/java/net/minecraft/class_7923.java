// Stand-in for Minecraft's Registries (Mojang: BuiltInRegistries): the static registries, filled by registration.
package net.minecraft;

/**
 * Each registry fills itself from the named class on its first lookup, not at game bootstrap as in
 * Minecraft.
 */
public final class class_7923 {
	public static final class_2378<class_2248> field_41175 = new class_2378<>(class_7924.field_41254, "net.minecraft.class_2246");
	public static final class_2378<class_1792> field_41178 = new class_2378<>(class_7924.field_41197, "net.minecraft.class_1802");
	public static final class_2378<class_1299<?>> field_41177 = new class_2378<>(class_7924.field_41266, "net.minecraft.class_1299");
	public static final class_2378<class_4158> field_41128 = new class_2378<>(class_7924.field_41212, "net.minecraft.class_7477");
	public static final class_2378<class_3852> field_41195 = new class_2378<>(class_7924.field_41234, "net.minecraft.class_3852");
	public static final class_2378<class_1761> field_44687 = new class_2378<>(class_7924.field_44688, null);
	public static final class_2378<class_1291> field_41174 = new class_2378<>(class_7924.field_41208, "net.minecraft.class_1294");
	public static final class_2378<class_2591<?>> field_41181 = new class_2378<>(class_7924.field_41255, "net.minecraft.class_2591");
	public static final class_2378<class_2248> BLOCK = field_41175;
	public static final class_2378<class_1792> ITEM = field_41178;
	public static final class_2378<class_2591<?>> BLOCK_ENTITY_TYPE = field_41181;

	private class_7923() {
	}
}
