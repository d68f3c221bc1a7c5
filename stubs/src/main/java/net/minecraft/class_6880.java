// Stand-in for Minecraft's RegistryEntry (Mojang: Holder): a registered value with its key.
package net.minecraft;

import java.util.Optional;

public interface class_6880<T> {
	T comp_349();

	Optional<class_5321<T>> method_40230();

	default Optional<class_5321<T>> unwrapKey() {
		return method_40230();
	}

	default boolean method_40225(class_5321<T> key) {
		return method_40230().map(key::equals).orElse(false);
	}

	/** Only block tags have contents here (see BlockTags). */
	default boolean method_40220(class_6862<T> tag) {
		return class_3481.contains(tag, comp_349());
	}

	/** Stand-in for RegistryEntry.Reference: the entry a registry holds for one of its values. */
	final class class_6883<T> implements class_6880<T> {
		private final class_5321<T> key;
		private final T value;

		class_6883(class_5321<T> key, T value) {
			this.key = key;
			this.value = value;
		}

		@Override
		public T comp_349() {
			return value;
		}

		@Override
		public Optional<class_5321<T>> method_40230() {
			return Optional.of(key);
		}

		@Override
		public String toString() {
			return "Reference{" + key + "=" + value + "}";
		}
	}
}
