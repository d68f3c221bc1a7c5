// Stand-in for Minecraft's NbtCompound: NBT tags under string keys, in insertion order.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class class_2487 implements class_2520 {
	private final Map<String, class_2520> entries = new LinkedHashMap<>();

	public class_2520 method_10566(String key, class_2520 value) {
		return entries.put(key, value);
	}

	public class_2520 method_10580(String key) {
		return entries.get(key);
	}

	public boolean method_10545(String key) {
		return entries.containsKey(key);
	}

	public Set<String> method_10541() {
		return entries.keySet();
	}

	@Override
	public class_2487 method_10707() {
		class_2487 copy = new class_2487();
		entries.forEach((key, value) -> copy.method_10566(key, value.method_10707()));
		return copy;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof class_2487 compound && entries.equals(compound.entries);
	}

	@Override
	public int hashCode() {
		return entries.hashCode();
	}

	@Override
	public String toString() {
		return entries.toString();
	}
}
