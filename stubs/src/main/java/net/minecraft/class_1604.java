// Stand-in for Minecraft's PillagerEntity: a crossbow illager (its shots are not simulated; it fights in melee).
package net.minecraft;

public class class_1604 extends class_1543 {
	public class_1604(class_1299<? extends class_1604> type, class_1937 world) {
		super(type, world);
	}

	public static class_5132.class_5133 method_26919() {
		return class_1308.method_26828()
				.method_26868(class_5134.field_23719, 0.35)
				.method_26868(class_5134.field_23716, 24.0)
				.method_26868(class_5134.field_23721, 5.0)
				.method_26868(class_5134.field_23717, 32.0);
	}
}
