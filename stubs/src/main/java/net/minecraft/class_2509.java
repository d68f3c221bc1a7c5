// Stand-in for Minecraft's NbtOps: the DataFixerUpper format that reads and writes NBT tags.
package net.minecraft;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;

public final class class_2509 implements DynamicOps<class_2520> {
	public static final class_2509 field_11560 = new class_2509();

	private class_2509() {
	}

	@Override
	public class_2520 createString(String value) {
		return new class_2519(value);
	}

	@Override
	public class_2520 createInt(int value) {
		return new class_2497(value);
	}

	@Override
	public class_2520 createLong(long value) {
		return new class_2503(value);
	}

	@Override
	public class_2520 createBoolean(boolean value) {
		return new class_2481((byte) (value ? 1 : 0));
	}

	@Override
	public class_2520 createList(Stream<class_2520> values) {
		class_2499 list = new class_2499();
		values.forEach(list::add);
		return list;
	}

	@Override
	public class_2520 createMap(Map<String, class_2520> entries) {
		class_2487 compound = new class_2487();
		entries.forEach(compound::method_10566);
		return compound;
	}

	@Override
	public DataResult<String> getStringValue(class_2520 input) {
		return input instanceof class_2519 string ? DataResult.success(string.value()) : DataResult.error(() -> "Not a string: " + input);
	}

	@Override
	public DataResult<Number> getNumberValue(class_2520 input) {
		return input instanceof class_2514 number ? DataResult.success(number.method_10702()) : DataResult.error(() -> "Not a number: " + input);
	}

	@Override
	public DataResult<Stream<class_2520>> getStream(class_2520 input) {
		// Streams only list tags; Minecraft's NbtOps also streams byte, int and long array tags.
		return input instanceof class_2499 list ? DataResult.success(list.stream()) : DataResult.error(() -> "Not a list: " + input);
	}

	@Override
	public DataResult<Map<String, class_2520>> getMap(class_2520 input) {
		if (!(input instanceof class_2487 compound)) {
			return DataResult.error(() -> "Not a compound: " + input);
		}
		Map<String, class_2520> entries = new LinkedHashMap<>();
		compound.method_10541().forEach(key -> entries.put(key, compound.method_10580(key)));
		return DataResult.success(entries);
	}
}
