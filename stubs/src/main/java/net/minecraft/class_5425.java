// Stand-in for Minecraft's ServerWorldAccess (Mojang: ServerLevelAccessor): a server level seen through a narrower interface.
package net.minecraft;

public interface class_5425 {
	class_3218 method_8410();
}
