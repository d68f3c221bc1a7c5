// Stand-in for Minecraft's Arm: the right or left arm of a living entity.
package net.minecraft;

public enum class_1306 {
	field_6182,
	field_6183
}
