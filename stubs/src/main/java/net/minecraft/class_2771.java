// Stand-in for Minecraft's SlabType: a slab in the top or bottom half, or a double slab.
package net.minecraft;

public enum class_2771 {
	field_12679("top"),
	field_12681("bottom"),
	field_12682("double");

	private final String name;

	class_2771(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}
