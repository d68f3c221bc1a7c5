// Stand-in for Minecraft's StructureTemplate: a saved box of blocks (the structure .nbt format) that can be placed turned and mirrored.
package net.minecraft;

public class class_3499 {
	/** The template as read: size, palette, blocks (pos, state, nbt) and entities. */
	private final class_2487 data;

	class_3499(class_2487 data) {
		this.data = data;
	}

	public class_2382 method_15160() {
		class_2499 size = data.method_68569("size");
		return new class_2382(size.method_68576(0, 0), size.method_68576(1, 0), size.method_68576(2, 0));
	}

	public class_2382 method_15166(class_2470 rotation) {
		class_2382 size = method_15160();
		return rotation == class_2470.field_11463 || rotation == class_2470.field_11465 ? new class_2382(size.method_10260(), size.method_10264(), size.method_10263()) : size;
	}

	/** Mirrors, then turns the position about the pivot (horizontally). */
	public static class_2338 method_15168(class_2338 pos, class_2415 mirror, class_2470 rotation, class_2338 pivot) {
		int dx = pos.method_10263() - pivot.method_10263();
		int dz = pos.method_10260() - pivot.method_10260();
		if (mirror == class_2415.field_11300) {
			dz = -dz;
		} else if (mirror == class_2415.field_11301) {
			dx = -dx;
		}
		int x = switch (rotation) {
			case field_11467 -> dx;
			case field_11463 -> -dz;
			case field_11464 -> -dx;
			case field_11465 -> dz;
		};
		int z = switch (rotation) {
			case field_11467 -> dz;
			case field_11463 -> dx;
			case field_11464 -> -dz;
			case field_11465 -> -dx;
		};
		return new class_2338(pivot.method_10263() + x, pos.method_10264(), pivot.method_10260() + z);
	}

	/** The origin to place at so that the turned and mirrored footprint starts at pos. */
	public class_2338 method_15167(class_2338 pos, class_2415 mirror, class_2470 rotation) {
		class_2382 size = method_15160();
		class_2338 a = method_15168(class_2338.field_10980, mirror, rotation, class_2338.field_10980);
		class_2338 b = method_15168(new class_2338(size.method_10263() - 1, 0, size.method_10260() - 1), mirror, rotation, class_2338.field_10980);
		return pos.method_10069(-Math.min(a.method_10263(), b.method_10263()), 0, -Math.min(a.method_10260(), b.method_10260()));
	}

	/** The box the template fills when placed at pos with this placement. */
	public class_3341 method_16187(class_3492 placement, class_2338 pos) {
		class_2382 size = method_15160();
		class_2338 a = method_15168(class_2338.field_10980, placement.method_15114(), placement.method_15113(), class_2338.field_10980).method_10081(pos);
		class_2338 b = method_15168(new class_2338(size.method_10263() - 1, size.method_10264() - 1, size.method_10260() - 1), placement.method_15114(), placement.method_15113(), class_2338.field_10980).method_10081(pos);
		return new class_3341(a.method_10263(), a.method_10264(), a.method_10260(), b.method_10263(), b.method_10264(), b.method_10260());
	}

	public class_2487 method_15175(class_2487 nbt) {
		class_2487 copy = data.method_10553();
		for (String key : copy.method_10541()) {
			nbt.method_10566(key, copy.method_10580(key));
		}
		return nbt;
	}

	/** Sets every block of the template (air included, structure voids skipped) and applies the block-entity data. */
	public boolean method_15172(class_5425 world, class_2338 pos, class_2338 pivot, class_3492 placement, class_5819 random, int flags) {
		class_3218 level = world.method_8410();
		class_2499 palette = data.method_68569("palette");
		if (palette.isEmpty()) {
			palette = data.method_68569("palettes").method_68588(0);
		}
		class_2499 blocks = data.method_68569("blocks");
		for (int i = 0; i < blocks.size(); i++) {
			class_2487 entry = blocks.method_68582(i);
			class_2487 stateNbt = palette.method_68582(entry.method_68083("state", 0));
			if (stateNbt.method_68564("Name", "").equals("minecraft:structure_void")) {
				continue;
			}
			class_2499 local = entry.method_68569("pos");
			// Turns about the origin and ignores the pivot argument, unlike Minecraft, which turns
			// about it.
			class_2338 target = method_15168(new class_2338(local.method_68576(0, 0), local.method_68576(1, 0), local.method_68576(2, 0)),
					placement.method_15114(), placement.method_15113(), class_2338.field_10980).method_10081(pos);
			class_2680 state = class_2512.method_10681(class_7923.field_41175, stateNbt).method_26185(placement.method_15114()).method_26186(placement.method_15113());
			level.method_8652(target, state, flags);
			class_2487 nbt = entry.method_68568("nbt");
			class_2586 blockEntity = level.method_8321(target);
			if (blockEntity != null && !nbt.method_33133()) {
				blockEntity.method_58690(class_11352.method_71417(class_8942.field_60348, level.method_30349(), nbt));
			}
		}
		// No entities are spawned, unlike Minecraft, which adds them unless told to ignore them.
		return true;
	}
}
