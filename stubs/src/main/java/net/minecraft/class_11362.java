// Stand-in for Minecraft's NbtWriteView: a write view that fills an NBT compound.
package net.minecraft;

public class class_11362 implements class_11372 {
	private final class_2487 nbt;

	private class_11362(class_2487 nbt) {
		this.nbt = nbt;
	}

	public static class_11362 method_71459(class_8942 reporter, class_7225.class_7874 registries) {
		return new class_11362(new class_2487());
	}

	public class_2487 method_71475() {
		return nbt;
	}

	@Override
	public void method_71469(String key, String value) {
		nbt.method_10582(key, value);
	}

	@Override
	public void method_71472(String key, boolean value) {
		nbt.method_10556(key, value);
	}

	@Override
	public <T> class_11372.class_11373<T> method_71467(String key, com.mojang.serialization.Codec<T> codec) {
		class_2499 list = new class_2499();
		nbt.method_10566(key, list);
		// A failed encode throws here, where Minecraft's write view reports it to its reporter
		// instead.
		return value -> list.add(codec.encodeStart(class_2509.field_11560, value).getOrThrow());
	}

	@Override
	public class_11372 method_71461(String key) {
		class_2487 child = nbt.method_68568(key);
		nbt.method_10566(key, child);
		return new class_11362(child);
	}
}
