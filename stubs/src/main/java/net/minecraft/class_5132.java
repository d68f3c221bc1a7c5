// Stand-in for Minecraft's DefaultAttributeContainer (Mojang: AttributeSupplier): the attribute base values an entity type starts with.
package net.minecraft;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The builder still accepts adds after method_26866, unlike the game's, which then throws; each
 * build copies the map.
 */
public class class_5132 {
	private final Map<class_6880<class_1320>, class_1324> instances;

	private class_5132(Map<class_6880<class_1320>, class_1324> instances) {
		this.instances = instances;
	}

	public static class_5133 method_26861() {
		return new class_5133();
	}

	Collection<class_1324> instances() {
		return instances.values();
	}

	public static class class_5133 {
		private final Map<class_6880<class_1320>, class_1324> instances = new LinkedHashMap<>();

		public class_5133 method_26867(class_6880<class_1320> attribute) {
			return method_26868(attribute, attribute.comp_349().method_6169());
		}

		public class_5133 method_26868(class_6880<class_1320> attribute, double baseValue) {
			instances.put(attribute, new class_1324(attribute, baseValue));
			return this;
		}

		public class_5132 method_26866() {
			return new class_5132(new LinkedHashMap<>(instances));
		}
	}
}
