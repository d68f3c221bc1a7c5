// Stand-in for Minecraft's SingleStackRecipeInput: the one stack a furnace or stonecutter recipe takes.
package net.minecraft;

public record class_9696(class_1799 comp_2676) {
}
