// Stand-in for Minecraft's CreeperEntity: its fuse is never lit, since explosions are not simulated.
package net.minecraft;

public class class_1548 extends class_1588 {
	private int fuseSpeed = -1;

	public class_1548(class_1299<? extends class_1548> type, class_1937 world) {
		super(type, world);
	}

	public int method_7007() {
		return fuseSpeed;
	}
}
