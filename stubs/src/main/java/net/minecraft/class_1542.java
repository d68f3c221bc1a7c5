// Stand-in for Minecraft's ItemEntity: a stack lying in the world, with a pickup delay.
package net.minecraft;

/**
 * Holds a dropped stack and counts its ten-tick pickup delay down once per tick.
 */
public class class_1542 extends class_1297 {
	private class_1799 stack;
	private int pickupDelay;

	public class_1542(class_1937 world, double x, double y, double z, class_1799 stack) {
		super(class_1299.field_6052, world);
		this.stack = stack;
		method_5814(x, y, z);
	}

	@Override
	public void method_5773() {
		super.method_5773();
		if (pickupDelay > 0) {
			pickupDelay--;
		}
	}

	public class_1799 method_6983() {
		return stack;
	}

	public class_1799 getItem() {
		return method_6983();
	}

	public void method_6979(class_1799 stack) {
		this.stack = stack;
	}

	public void setItem(class_1799 stack) {
		method_6979(stack);
	}

	public void method_6988() {
		pickupDelay = 10;
	}

	public boolean method_6977() {
		return pickupDelay > 0;
	}

	public boolean hasPickUpDelay() {
		return method_6977();
	}
}
