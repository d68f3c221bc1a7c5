// Stand-in for Minecraft's UnbreakableComponent: marks an item that takes no damage.
package net.minecraft;

public record class_9300(boolean comp_2417) {
}
