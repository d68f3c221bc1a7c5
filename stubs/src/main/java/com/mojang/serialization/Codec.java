// Stand-in for DataFixerUpper's Codec: encodes a value into a serialized format and parses it back.
package com.mojang.serialization;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public interface Codec<A> {
	<T> DataResult<T> encodeStart(DynamicOps<T> ops, A input);

	<T> DataResult<A> parse(DynamicOps<T> ops, T input);

	Codec<String> STRING = new Codec<>() {
		@Override
		public <T> DataResult<T> encodeStart(DynamicOps<T> ops, String input) {
			return DataResult.success(ops.createString(input));
		}

		@Override
		public <T> DataResult<String> parse(DynamicOps<T> ops, T input) {
			return ops.getStringValue(input);
		}
	};
	Codec<Long> LONG = new Codec<>() {
		@Override
		public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Long input) {
			return DataResult.success(ops.createLong(input));
		}

		@Override
		public <T> DataResult<Long> parse(DynamicOps<T> ops, T input) {
			return ops.getNumberValue(input).map(Number::longValue);
		}
	};
	Codec<Integer> INT = new Codec<>() {
		@Override
		public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Integer input) {
			return DataResult.success(ops.createInt(input));
		}

		@Override
		public <T> DataResult<Integer> parse(DynamicOps<T> ops, T input) {
			return ops.getNumberValue(input).map(Number::intValue);
		}
	};
	Codec<Boolean> BOOL = new Codec<>() {
		@Override
		public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Boolean input) {
			return DataResult.success(ops.createBoolean(input));
		}

		@Override
		public <T> DataResult<Boolean> parse(DynamicOps<T> ops, T input) {
			return ops.getBooleanValue(input);
		}
	};
	Codec<Dynamic<?>> PASSTHROUGH = new Codec<>() {
		@Override
		public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Dynamic<?> input) {
			return DataResult.success(input.convert(ops).getValue());
		}

		@Override
		public <T> DataResult<Dynamic<?>> parse(DynamicOps<T> ops, T input) {
			return DataResult.success(new Dynamic<>(ops, input));
		}
	};

	static <E> Codec<List<E>> list(Codec<E> element) {
		return new Codec<>() {
			@Override
			public <T> DataResult<T> encodeStart(DynamicOps<T> ops, List<E> input) {
				List<T> out = new ArrayList<>();
				for (E value : input) {
					DataResult<T> encoded = element.encodeStart(ops, value);
					// Encoding stops at the first failing element, with that element's message and
					// no partial list. The library's list codec goes through every element and can
					// return an error that holds a partial list.
					if (!encoded.isSuccess()) {
						return DataResult.error(() -> encoded.errorMessage().orElseThrow());
					}
					out.add(encoded.getOrThrow());
				}
				return DataResult.success(ops.createList(out.stream()));
			}

			@Override
			public <T> DataResult<List<E>> parse(DynamicOps<T> ops, T input) {
				return ops.getStream(input).flatMap(stream -> {
					List<E> out = new ArrayList<>();
					for (T value : (Iterable<T>) stream::iterator) {
						DataResult<E> decoded = element.parse(ops, value);
						if (!decoded.isSuccess()) {
							return DataResult.error(() -> decoded.errorMessage().orElseThrow());
						}
						out.add(decoded.getOrThrow());
					}
					return DataResult.success(List.copyOf(out));
				});
			}
		};
	}

	/** A map whose keys are written as strings through the key codec. */
	static <K, V> Codec<Map<K, V>> unboundedMap(Codec<K> keyCodec, Codec<V> valueCodec) {
		return new Codec<>() {
			@Override
			public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Map<K, V> input) {
				Map<String, T> out = new LinkedHashMap<>();
				for (Map.Entry<K, V> entry : input.entrySet()) {
					// Each key must encode to a string in the target format, or the whole map
					// fails with a generic message. The library's map codec passes the encoded key
					// to the format as it is, and on parse this stub rebuilds each key with
					// createString before the key codec sees it.
					DataResult<String> key = keyCodec.encodeStart(ops, entry.getKey()).flatMap(ops::getStringValue);
					DataResult<T> value = valueCodec.encodeStart(ops, entry.getValue());
					if (!key.isSuccess() || !value.isSuccess()) {
						return DataResult.error(() -> "cannot encode map entry " + entry);
					}
					out.put(key.getOrThrow(), value.getOrThrow());
				}
				return DataResult.success(ops.createMap(out));
			}

			@Override
			public <T> DataResult<Map<K, V>> parse(DynamicOps<T> ops, T input) {
				return ops.getMap(input).flatMap(map -> {
					Map<K, V> out = new LinkedHashMap<>();
					for (Map.Entry<String, T> entry : map.entrySet()) {
						DataResult<K> key = keyCodec.parse(ops, ops.createString(entry.getKey()));
						DataResult<V> value = valueCodec.parse(ops, entry.getValue());
						if (!key.isSuccess() || !value.isSuccess()) {
							return DataResult.error(() -> "cannot decode map entry " + entry.getKey());
						}
						out.put(key.getOrThrow(), value.getOrThrow());
					}
					return DataResult.success(out);
				});
			}
		};
	}

	default Codec<List<A>> listOf() {
		return list(this);
	}

	default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
		Codec<A> self = this;
		return new Codec<>() {
			@Override
			public <T> DataResult<T> encodeStart(DynamicOps<T> ops, S input) {
				return self.encodeStart(ops, from.apply(input));
			}

			@Override
			public <T> DataResult<S> parse(DynamicOps<T> ops, T input) {
				return self.parse(ops, input).map(to);
			}
		};
	}

	default MapCodec<A> fieldOf(String name) {
		return MapCodec.field(name, this, null);
	}

	/** A missing field reads as the default; a value equal to the default is not written. */
	default MapCodec<A> optionalFieldOf(String name, A defaultValue) {
		return MapCodec.field(name, this, defaultValue);
	}
}
