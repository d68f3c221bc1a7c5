/*
 * Drives the patch items and blocks through a survival player's interactions: using items, placing
 * blocks, opening containers and breaking them. It then checks effects, inventory contents,
 * dropped item entities and quest state. The static helpers put a stack in the main hand and call
 * the player's interaction manager, so each test reads like a sequence of player actions. The last
 * test checks the contents of the main creative tab.
 */
package fr.pelrinia.invillagers.patch;

import static org.junit.jupiter.api.Assertions.*;

import fr.pelrinia.invillagers.registry.ModBlocks;
import fr.pelrinia.invillagers.registry.ModItems;
import java.util.List;
import net.minecraft.*;
import org.junit.jupiter.api.Test;
import standin.Launcher;

/** The patch items, blocks and creative tab, used by a survival player. */
class PatchItemsJobsTest {
	/**
	 * Clears field_7477 on the player's abilities after bootstrap, so the interactions below run
	 * as the survival player the class targets.
	 */
	static Launcher survival() {
		Launcher game = Launcher.bootstrap();
		game.player.method_31549().field_7477 = false;
		return game;
	}

	/**
	 * The stack is put in the main hand before interactItem, so item use reads that same stack.
	 * The interaction result is returned to the caller.
	 */
	static class_1269 use(Launcher game, class_1799 stack) {
		game.player.method_5673(class_1304.field_6173, stack);
		return game.player.interactionManager.interactItem(game.player, game.overworld, stack, class_1268.field_5808);
	}

	/**
	 * The hit targets the face of the block below pos, so the placed block lands at pos itself.
	 */
	static void place(Launcher game, class_1799 stack, class_2338 pos) {
		game.player.method_5673(class_1304.field_6173, stack);
		game.player.interactionManager.interactBlock(game.player, game.overworld, stack, class_1268.field_5808, new class_3965(class_239.class_240.field_1332, pos.method_10074()));
	}

	/**
	 * An empty stack is used, so the interaction opens or activates the block at pos instead of
	 * placing anything.
	 */
	static void open(Launcher game, class_2338 pos) {
		game.player.interactionManager.interactBlock(game.player, game.overworld, class_1799.field_8037, class_1268.field_5808, new class_3965(class_239.class_240.field_1332, pos));
	}

	/**
	 * The match is by prefix because messages can carry their arguments after the key, as in the
	 * raid test's "[3, 3]".
	 */
	static boolean said(Launcher game, String key) {
		return game.player.messages().stream().anyMatch(m -> m.getString().startsWith(key));
	}

	@Test
	void drinkingTheDraughtGivesGoodOmenAndABottle() {
		Launcher game = survival();
		use(game, new class_1799(PatchItems.GOOD_OMEN_DRAUGHT, 2));
		// 32 ticks give the drink time to finish before the effect and health are read.
		game.tick(32);
		assertNotNull(game.player.method_6112(PatchStatusEffects.GOOD_OMEN));
		assertEquals(26.0F, game.player.method_6063());
		// Starting from two draughts, one is used up and one stays in hand.
		assertEquals(1, game.player.method_6047().method_7947());
		class_1661 inventory = game.player.method_31548();
		// The empty bottle can land in any slot, so the whole inventory is scanned.
		assertTrue(java.util.stream.IntStream.range(0, inventory.method_5439()).anyMatch(i -> inventory.method_5438(i).method_31574(class_1802.field_8469)));
	}

	@Test
	void anAcceptedQuestNoteGivesASealedSupplyCrateWhoseBreakFailsTheQuest() {
		Launcher game = survival();
		// The ticks let a village be recorded; getFirst throws if none was.
		game.tick(200);
		var village = VillagePersistentState.get(game.overworld).villages().getFirst();
		class_1799 note = PatchItemDataHelper.createBridgeQuestNoteStack(game.overworld, game.player, village, BridgeQuestType.WOOD_DELIVERY);
		use(game, note);
		assertTrue(said(game, "message.invillagers.bridge_quest_accepted"));
		// The contract id falls back to "" when the note has no contract_id.
		String id = PatchItemDataHelper.getCustomData(note).method_68564("contract_id", "");
		int slot = PatchItemDataHelper.findCrateForQuest(game.player.method_31548(), PatchBlocks.SUPPLY_CRATE_IVILLAGER.method_8389(), id);
		class_1799 crate = game.player.method_31548().method_5438(slot);
		int count = VillageBridgeQuestState.get(game.overworld).find(id).orElseThrow().requiredCount();

		class_2338 pos = new class_2338(-30, 65, -30);
		// The crate is placed from the player's own inventory stack, which links the placed block
		// entity to the quest.
		place(game, crate, pos);
		PortableCrateBlockEntity entity = (PortableCrateBlockEntity) game.overworld.method_8321(pos);
		assertTrue(entity.sealed());
		assertEquals(id, entity.linkedContractId());
		// Opening a sealed crate is refused with a message instead of a screen.
		open(game, pos);
		assertTrue(said(game, "message.invillagers.supply_crate_sealed"));

		game.player.interactionManager.tryBreakBlock(pos);
		// Breaking the sealed crate spills the quest's required count of objective items plus
		// exactly one crate item, and marks the quest failed.
		assertEquals(count, GolemJobsTest.dropped(game, BridgeQuestType.WOOD_DELIVERY.objectiveItem()));
		assertEquals(1, GolemJobsTest.dropped(game, crate.method_7909()), "contents and one crate item");
		assertEquals("failed", VillageBridgeQuestState.get(game.overworld).find(id).orElseThrow().state());
	}

	@Test
	void caravanCratesCarryTheirContentsAndWorkstationsDropThemselves() {
		Launcher game = survival();
		class_2338 pos = new class_2338(-30, 65, -30);
		place(game, new class_1799(PatchBlocks.CARAVAN_CRATE_IVILLAGER), pos);
		open(game, pos);
		((class_1707) game.player.field_7512).method_7629().method_5447(4, new class_1799(class_1802.field_8687, 7));
		game.player.interactionManager.tryBreakBlock(pos);
		class_1542 dropped = GolemJobsTest.all(game, class_1542.class).getFirst();
		// Only one item entity must exist, meaning the contents travel inside the crate item
		// instead of spilling out.
		assertEquals(1, GolemJobsTest.all(game, class_1542.class).size());
		dropped.method_31472();
		// The dropped entity is discarded first, and its stack is then placed again, so slot 4
		// holding 7 shows the contents came back with the block.
		place(game, dropped.method_6983(), pos);
		assertEquals(7, ((class_1263) game.overworld.method_8321(pos)).method_5438(4).method_7947());

		class_2338 station = new class_2338(-33, 65, -30);
		place(game, new class_1799(PatchBlocks.LUMBERJACK_WORKSTATION), station);
		game.player.interactionManager.tryBreakBlock(station);
		assertEquals(1, GolemJobsTest.dropped(game, PatchBlocks.LUMBERJACK_WORKSTATION.method_8389()));
	}

	@Test
	void aBrokenBuilderTableDropsItself() {
		Launcher game = survival();
		class_2338 pos = new class_2338(-30, 65, -30);
		place(game, new class_1799(ModBlocks.BUILDER_TABLE_ITEM), pos);
		assertTrue(game.overworld.method_8320(pos).method_27852(ModBlocks.BUILDER_TABLE));
		game.player.interactionManager.tryBreakBlock(pos);
		assertEquals(1, GolemJobsTest.dropped(game, ModBlocks.BUILDER_TABLE_ITEM));
	}

	@Test
	void theMainTabListsThePatchEntriesOnce() {
		Launcher.bootstrap();
		// The first listing is discarded. The assertions read a second call, so the 14 entries
		// must still hold with no duplicates after it.
		ModItems.MAIN_GROUP.method_47313();
		List<class_1792> items = ModItems.MAIN_GROUP.method_47313().stream().map(class_1799::method_7909).toList();
		assertEquals(14, items.size());
		assertEquals(ModItems.VILLAGE_GUARD_ARCHER_SPAWN_EGG, items.getFirst());
		assertEquals(ModBlocks.BUILDER_TABLE_ITEM, items.getLast());
		assertTrue(items.contains(PatchItems.ZOMBIE_GOLEM_SPAWN_EGG));
	}
}
