// Stand-in for Minecraft's UseAction: the animation of an item held in use.
package net.minecraft;

public enum class_1839 {
	field_8952,
	field_8946
}
