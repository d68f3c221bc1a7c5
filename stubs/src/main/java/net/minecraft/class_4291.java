// Stand-in for Minecraft's WanderAroundPointOfInterestGoal: idle wandering is not simulated, so it never starts.
package net.minecraft;

public class class_4291 extends class_1352 {
	public class_4291(class_1314 mob, double speed, boolean canDespawn) {
	}

	@Override
	public boolean method_6264() {
		return false;
	}
}
