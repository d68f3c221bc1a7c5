// Stand-in for Minecraft's Structure (worldgen): the flat world generates none.
package net.minecraft;

public class class_3195 {
}
