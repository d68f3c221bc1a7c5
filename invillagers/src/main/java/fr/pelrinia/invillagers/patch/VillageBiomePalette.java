/*
 * Chooses a ten-block building palette and a log item for a village from the biome at a position.
 * The biome string is tested by substring in a fixed order, and the first match wins, so checks
 * placed earlier take priority. For example, cherry_grove is caught before the taiga group's
 * "grove" test. Palette slots follow the parameter order of material, and villageDoor reads slot
 * 6. A weathered palette starts from the plain one and replaces three of its slots.
 */
package fr.pelrinia.invillagers.patch;

import net.minecraft.class_1792;
import net.minecraft.class_1802;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_3218;

public final class VillageBiomePalette {
	private VillageBiomePalette() {
	}

	/**
	 * Yields a string for the biome found at pos, or "plains" when the lookup is empty; every
	 * caller tests this string with contains.
	 */
	private static String biome(class_3218 world, class_2338 pos) {
		return world.method_23753(pos).method_40230()
			.map(entry -> entry.method_29177().method_12832()).orElse("plains");
	}

	private static class_2248[] material(
		class_2248 primary, class_2248 moss, class_2248 stripped, class_2248 floor, class_2248 roof,
		class_2248 log, class_2248 door, class_2248 fence, class_2248 yellowFlower, class_2248 orangeFlower
	) {
		// The order here fixes the slot indices read elsewhere: 0 primary, 5 log, 6 door, 8 and 9
		// the two flowers.
		return new class_2248[]{primary, moss, stripped, floor, roof, log, door, fence, yellowFlower, orangeFlower};
	}

	public static class_2248[] blocks(class_3218 world, class_2338 pos, boolean weathered) {
		return blocksForBiome(biome(world, pos), weathered);
	}

	public static class_2248[] blocksForBiome(String biome, boolean weathered) {
		// Reuses the plain palette for the same biome, replacing slots 0 and 8 with one block and
		// slot 5 with another; every other slot is kept.
		if (weathered) {
			var base = blocksForBiome(biome, false);
			return material(
				class_2246.field_29031, base[1], base[2], base[3], base[4], class_2246.field_22110,
				base[6], base[7], class_2246.field_29031, base[9]
			);
		}
		// mesa also matches this branch, and since it runs first, any string containing badlands
		// never reaches a later test.
		if (biome.contains("badlands") || biome.contains("mesa")) {
			return material(
				class_2246.field_10344, class_2246.field_10518, class_2246.field_10415, class_2246.field_10624,
				class_2246.field_10144, class_2246.field_16541, class_2246.field_10232, class_2246.field_10457,
				class_2246.field_10344, class_2246.field_10420);
		} else if (biome.contains("desert")) {
			return material(
				class_2246.field_9979, class_2246.field_10361, class_2246.field_10467, class_2246.field_10007,
				class_2246.field_10299, class_2246.field_16541, class_2246.field_10352, class_2246.field_10513,
				class_2246.field_10292, class_2246.field_10142);
		} else if (biome.contains("savanna")) {
			return material(
				class_2246.field_10445, class_2246.field_10218, class_2246.field_10218, class_2246.field_10031,
				class_2246.field_10144, class_2246.field_16541, class_2246.field_10232, class_2246.field_10457,
				class_2246.field_10622, class_2246.field_10256);
		} else if (biome.contains("mangrove") || biome.contains("swamp")) {
			return material(
				class_2246.field_37557, class_2246.field_37577, class_2246.field_37577, class_2246.field_37564,
				class_2246.field_37565, class_2246.field_16541, class_2246.field_37566, class_2246.field_37563,
				class_2246.field_37548, class_2246.field_37561);
		} else if (biome.contains("cherry_grove")) {
			return material(
				class_2246.field_10056, class_2246.field_42751, class_2246.field_42751, class_2246.field_42746,
				class_2246.field_42747, class_2246.field_16541, class_2246.field_42748, class_2246.field_42745,
				class_2246.field_42732, class_2246.field_42744);
		} else if (biome.contains("jungle")) {
			return material(
				class_2246.field_9989, class_2246.field_10334, class_2246.field_10334, class_2246.field_10617,
				class_2246.field_10319, class_2246.field_16541, class_2246.field_10627, class_2246.field_10041,
				class_2246.field_10254, class_2246.field_10122);
		} else if (biome.contains("birch_forest")) {
			return material(
				class_2246.field_10445, class_2246.field_10148, class_2246.field_10148, class_2246.field_10257,
				class_2246.field_10299, class_2246.field_16541, class_2246.field_10352, class_2246.field_10513,
				class_2246.field_10366, class_2246.field_10408);
		} else if (biome.contains("dark_forest")) {
			return material(
				class_2246.field_10445, class_2246.field_10075, class_2246.field_10075, class_2246.field_10500,
				class_2246.field_10132, class_2246.field_16541, class_2246.field_10403, class_2246.field_10196,
				class_2246.field_10244, class_2246.field_10616);
		} else if (biome.contains("taiga") || biome.contains("snowy") || biome.contains("ice_spikes")
			|| biome.contains("grove") || biome.contains("frozen_peaks") || biome.contains("jagged_peaks")) {
			return material(
				class_2246.field_10445, class_2246.field_9975, class_2246.field_9975, class_2246.field_10071,
				class_2246.field_10020, class_2246.field_16541, class_2246.field_10521, class_2246.field_10291,
				class_2246.field_10436, class_2246.field_10569);
		} else {
			return material(
				class_2246.field_10445, class_2246.field_10161, class_2246.field_10161, class_2246.field_10119,
				class_2246.field_10620, class_2246.field_16541, class_2246.field_10149, class_2246.field_10188,
				class_2246.field_10519, class_2246.field_10563);
		}
	}

	public static class_2248 villageDoor(class_3218 world, class_2338 pos) {
		return blocks(world, pos, false)[6];
	}

	public static class_1792 villageLog(class_3218 world, class_2338 pos) {
		String biome = biome(world, pos);
		// Some branches share one log: badlands with savanna, and desert with birch_forest.
		if (biome.contains("badlands") || biome.contains("savanna")) {
			return class_1802.field_8820;
		} else if (biome.contains("desert") || biome.contains("birch_forest")) {
			return class_1802.field_8170;
		} else if (biome.contains("mangrove") || biome.contains("swamp")) {
			return class_1802.field_37512;
		} else if (biome.contains("cherry_grove")) {
			return class_1802.field_42692;
		} else if (biome.contains("jungle")) {
			return class_1802.field_8125;
		} else if (biome.contains("dark_forest")) {
			return class_1802.field_8652;
		} else if (biome.contains("taiga") || biome.contains("snowy") || biome.contains("ice_spikes")
			|| biome.contains("grove")) {
			return class_1802.field_8684;
		} else {
			return class_1802.field_8583;
		}
	}
}
