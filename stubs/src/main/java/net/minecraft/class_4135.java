// Stand-in for Minecraft's PrioritizedGoal: a goal with its priority and whether it is running.
package net.minecraft;

public class class_4135 {
	private final int priority;
	private final class_1352 goal;
	private boolean running;

	public class_4135(int priority, class_1352 goal) {
		this.priority = priority;
		this.goal = goal;
	}

	public int method_19057() {
		return priority;
	}

	public class_1352 method_19058() {
		return goal;
	}

	public boolean method_19056() {
		return running;
	}

	public void method_6269() {
		running = true;
		goal.method_6269();
	}

	public void method_6270() {
		running = false;
		goal.method_6270();
	}
}
