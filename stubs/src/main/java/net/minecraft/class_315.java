// Stand-in for Minecraft's GameOptions: the vanilla key bindings the mod reads, and every registered key binding.
package net.minecraft;

import java.util.Arrays;

public class class_315 {
	public final class_304 field_1886 = new class_304("key.attack", class_3675.class_307.field_1672, 0, class_304.class_11900.field_62556);
	public final class_304 field_1904 = new class_304("key.use", class_3675.class_307.field_1672, 1, class_304.class_11900.field_62556);
	public final class_304 field_1832 = new class_304("key.sneak", class_3675.class_307.field_1668, 340, class_304.class_11900.field_62556);
	/**
	 * Holds only three vanilla keys, unlike Minecraft's full list.
	 */
	public class_304[] field_1839 = {field_1886, field_1904, field_1832};

	/** Host side: adds a mod's key binding to the list. */
	public void add(class_304 key) {
		field_1839 = Arrays.copyOf(field_1839, field_1839.length + 1);
		field_1839[field_1839.length - 1] = key;
	}
}
