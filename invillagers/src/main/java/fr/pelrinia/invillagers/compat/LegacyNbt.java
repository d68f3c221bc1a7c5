/*
 * Reads values from compound and list tags, giving the caller's fallback, an empty optional or a
 * fresh empty tag when a lookup fails its presence, type or bounds check. The ValueInput overloads
 * unwrap the input's tag and reuse the compound versions, so its registries play no part.
 */
package fr.pelrinia.invillagers.compat;

import java.util.Optional;

import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2514;

/**
 * NBT read helpers that return a fallback value instead of failing when a key
 * or index is missing or holds another tag type.
 */
public final class LegacyNbt {
	private LegacyNbt() {}

	public static String getStringOr(final class_2487 tag, final String key, final String fallback) {
		return tag.method_10573(key, 8) ? tag.method_10558(key) : fallback;
	}

	public static int getIntOr(final class_2487 tag, final String key, final int fallback) {
		return tag.method_10573(key, 99) ? tag.method_10550(key) : fallback;
	}

	/**
	 * The bounds test runs before method_10534, so index -1, or index 3 on a three-element list,
	 * returns fallback; an in-range element that is not a class_2514 does too.
	 */
	public static int getIntOr(final class_2499 tag, final int index, final int fallback) {
		return index >= 0 && index < tag.size() && tag.method_10534(index) instanceof final class_2514 number ? number.method_10701() : fallback;
	}

	/**
	 * Adds no check of its own; the missing-key result is whatever method_10562 returns.
	 */
	public static class_2487 getCompoundOrEmpty(final class_2487 tag, final String key) {
		return tag.method_10562(key);
	}

	public static class_2487 getCompoundOrEmpty(final class_2499 tag, final int index) {
		return index >= 0 && index < tag.size() ? tag.method_10602(index) : new class_2487();
	}

	public static class_2499 getListOrEmpty(final class_2487 tag, final String key) {
		// A missing key yields null, which fails instanceof just like a non-list tag; the fresh
		// list is never put into tag, so adding to it changes nothing stored.
		return tag.method_10580(key) instanceof final class_2499 list ? list : new class_2499();
	}

	public static class_2499 getListOrEmpty(final class_2499 tag, final int index) {
		return index >= 0 && index < tag.size() && tag.method_10534(index) instanceof final class_2499 list ? list : new class_2499();
	}

	public static String getStringOr(final ValueInput input, final String key, final String fallback) {
		return getStringOr(input.tag(), key, fallback);
	}

	public static int getIntOr(final ValueInput input, final String key, final int fallback) {
		return getIntOr(input.tag(), key, fallback);
	}

	public static Optional<Long> getLong(final class_2487 tag, final String key) {
		return tag.method_10573(key, 99) ? Optional.of(tag.method_10537(key)) : Optional.empty();
	}
}
