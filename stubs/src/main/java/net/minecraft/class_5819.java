// Stand-in for Minecraft's Random: a seeded random source.
package net.minecraft;

import java.util.Random;

public class class_5819 {
	private final Random random;

	private class_5819(Random random) {
		this.random = random;
	}

	public static class_5819 method_43047() {
		return new class_5819(new Random());
	}

	public int method_43048(int bound) {
		return random.nextInt(bound);
	}

	/** A number between min and max, both included. */
	public int method_39332(int min, int max) {
		return min + random.nextInt(max - min + 1);
	}

	public float method_43057() {
		return random.nextFloat();
	}

	public float nextFloat() {
		return method_43057();
	}

	public boolean method_43056() {
		return random.nextBoolean();
	}
}
