// Stand-in for Minecraft's NbtElement: any NBT tag.
package net.minecraft;

public interface class_2520 {
	class_2520 method_10707();
}
