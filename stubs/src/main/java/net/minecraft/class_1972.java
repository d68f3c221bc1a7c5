// Stand-in for Minecraft's BiomeKeys: the keys of the vanilla biomes the mod tells apart.
package net.minecraft;

/**
 * Declares only fourteen biome keys; Minecraft's BiomeKeys also covers every other vanilla biome,
 * such as forests, oceans and Nether biomes.
 */
public final class class_1972 {
	public static final class_5321<class_1959> field_9451 = key("plains");
	public static final class_5321<class_1959> field_9424 = key("desert");
	public static final class_5321<class_1959> field_9415 = key("badlands");
	public static final class_5321<class_1959> field_9443 = key("eroded_badlands");
	public static final class_5321<class_1959> field_9449 = key("savanna");
	public static final class_5321<class_1959> field_9430 = key("savanna_plateau");
	public static final class_5321<class_1959> field_35114 = key("windswept_savanna");
	public static final class_5321<class_1959> field_35117 = key("snowy_plains");
	public static final class_5321<class_1959> field_9453 = key("ice_spikes");
	public static final class_5321<class_1959> field_9454 = key("snowy_taiga");
	public static final class_5321<class_1959> field_34471 = key("grove");
	public static final class_5321<class_1959> field_9420 = key("taiga");
	public static final class_5321<class_1959> field_35113 = key("old_growth_pine_taiga");
	public static final class_5321<class_1959> field_35119 = key("old_growth_spruce_taiga");

	private class_1972() {
	}

	private static class_5321<class_1959> key(String id) {
		return class_5321.method_29179(class_7924.field_41236, class_2960.method_60655("minecraft", id));
	}
}
