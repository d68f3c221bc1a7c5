// Stand-in for Minecraft's WriteView (Mojang: ValueOutput): named values written to saved data.
package net.minecraft;

public interface class_11372 {
	void method_71469(String key, String value);

	void method_71472(String key, boolean value);

	/** The view of the child data under the key, created when absent. */
	class_11372 method_71461(String key);

	/** A list under the key whose values the codec encodes as they are added. */
	<T> class_11373<T> method_71467(String key, com.mojang.serialization.Codec<T> codec);

	interface class_11373<T> {
		void method_71484(T value);
	}
}
