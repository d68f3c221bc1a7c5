// Stand-in for Minecraft's NbtCompound: NBT tags under string keys, in insertion order.
package net.minecraft;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public class class_2487 implements class_2520 {
	public static final Codec<class_2487> field_25128 = new Codec<>() {
		@Override
		public <T> DataResult<T> encodeStart(DynamicOps<T> ops, class_2487 input) {
			return DataResult.success(class_2509.field_11560.convertTo(ops, input));
		}

		@Override
		public <T> DataResult<class_2487> parse(DynamicOps<T> ops, T input) {
			return ops.convertTo(class_2509.field_11560, input) instanceof class_2487 compound ? DataResult.success(compound) : DataResult.error(() -> "Not a compound: " + input);
		}
	};
	/**
	 * Keeps keys in insertion order for iteration and toString; Minecraft's compound uses a
	 * HashMap, so its order is not fixed.
	 */
	private final Map<String, class_2520> entries = new LinkedHashMap<>();

	public class_2520 method_10566(String key, class_2520 value) {
		return entries.put(key, value);
	}

	public class_2520 method_10580(String key) {
		return entries.get(key);
	}

	/** Copies every entry of the other compound into this one. */
	public class_2487 method_10543(class_2487 other) {
		// Replaces a nested compound with a copy of the other's; Minecraft's copyFrom merges it
		// into a compound already under the same key.
		other.entries.forEach((key, value) -> entries.put(key, value.method_10707()));
		return this;
	}

	public void method_10551(String key) {
		entries.remove(key);
	}

	public boolean method_33133() {
		return entries.isEmpty();
	}

	public void method_10582(String key, String value) {
		entries.put(key, new class_2519(value));
	}

	public void method_10569(String key, int value) {
		entries.put(key, new class_2497(value));
	}

	public void method_10544(String key, long value) {
		entries.put(key, new class_2503(value));
	}

	public void method_10556(String key, boolean value) {
		entries.put(key, new class_2481((byte) (value ? 1 : 0)));
	}

	/** The string under the key, or "" when there is none. */
	public String method_10558(String key) {
		return method_68564(key, "");
	}

	public String method_68564(String key, String fallback) {
		return entries.get(key) instanceof class_2519 string ? string.value() : fallback;
	}

	public int method_68083(String key, int fallback) {
		return entries.get(key) instanceof class_2514 number ? number.method_10702().intValue() : fallback;
	}

	public Optional<Long> method_10537(String key) {
		return entries.get(key) instanceof class_2514 number ? Optional.of(number.method_10702().longValue()) : Optional.empty();
	}

	public Optional<Boolean> method_10577(String key) {
		return entries.get(key) instanceof class_2514 number ? Optional.of(number.method_10702().byteValue() != 0) : Optional.empty();
	}

	public class_2499 method_68569(String key) {
		return entries.get(key) instanceof class_2499 list ? list : new class_2499();
	}

	public class_2487 method_68568(String key) {
		return entries.get(key) instanceof class_2487 compound ? compound : new class_2487();
	}

	public boolean method_10545(String key) {
		return entries.containsKey(key);
	}

	public Set<String> method_10541() {
		return entries.keySet();
	}

	public class_2487 method_10553() {
		return method_10707();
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

	/**
	 * Prints Java map text such as {a=class_2497[value=1]}; Minecraft prints SNBT such as {a:1}.
	 */
	@Override
	public String toString() {
		return entries.toString();
	}
}
