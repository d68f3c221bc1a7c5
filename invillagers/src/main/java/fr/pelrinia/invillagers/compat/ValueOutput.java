/*
 * Writes values into a compound tag; child and list attach their new tag to this one before
 * returning it, so later writes through the returned object land in the same tree.
 */
package fr.pelrinia.invillagers.compat;

import com.mojang.serialization.Codec;

import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2509;
import net.minecraft.class_7225;

public record ValueOutput(class_2487 tag, class_7225.class_7874 registries) {
	public ValueOutput child(final String key) {
		final class_2487 child = new class_2487();
		this.tag.method_10566(key, child);
		return new ValueOutput(child, this.registries);
	}

	public void putString(final String key, final String value) {
		this.tag.method_10582(key, value);
	}

	public void putBoolean(final String key, final boolean value) {
		this.tag.method_10556(key, value);
	}

	public <T> TypedOutputList<T> list(final String key, final Codec<T> codec) {
		final class_2499 list = new class_2499();
		this.tag.method_10566(key, list);
		return new TypedOutputList<>(list, codec);
	}

	public record TypedOutputList<T>(class_2499 tag, Codec<T> codec) {
		public void add(final T value) {
			// getOrThrow throws when encoding fails, so one value that cannot be encoded aborts
			// the write instead of being skipped.
			this.tag.add(this.codec.encodeStart(class_2509.field_11560, value).getOrThrow());
		}
	}
}
