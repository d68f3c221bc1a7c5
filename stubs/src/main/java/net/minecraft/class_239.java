// Stand-in for Minecraft's HitResult: where a ray stopped, and whether it hit something.
package net.minecraft;

public abstract class class_239 {
	public abstract class_240 method_17783();

	/** Stand-in for HitResult.Type. */
	public enum class_240 {
		/**
		 * Minecraft's type also has a value for entity hits, which is absent here.
		 */
		field_1333,
		field_1332
	}
}
