// Stand-in for Minecraft's DamageTypeTags: tags of damage types, with the vanilla members of the ones the mod checks.
package net.minecraft;

import java.util.Map;
import java.util.Set;

public final class class_8103 {
	public static final class_6862<class_8110> field_42246 = tag("is_fire");
	public static final class_6862<class_8110> field_42253 = tag("is_projectile");
	private static final Map<class_6862<class_8110>, Set<String>> MEMBERS = Map.of(
			field_42246, Set.of("in_fire", "on_fire", "lava", "hot_floor", "fireball", "unattributed_fireball", "campfire"),
			field_42253, Set.of("arrow", "trident", "mob_projectile", "fireball", "wither_skull", "wind_charge"));

	private class_8103() {
	}

	/**
	 * This matches on the id's path alone, so any namespace's arrow counts as a projectile, unlike
	 * Minecraft.
	 */
	static boolean contains(class_6862<class_8110> tag, class_5321<class_8110> type) {
		return MEMBERS.getOrDefault(tag, Set.of()).contains(type.method_29177().method_12832());
	}

	private static class_6862<class_8110> tag(String name) {
		return class_6862.method_40092(class_8111.REGISTRY, class_2960.method_60655("minecraft", name));
	}
}
