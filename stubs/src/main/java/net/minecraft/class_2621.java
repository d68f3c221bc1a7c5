// Stand-in for Minecraft's LootableContainerBlockEntity: a block entity with 27 slots of items (chests, barrels).
package net.minecraft;

/**
 * Keeps a fixed 27 slots and no loot table, unlike Minecraft, where subclasses supply the slots
 * and each access first rolls any pending loot.
 */
public abstract class class_2621 extends class_2586 implements class_1263 {
	private final class_2371<class_1799> items = class_2371.method_10213(27, class_1799.field_8037);

	protected class_2621(class_2591<?> type, class_2338 pos, class_2680 state) {
		super(type, pos, state);
	}

	@Override
	public int method_5439() {
		return items.size();
	}

	@Override
	public boolean method_5442() {
		return items.stream().allMatch(class_1799::method_7960);
	}

	@Override
	public class_1799 method_5438(int slot) {
		return items.get(slot);
	}

	@Override
	public class_1799 method_5434(int slot, int amount) {
		class_1799 stack = class_1262.method_5430(items, slot, amount);
		if (!stack.method_7960()) {
			method_5431();
		}
		return stack;
	}

	@Override
	public class_1799 method_5441(int slot) {
		return class_1262.method_5428(items, slot);
	}

	@Override
	public void method_5447(int slot, class_1799 stack) {
		items.set(slot, stack);
		stack.method_58408(method_58350(stack));
		method_5431();
	}

	@Override
	public boolean method_5443(class_1657 player) {
		return player.method_5649(field_11867.method_10263() + 0.5, field_11867.method_10264() + 0.5, field_11867.method_10260() + 0.5) <= 64.0;
	}

	@Override
	public void method_5448() {
		items.clear();
	}

	@Override
	protected void method_11014(class_11368 view) {
		items.clear();
		class_1262.method_5429(view.method_71434("Items"), items);
	}

	@Override
	protected void method_11007(class_11372 view) {
		class_1262.method_5426(view.method_71461("Items"), items);
	}
}
