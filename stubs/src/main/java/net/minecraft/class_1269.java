// Stand-in for Minecraft's ActionResult (Mojang: InteractionResult): what using an item, block or entity did.
package net.minecraft;

public final class class_1269 {
	public static final class_1269 field_5812 = new class_1269("SUCCESS");
	public static final class_1269 field_21466 = new class_1269("CONSUME");
	public static final class_1269 field_5811 = new class_1269("PASS");
	public static final class_1269 field_5814 = new class_1269("FAIL");
	public static final class_1269 SUCCESS = field_5812;
	public static final class_1269 PASS = field_5811;
	public static final class_1269 FAIL = field_5814;
	private final String name;

	private class_1269(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}
