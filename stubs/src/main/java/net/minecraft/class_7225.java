// Stand-in for Minecraft's RegistryWrapper: lookups of registries while reading or writing data.
package net.minecraft;

import com.mojang.serialization.DynamicOps;

public interface class_7225 {
	/** Stand-in for RegistryWrapper.WrapperLookup; its ops need no registry lookups here. */
	interface class_7874 {
		default <T> DynamicOps<T> method_57093(DynamicOps<T> ops) {
			return ops;
		}
	}
}
