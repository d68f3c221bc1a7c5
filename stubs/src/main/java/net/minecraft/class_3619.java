// Stand-in for Minecraft's PistonBehavior: what a piston does to a block.
package net.minecraft;

public enum class_3619 {
	field_15974,
	field_15971
}
