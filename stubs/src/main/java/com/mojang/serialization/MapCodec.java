// Stand-in for DataFixerUpper's MapCodec: a codec for named fields inside a map-shaped value.
package com.mojang.serialization;

import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

public abstract class MapCodec<A> {
	/**
	 * Fields are read from and written to a plain string-keyed map here, where the library decodes
	 * from a MapLike and encodes into a RecordBuilder.
	 */
	public abstract <T> DataResult<A> decode(DynamicOps<T> ops, Map<String, T> input);

	public abstract <T> DataResult<Void> encode(A input, DynamicOps<T> ops, Map<String, T> output);

	static <A> MapCodec<A> field(String name, Codec<A> codec, A defaultValue) {
		return new MapCodec<>() {
			@Override
			public <T> DataResult<A> decode(DynamicOps<T> ops, Map<String, T> input) {
				T value = input.get(name);
				if (value == null) {
					return defaultValue != null ? DataResult.success(defaultValue) : DataResult.error(() -> "No key " + name);
				}
				return codec.parse(ops, value);
			}

			@Override
			public <T> DataResult<Void> encode(A input, DynamicOps<T> ops, Map<String, T> output) {
				if (defaultValue != null && defaultValue.equals(input)) {
					return DataResult.success(null);
				}
				return codec.encodeStart(ops, input).map(value -> {
					output.put(name, value);
					return null;
				});
			}
		};
	}

	public <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) {
		return new RecordCodecBuilder<>(this, getter);
	}

	public Codec<A> codec() {
		MapCodec<A> self = this;
		return new Codec<>() {
			@Override
			public <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input) {
				Map<String, T> output = new LinkedHashMap<>();
				return self.encode(input, ops, output).map(ignored -> ops.createMap(output));
			}

			@Override
			public <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
				return ops.getMap(input).flatMap(map -> self.decode(ops, map));
			}
		};
	}
}
