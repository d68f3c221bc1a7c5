/*
 * Builds the template ids offered for a structure contract, either from the whole catalog filtered
 * by category or from a fixed set picked by the build order. A LinkedHashSet drops duplicates
 * while keeping first-seen order, and the result comes back as an unmodifiable list.
 */
package fr.pelrinia.invillagers.logic;

import fr.pelrinia.invillagers.patch.VillageRampartSystem;

import java.util.LinkedHashSet;
import java.util.List;

import net.minecraft.class_2960;

/** Lists the structure templates offered for a structure contract. */
public final class StructureContractOptions {

	private StructureContractOptions() {}

	public static List<class_2960> choices(final BuilderLogic.BuildOrder order,
			boolean corrupted, boolean catalog, VanillaStructureCatalog.StructureCategory category) {
		final LinkedHashSet<class_2960> result = new LinkedHashSet<>();
		if (catalog) {
			for (final VanillaStructureCatalog.VillageBiome biome : VanillaStructureCatalog.VillageBiome.values()) result.addAll(VanillaStructureCatalog.byCategory(category, biome, corrupted));
			// Rampart templates join the catalog only for ALL or FORTIFICATION.
			if (category == VanillaStructureCatalog.StructureCategory.ALL || category == VanillaStructureCatalog.StructureCategory.FORTIFICATION) result.addAll(VillageRampartSystem.TEMPLATES);
		} else {
			// Outside catalog mode, corrupted and category are never read, and orders without a
			// case give an empty list.
			switch (order) {
				case RAMPARTS -> result.addAll(VillageRampartSystem.TEMPLATES);
				case PILLAGER_OUTPOST -> result.addAll(VanillaStructureCatalog.corruptedOutpostSet());
				case VILLAGE_OUTPOST -> result.addAll(VanillaStructureCatalog.fortificationSet());
				// Keeps paths containing "farm" but not "zombie/": a/farm_1 stays, a/zombie/farm_1
				// is dropped.
				case FARMLAND -> { for (final VanillaStructureCatalog.VillageBiome biome : VanillaStructureCatalog.VillageBiome.values()) VanillaStructureCatalog.villageFor(biome).stream().filter(id -> id.method_12832().contains("farm") && !id.method_12832().contains("zombie/")).forEach(result::add); }
				default -> {}
			}
		}
		return List.copyOf(result);
	}
}
