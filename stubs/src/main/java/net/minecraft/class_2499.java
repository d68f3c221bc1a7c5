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

	/**
	 * A negative index throws here and in the next two getters; Minecraft's list gives the
	 * fallback for it.
	 */
	public int method_68576(int index, int fallback) {
		return index < values.size() && values.get(index) instanceof class_2514 number ? number.method_10702().intValue() : fallback;
	}

	public class_2487 method_68582(int index) {
		return index < values.size() && values.get(index) instanceof class_2487 compound ? compound : new class_2487();
	}

	public class_2499 method_68588(int index) {
		return index < values.size() && values.get(index) instanceof class_2499 list ? list : new class_2499();
	}

	@Override
	public class_2499 method_10707() {
		class_2499 copy = new class_2499();
		values.forEach(value -> copy.add(value.method_10707()));
		return copy;
	}
}
