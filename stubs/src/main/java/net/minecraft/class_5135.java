// Stand-in for Minecraft's DefaultAttributeRegistry: the default attributes of each living entity type.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public final class class_5135 {
	private static final Map<class_1299<?>, class_5132> DEFAULTS = new HashMap<>(Map.of(
			class_1299.field_6077, class_1646.method_26955().method_26866(),
			class_1299.field_6147, class_1439.method_26886().method_26866(),
			class_1299.field_6097, class_1657.method_26956().method_26866()));

	private class_5135() {
	}

	/** The type's defaults, or null when none were registered (every attribute then keeps its default value). */
	public static class_5132 method_26873(class_1299<? extends class_1309> type) {
		return DEFAULTS.get(type);
	}

	/** Where Fabric's default attribute registration puts a type's defaults. */
	public static void register(class_1299<? extends class_1309> type, class_5132 container) {
		DEFAULTS.put(type, container);
	}
}
