// Stand-in for Minecraft's Fluid: water, lava or none, with the bucket that holds it.
package net.minecraft;

public final class class_3611 {
	static final class_3611 EMPTY = new class_3611("empty", "air");
	static final class_3611 WATER = new class_3611("water", "water_bucket");
	static final class_3611 LAVA = new class_3611("lava", "lava_bucket");
	final String name;
	private final String bucket;

	private class_3611(String name, String bucket) {
		this.name = name;
		this.bucket = bucket;
	}

	public class_1792 method_15774() {
		return class_7923.field_41178.method_63535(class_2960.method_60655("minecraft", bucket));
	}
}
