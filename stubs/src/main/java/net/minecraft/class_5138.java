// Stand-in for Minecraft's StructureAccessor: the worldgen structures of a level; the flat world has none.
package net.minecraft;

import java.util.List;
import java.util.function.Predicate;

public class class_5138 {
	/**
	 * Always reports no structure here, unlike Minecraft, which looks one up at the position.
	 */
	public class_3449 method_57560(class_2338 pos, class_6862<class_3195> tag) {
		return class_3449.EMPTY;
	}

	public List<class_3449> method_41035(class_1923 chunk, Predicate<class_3195> predicate) {
		return List.of();
	}
}
