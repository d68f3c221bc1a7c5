// Stand-in for Minecraft's Biome: only its registry keys are used; the flat world carries no biome data.
package net.minecraft;

public class class_1959 {
}
