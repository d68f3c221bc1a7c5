// Stand-in for Minecraft's Registry: values registered under ids, looked up both ways.
package net.minecraft;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Optional;

/**
 * Values are looked up only after the class named for the registry has been loaded, and
 * registration is never frozen, whereas Minecraft freezes its registries after bootstrap and
 * refuses late additions.
 */
public class class_2378<T> implements Iterable<T> {
	private static final Map<class_5321<?>, class_2378<?>> ALL = new HashMap<>();
	private final class_5321<class_2378<T>> key;
	/** The class whose static initialisation registers the vanilla values; loaded before the first lookup. */
	private final String bootstrap;
	private boolean bootstrapped;
	private final Map<class_2960, class_6880.class_6883<T>> byId = new LinkedHashMap<>();
	private final Map<T, class_6880.class_6883<T>> byValue = new IdentityHashMap<>();
	private final List<T> byRawId = new ArrayList<>();

	class_2378(class_5321<class_2378<T>> key, String bootstrap) {
		this.key = key;
		this.bootstrap = bootstrap;
		ALL.put(key, this);
	}

	/** The registry with this key; a registry that holds no static values (data-driven) is made empty on first use. */
	@SuppressWarnings("unchecked")
	static <T> class_2378<T> byKey(class_5321<? extends class_2378<? extends T>> key) {
		class_7923.field_41175.hashCode(); // the static registries exist once Registries is loaded
		class_2378<?> registry = ALL.get(key);
		return (class_2378<T>) (registry != null ? registry : new class_2378<>((class_5321<class_2378<T>>) key, null));
	}

	public static <V, T extends V> T method_10230(class_2378<V> registry, class_2960 id, T value) {
		registry.add(id, value);
		return value;
	}

	public static <V, T extends V> T register(class_2378<V> registry, class_2960 id, T value) {
		return method_10230(registry, id, value);
	}

	public static <T> class_6880<T> method_47985(class_2378<T> registry, class_2960 id, T value) {
		return registry.add(id, value);
	}

	private class_6880.class_6883<T> add(class_2960 id, T value) {
		if (byId.containsKey(id)) {
			throw new IllegalStateException("Duplicate registration " + id + " in " + key.method_29177());
		}
		class_6880.class_6883<T> entry = new class_6880.class_6883<>(class_5321.method_29179(key, id), value);
		byId.put(id, entry);
		byValue.put(value, entry);
		byRawId.add(value);
		return entry;
	}

	private void bootstrap() {
		if (!bootstrapped && bootstrap != null) {
			bootstrapped = true;
			try {
				Class.forName(bootstrap, true, class_2378.class.getClassLoader());
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(bootstrap, e);
			}
		}
	}

	public Optional<class_6880.class_6883<T>> method_10223(class_2960 id) {
		bootstrap();
		return Optional.ofNullable(byId.get(id));
	}

	public T method_63535(class_2960 id) {
		return method_10223(id).map(class_6880.class_6883::comp_349).orElse(null);
	}

	public T getValue(class_2960 id) {
		return method_63535(id);
	}

	public boolean method_10250(class_2960 id) {
		return method_10223(id).isPresent();
	}

	public class_2960 method_10221(T value) {
		bootstrap();
		class_6880.class_6883<T> entry = byValue.get(value);
		return entry == null ? null : entry.method_40230().orElseThrow().method_29177();
	}

	public class_2960 getKey(T value) {
		return method_10221(value);
	}

	public class_5321<class_2378<T>> method_46765() {
		return key;
	}

	public T method_29107(class_5321<T> key) {
		return method_63535(key.method_29177());
	}

	public class_6880.class_6883<T> method_46747(class_5321<T> key) {
		return method_10223(key.method_29177()).orElseThrow(() -> new NoSuchElementException("Missing key in " + this.key.method_29177() + ": " + key));
	}

	public class_6880<T> method_47983(T value) {
		bootstrap();
		class_6880.class_6883<T> entry = byValue.get(value);
		if (entry == null) {
			throw new IllegalStateException("Unregistered value in " + key.method_29177() + ": " + value);
		}
		return entry;
	}

	@Override
	public Iterator<T> iterator() {
		bootstrap();
		return List.copyOf(byRawId).iterator();
	}
}
