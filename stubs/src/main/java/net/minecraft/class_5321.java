// Stand-in for Minecraft's RegistryKey (Mojang: ResourceKey): the id of a value inside a given registry.
package net.minecraft;

/**
 * Keys are not interned as in the game; equality and hashing compare the registry and value ids
 * instead.
 */
public final class class_5321<T> {
	private final class_2960 registry;
	private final class_2960 value;

	private class_5321(class_2960 registry, class_2960 value) {
		this.registry = registry;
		this.value = value;
	}

	public static <T> class_5321<T> method_29179(class_5321<? extends class_2378<T>> registry, class_2960 id) {
		return new class_5321<>(registry.value, id);
	}

	public static <T> class_5321<class_2378<T>> method_29180(class_2960 registry) {
		return new class_5321<>(class_2960.method_60655("minecraft", "root"), registry);
	}

	public class_2960 method_29177() {
		return value;
	}

	public class_2960 identifier() {
		return method_29177();
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof class_5321<?> key && registry.equals(key.registry) && value.equals(key.value);
	}

	@Override
	public int hashCode() {
		return 31 * registry.hashCode() + value.hashCode();
	}

	@Override
	public String toString() {
		return "ResourceKey[" + registry + " / " + value + "]";
	}
}
