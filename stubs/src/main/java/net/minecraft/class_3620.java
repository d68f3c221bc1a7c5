// Stand-in for Minecraft's MapColor: the colour a block shows on maps (not drawn here).
package net.minecraft;

public final class class_3620 {
	public static final class_3620 field_15996 = new class_3620();
	public static final class_3620 field_15977 = new class_3620();
	public static final class_3620 field_16017 = new class_3620();

	private class_3620() {
	}
}
