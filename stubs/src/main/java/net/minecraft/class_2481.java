// Stand-in for Minecraft's NbtByte: an NBT tag holding one byte.
package net.minecraft;

public record class_2481(byte value) implements class_2514 {
	@Override
	public Number method_10702() {
		return value;
	}

	@Override
	public class_2520 method_10707() {
		return this;
	}
}
