// Stand-in for Minecraft's EntityAttributeInstance: an entity's base value of one attribute plus its modifiers.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

public class class_1324 {
	private final class_6880<class_1320> attribute;
	private double baseValue;
	private final Map<class_2960, class_1322> modifiers = new LinkedHashMap<>();

	public class_1324(class_6880<class_1320> attribute, double baseValue) {
		this.attribute = attribute;
		this.baseValue = baseValue;
	}

	public class_6880<class_1320> method_6198() {
		return attribute;
	}

	public double method_6201() {
		return baseValue;
	}

	public void method_6192(double baseValue) {
		this.baseValue = baseValue;
	}

	public void method_26835(class_1322 modifier) {
		modifiers.put(modifier.id(), modifier);
	}

	public void method_6200(class_2960 id) {
		modifiers.remove(id);
	}

	/** Base value plus added values, then multiplied by each total multiplier. */
	public double method_6194() {
		double value = baseValue;
		for (class_1322 modifier : modifiers.values()) {
			if (modifier.operation() == class_1322.class_1323.field_6328) {
				value += modifier.value();
			}
		}
		for (class_1322 modifier : modifiers.values()) {
			if (modifier.operation() == class_1322.class_1323.field_6331) {
				value *= 1.0 + modifier.value();
			}
		}
		return value;
	}

	/** A fresh instance with the same base value and no modifiers, for a new entity. */
	class_1324 copy() {
		return new class_1324(attribute, baseValue);
	}
}
