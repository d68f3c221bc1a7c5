// Stand-in for DataFixerUpper's DynamicOps: how codecs build and read one serialized format.
package com.mojang.serialization;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

public interface DynamicOps<T> {
	T createString(String value);

	T createInt(int value);

	T createLong(long value);

	T createBoolean(boolean value);

	T createList(Stream<T> values);

	T createMap(Map<String, T> entries);

	DataResult<String> getStringValue(T input);

	DataResult<Number> getNumberValue(T input);

	DataResult<Stream<T>> getStream(T input);

	DataResult<Map<String, T>> getMap(T input);

	default DataResult<Boolean> getBooleanValue(T input) {
		return getNumberValue(input).map(number -> number.byteValue() != 0);
	}

	/**
	 * Rebuilds a value of this format in another one: maps, lists, strings and numbers keep their shape.
	 */
	default <U> U convertTo(DynamicOps<U> out, T input) {
		if (out == this) {
			@SuppressWarnings("unchecked")
			U same = (U) input;
			return same;
		}
		DataResult<Map<String, T>> map = getMap(input);
		if (map.isSuccess()) {
			Map<String, U> converted = new LinkedHashMap<>();
			map.getOrThrow().forEach((key, value) -> converted.put(key, convertTo(out, value)));
			return out.createMap(converted);
		}
		DataResult<Stream<T>> list = getStream(input);
		if (list.isSuccess()) {
			List<U> converted = list.getOrThrow().map(value -> convertTo(out, value)).toList();
			return out.createList(converted.stream());
		}
		DataResult<String> string = getStringValue(input);
		if (string.isSuccess()) {
			return out.createString(string.getOrThrow());
		}
		Number number = getNumberValue(input).getOrThrow();
		// Non-Long numbers, doubles included, become ints here; DataFixerUpper's ops keep the
		// numeric type.
		return number instanceof Long ? out.createLong(number.longValue()) : out.createInt(number.intValue());
	}
}
