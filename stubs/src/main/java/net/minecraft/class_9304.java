// Stand-in for Minecraft's ItemEnchantmentsComponent: enchantments and their levels, on a tool or stored in a book.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

public final class class_9304 {
	public static final class_9304 field_49385 = new class_9304(Map.of());
	private final Map<class_6880<class_1887>, Integer> levels;

	private class_9304(Map<class_6880<class_1887>, Integer> levels) {
		this.levels = Map.copyOf(levels);
	}

	/** Stand-in for ItemEnchantmentsComponent.Builder. */
	public static class class_9305 {
		private final Map<class_6880<class_1887>, Integer> levels;

		public class_9305(class_9304 start) {
			this.levels = new LinkedHashMap<>(start.levels);
		}

		public void method_57547(class_6880<class_1887> enchantment, int level) {
			if (level <= 0) {
				levels.remove(enchantment);
			} else {
				// Levels are stored as given, while Minecraft caps them at 255.
				levels.put(enchantment, level);
			}
		}

		public class_9304 method_57549() {
			return new class_9304(levels);
		}
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof class_9304 component && levels.equals(component.levels);
	}

	@Override
	public int hashCode() {
		return levels.hashCode();
	}
}
