// Stand-in for Minecraft's ServerChunkManager: every chunk inside the world border counts as loaded.
package net.minecraft;

public class class_3215 {
	private final class_3218 world;

	class_3215(class_3218 world) {
		this.world = world;
	}

	/** The chunk at these chunk coordinates, or null when it is not loaded. */
	public class_2818 method_21730(int x, int z) {
		return world.method_8393(x, z) ? new class_2818(world, new class_1923(x, z)) : null;
	}
}
