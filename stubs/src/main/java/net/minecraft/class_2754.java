// Stand-in for Minecraft's EnumProperty: a block-state property over some constants of an enum.
package net.minecraft;

import java.util.List;

public final class class_2754<T extends Enum<T>> extends class_2769<T> {
	private class_2754(String name, List<T> values) {
		super(name, values);
	}

	@SafeVarargs
	static <T extends Enum<T>> class_2754<T> of(String name, T... values) {
		return new class_2754<>(name, List.of(values));
	}
}
