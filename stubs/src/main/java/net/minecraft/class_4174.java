// Stand-in for Minecraft's FoodComponent: the food component that makes an item edible.
package net.minecraft;

public record class_4174(int comp_2491, float comp_2492) {
}
