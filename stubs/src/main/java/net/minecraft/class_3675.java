// Stand-in for Minecraft's InputUtil: the kinds of input a key binding reads.
package net.minecraft;

public final class class_3675 {
	private class_3675() {
	}

	/** Stand-in for InputUtil.Type: keyboard key or mouse button. */
	public enum class_307 {
		field_1668,
		field_1672
	}
}
