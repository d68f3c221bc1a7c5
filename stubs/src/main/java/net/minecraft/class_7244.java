// Stand-in for Minecraft's LargeEntitySpawnHelper: spawns a large mob (a golem) near a position on the flat ground.
package net.minecraft;

import java.util.Optional;

public final class class_7244 {
	private class_7244() {
	}

	/** Places the mob at a random spot within the horizontal range, at the position's height, and adds it to the world. */
	public static <T extends class_1308> Optional<T> method_42122(class_1299<T> type, class_3730 reason, class_3218 world, class_2338 pos, int tries, int horizontalRange, int verticalRange,
			class_7502 requirements, boolean requireEmptySpace) {
		T entity = type.method_5883(world, reason);
		if (entity == null || tries <= 0) {
			return Optional.empty();
		}
		class_5819 random = world.method_8409();
		// Only one try, ignoring vertical range, requirements and empty space, unlike Minecraft.
		int dx = random.method_43048(horizontalRange * 2 + 1) - horizontalRange;
		int dz = random.method_43048(horizontalRange * 2 + 1) - horizontalRange;
		entity.method_5808(pos.method_10263() + dx + 0.5, pos.method_10264(), pos.method_10260() + dz + 0.5, 0.0F, 0.0F);
		world.method_8649(entity);
		return Optional.of(entity);
	}

	// Stand-in for Minecraft's LargeEntitySpawnHelper.Requirements: where a large mob may stand (the flat ground always fits).
	public interface class_7502 {
		class_7502 field_39400 = new class_7502() {
		};
	}
}
