/*
 * Reads typed values from a compound tag, carrying the registries along so child readers built
 * from it share them.
 */
package fr.pelrinia.invillagers.compat;

import com.mojang.serialization.Codec;

import java.util.List;
import java.util.Optional;

import net.minecraft.class_2487;
import net.minecraft.class_7225;

import net.minecraft.class_2509;

/**
 * Read wrapper around a compound tag and the registries used to decode it.
 */
public record ValueInput(class_2487 tag, class_7225.class_7874 registries) {
	public ValueInput childOrEmpty(final String key) {
		return new ValueInput(this.tag.method_10562(key), this.registries);
	}

	/**
	 * Only presence is tested here, not the tag type.
	 */
	public boolean getBooleanOr(final String key, final boolean fallback) {
		return this.tag.method_10545(key) ? this.tag.method_10577(key) : fallback;
	}

	public Optional<String> getString(final String key) {
		return this.tag.method_10573(key, 8) ? Optional.of(this.tag.method_10558(key)) : Optional.empty();
	}

	public <T> Optional<List<T>> list(final String key, final Codec<T> codec) {
		// A missing key and a failed parse both end as an empty optional, because
		// DataResult.result() drops the error; decoding uses the plain ops, not the registries.
		if (!this.tag.method_10545(key)) return Optional.empty();
		return codec.listOf().parse(class_2509.field_11560, this.tag.method_10580(key)).result();
	}
}
