// Stand-in for Minecraft's StatusEffects (Mojang: MobEffects): the vanilla effects the mod gives, reads or clears.
package net.minecraft;

public final class class_1294 {
	public static final class_6880<class_1291> field_5904 = register("speed", class_4081.field_18271);
	public static final class_6880<class_1291> field_5909 = register("slowness", class_4081.field_18272);
	public static final class_6880<class_1291> field_5917 = register("haste", class_4081.field_18271);
	public static final class_6880<class_1291> field_5916 = register("nausea", class_4081.field_18272);
	public static final class_6880<class_1291> field_5924 = register("regeneration", class_4081.field_18271);
	public static final class_6880<class_1291> field_5907 = register("resistance", class_4081.field_18271);
	public static final class_6880<class_1291> field_5919 = register("blindness", class_4081.field_18272);
	public static final class_6880<class_1291> field_5903 = register("hunger", class_4081.field_18272);
	public static final class_6880<class_1291> field_5911 = register("weakness", class_4081.field_18272);
	public static final class_6880<class_1291> field_5899 = register("poison", class_4081.field_18272);
	public static final class_6880<class_1291> field_5920 = register("wither", class_4081.field_18272);
	public static final class_6880<class_1291> field_18980 = register("hero_of_the_village", class_4081.field_18271);

	private class_1294() {
	}

	private static class_6880<class_1291> register(String name, class_4081 category) {
		// In this stub every effect gets color 0 and no attribute modifiers. In Minecraft each
		// effect has its own color, and speed and slowness change movement speed.
		return class_2378.method_47985(class_7923.field_41174, class_2960.method_60655("minecraft", name), new class_1291(category, 0));
	}
}
