// Stand-in for Minecraft's Recipe: turns a matching input into a result.
package net.minecraft;

public interface class_1860<T> {
	boolean method_8115(T input, class_1937 world);

	class_1799 method_8116(T input, class_7225.class_7874 registries);

	class_9887 method_61671();

	class_3956<?> method_17716();

	default boolean matches(T input, class_1937 world) {
		return method_8115(input, world);
	}

	default class_1799 assemble(T input) {
		return method_8116(input, null);
	}

	/** The ingredients, as the recipe's placement info lists them. */
	default java.util.List<class_1856> method_8117() {
		return method_61671().method_64675();
	}

	default class_9887 placementInfo() {
		return method_61671();
	}
}
