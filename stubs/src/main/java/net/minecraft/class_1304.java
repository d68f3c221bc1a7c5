// Stand-in for Minecraft's EquipmentSlot: the hand and armour slots of a living entity.
package net.minecraft;

public enum class_1304 {
	field_6173,
	field_6171,
	field_6166,
	field_6172,
	field_6174,
	field_6169;

	public static final class_1304 MAINHAND = field_6173;
	public static final class_1304 OFFHAND = field_6171;
	public static final class_1304 FEET = field_6166;
	public static final class_1304 LEGS = field_6172;
	public static final class_1304 CHEST = field_6174;
	public static final class_1304 HEAD = field_6169;
}
