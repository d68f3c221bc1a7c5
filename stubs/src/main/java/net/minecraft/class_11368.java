// Stand-in for Minecraft's ReadView (Mojang: ValueInput): named values read back from saved data.
package net.minecraft;

import java.util.Optional;

public interface class_11368 {
	String method_71428(String key, String fallback);

	boolean method_71433(String key, boolean fallback);

	Optional<String> method_71441(String key);

	/** The view of the child data under the key (empty when absent). */
	class_11368 method_71434(String key);

	/** The values of the list under the key that the codec decodes (empty when there is no list). */
	<T> Optional<Iterable<T>> method_71435(String key, com.mojang.serialization.Codec<T> codec);
}
