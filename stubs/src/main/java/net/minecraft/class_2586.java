// Stand-in for Minecraft's BlockEntity: the data kept with one block (inventory, spawner…), at its position in its world.
package net.minecraft;

public class class_2586 {
	private final class_2591<?> type;
	protected final class_2338 field_11867;
	private class_2680 state;
	protected class_1937 field_11863;

	public class_2586(class_2591<?> type, class_2338 pos, class_2680 state) {
		this.type = type;
		this.field_11867 = pos.method_10062();
		this.state = state;
	}

	public class_2338 method_11016() {
		return field_11867;
	}

	public class_2680 method_11010() {
		return state;
	}

	/** Set by the world when the block entity is put in it. */
	public void method_31662(class_1937 world) {
		this.field_11863 = world;
	}

	public void method_31664(class_2680 state) {
		this.state = state;
	}

	/** The world saves block entities with its blocks, so there is nothing more to mark. */
	public void method_5431() {
	}

	protected void method_11014(class_11368 view) {
	}

	protected void method_11007(class_11372 view) {
	}

	public final void method_58690(class_11368 view) {
		method_11014(view);
	}

	/** Data components of a placed stack (name, lore) are not kept by block entities here. */
	public final void method_58683(class_1799 stack) {
	}

	/** The block entity's data, with its type id and position. */
	public class_2487 method_38244(class_7225.class_7874 registries) {
		class_11362 view = class_11362.method_71459(class_8942.field_60348, registries);
		method_11007(view);
		class_2487 nbt = view.method_71475();
		nbt.method_10582("id", String.valueOf(class_7923.field_41181.method_10221(type)));
		nbt.method_10569("x", field_11867.method_10263());
		nbt.method_10569("y", field_11867.method_10264());
		nbt.method_10569("z", field_11867.method_10260());
		return nbt;
	}
}
