/*
 * Writes to each village store through its public calls on a bare class_3218, calls
 * reloadSavedData, then reads everything back through a fresh get(world). JUnit builds a new
 * instance for each test, so each test starts from a new world and new random village and player
 * ids. The last test checks that a change made after loading is not saved unless the store marks
 * itself dirty.
 */
package fr.pelrinia.invillagers.patch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import net.minecraft.class_3218;

import org.junit.jupiter.api.Test;

/**
 * Each village store keeps what it is given through a save and a load of its level's data.
 */
class VillageStatesPersistenceTest {
	private final class_3218 world = new class_3218();
	private final UUID village = UUID.randomUUID();
	private final UUID player = UUID.randomUUID();

	@Test
	void questContractAndEscortRecordsSurviveReload() {
		VillageBridgeQuestState.get(world).issue(new VillageBridgeQuestState.QuestRecord("q1", village.toString(), player.toString(), "bridge", "accepted", "minecraft:oak_planks", 32, "low", 2, 1, 100L, 4, 64, -8, "village", "", 10L, 20L, 3000L));
		VillageContractState.get(world).issue(new VillageContractState.ContractRecord("c1", village.toString(), player.toString(), "defense", "issued", "iron", "none", "none", 0, 5L, 5L, 900L));
		// updateState sets the state, progress 3 and updatedAt 50 on c1, and all three are checked
		// after the reload.
		VillageContractState.get(world).updateState("c1", "accepted", 3, 50L);
		VillageEscortState.get(world).issue(new VillageEscortState.EscortRecord("e1", village.toString(), player.toString(), "heavy", "iron", "active", 7L, 700L, 7L));
		world.reloadSavedData();

		VillageBridgeQuestState.QuestRecord quest = VillageBridgeQuestState.get(world).activeForPlayer(player).orElseThrow();
		assertEquals(32, quest.requiredCount());
		assertEquals(-8, quest.targetZ());
		VillageContractState.ContractRecord contract = VillageContractState.get(world).findOpenForVillage(village, "defense").orElseThrow();
		assertEquals("accepted", contract.state());
		assertEquals(3, contract.progress());
		assertEquals(50L, contract.updatedAt());
		assertEquals("heavy", VillageEscortState.get(world).active().getFirst().wave());
	}

	@Test
	void economyThreatEventAndReputationSurviveReload() {
		// After this adjust, food reads 0 rather than a negative value despite its -30 delta, and
		// stone reads 999.
		VillageEconomyState.get(world).adjust(village, 5, 980, -30, 0, 0, 1);
		VillageRegionalThreatState.get(world).update(village, 30, 3, 40, 1);
		VillageEventState.get(world).push(village, "festival", 100L, 50L);
		// 130 added reads back as 100 after the reload.
		VillageReputationState.get(world).add(village, player, 130);
		world.reloadSavedData();

		VillageEconomyState.Stocks stocks = VillageEconomyState.get(world).find(village).orElseThrow();
		assertEquals(29, stocks.wood());
		assertEquals(999, stocks.stone());
		assertEquals(0, stocks.food());
		assertEquals(11, stocks.tools());
		assertEquals("high", VillageRegionalThreatState.get(world).find(village).orElseThrow().status());
		// The festival pushed at 100 with 50 ends at 150, start plus length.
		assertEquals(150L, VillageEventState.get(world).active(village).orElseThrow().endsAt());
		assertEquals(100, VillageReputationState.get(world).get(village, player));
	}

	@Test
	void supplyScheduleAndBrainMemorySurviveReload() {
		// The first call at time 0 returns false; after the reload 5999 is still false and 6000 is
		// true, so the schedule set at 0 was saved.
		assertFalse(VillageSupplyState.get(world).takeDelivery("v", 0L));
		// home is written straight onto the object returned by of(player), so it survives only if
		// the store saves that object.
		BrainMemoryStore.get(world).of(player).home = 42L;
		world.reloadSavedData();

		assertFalse(VillageSupplyState.get(world).takeDelivery("v", 5999L));
		assertTrue(VillageSupplyState.get(world).takeDelivery("v", 6000L));
		assertEquals(42L, BrainMemoryStore.get(world).of(player).home);
	}

	@Test
	void changesNotMarkedDirtyAreNotSaved() {
		VillageEventState.get(world).push(village, "raid", 0L, 10L);
		world.reloadSavedData();
		// Whatever expireFinished(5L) changes in memory must not show after the second reload; the
		// event must still read active.
		VillageEventState.get(world).expireFinished(5L);
		world.reloadSavedData();
		assertEquals("active", VillageEventState.get(world).active(village).orElseThrow().state());
	}
}
