/*
 * Checks BrainIntegration and VillageIntelligence inside a bootstrapped world. An InVillagerEntity
 * spawned and ticked must raise the step counter and get a BrainMovementGoal in its goal selector.
 * Its home memory must equal its block position and survive a saved-data reload, with lastSeen
 * equal to method_8510 of the world. A sneaking player with reputation 50 in a village gets
 * exactly one idle intelligence message on interacting.
 */
package fr.pelrinia.invillagers.patch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.pelrinia.invillagers.entity.InVillagerEntity;
import fr.pelrinia.invillagers.registry.ModEntities;

import net.minecraft.class_1268;
import net.minecraft.class_1355;
import net.minecraft.class_2338;
import net.minecraft.class_3730;

import org.junit.jupiter.api.Test;

import standin.Launcher;

/** BrainIntegration and VillageIntelligence through the start. */
class BrainPatchJobsTest {
	private static InVillagerEntity inVillager(Launcher game) {
		InVillagerEntity villager = ModEntities.IN_VILLAGER.method_5883(game.overworld, class_3730.field_16467);
		villager.method_5808(6.5, 65.0, 10.5, 0.0F, 0.0F);
		game.overworld.method_8649(villager);
		return villager;
	}

	@Test
	void loadedMobIsDiscoveredSteppedOnServerTickAndRemembered() {
		Launcher game = Launcher.bootstrap();
		InVillagerEntity villager = inVillager(game);
		// Read before ticking because totalSteps is static and accumulates across tests, so only
		// the increase is asserted.
		long steps = BrainIntegration.totalSteps;
		game.tick(21);

		assertTrue(BrainIntegration.totalSteps > steps, "agents are stepped");
		// Reads the goalSelector field through War0310 and looks for an entry whose goal's simple
		// class name is BrainMovementGoal.
		assertTrue(((class_1355) War0310.field(villager, War0310.name("goalSelector"))).method_35115().stream()
				.anyMatch(entry -> entry.method_19058().getClass().getSimpleName().equals("BrainMovementGoal")));
		long home = BrainMemoryStore.get(game.overworld).of(villager.method_5667()).home;
		assertEquals(villager.method_24515().method_10063(), home);
		game.overworld.reloadSavedData();
		assertEquals(home, BrainMemoryStore.get(game.overworld).of(villager.method_5667()).home);
		assertEquals(game.overworld.method_8510(), BrainMemoryStore.get(game.overworld).of(villager.method_5667()).lastSeen, "saved at the last step");
	}

	@Test
	void sneakingPlayerWithAnEmptyHandGetsAnInVillagersAnswer() {
		Launcher game = Launcher.bootstrap();
		VillagePersistentState.VillageRecord village = VillagePersistentState.get(game.overworld).getOrCreate(
				new VillageSiteScanner.VillageSnapshot(new class_2338(0, 65, 0), true, 10, 0, 0, false), 0L);
		VillageReputationState.get(game.overworld).add(village.villageId(), game.player.method_5667(), 50);
		InVillagerEntity villager = inVillager(game);
		game.player.method_5660(true);
		// Counted before the interaction, so exactly one new message at index shown is checked.
		int shown = game.player.messages().size();
		game.player.interact(villager, class_1268.field_5808);
		assertEquals(shown + 1, game.player.messages().size());
		assertEquals("message.invillagers.intelligence.idle", game.player.messages().get(shown).getString());
	}
}
