// Stand-in for Minecraft's Inventory (Mojang: Container): numbered slots of item stacks.
package net.minecraft;

public interface class_1263 {
	int method_5439();

	boolean method_5442();

	class_1799 method_5438(int slot);

	class_1799 method_5434(int slot, int amount);

	class_1799 method_5441(int slot);

	void method_5447(int slot, class_1799 stack);

	void method_5431();

	boolean method_5443(class_1657 player);

	void method_5448();

	default int method_5444() {
		return 99;
	}

	default int method_58350(class_1799 stack) {
		return Math.min(method_5444(), stack.method_7914());
	}

	default boolean method_5437(int slot, class_1799 stack) {
		return true;
	}

	default boolean method_49104(class_1263 hopperInventory, int slot, class_1799 stack) {
		return true;
	}

	default int getContainerSize() {
		return method_5439();
	}

	default class_1799 getItem(int slot) {
		return method_5438(slot);
	}

	default void setItem(int slot, class_1799 stack) {
		method_5447(slot, stack);
	}

	default class_1799 removeItem(int slot, int amount) {
		return method_5434(slot, amount);
	}

	default boolean isEmpty() {
		return method_5442();
	}

	default void setChanged() {
		method_5431();
	}
}
