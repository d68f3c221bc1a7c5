// Stand-in for Minecraft's NbtInt: an NBT tag holding one int.
package net.minecraft;

public record class_2497(int value) implements class_2514 {
	@Override
	public Number method_10702() {
		return value;
	}

	@Override
	public class_2520 method_10707() {
		return this;
	}
}
