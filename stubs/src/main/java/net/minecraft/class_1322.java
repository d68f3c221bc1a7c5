// Stand-in for Minecraft's EntityAttributeModifier (Mojang: AttributeModifier): an id'd change to an attribute's value.
package net.minecraft;

public record class_1322(class_2960 id, double value, class_1323 operation) {
	public enum class_1323 {
		field_6328,
		field_6331
	}
}
