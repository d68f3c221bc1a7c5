/*
 * Runs villager profession behaviour inside a bootstrapped game by ticking in 20-tick passes.
 * Between passes it reads work targets, world blocks and a chest set at the village centre. Tests
 * set up professions, tools, inventories and brain memories directly, then loop with an upper
 * bound until the expected result shows up. A bounded loop stops the run if the result never
 * comes, and the assertions after it report what did not happen.
 */
package fr.pelrinia.invillagers.patch;

import static org.junit.jupiter.api.Assertions.*;

import fr.pelrinia.invillagers.ai.BrainCore;
import fr.pelrinia.invillagers.inventory.VillagerInventoryCarrier;
import fr.pelrinia.invillagers.registry.ModEntities;
import fr.pelrinia.invillagers.registry.ModProfessions;

import net.minecraft.*;
import org.junit.jupiter.api.Test;
import standin.Launcher;

/** The profession routine, production and field work systems, run by the village logistics tick; a tree its lumberjack fells is replanted. */
class ProfessionSystemsJobsTest {
	@Test
	void aFarmerWorksItsRoutineIntoBreadAndATerrassierDigsItsFieldTarget() {
		Launcher game = Launcher.bootstrap();
		class_1646 farmer = GolemJobsTest.all(game, class_1646.class).getFirst();
		// The first villager found is switched to the field_17056 profession through its registry
		// entry, before the 200 ticks that record the village.
		farmer.method_7195(farmer.method_7231().method_16921(class_7923.field_41195.method_46747(class_3852.field_17056)));
		game.tick(200);
		class_2338 center = VillagePersistentState.get(game.overworld).villages().getFirst().center();
		// The block set at the centre is read back below as an inventory, so all produce is
		// checked in that one container.
		game.overworld.method_8652(center, class_2246.field_10034.method_9564(), 3);
		class_1646 terrassier = GolemJobsTest.all(game, class_1646.class).stream()
				.filter(v -> ProfessionCompat.isTerrassier(v.method_7231().comp_3521())).findFirst().orElseThrow();
		// A field worker harvests with the tool in its hand.
		terrassier.method_5673(class_1304.field_6173, new class_1799(class_1802.field_8699));

		class_2338 dug = null;
		class_1263 chest = (class_1263) game.overworld.method_8321(center);
		// The supplier scans every chest slot each time it is called, so the loop condition sees
		// fresh contents.
		java.util.function.BooleanSupplier bread = () -> java.util.stream.IntStream.range(0, chest.method_5439()).anyMatch(i -> chest.method_5438(i).method_31574(class_1802.field_8229));
		// Up to 100 passes of 20 ticks, that is 2000 ticks. The loop stops once a target has been
		// dug and bread is present.
		for (int t = 0; t < 100 && (dug == null || !bread.getAsBoolean()); t++) {
			// The target is read before ticking, so a change seen afterwards is credited to the
			// target the terrassier held during that pass.
			class_2338 target = ProfessionRoutineSystem.workTarget(terrassier);
			game.tick(20);
			// Any block other than field_10219 at the old target counts as dug, which covers both
			// breaking and paving it.
			if (dug == null && target != null && game.overworld.method_8320(target).method_26204() != class_2246.field_10219) {
				dug = target;
			}
		}
		assertNotNull(ProfessionRoutineSystem.workTarget(farmer), "the routine keeps the farmer's workstation");
		assertNotNull(dug, "the terrassier broke or paved its grass target");
		assertTrue(bread.getAsBoolean(), "bread in the village chest");
	}

	@Test
	void theLumberjackFellsAFallenTreeAndTheMinerDigsAStoneIntoTheVillageChest() {
		Launcher game = Launcher.bootstrap();
		game.tick(200);
		class_3218 world = game.overworld;
		class_2338 center = VillagePersistentState.get(world).villages().getFirst().center();
		world.method_8652(center, class_2246.field_10034.method_9564(), 3);
		// The trunk and the stone sit 6 blocks apart on each axis, on opposite sides of the
		// centre.
		class_2338 trunk = center.method_10069(-6, 1, 6), stone = center.method_10069(6, 1, -6);
		// Three logs in a row along z, each with two leaves on the block west of it and the one
		// above that, all with field_11199 set to 1.
		for (int k = 0; k < 3; k++) {
			world.method_8652(trunk.method_10069(0, 0, k), class_2246.field_10431.method_9564(), 3);
			for (int y = 0; y < 2; y++) {
				world.method_8652(trunk.method_10069(-1, y, k), class_2246.field_10503.method_9564().method_11657(class_2397.field_11199, 1), 3);
			}
		}
		world.method_8652(stone, class_2246.field_10340.method_9564(), 3);
		// Field workers harvest with the tools in their hands.
		for (class_1646 worker : GolemJobsTest.all(game, class_1646.class)) {
			if (ProfessionCompat.isMiner(worker.method_7231().comp_3521())) worker.method_5673(class_1304.field_6173, new class_1799(class_1802.field_8403));
			if (ProfessionCompat.isLumberjack(worker.method_7231().comp_3521())) worker.method_5673(class_1304.field_6173, new class_1799(class_1802.field_8475));
		}

		class_1263 chest = (class_1263) world.method_8321(center);
		boolean logs = false, stones = false;
		// Up to 40 passes of 20 ticks, ending early once both a log and a stone item have reached
		// the chest.
		for (int t = 0; t < 40 && !(logs && stones); t++) {
			game.tick(20);
			for (int i = 0; i < chest.method_5439(); i++) {
				logs |= chest.method_5438(i).method_31574(class_2246.field_10431.method_8389());
				stones |= chest.method_5438(i).method_31574(class_2246.field_10340.method_8389());
			}
		}
		assertTrue(logs, "the lumberjack's log went to the chest");
		assertTrue(stones, "the miner's stone went to the chest");
		// method_26215 on the stone's position confirms the block was removed, not only copied
		// into the chest.
		assertTrue(world.method_8320(stone).method_26215(), "the stone was dug out");
	}

	@Test
	void aTreeTheLumberjacksRoutineFellsIsReplanted() {
		Launcher game = Launcher.bootstrap();
		class_3218 world = game.overworld;
		// An InVillager village, whose lumberjack has a brain that knows the tree and remembers the stump; the player near keeps it thinking.
		class_2338 center = new class_2338(40, 64, 40);
		// The snapshot makes the village record at (40, 64, 40) directly, with game time 0.
		VillagePersistentState.get(world).getOrCreate(new VillageSiteScanner.VillageSnapshot(center, true, 10, 0, 0, false), 0L);
		game.player.method_5808(50.5, 65.0, 40.5, 0.0F, 0.0F);
		// The log stands at (54, 65, 26), with a leaf block east of it.
		class_2338 log = center.method_10069(14, 1, -14);
		world.method_8652(log, class_2246.field_10010.method_9564(), 3);
		world.method_8652(log.method_10078(), class_2246.field_10503.method_9564().method_11657(class_2397.field_11199, 1), 3);
		class_1646 lumberjack = ModEntities.IN_VILLAGER.method_5883(world, class_3730.field_16467);
		lumberjack.method_5808(50.5, 65.0, 30.5, 0.0F, 0.0F);
		lumberjack.method_7195(lumberjack.method_7231().method_16921(class_7923.field_41195.method_46747(ModProfessions.LUMBERJACK_PROFESSION_KEY)));
		lumberjack.method_5673(class_1304.field_6173, new class_1799(class_1802.field_8475));
		world.method_8649(lumberjack);
		class_1277 inventory = ((VillagerInventoryCarrier) (Object) lumberjack).invillagers$getInventory();
		// Four saplings in the lumberjack's own inventory, slot 0, are what the replanting spends.
		inventory.method_5447(0, new class_1799(class_1802.DARK_OAK_SAPLING, 4));
		// The memory points the brain at the log's packed position from time 0 with a span of
		// 12000.
		BrainMemoryStore.get(world).of(lumberjack.method_5667()).remember(BrainCore.Kind.FOREST, log.method_10063(), 0L, 12_000L);

		// Up to 60 passes of 20 ticks, stopping as soon as field_10160 appears at the log's
		// position.
		for (int t = 0; t < 60 && !world.method_8320(log).method_27852(class_2246.field_10160); t++) game.tick(20);
		assertEquals(class_2246.field_10160, world.method_8320(log).method_26204(), "a sapling where the log stood");
		assertEquals(3, inventory.method_5438(0).method_7947(), "one of its saplings spent");
	}
}
