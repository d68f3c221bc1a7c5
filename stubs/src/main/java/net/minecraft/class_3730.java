// Stand-in for Minecraft's SpawnReason (Mojang: EntitySpawnReason): why an entity was created.
package net.minecraft;

public enum class_3730 {
	field_16459,
	SPAWN_EGG,
	field_16466,
	field_16467,
	field_16468,
	field_16469,
	field_16471,
	field_16474;

	public static final class_3730 STRUCTURE = field_16474;
	/** Named as the game names it, since mods compare reason.name() with "SPAWN_EGG". */
	public static final class_3730 field_16465 = SPAWN_EGG;
}
