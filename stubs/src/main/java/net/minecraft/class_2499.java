// Stand-in for Minecraft's NbtList: an ordered list of NBT tags.
package net.minecraft;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class class_2499 extends AbstractList<class_2520> implements class_2520 {
	private final List<class_2520> values = new ArrayList<>();

	@Override
	public class_2520 get(int index) {
		return values.get(index);
	}

	@Override
	public int size() {
		return values.size();
	}

	@Override
	public void add(int index, class_2520 value) {
		values.add(index, value);
	}

	@Override
	public class_2520 set(int index, class_2520 value) {
		return values.set(index, value);
	}

	@Override
	public class_2520 remove(int index) {
		return values.remove(index);
	}

	@Override
	public class_2499 method_10707() {
		class_2499 copy = new class_2499();
		values.forEach(value -> copy.add(value.method_10707()));
		return copy;
	}
}
