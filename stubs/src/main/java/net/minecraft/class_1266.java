// Stand-in for Minecraft's LocalDifficulty (Mojang: DifficultyInstance): the difficulty at a place; plain here.
package net.minecraft;

public class class_1266 {
}
