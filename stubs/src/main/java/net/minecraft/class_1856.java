// Stand-in for Minecraft's Ingredient: the items one recipe slot accepts.
package net.minecraft;

import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Stream;

/**
 * Holds a plain item list, whereas Minecraft's Ingredient can also stand for an item tag.
 */
public final class class_1856 implements Predicate<class_1799> {
	private final List<class_1792> items;

	private class_1856(List<class_1792> items) {
		this.items = items;
	}

	public static class_1856 method_8101(class_1935... items) {
		return new class_1856(Stream.of(items).map(class_1935::method_8389).distinct().toList());
	}

	public boolean method_8103() {
		return items.isEmpty();
	}

	public boolean method_8093(class_1799 stack) {
		return !stack.method_7960() && items.contains(stack.method_7909());
	}

	@Override
	public boolean test(class_1799 stack) {
		return method_8093(stack);
	}

	public Stream<class_6880<class_1792>> method_8105() {
		return items.stream().map(class_7923.field_41178::method_47983);
	}
}
