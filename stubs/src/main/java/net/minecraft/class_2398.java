// Stand-in for Minecraft's ParticleTypes: the vanilla particles the mod shows.
package net.minecraft;

public final class class_2398 {
	public static final class_2400 field_11211 = new class_2400();
	public static final class_2400 field_17741 = new class_2400();

	private class_2398() {
	}
}
