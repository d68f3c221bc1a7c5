// Stand-in for Minecraft's Property: a named block-state property with its fixed list of values.
package net.minecraft;

import java.util.List;
import java.util.Optional;

public abstract class class_2769<T extends Comparable<T>> {
	private static final String[] DIRECTIONS = {"down", "up", "north", "south", "west", "east"};
	final String name;
	final List<T> values;

	class_2769(String name, List<T> values) {
		this.name = name;
		this.values = List.copyOf(values);
	}

	/** The value as written in a state string or NBT, e.g. "north", "7", "true". */
	String name(Object value) {
		return value instanceof class_2350 direction ? DIRECTIONS[direction.ordinal()] : String.valueOf(value);
	}

	Optional<T> parse(String text) {
		return values.stream().filter(value -> name(value).equals(text)).findFirst();
	}

	@Override
	public String toString() {
		return name;
	}
}
