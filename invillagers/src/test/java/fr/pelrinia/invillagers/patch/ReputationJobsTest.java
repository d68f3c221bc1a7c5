/*
 * Exercises how a player's deeds around the village set up by ContractJobsTest.village move a
 * per-player score kept in VillageReputationState, and how the chief, an InVillagerEntity trader
 * and plain villagers answer it. Each test boots a fresh Launcher, acts through player.interact,
 * attack or lethal damage, then reads the outcome from the player's message list, from entity
 * positions and memories, and from the persistent stores. Store checks usually follow
 * world.reloadSavedData, so only values that were actually saved count.
 */
package fr.pelrinia.invillagers.patch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.pelrinia.invillagers.entity.InVillagerEntity;
import fr.pelrinia.invillagers.entity.VillageChiefEntity;
import fr.pelrinia.invillagers.registry.ModEntities;

import java.util.List;
import java.util.UUID;

import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1294;
import net.minecraft.class_1299;
import net.minecraft.class_1304;
import net.minecraft.class_1309;
import net.minecraft.class_1542;
import net.minecraft.class_1646;
import net.minecraft.class_1661;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3730;
import net.minecraft.class_4140;
import net.minecraft.class_4208;

import org.junit.jupiter.api.Test;

import standin.Launcher;

/** The player's deeds near a recorded village move their reputation there, which the village's traders read. */
class ReputationJobsTest {
	/**
	 * Matches on the start of each message's getString, so a key rendered with its arguments can
	 * be matched whole, and any earlier message with that prefix also satisfies the check.
	 */
	static boolean shown(class_3222 player, String key) {
		return player.messages().stream().anyMatch(m -> m.getString().startsWith(key));
	}

	@Test
	void deliveryRaisesReputationAndTheChiefShowsTheStanding() {
		Launcher game = Launcher.bootstrap();
		class_3218 world = game.overworld;
		class_3222 player = game.player;
		var village = ContractJobsTest.village(game);
		VillageChiefEntity chief = ContractJobsTest.chief(world, village);
		int food = VillageEconomyState.get(world).find(village.villageId()).orElseThrow().food();

		// Sneaking with a 10-stack in hand, the interaction must succeed and leave 2, so the
		// delivery takes 8; the food stock checked at the end rises by that same 8.
		player.method_5673(class_1304.field_6173, new class_1799(class_1802.field_8229, 10));
		player.method_5660(true);
		assertEquals(class_1269.field_5812, player.interact(chief, class_1268.field_5808));
		assertEquals(2, player.method_6118(class_1304.field_6173).method_7947());
		// Standing again with an empty hand, this second interaction is the one that must post the
		// standing message, neutral at 5.
		player.method_5660(false);
		player.method_5673(class_1304.field_6173, class_1799.field_8037);
		player.interact(chief, class_1268.field_5808);

		assertTrue(shown(player, "message.invillagers.reputation_status[message.invillagers.reputation_neutral, 5]"));
		assertEquals(0, player.method_6112(class_1294.field_18980).method_5578());
		// Reloading drops in-memory state, so the 5 reputation and the food total are checked as
		// they were saved.
		world.reloadSavedData();
		assertEquals(5, VillageReputationState.get(world).get(village.villageId(), player.method_5667()));
		assertEquals(food + 8, VillageEconomyState.get(world).find(village.villageId()).orElseThrow().food());
	}

	@Test
	void hitsAndKillsMoveReputationUntilTradeIsRefusedAndVillagersFlee() {
		Launcher game = Launcher.bootstrap();
		class_3218 world = game.overworld;
		class_3222 player = game.player;
		var village = ContractJobsTest.village(game);
		UUID id = village.villageId();
		// Collects every villager in a box inflated 64/16/64 around the center; the test indexes
		// 0, 2 and 3, so at least four must be found.
		List<class_1646> villagers = world.method_8390(class_1646.class, new class_238(village.center()).method_1009(64, 16, 64), e -> true);
		VillageChiefEntity chief = ContractJobsTest.chief(world, village);

		player.attack(villagers.get(0));
		// One hit on a villager costs 6.
		assertEquals(-6, VillageReputationState.get(world).get(id, player.method_5667()));
		// Each mob type is spawned 2 blocks off the center and killed by a 1000-point hit from the
		// player; the total below is -6 - 18 + 3, so one of these kills costs 18 and the other
		// gives 3.
		for (class_1299<?> type : List.of(class_1299.field_6147, class_1299.field_6046)) {
			class_1309 mob = (class_1309) type.method_5883(world, class_3730.field_16467);
			mob.method_5808(village.x() + 0.5, 65.0, village.z() + 2.5, 0.0F, 0.0F);
			world.method_8649(mob);
			mob.method_64397(world, player.method_48923().method_48802(player), 1000.0F);
		}
		assertEquals(-6 - 18 + 3, VillageReputationState.get(world).get(id, player.method_5667()));

		// Three more hits take the total from -21 down to -39, which must be low enough for the
		// chief to answer field_5814 and post trade_refused.
		for (int i = 0; i < 3; i++) {
			player.attack(villagers.get(2));
		}
		assertEquals(class_1269.field_5814, player.interact(chief, class_1268.field_5808));
		assertTrue(shown(player, "message.invillagers.trade_refused"));

		class_1646 near = villagers.get(3);
		// The player is put 2 blocks from villager 3, and after 60 ticks the squared distance must
		// have grown.
		player.method_5808(near.method_23317() + 2, near.method_23318(), near.method_23321(), 0.0F, 0.0F);
		double before = near.method_5858(player);
		game.tick(60);
		assertTrue(near.method_5858(player) > before, "villagers keep away from a distrusted player");
		world.reloadSavedData();
		// -39 is -21 plus three hits of -6; the 60 ticks added nothing, and the value survives a
		// reload.
		assertEquals(-39, VillageReputationState.get(world).get(id, player.method_5667()));
	}

	@Test
	void anInVillagersBarterDropsOnlyWhatTheInventoryCannotTake() {
		Launcher game = Launcher.bootstrap();
		class_3218 world = game.overworld;
		class_3222 player = game.player;
		var village = ContractJobsTest.village(game);
		// The trader is spawned 2.5 blocks off the center; holding 4 field_8687, the first barter
		// must succeed.
		InVillagerEntity trader = ModEntities.IN_VILLAGER.method_5883(world, class_3730.field_16467);
		trader.method_5808(village.x() + 0.5, 65.0, village.z() + 2.5, 0.0F, 0.0F);
		world.method_8649(trader);
		player.method_5673(class_1304.field_6173, new class_1799(class_1802.field_8687, 4));
		assertEquals(class_1269.field_5812, player.interact(trader, class_1268.field_5808));

		// The 12 bread given are topped up to 60 and every empty slot is filled, so 4 more fit.
		class_1661 inventory = player.method_31548();
		for (int slot = 0; slot < 36; slot++) {
			if (inventory.method_5438(slot).method_31574(class_1802.field_8229)) inventory.method_5438(slot).method_7939(60);
			else if (inventory.method_5438(slot).method_7960()) inventory.method_5447(slot, new class_1799(class_1802.field_8831, 64));
		}
		// The 60-stacks leave 4 free places, so the 8 counted on the ground within 4 blocks are
		// what this barter gave beyond that room.
		player.interact(trader, class_1268.field_5808);
		List<class_1542> dropped = world.method_8390(class_1542.class, new class_238(player.method_24515()).method_1009(4, 4, 4), e -> true);
		assertEquals(8, dropped.stream().mapToInt(e -> e.method_6983().method_7947()).sum());
	}

	@Test
	void residentsForgetPlacesInAForeignVillageAndRefuseADistrustedPlayer() {
		Launcher game = Launcher.bootstrap();
		class_3218 world = game.overworld;
		var village = ContractJobsTest.village(game);
		// A second village record 300 blocks east of the center makes a site that is foreign to a
		// villager standing in the first village.
		class_2338 foreign = village.center().method_10069(300, 0, 0);
		VillagePersistentState.get(world).getOrCreate(new VillageSiteScanner.VillageSnapshot(foreign, true, 10, 0, 0, false), 0L);
		class_1646 villager = class_1299.field_6077.method_5883(world, class_3730.field_16467);
		villager.method_5808(village.x() + 0.5, 65.0, village.z() + 0.5, 0.0F, 0.0F);
		world.method_8649(villager);
		// Both memories are set by hand, one pointing into the foreign village and one at the home
		// center; after a single tick only the foreign one must be gone.
		villager.method_18868().method_18878(class_4140.field_18439, new class_4208(world.method_27983(), foreign));
		villager.method_18868().method_18878(class_4140.field_18438, new class_4208(world.method_27983(), village.center()));
		game.tick(1);
		assertFalse(villager.method_18868().method_18896(class_4140.field_18439), "the job site in the foreign village is dropped");
		assertTrue(villager.method_18868().method_18896(class_4140.field_18438));

		// At zero reputation the plain villager passes with field_5811; after adjustReputation by
		// -40 the same interaction is refused with field_5814.
		assertEquals(class_1269.field_5811, game.player.interact(villager, class_1268.field_5808));
		VillageReputationSystem.adjustReputation(world, village, game.player, -40, "message.invillagers.reputation_lost");
		assertEquals(class_1269.field_5814, game.player.interact(villager, class_1268.field_5808));
	}
}
