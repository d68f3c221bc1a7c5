// Stand-in for Minecraft's DimensionType: the vertical extent of a level.
package net.minecraft;

public record class_2874(int comp_652) {
}
