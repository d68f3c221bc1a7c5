// Stand-in for Minecraft's NbtLong: an NBT tag holding one long.
package net.minecraft;

public record class_2503(long value) implements class_2514 {
	@Override
	public Number method_10702() {
		return value;
	}

	@Override
	public class_2520 method_10707() {
		return this;
	}
}
