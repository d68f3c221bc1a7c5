// Stand-in for Minecraft's RegistryKeys (Mojang: Registries): the keys of the registries.
package net.minecraft;

public final class class_7924 {
	public static final class_5321<class_2378<class_2248>> field_41254 = key("block");
	public static final class_5321<class_2378<class_1792>> field_41197 = key("item");
	public static final class_5321<class_2378<class_1299<?>>> field_41266 = key("entity_type");
	public static final class_5321<class_2378<class_4158>> field_41212 = key("point_of_interest_type");
	public static final class_5321<class_2378<class_3852>> field_41234 = key("villager_profession");
	/**
	 * The item group registry's id is item_group here, while Minecraft names it creative_mode_tab.
	 */
	public static final class_5321<class_2378<class_1761>> field_44688 = key("item_group");
	public static final class_5321<class_2378<class_1291>> field_41208 = key("mob_effect");
	public static final class_5321<class_2378<class_2591<?>>> field_41255 = key("block_entity_type");
	public static final class_5321<class_2378<class_1887>> field_41265 = key("enchantment");
	public static final class_5321<class_2378<class_3195>> field_41246 = key("worldgen/structure");
	public static final class_5321<class_2378<class_1959>> field_41236 = key("worldgen/biome");

	private class_7924() {
	}

	private static <T> class_5321<class_2378<T>> key(String id) {
		return class_5321.method_29180(class_2960.method_60655("minecraft", id));
	}
}
