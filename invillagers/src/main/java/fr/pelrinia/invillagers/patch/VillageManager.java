/*
 * Binds a server world and hands out that world's village state objects from one place, so callers
 * pass the world once instead of to each state class. Every accessor calls the state class's get
 * each time and keeps no cached copy.
 */
package fr.pelrinia.invillagers.patch;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.class_3218;

final class VillageManager {
	private final class_3218 world;

	private VillageManager(class_3218 world) {
		this.world = world;
	}

	static VillageManager of(class_3218 world) {
		return new VillageManager(world);
	}

	VillagePersistentState villages() {
		return VillagePersistentState.get(world);
	}

	VillageReputationState reputation() {
		return VillageReputationState.get(world);
	}

	VillageEconomyState economy() {
		return VillageEconomyState.get(world);
	}

	VillageProjectState projects() {
		return VillageProjectState.get(world);
	}

	VillageEventState events() {
		return VillageEventState.get(world);
	}

	VillageContractState contracts() {
		return VillageContractState.get(world);
	}

	VillageRegionalThreatState threats() {
		return VillageRegionalThreatState.get(world);
	}

	VillageOutpostState outposts() {
		return VillageOutpostState.get(world);
	}

	VillageRouteState routes() {
		return VillageRouteState.get(world);
	}

	VillageConvoyState convoys() {
		return VillageConvoyState.get(world);
	}

	VillageInfluenceState influence() {
		return VillageInfluenceState.get(world);
	}

	/**
	 * Looks the village up by id in the persistent village state; the result is empty when no
	 * record has that id.
	 */
	Optional<VillagePersistentState.VillageRecord> findVillage(UUID villageId) {
		return villages().findById(villageId);
	}
}
