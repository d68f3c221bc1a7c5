// Stand-in for Minecraft's ToolMaterial: the tier of a tool (its stats are not modelled).
package net.minecraft;

public record class_9886(int durability) {
}
