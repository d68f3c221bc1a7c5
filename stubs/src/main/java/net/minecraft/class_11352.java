// Stand-in for Minecraft's NbtReadView: a read view over an NBT compound.
package net.minecraft;

import java.util.Optional;

public class class_11352 implements class_11368 {
	private final class_2487 nbt;

	private class_11352(class_2487 nbt) {
		this.nbt = nbt;
	}

	/**
	 * The reporter and registries are ignored, so failed parses are silently dropped and codecs
	 * get plain NBT ops, not Minecraft's registry-aware ones.
	 */
	public static class_11368 method_71417(class_8942 reporter, class_7225.class_7874 registries, class_2487 nbt) {
		return new class_11352(nbt);
	}

	public class_2487 nbt() {
		return nbt;
	}

	@Override
	public String method_71428(String key, String fallback) {
		return nbt.method_68564(key, fallback);
	}

	@Override
	public boolean method_71433(String key, boolean fallback) {
		return nbt.method_10577(key).orElse(fallback);
	}

	@Override
	public Optional<String> method_71441(String key) {
		return nbt.method_10580(key) instanceof class_2519 string ? Optional.of(string.value()) : Optional.empty();
	}

	@Override
	public <T> Optional<Iterable<T>> method_71435(String key, com.mojang.serialization.Codec<T> codec) {
		if (!(nbt.method_10580(key) instanceof class_2499 list)) {
			return Optional.empty();
		}
		java.util.List<T> values = new java.util.ArrayList<>();
		list.forEach(tag -> codec.parse(class_2509.field_11560, tag).result().ifPresent(values::add));
		return Optional.of(values);
	}

	@Override
	public class_11368 method_71434(String key) {
		return new class_11352(nbt.method_68568(key));
	}
}
