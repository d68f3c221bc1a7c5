package fr.pelrinia.invillagers.logic;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.class_2960;

/**
 * Vanilla structure template ids offered to builders and structure contracts, grouped by contract
 * category and village biome. Village pieces live under minecraft:village/<biome>/houses/, their
 * zombie variants under minecraft:village/<biome>/zombie/houses/.
 */
public final class VanillaStructureCatalog {

	/**
	 * byCategory builds ALL from the other four categories, in declaration order.
	 */
	public enum StructureCategory { ALL, HOUSING, UTILITY, FORTIFICATION, GRAND }

	/** Each biome names its workplace and grand pieces without the "<biome>_" prefix. */
	public enum VillageBiome {
		/**
		 * Piece names are split on a single space. Each name must match the template file name
		 * after the "<biome>_" prefix.
		 */
		PLAINS("small_farm_1 large_farm_1 tool_smith_1 masons_house_1 library_1", "temple_3 temple_4 stable_1"),
		DESERT("farm_1 large_farm_1 tool_smith_1 mason_1 library_1", "temple_1 temple_2"),
		SAVANNA("small_farm large_farm_1 tool_smith_1 mason_1 library_1", "temple_1 temple_2"),
		TAIGA("small_farm_1 large_farm_1 tool_smith_1 masons_house_1 library_1", "temple_1"),
		SNOWY("farm_1 farm_2 tool_smith_1 masons_house_1 library_1", "temple_1");

		private final List<String> utility;
		private final List<String> grand;

		/**
		 * Both lists come from List.of, so they cannot be modified after construction.
		 */
		VillageBiome(String utility, String grand) {
			this.utility = List.of(utility.split(" "));
			this.grand = List.of(grand.split(" "));
		}
	}

	/**
	 * Names without a biome prefix. pieces adds the prefix for each biome.
	 */
	private static final List<String> HOUSES = List.of("small_house_1", "small_house_2", "medium_house_1");

	private static final List<class_2960> OUTPOST = ids("minecraft:pillager_outpost/",
			"watchtower", "base_plate", "feature_cage1", "feature_cage2", "feature_tent1", "feature_logs");
	private static final List<class_2960> FORTIFICATION = ids("minecraft:pillager_outpost/",
			"watchtower_overgrown", "feature_targets", "feature_plate");

	private VanillaStructureCatalog() {}

	/** Every village piece of the biome: plain houses, workplaces and grand pieces, then the zombie variants (no farms). */
	public static List<class_2960> villageFor(VillageBiome biome) {
		// The order is fixed: plain houses, workplaces and grand pieces first, then zombie houses,
		// zombie workshops and zombie grand pieces.
		final List<class_2960> result = new ArrayList<>();
		result.addAll(pieces(biome, false, HOUSES));
		result.addAll(pieces(biome, false, biome.utility));
		result.addAll(pieces(biome, false, biome.grand));
		result.addAll(pieces(biome, true, HOUSES));
		result.addAll(pieces(biome, true, workshops(biome)));
		result.addAll(pieces(biome, true, biome.grand));
		return List.copyOf(result);
	}

	/** Houses plus the mason's workshop, the builder's own workplace. */
	public static List<class_2960> workerHouseSet(VillageBiome biome) {
		final List<class_2960> result = new ArrayList<>(pieces(biome, false, HOUSES));
		// The "mason" prefix matches both "masons_house_1" and "mason_1", so every biome
		// contributes exactly one workshop.
		result.addAll(pieces(biome, false, biome.utility.stream().filter(piece -> piece.startsWith("mason")).toList()));
		return List.copyOf(result);
	}

	public static List<class_2960> megaBuildSet(VillageBiome biome, boolean corrupted) {
		return pieces(biome, corrupted, biome.grand);
	}

	public static List<class_2960> fortificationSet() {
		return FORTIFICATION;
	}

	/** Pillager outpost pieces: the watchtower, its base plate, cages, tents and log piles. */
	public static List<class_2960> corruptedOutpostSet() {
		return OUTPOST;
	}

	/** Zombie village houses of every biome. */
	public static List<class_2960> corruptedHousingSet() {
		final List<class_2960> result = new ArrayList<>();
		for (final VillageBiome biome : VillageBiome.values()) result.addAll(pieces(biome, true, HOUSES));
		return List.copyOf(result);
	}

	/** Fortifications do not depend on the biome; ALL joins the four other categories. */
	public static List<class_2960> byCategory(StructureCategory category, VillageBiome biome, boolean corrupted) {
		return switch (category) {
			case HOUSING -> pieces(biome, corrupted, HOUSES);
			// Corrupted workplaces leave out the farms, because they come from workshops.
			case UTILITY -> pieces(biome, corrupted, corrupted ? workshops(biome) : biome.utility);
			// The biome is ignored here. Corrupted requests get the outpost pieces and plain
			// requests get the fortification pieces.
			case FORTIFICATION -> corrupted ? OUTPOST : FORTIFICATION;
			case GRAND -> megaBuildSet(biome, corrupted);
			case ALL -> {
				final List<class_2960> result = new ArrayList<>();
				// ALL is not in this list, so the recursion stops after one level.
				for (final StructureCategory part : List.of(StructureCategory.HOUSING, StructureCategory.UTILITY,
						StructureCategory.FORTIFICATION, StructureCategory.GRAND)) result.addAll(byCategory(part, biome, corrupted));
				yield List.copyOf(result);
			}
		};
	}

	/** "minecraft:village/plains/zombie/houses/plains_small_house_1" reads "Zombie Plains Small House 1". */
	public static String displayName(class_2960 id) {
		// For "minecraft:village/plains/zombie/houses/plains_small_house_1", path is
		// "village/plains/zombie/houses/plains_small_house_1". Only the part after the last '/' is
		// split into words.
		final String path = id.method_12832();
		final StringBuilder name = new StringBuilder(path.contains("zombie/") ? "Zombie" : "");
		// A path without '/' gives lastIndexOf -1, so the whole path is used.
		for (final String word : path.substring(path.lastIndexOf('/') + 1).split("_")) {
			// Double or trailing underscores produce empty words, which are skipped and so never
			// cause a substring error.
			if (word.isEmpty()) continue;
			// The space goes before every word except the first. With the "Zombie" seed, that also
			// includes the first word.
			if (!name.isEmpty()) name.append(' ');
			name.append(word.substring(0, 1).toUpperCase(Locale.ROOT)).append(word.substring(1));
		}
		return name.toString();
	}

	/** Corrupted villages have no farm templates: zombie villages reuse the plain farms. */
	private static List<String> workshops(VillageBiome biome) {
		return biome.utility.stream().filter(piece -> !piece.contains("farm")).toList();
	}

	private static List<class_2960> pieces(VillageBiome biome, boolean zombie, List<String> names) {
		final String key = biome.name().toLowerCase(Locale.ROOT);
		// PLAINS, zombie and "small_house_1" give
		// "minecraft:village/plains/zombie/houses/plains_small_house_1".
		return ids("minecraft:village/" + key + (zombie ? "/zombie" : "") + "/houses/" + key + "_",
				names.toArray(String[]::new));
	}

	private static List<class_2960> ids(String prefix, String... names) {
		final List<class_2960> result = new ArrayList<>();
		// Every id is built here once, when the list is built. The returned list is an
		// unmodifiable copy.
		for (final String name : names) result.add(class_2960.method_60654(prefix + name));
		return List.copyOf(result);
	}
}
