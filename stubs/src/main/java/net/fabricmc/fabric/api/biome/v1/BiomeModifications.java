// Stand-in for Fabric API's BiomeModifications: added spawns are kept, for the host's natural spawning to draw from.
package net.fabricmc.fabric.api.biome.v1;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import net.minecraft.class_1299;
import net.minecraft.class_1311;

public final class BiomeModifications {
	private static final List<Spawn> SPAWNS = new ArrayList<>();

	private BiomeModifications() {
	}

	public static void addSpawn(Predicate<BiomeSelectionContext> biomeSelector, class_1311 spawnGroup, class_1299<?> entityType, int weight, int minGroupSize, int maxGroupSize) {
		SPAWNS.add(new Spawn(biomeSelector, spawnGroup, entityType, weight, minGroupSize, maxGroupSize));
	}

	/** The added spawns of the group whose selector accepts the biome. */
	public static List<Spawn> spawns(class_1311 spawnGroup, BiomeSelectionContext biome) {
		return SPAWNS.stream().filter(spawn -> spawn.group() == spawnGroup && spawn.selector().test(biome)).toList();
	}

	public record Spawn(Predicate<BiomeSelectionContext> selector, class_1311 group, class_1299<?> type, int weight, int minGroupSize, int maxGroupSize) {
	}
}
