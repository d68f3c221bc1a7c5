// Stand-in for Minecraft's PointOfInterestTypes: the vanilla point-of-interest types the mod uses, registered here.
package net.minecraft;

import java.util.Optional;
import java.util.Set;

public final class class_7477 {
	public static final class_5321<class_4158> field_39295 = register("meeting", class_2246.field_16332);

	private class_7477() {
	}

	private static class_5321<class_4158> register(String path, class_2248 block) {
		class_2960 id = class_2960.method_60655("minecraft", path);
		class_2378.method_10230(class_7923.field_41128, id, new class_4158(Set.of(block), 32, 6));
		return class_5321.method_29179(class_7924.field_41212, id);
	}

	/**
	 * Of the vanilla types only meeting is registered here, so a bed state gives empty, unlike
	 * Minecraft.
	 */
	public static Optional<class_6880<class_4158>> method_43989(class_2680 state) {
		for (class_4158 type : class_7923.field_41128) {
			if (type.blocks().contains(state.method_26204())) {
				return Optional.of(class_7923.field_41128.method_47983(type));
			}
		}
		return Optional.empty();
	}
}
