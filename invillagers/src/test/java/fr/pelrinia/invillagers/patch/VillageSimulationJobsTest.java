/*
 * Lets the simulation run on the bootstrapped world and checks the first record in
 * VillagePersistentState: its timing, growth, supply schedule, single chief, and that the record
 * and its linked project, influence and economy entries survive a reload. A second test steps 200
 * ticks at a time until a project completes, then checks that the following pass neither repeats
 * the event nor cuts threat again.
 */
package fr.pelrinia.invillagers.patch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.pelrinia.invillagers.entity.VillageChiefEntity;

import java.util.UUID;

import net.minecraft.class_238;
import net.minecraft.class_3218;

import org.junit.jupiter.api.Test;

import standin.Launcher;

/** The simulation records the villagers near the player as a village and advances it every 200 ticks. */
class VillageSimulationJobsTest {
	@Test
	void simulationRecordsAndAdvancesTheVillageAndSavesIt() {
		Launcher game = Launcher.bootstrap();
		class_3218 world = game.overworld;
		// 400 ticks are two passes at the 200-tick interval, so lastSimulatedAt must read exactly
		// 400.
		game.tick(400);

		VillagePersistentState.VillageRecord village = VillagePersistentState.get(world).villages().getFirst();
		UUID id = village.villageId();
		assertEquals(400L, village.lastSimulatedAt());
		assertTrue(village.population() >= 3 && village.stage() > 0);
		assertTrue(village.nextSupplyTick() > 6000L, "a supply run is scheduled");
		assertEquals(1, world.method_8390(VillageChiefEntity.class, new class_238(village.center()).method_1009(64, 16, 64), e -> true).size(),
				"one chief leads the village");

		world.reloadSavedData();
		// Equality of the whole record after reload means every saved field round-trips.
		assertEquals(village, VillagePersistentState.get(world).findById(id).orElseThrow());
		assertEquals(village.activeProject(), VillageProjectState.get(world).findCurrent(id, village.activeProject()).orElseThrow().type());
		assertTrue(VillageInfluenceState.get(world).find(id).isPresent());
		assertTrue(VillageEconomyState.get(world).find(id).isPresent());
	}

	@Test
	void aFinishedProjectGivesItsBoostOnTheCompletingPassOnly() {
		Launcher game = Launcher.bootstrap();
		VillagePersistentState.VillageRecord village;
		// Steps until project_complete appears or world time reaches 8000, about 40 passes; if it
		// never appears, the "completed" state check below decides.
		do {
			game.tick(200);
			village = VillagePersistentState.get(game.overworld).villages().getFirst();
		} while (!"project_complete".equals(village.activeEvent()) && game.overworld.method_8510() < 8000L);
		assertEquals("completed", VillageProjectState.get(game.overworld).findCurrent(village.villageId(), village.activeProject()).orElseThrow().state());

		game.tick(200);
		VillagePersistentState.VillageRecord next = VillagePersistentState.get(game.overworld).findById(village.villageId()).orElseThrow();
		assertNotEquals("project_complete", next.activeEvent());
		// Threat may fall by at most 1 on the next pass; a larger drop would mean the completion
		// boost was applied a second time.
		assertTrue(next.threat() >= village.threat() - 1, "no second threat cut: " + village.threat() + " -> " + next.threat());
	}
}
