// Stand-in for Minecraft's PersistentStateManager (Mojang: SavedDataStorage): a level's saved data, kept as written NBT.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

public class class_26 {
	private static final class_7225.class_7874 REGISTRIES = new class_7225.class_7874() {
	};
	/** What was written out, one compound per id; stands for the level's data folder. */
	private final Map<String, class_2487> written;
	private final Map<String, class_18> loaded = new HashMap<>();
	private final Map<String, Function<class_18, class_2487>> writers = new HashMap<>();

	public class_26(Map<String, class_2487> written) {
		this.written = written;
	}

	public <T extends class_18> T method_17924(class_10741<T> type) {
		return getOrLoad(type.id(), type.constructor(), tag -> type.codec().parse(class_2509.field_11560, tag.method_10580("data")).getOrThrow(), data -> {
			class_2487 tag = new class_2487();
			tag.method_10566("data", type.codec().encodeStart(class_2509.field_11560, cast(data)).getOrThrow());
			return tag;
		});
	}

	public <T extends class_18> T method_17924(class_18.class_8645<T> type, String id) {
		return getOrLoad(id, type.constructor(), tag -> type.deserializer().apply(tag, REGISTRIES), data -> data.method_75(new class_2487(), REGISTRIES));
	}

	@SuppressWarnings("unchecked")
	private static <T> T cast(Object value) {
		return (T) value;
	}

	private <T extends class_18> T getOrLoad(String id, Supplier<T> constructor, Function<class_2487, T> reader, Function<class_18, class_2487> writer) {
		writers.putIfAbsent(id, writer);
		return cast(loaded.computeIfAbsent(id, key -> written.containsKey(key) ? reader.apply(written.get(key)) : constructor.get()));
	}

	/** Writes out every dirty data and clears its dirty flag. */
	public void method_125() {
		loaded.forEach((id, data) -> {
			if (data.method_79()) {
				written.put(id, writers.get(id).apply(data));
				data.method_78(false);
			}
		});
	}
}
