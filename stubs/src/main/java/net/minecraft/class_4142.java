// Stand-in for Minecraft's WalkTarget: the brain memory of where a mob should walk, how fast and how close.
package net.minecraft;

public class class_4142 {
	private final class_2338 target;
	private final float speed;
	private final int completionRange;

	public class_4142(class_2338 target, float speed, int completionRange) {
		this.target = target;
		this.speed = speed;
		this.completionRange = completionRange;
	}
}
