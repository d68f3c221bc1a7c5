/*
 * Runs villager ticks at chosen tick numbers in a bootstrapped overworld and checks the per-tick
 * jobs. Nearby blocks assign professions and equipment, and builder and accountant orders land in
 * VillageConstructionSystem. Further tests cover torch lighting, tilling beside water, nitwit
 * combat, item pickup and storage beside a table, stock moving from a single chest to a double
 * chest, and the carried inventory surviving a reload. Each test gets a fresh game and villager
 * from the instance fields, and tickAt sets the age so that one tick lands on the tick number a
 * job checks.
 */
package fr.pelrinia.invillagers.logic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.pelrinia.invillagers.inventory.VillagerInventoryCarrier;
import fr.pelrinia.invillagers.patch.VillageConstructionSystem;
import fr.pelrinia.invillagers.registry.ModBlocks;
import fr.pelrinia.invillagers.registry.ModProfessions;

import java.util.List;
import java.util.Optional;

import net.minecraft.class_1263;
import net.minecraft.class_1277;
import net.minecraft.class_1299;
import net.minecraft.class_1304;
import net.minecraft.class_1542;
import net.minecraft.class_1632;
import net.minecraft.class_1646;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_3218;
import net.minecraft.class_3730;
import net.minecraft.class_3852;
import net.minecraft.class_5321;
import net.minecraft.class_7923;

import org.junit.jupiter.api.Test;

import standin.Launcher;

/** The per-tick villager logic that VillagerEntityMixin runs at the end of a villager's tick. */
class VillagerLogicJobsTest {
	/**
	 * JUnit makes a new instance for each test method, so each test starts with its own
	 * bootstrapped game.
	 */
	private final Launcher game = Launcher.bootstrap();
	private final class_3218 world = game.overworld;
	/**
	 * Takes the first villager in a box grown by 16, 4 and 16 around the player's block; getFirst
	 * throws if there is none.
	 */
	private final class_1646 villager = world.method_8390(class_1646.class, new class_238(game.player.method_24515()).method_1009(16, 4, 16), v -> true).getFirst();
	private final class_2338 at = villager.method_24515();

	private void profession(class_5321<class_3852> key) {
		// Sets the profession by replacing the villager's data with one built from the registry
		// entry for key.
		villager.method_7195(villager.method_7231().method_16921(class_7923.field_41195.method_46747(key)));
	}

	/** The villager's tick numbered n, as its level runs it. */
	private static void tickAt(class_1646 villager, int n) {
		// The age is set to n - 1 so that the single tick that follows raises it to n, the tick
		// number the interval jobs test against.
		villager.field_6012 = n - 1;
		villager.method_5773();
	}

	private class_1646 carrier(class_5321<class_3852> key) {
		// Placed at (40.5, 65, 40.5), away from the shared villager, and given its profession
		// before it is added to the world.
		class_1646 carrier = class_1299.field_6077.method_5883(world, class_3730.field_16467);
		carrier.method_5808(40.5, 65.0, 40.5, 0, 0);
		carrier.method_7195(carrier.method_7231().method_16921(class_7923.field_41195.method_46747(key)));
		world.method_8649(carrier);
		return carrier;
	}

	private static class_1277 carried(class_1646 villager) {
		return ((VillagerInventoryCarrier) villager).invillagers$getInventory();
	}

	private class_1263 chest(class_2338 pos) {
		// Placed with flag 3 and returned as an inventory; chests placed side by side can join
		// into a double chest, which the accountant test relies on.
		world.method_8652(pos, class_2246.field_10034.method_9564(), 3);
		return (class_1263) world.method_8321(pos);
	}

	private static int held(class_1263 inventory, class_1792 item) {
		int count = 0;
		for (int slot = 0; slot < inventory.method_5439(); slot++) {
			// Sums over every slot, so an item split across stacks counts in full.
			if (inventory.method_5438(slot).method_31574(item)) count += inventory.method_5438(slot).method_7947();
		}
		return count;
	}

	private int count(class_2248 block, class_2338 center, int radius) {
		int count = 0;
		// Scans a square of the given radius around the center, from two blocks below it to two
		// above.
		for (class_2338 pos : class_2338.method_10097(center.method_10069(-radius, -2, -radius), center.method_10069(radius, 2, radius))) {
			if (world.method_8320(pos).method_27852(block)) count++;
		}
		return count;
	}

	@Test
	void builderTableMakesABuilderWhoQueuesAHouseOnItsInterval() {
		world.method_8652(at.method_10069(1, 0, 0), ModBlocks.BUILDER_TABLE.method_9564(), 3);
		tickAt(villager, 1);
		assertTrue(villager.method_7231().comp_3521().method_40225(ModProfessions.BUILDER_PROFESSION_KEY));
		assertTrue(villager.method_6047().method_31574(class_1802.field_8403), "iron pickaxe");
		// Tick 1 sets the builder profession and the tool but queues nothing, because the house
		// order waits for the 200-tick interval.
		assertFalse(VillageConstructionSystem.hasPending(world, at), "off the 200-tick interval");

		tickAt(villager, 200);
		// The house slot comes from the entity id: for id 5, floorMod(6, 3) = 0, so the expected
		// origin is at (24, -1, -12); floorMod keeps negative ids in the range 0 to 2.
		int slot = Math.floorMod(1 + villager.method_5628(), 3);
		String key = VillageConstructionSystem.villageKey(world, at, false) + ":builder-house-" + slot;
		assertEquals(Optional.of(at.method_10069(24, -1, slot * 12 - 12)), VillageConstructionSystem.existingOrigin(world, key), key);
	}

	@Test
	void lightingPlacesATorchFromStorageAroundABuilder() {
		profession(ModProfessions.BUILDER_PROFESSION_KEY);
		class_2338 chestPos = at.method_10069(0, 0, 2);
		world.method_8652(chestPos, class_2246.field_10034.method_9564(), 3);
		class_1263 chest = (class_1263) world.method_8321(chestPos);
		chest.method_5447(0, new class_1799(class_1802.field_8810, 16));
		// The tick number is 240 minus the villager's entity id, and one torch must then be placed
		// within 10 blocks.
		tickAt(villager, 240 - villager.method_5628());
		assertEquals(1, count(class_2246.field_10336, at, 10));
		assertEquals(15, chest.method_5438(0).method_7947(), "the torch is paid from the chest");
	}

	@Test
	void farmerTillsDirtBesideWaterOnItsInterval() {
		profession(class_3852.field_17056);
		world.method_8652(at.method_10069(2, -1, 0), class_2246.field_10382.method_9564(), 3);
		// Tick 99 is one short of the 100-tick interval, so no farmland yet; tick 100 tills one
		// block beside the water.
		tickAt(villager, 99);
		assertEquals(0, count(class_2246.field_10362, at, 6));
		tickAt(villager, 100);
		assertEquals(1, count(class_2246.field_10362, at, 6));
	}

	@Test
	void nitwitTakesASwordFightsAHostileAndDropsTheSwordAfterwards() {
		profession(class_3852.field_17062);
		class_1632 vindicator = class_1299.field_6117.method_5883(world, class_3730.field_16467);
		vindicator.method_5808(villager.method_23317() + 1, villager.method_23318(), villager.method_23321(), 0, 0);
		world.method_8649(vindicator);
		float health = vindicator.method_6032();
		// On tick 60 the nitwit arms itself and hits the vindicator, placed one block away, for
		// exactly 5 health.
		tickAt(villager, 60);
		assertTrue(villager.method_6047().method_31574(class_1802.field_8371), "iron sword");
		assertEquals(health - 5.0F, vindicator.method_6032());

		// Once the hostile is discarded, tick 100 must leave the main hand empty.
		vindicator.method_31472();
		tickAt(villager, 100);
		assertTrue(villager.method_6047().method_7960(), "the sword is dropped once no hostile is left");
	}

	@Test
	void joblessVillagerNearABellBecomesAnEquippedAccountantWhoOrdersAStorehouse() {
		class_2338 bell = at.method_10069(3, 0, 0);
		world.method_8652(bell, class_2246.field_16332.method_9564(), 3);
		// A bell three blocks away turns the jobless villager into an accountant on tick 1, with a
		// book and a leather helmet.
		tickAt(villager, 1);
		assertTrue(villager.method_7231().comp_3521().method_40225(ModProfessions.ACCOUNTANT_PROFESSION_KEY));
		assertTrue(villager.method_6047().method_31574(class_1802.field_8529), "book");
		assertTrue(villager.method_6118(class_1304.field_6169).method_31574(class_1802.field_8267), "leather helmet");

		tickAt(villager, 200);
		// The storehouse origin is measured from the bell, not from the villager: the bell's
		// position offset by (-15, -1, 12).
		assertEquals(Optional.of(bell.method_10069(-15, -1, 12)), VillageConstructionSystem.storehouseOrigin(world, at, false));
	}

	@Test
	void logisticsStoresIntoAChestUpToItsLimitAndADryRunChangesNothing() {
		world.method_8652(at, class_2246.field_10034.method_9564(), 3);
		class_1263 chest = (class_1263) world.method_8321(at);
		// Every other slot is full and slot 0 holds 60, so only 4 more fit and the 10 offered
		// cannot all go in.
		for (int slot = 1; slot < chest.method_5439(); slot++) chest.method_5447(slot, new class_1799(class_1802.field_8687, 64));
		chest.method_5447(0, new class_1799(class_1802.field_20412, 60));

		assertFalse(VillagerLogistics.canInsertAll(List.of(chest), List.of(new class_1799(class_1802.field_20412, 10))));
		assertEquals(60, chest.method_5438(0).method_7947(), "the dry run leaves the chest as it was");
		// The real insert fills slot 0 up to 64 and hands back the 6 that did not fit.
		class_1799 rest = VillagerLogistics.insertIntoInventory(chest, new class_1799(class_1802.field_20412, 10));
		assertEquals(64, chest.method_5438(0).method_7947());
		assertEquals(6, rest.method_7947());
	}

	@Test
	void workingVillagerPicksUpItemsNearItThenStoresThemBesideItsTable() {
		class_1646 builder = carrier(ModProfessions.BUILDER_PROFESSION_KEY);
		class_2338 pos = builder.method_24515();
		world.method_8652(pos.method_10069(3, 0, 0), ModBlocks.BUILDER_TABLE.method_9564(), 3);
		class_1263 chest = chest(pos.method_10069(3, 0, 2));
		class_1542 item = new class_1542(world, builder.method_23317() + 1, builder.method_23318(), builder.method_23321(), new class_1799(class_1802.field_20412, 10));
		item.field_6012 = 40;
		world.method_8649(item);

		// Tick 40 picks up the item one block away; tick 100 stores it in the chest next to the
		// builder table and empties the carried inventory.
		tickAt(builder, 40);
		assertTrue(world.method_8390(class_1542.class, builder.method_5829().method_1009(4, 4, 4), e -> true).isEmpty(), "picked up");
		assertEquals(10, held(carried(builder), class_1802.field_20412));
		tickAt(builder, 100);
		assertEquals(10, held(chest, class_1802.field_20412));
		assertTrue(carried(builder).method_5442());
	}

	@Test
	void accountantMovesStockFromASingleChestIntoADoubleChest() {
		class_1646 accountant = carrier(ModProfessions.ACCOUNTANT_PROFESSION_KEY);
		class_2338 pos = accountant.method_24515();
		class_1263 single = chest(pos.method_10069(3, 0, 0));
		single.method_5447(0, new class_1799(class_1802.field_8620, 5));
		single.method_5447(1, new class_1799(class_1802.field_8810, 16));
		// Chests at z offsets 0 and 1 and at 3 and 4 form two double chests, while the one at x +
		// 3 stays single.
		List<class_1263> doubles = List.of(chest(pos.method_10069(-3, 0, 0)), chest(pos.method_10069(-3, 0, 1)),
			chest(pos.method_10069(-3, 0, 3)), chest(pos.method_10069(-3, 0, 4)));

		// Tick 40 takes the 5 stock items from the single chest and leaves the torches; tick 80
		// moves them into the double chests.
		tickAt(accountant, 40);
		assertEquals(0, held(single, class_1802.field_8620));
		assertEquals(16, held(single, class_1802.field_8810), "torches are not stock");
		assertEquals(5, held(carried(accountant), class_1802.field_8620));
		tickAt(accountant, 80);
		assertEquals(5, doubles.stream().mapToInt(chest -> held(chest, class_1802.field_8620)).sum());
		assertTrue(carried(accountant).method_5442());
	}

	@Test
	void carriedStacksAreSavedAndLoadedWithTheLevel() {
		class_1646 builder = carrier(ModProfessions.BUILDER_PROFESSION_KEY);
		carried(builder).method_5447(4, new class_1799(class_1802.field_20412, 10));
		// Reloading saved data recreates the entity, so a different instance must come back with
		// slot 4 still holding the 10 items.
		world.reloadSavedData();
		class_1646 loaded = (class_1646) world.method_66347(builder.method_5667());
		assertNotSame(builder, loaded);
		assertTrue(carried(loaded).method_5438(4).method_31574(class_1802.field_20412));
		assertEquals(10, carried(loaded).method_5438(4).method_7947());
	}
}
