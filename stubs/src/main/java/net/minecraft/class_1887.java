// Stand-in for Minecraft's Enchantment: one entry of the enchantment registry (its effects are not modelled).
package net.minecraft;

public final class class_1887 {
	class_1887() {
	}
}
