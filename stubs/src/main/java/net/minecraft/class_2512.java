// Stand-in for Minecraft's NbtHelper: reads a block state written as {Name, Properties}.
package net.minecraft;

public final class class_2512 {
	private class_2512() {
	}

	public static class_2680 method_10681(class_2378<class_2248> blocks, class_2487 nbt) {
		// A compound without Name throws here, while Minecraft gives air.
		return class_2680.field_24734.parse(class_2509.field_11560, nbt).getOrThrow();
	}
}
