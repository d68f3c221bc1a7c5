// Stand-in for Minecraft's ZombieEntity: a melee monster that may break doors.
package net.minecraft;

public class class_1642 extends class_1588 {
	private boolean canBreakDoors;

	public class_1642(class_1299<? extends class_1642> type, class_1937 world) {
		super(type, world);
	}

	public void method_7201(boolean canBreakDoors) {
		this.canBreakDoors = canBreakDoors;
	}
}
