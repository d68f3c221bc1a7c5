// Stand-in for Minecraft's FuelRegistry: how long an item burns in a furnace, for the usual fuels.
package net.minecraft;

public class class_9895 {
	/** Burn time in ticks, 0 for an item that is no fuel. */
	public int method_61755(class_1799 stack) {
		if (stack.method_7960()) {
			return 0;
		}
		String path = class_7923.field_41178.method_10221(stack.method_7909()).method_12832();
		return switch (path) {
			case "lava_bucket" -> 20000;
			case "coal_block" -> 16000;
			case "coal", "charcoal" -> 1600;
			case "stick" -> 100;
			default -> path.endsWith("_log") || path.endsWith("_wood") || path.endsWith("_planks") ? 300 : 0;
		};
	}
}
