// Stand-in for Minecraft's WriteView (Mojang: ValueOutput): named values written to saved data.
package net.minecraft;

public interface class_11372 {
	void method_71469(String key, String value);

	void method_71472(String key, boolean value);

	/** The view of the child data under the key, created when absent. */
	class_11372 method_71461(String key);
}
