package fr.pelrinia.invillagers.patch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.pelrinia.invillagers.entity.VillageChiefEntity;

import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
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
		var village = ContractJobsTest.village(game);
		VillageChiefEntity chief = ContractJobsTest.chief(world, village);
		class_1799 note = ContractJobsTest.chiefOffers(world, village, 2).get(5).method_8250();
		ContractJobsTest.use(player, note);
		VillageBridgeQuestState.QuestRecord quest = VillageBridgeQuestState.get(world).activeForPlayer(player.method_5667()).orElseThrow();
		assertTrue(ReputationJobsTest.shown(player, "message.invillagers.bridge_quest_accepted"));
		assertTrue(PatchItemDataHelper.findCrateForQuest(player.method_31548(), PatchBlocks.SUPPLY_CRATE_IVILLAGER.method_8389(), quest.contractId()) >= 0);

		assertEquals(class_1269.field_5812, player.interact(chief, class_1268.field_5808));
		assertTrue(ReputationJobsTest.shown(player, "message.invillagers.bridge_quest_complete"));
		assertEquals(-1, PatchItemDataHelper.findCrateForQuest(player.method_31548(), PatchBlocks.SUPPLY_CRATE_IVILLAGER.method_8389(), quest.contractId()));
		assertTrue(java.util.stream.IntStream.range(0, player.method_31548().method_5439()).anyMatch(i -> player.method_31548().method_5438(i).method_7909() == class_1802.field_8687), "emeralds are paid");
		world.reloadSavedData();
		assertEquals("completed", VillageBridgeQuestState.get(world).find(quest.contractId()).orElseThrow().state());
		assertEquals("completed", VillageContractState.get(world).find(quest.contractId()).orElseThrow().state());
		assertEquals(4 + quest.rewardTier(), VillageReputationState.get(world).get(village.villageId(), player.method_5667()));
	}

	@Test
	void questWithoutItsDeliveryIsRefusedAndTimesOut() {
		Launcher game = Launcher.bootstrap();
		class_3218 world = game.overworld;
		class_3222 player = game.player;
		var village = ContractJobsTest.village(game);
		VillageChiefEntity chief = ContractJobsTest.chief(world, village);
		class_1799 note = ContractJobsTest.chiefOffers(world, village, 2).get(5).method_8250();
		PatchItemDataHelper.updateBridgeQuestStack(note, data -> data.method_10544("contract_duration_ticks", 40L));
		ContractJobsTest.use(player, note);
		String id = PatchItemDataHelper.getCustomData(note).method_68564("contract_id", "");
		player.method_31548().method_5447(PatchItemDataHelper.findCrateForQuest(player.method_31548(), PatchBlocks.SUPPLY_CRATE_IVILLAGER.method_8389(), id), class_1799.field_8037);

		assertEquals(class_1269.field_5814, player.interact(chief, class_1268.field_5808));
		assertTrue(ReputationJobsTest.shown(player, "message.invillagers.bridge_quest_missing_delivery"));
		game.tick(80);
		assertTrue(ReputationJobsTest.shown(player, "message.invillagers.bridge_quest_failed[message.invillagers.quest_timeout]"));
		world.reloadSavedData();
		assertEquals("failed", VillageBridgeQuestState.get(world).find(id).orElseThrow().state());
		assertEquals("failed", VillageContractState.get(world).find(id).orElseThrow().state());
	}
}
