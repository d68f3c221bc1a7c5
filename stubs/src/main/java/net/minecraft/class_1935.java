// Stand-in for Minecraft's ItemConvertible (Mojang: ItemLike): anything that stands for an item.
package net.minecraft;

public interface class_1935 {
	class_1792 method_8389();

	default class_1792 asItem() {
		return method_8389();
	}
}
