// Stand-in for Minecraft's DataFixTypes (Mojang: DataFixTypes): which data fixer a saved file goes through; no fixing is done.
package net.minecraft;

public enum class_4284 {
	field_19212,
	field_45081,
	LEVEL,
	SAVED_DATA_MAP_DATA
}
