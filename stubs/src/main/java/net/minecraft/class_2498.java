// Stand-in for Minecraft's BlockSoundGroup: the sounds a block makes (not played here).
package net.minecraft;

public final class class_2498 {
	public static final class_2498 field_11547 = new class_2498();

	private class_2498() {
	}
}
