// Stand-in for Minecraft's EntityAttributes (Mojang: Attributes): the vanilla attributes the mod reads and sets.
package net.minecraft;

import java.util.Optional;

/**
 * These holders are added to no registry, unlike Minecraft, which registers each attribute in the
 * attribute registry.
 */
public final class class_5134 {
	private static final class_5321<class_2378<class_1320>> REGISTRY = class_5321.method_29180(class_2960.method_60655("minecraft", "attribute"));
	public static final class_6880<class_1320> field_23716 = register("max_health", 20.0);
	public static final class_6880<class_1320> field_23717 = register("follow_range", 32.0);
	public static final class_6880<class_1320> field_23718 = register("knockback_resistance", 0.0);
	public static final class_6880<class_1320> field_23719 = register("movement_speed", 0.7);
	public static final class_6880<class_1320> field_23721 = register("attack_damage", 2.0);
	public static final class_6880<class_1320> field_23724 = register("armor", 0.0);
	public static final class_6880<class_1320> field_23725 = register("armor_toughness", 0.0);

	private class_5134() {
	}

	private static class_6880<class_1320> register(String name, double defaultValue) {
		class_5321<class_1320> key = class_5321.method_29179(REGISTRY, class_2960.method_60655("minecraft", name));
		class_1320 attribute = new class_1320("attribute.name." + name, defaultValue);
		return new class_6880<>() {
			@Override
			public class_1320 comp_349() {
				return attribute;
			}

			@Override
			public Optional<class_5321<class_1320>> method_40230() {
				return Optional.of(key);
			}
		};
	}
}
