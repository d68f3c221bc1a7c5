// Stand-in for Minecraft's DamageTypes: keys of the vanilla damage types the mod and the stand-in use.
package net.minecraft;

public final class class_8111 {
	static final class_5321<class_2378<class_8110>> REGISTRY = class_5321.method_29180(class_2960.method_60655("minecraft", "damage_type"));
	public static final class_5321<class_8110> field_42349 = key("magic");
	public static final class_5321<class_8110> field_42329 = key("indirect_magic");
	public static final class_5321<class_8110> field_42350 = key("wither");
	public static final class_5321<class_8110> field_42351 = key("dragon_breath");
	public static final class_5321<class_8110> field_42333 = key("thorns");
	/**
	 * These three keys are package-private here, while every key in Minecraft's DamageTypes is
	 * public.
	 */
	static final class_5321<class_8110> GENERIC = key("generic");
	static final class_5321<class_8110> MOB_ATTACK = key("mob_attack");
	static final class_5321<class_8110> PLAYER_ATTACK = key("player");

	private class_8111() {
	}

	private static class_5321<class_8110> key(String name) {
		return class_5321.method_29179(REGISTRY, class_2960.method_60655("minecraft", name));
	}
}
