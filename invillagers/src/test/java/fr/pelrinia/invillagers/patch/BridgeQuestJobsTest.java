/*
 * Drives bridge quests through the chief. A note taken from the chief's offers is used to accept a
 * quest, and interacting with the chief checks for the quest's crate in the player's inventory. A
 * wood quest completes with emeralds and reputation. A quest whose crate was removed is refused
 * and then fails on timeout. A caravan quest's crate is broken at a wreck and brought back. A
 * village with a raised simulation value yields a difficulty-two wreck. States are re-read after a
 * saved-data reload in both quest and contract state.
 */
package fr.pelrinia.invillagers.patch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.pelrinia.invillagers.entity.VillageChiefEntity;
import fr.pelrinia.invillagers.entity.VillageGuardSwordsmanEntity;

import java.util.List;

import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1309;
import net.minecraft.class_1498;
import net.minecraft.class_1542;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

import org.junit.jupiter.api.Test;

import standin.Launcher;

/** A bridge quest note bought from the chief is accepted by using it and completed by bringing the delivery back to him. */
class BridgeQuestJobsTest {
	@Test
	void woodQuestCrateIsDeliveredToTheChief() {
		Launcher game = Launcher.bootstrap();
		class_3218 world = game.overworld;
		class_3222 player = game.player;
		// The village, chief, offers and use helpers are shared with ContractJobsTest.
		var village = ContractJobsTest.village(game);
		VillageChiefEntity chief = ContractJobsTest.chief(world, village);
		// Takes the stack of offer 5 from the chief's list built with argument 2 as the bridge
		// quest note.
		class_1799 note = ContractJobsTest.chiefOffers(player, village, 2).get(5).method_8250();
		ContractJobsTest.use(player, note);
		VillageBridgeQuestState.QuestRecord quest = VillageBridgeQuestState.get(world).activeForPlayer(player.method_5667()).orElseThrow();
		assertTrue(ReputationJobsTest.shown(player, "message.invillagers.bridge_quest_accepted"));
		// findCrateForQuest returns a slot index, or -1 when no crate carries that contract id, so
		// >= 0 means the supply crate was handed over on acceptance.
		assertTrue(PatchItemDataHelper.findCrateForQuest(player.method_31548(), PatchBlocks.SUPPLY_CRATE_IVILLAGER.method_8389(), quest.contractId()) >= 0);

		// field_5812 is the result for an accepted hand-in, against field_5814 for the refused one
		// in the next test.
		assertEquals(class_1269.field_5812, player.interact(chief, class_1268.field_5808));
		assertTrue(ReputationJobsTest.shown(player, "message.invillagers.bridge_quest_complete"));
		assertEquals(-1, PatchItemDataHelper.findCrateForQuest(player.method_31548(), PatchBlocks.SUPPLY_CRATE_IVILLAGER.method_8389(), quest.contractId()));
		// Only the presence of emeralds is checked here; the caravan test checks the exact sum.
		assertTrue(java.util.stream.IntStream.range(0, player.method_31548().method_5439()).anyMatch(i -> player.method_31548().method_5438(i).method_7909() == class_1802.field_8687), "emeralds are paid");
		// Reloading before reading states checks that they were saved, not only held in memory.
		world.reloadSavedData();
		assertEquals("completed", VillageBridgeQuestState.get(world).find(quest.contractId()).orElseThrow().state());
		assertEquals("completed", VillageContractState.get(world).find(quest.contractId()).orElseThrow().state());
		// Reputation is 4 plus the reward tier, so reward tier 2 would give 6.
		assertEquals(4 + quest.rewardTier(), VillageReputationState.get(world).get(village.villageId(), player.method_5667()));
	}

	@Test
	void questWithoutItsDeliveryIsRefusedAndTimesOut() {
		Launcher game = Launcher.bootstrap();
		class_3218 world = game.overworld;
		class_3222 player = game.player;
		var village = ContractJobsTest.village(game);
		VillageChiefEntity chief = ContractJobsTest.chief(world, village);
		class_1799 note = ContractJobsTest.chiefOffers(player, village, 2).get(5).method_8250();
		// Shortens contract_duration_ticks on the note to 40 before it is used, so the 80 ticks
		// below pass its deadline.
		PatchItemDataHelper.updateBridgeQuestStack(note, data -> data.method_10544("contract_duration_ticks", 40L));
		ContractJobsTest.use(player, note);
		// The contract id is read back from the used note, since no quest record is fetched in
		// this test.
		String id = PatchItemDataHelper.getCustomData(note).method_68564("contract_id", "");
		// Empties the crate's slot so the chief finds no delivery.
		player.method_31548().method_5447(PatchItemDataHelper.findCrateForQuest(player.method_31548(), PatchBlocks.SUPPLY_CRATE_IVILLAGER.method_8389(), id), class_1799.field_8037);

		assertEquals(class_1269.field_5814, player.interact(chief, class_1268.field_5808));
		assertTrue(ReputationJobsTest.shown(player, "message.invillagers.bridge_quest_missing_delivery"));
		game.tick(80);
		// The expected string nests the timeout reason key inside the failure message's arguments.
		assertTrue(ReputationJobsTest.shown(player, "message.invillagers.bridge_quest_failed[message.invillagers.quest_timeout]"));
		world.reloadSavedData();
		assertEquals("failed", VillageBridgeQuestState.get(world).find(id).orElseThrow().state());
		assertEquals("failed", VillageContractState.get(world).find(id).orElseThrow().state());
	}

	@Test
	void caravanQuestLeavesAWreckWhoseCrateIsBroughtBackToTheChief() {
		Launcher game = Launcher.bootstrap();
		class_3218 world = game.overworld;
		class_3222 player = game.player;
		var village = ContractJobsTest.village(game);
		VillageChiefEntity chief = ContractJobsTest.chief(world, village);
		// Argument 4 instead of 2 gives a caravan_return quest of difficulty tier 1 here.
		ContractJobsTest.use(player, ContractJobsTest.chiefOffers(player, village, 4).get(5).method_8250());
		VillageBridgeQuestState.QuestRecord quest = VillageBridgeQuestState.get(world).activeForPlayer(player.method_5667()).orElseThrow();
		assertEquals("caravan_return", quest.type());
		assertEquals(1, quest.difficultyTier());
		// The crate sits one block above the quest target, with a field_10161 block at the target
		// itself.
		class_2338 cratePos = new class_2338(quest.targetX(), quest.targetY() + 1, quest.targetZ());
		assertEquals(PatchBlocks.CARAVAN_CRATE_IVILLAGER, world.method_8320(cratePos).method_26204());
		assertEquals(class_2246.field_10161, world.method_8320(cratePos.method_10074()).method_26204());
		// Loot is searched within 4 blocks of the crate, and living entities within 6, leaving out
		// players.
		List<class_1542> loot = world.method_8390(class_1542.class, new class_238(cratePos).method_1014(4), e -> true);
		assertTrue(loot.stream().anyMatch(e -> e.method_6983().method_7909() == PatchItems.REGISTRE_CONVOI_IVILLAGER), "scene loot lies at the wreck");
		assertTrue(world.method_8390(class_1309.class, new class_238(cratePos).method_1014(6), e -> !(e instanceof class_3222)).isEmpty(), "no guards at tier 1");

		player.method_31549().field_7477 = false;
		// Puts the player 2 blocks off the crate along z so the crate is in reach for
		// tryBreakBlock.
		player.method_5808(cratePos.method_10263() + 0.5, cratePos.method_10264(), cratePos.method_10260() + 2.5, 0, 0);
		assertTrue(player.interactionManager.tryBreakBlock(cratePos));
		// Picks up only the crate item entities within 1 block into the player's inventory,
		// leaving the rest of the scene loot on the ground.
		world.method_8390(class_1542.class, new class_238(cratePos).method_1014(1), e -> e.method_6983().method_7909() == PatchBlocks.CARAVAN_CRATE_IVILLAGER.method_8389())
				.forEach(e -> player.method_7270(e.method_6983()));
		assertTrue(PatchItemDataHelper.findCrateForQuest(player.method_31548(), PatchBlocks.CARAVAN_CRATE_IVILLAGER.method_8389(), quest.contractId()) >= 0);
		// Moves one block from the chief along z before the interaction.
		player.method_5808(chief.method_23317(), chief.method_23318(), chief.method_23321() + 1, 0, 0);
		assertEquals(class_1269.field_5812, player.interact(chief, class_1268.field_5808));
		assertTrue(ReputationJobsTest.shown(player, "message.invillagers.bridge_quest_complete"));
		assertEquals(-1, PatchItemDataHelper.findCrateForQuest(player.method_31548(), PatchBlocks.CARAVAN_CRATE_IVILLAGER.method_8389(), quest.contractId()));
		// Sums emerald counts over every slot: 4 plus twice the reward tier, so 6 for tier 1,
		// while reputation below gains the tier only once.
		assertEquals(4 + 2 * quest.rewardTier(), java.util.stream.IntStream.range(0, player.method_31548().method_5439()).map(i -> player.method_31548().method_5438(i).method_7909() == class_1802.field_8687 ? player.method_31548().method_5438(i).method_7947() : 0).sum(), "emeralds paid");
		world.reloadSavedData();
		assertEquals("completed", VillageBridgeQuestState.get(world).find(quest.contractId()).orElseThrow().state());
		assertEquals(4 + quest.rewardTier(), VillageReputationState.get(world).get(village.villageId(), player.method_5667()));
	}

	@Test
	void aCaravanOfDifficultyTwoLeavesAHorseAndItsFallenGuardAtTheWreck() {
		Launcher game = Launcher.bootstrap();
		class_3218 world = game.overworld;
		var village = ContractJobsTest.village(game);
		// Rebuilds the village record with the sixth simulation value set to 20 and all others
		// kept, which makes the next quest difficulty tier 2.
		VillagePersistentState.get(world).update(village.withSimulation(village.level(), village.stage(), village.security(), village.morale(),
				village.reserves(), 20, village.activeProject(), village.activeEvent(), village.lastSimulatedAt(), village.nextSupplyTick()));
		ContractJobsTest.use(game.player, ContractJobsTest.chiefOffers(game.player, village, 4).get(5).method_8250());
		VillageBridgeQuestState.QuestRecord quest = VillageBridgeQuestState.get(world).activeForPlayer(game.player.method_5667()).orElseThrow();
		assertEquals(2, quest.difficultyTier());
		// The horse, the missing guard and the drops are checked only after 20 ticks have run.
		game.tick(20);
		// Entities are counted within 6 blocks of the quest target.
		class_238 wreck = new class_238(new class_2338(quest.targetX(), quest.targetY(), quest.targetZ())).method_1014(6);
		assertEquals(1, world.method_8390(class_1498.class, wreck, e -> true).size());
		assertTrue(world.method_8390(VillageGuardSwordsmanEntity.class, wreck, e -> true).isEmpty(), "the swordsman has fallen");
		assertTrue(world.method_8390(class_1542.class, wreck, e -> e.method_6983().method_7909() == class_1802.field_8675).size() > 0, "his nuggets lie there");
	}
}
