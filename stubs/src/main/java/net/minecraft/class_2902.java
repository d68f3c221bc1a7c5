// Stand-in for Minecraft's Heightmap: the kinds of column top a level can be asked for.
package net.minecraft;

public class class_2902 {
	/** Stand-in for Heightmap.Type; on flat ground every kind gives the first air block above the top solid block. */
	public enum class_2903 {
		field_13203
	}
}
