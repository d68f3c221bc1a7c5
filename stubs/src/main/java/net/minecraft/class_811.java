// Stand-in for Minecraft's ItemDisplayContext: where an item is shown.
package net.minecraft;

public enum class_811 {
	field_4320,
	field_4323
}
