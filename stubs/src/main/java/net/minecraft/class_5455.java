// Stand-in for Minecraft's DynamicRegistryManager (Mojang: RegistryAccess): finds a registry by its key.
package net.minecraft;

public class class_5455 implements class_7225.class_7874 {
	public <T> class_2378<T> method_30530(class_5321<? extends class_2378<? extends T>> key) {
		return class_2378.byKey(key);
	}
}
