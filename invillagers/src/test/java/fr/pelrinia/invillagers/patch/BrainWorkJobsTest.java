/*
 * Exercises the villager brain's work jobs in a bootstrapped world by spawning workers, placing
 * blocks, chests and saved village state, and then ticking the server. A farmer harvests, replants
 * and stores wheat, and a lumberjack replants a felled log. A builder crafts planks for a queued
 * step and walks to it. Illagers drive raid phases from a remembered enemy outpost, and
 * VillageIntelligence holds a step back until stored planks meet demand. Results are read from
 * BrainMemoryStore, world blocks and inventories after set tick counts.
 */
package fr.pelrinia.invillagers.patch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.pelrinia.invillagers.ai.BrainCore;
import fr.pelrinia.invillagers.entity.InVillagerEntity;
import fr.pelrinia.invillagers.inventory.VillagerInventoryCarrier;
import fr.pelrinia.invillagers.registry.ModEntities;
import fr.pelrinia.invillagers.registry.ModProfessions;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.class_1263;
import net.minecraft.class_1277;
import net.minecraft.class_1299;
import net.minecraft.class_1632;
import net.minecraft.class_1646;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2246;
import net.minecraft.class_2302;
import net.minecraft.class_2338;
import net.minecraft.class_2397;
import net.minecraft.class_3730;
import net.minecraft.class_3852;
import net.minecraft.class_5321;
import net.minecraft.class_7923;

import org.junit.jupiter.api.Test;

import standin.Launcher;

/** The brain's work jobs through the start's server tick. */
class BrainWorkJobsTest {
	/**
	 * Casts to VillagerInventoryCarrier to reach the villager's own carried inventory, separate
	 * from any chest.
	 */
	private static class_1277 inventory(class_1646 villager) {
		return ((VillagerInventoryCarrier) villager).invillagers$getInventory();
	}

	/**
	 * Sets the villager data's profession to the registry entry for the given key before the
	 * worker is added to the world, so its first tick already has the job.
	 */
	private static InVillagerEntity worker(Launcher game, class_5321<class_3852> profession, double x, double z) {
		InVillagerEntity worker = ModEntities.IN_VILLAGER.method_5883(game.overworld, class_3730.field_16467);
		worker.method_5808(x, 65.0, z, 0.0F, 0.0F);
		worker.method_7195(worker.method_7231().method_16921(class_7923.field_41195.method_46747(profession)));
		game.overworld.method_8649(worker);
		return worker;
	}

	@Test
	void farmerHarvestsAMatureCropAndDeliversTheSurplus() {
		Launcher game = Launcher.bootstrap();
		class_2338 crop = new class_2338(31, 65, 30), chest = new class_2338(29, 65, 30);
		// The block below is set first so the crop has ground. The crop starts at age 7 and is
		// expected back at age 0 once it is harvested and replanted.
		game.overworld.method_8652(crop.method_10074(), class_2246.field_10362.method_9564(), 3);
		game.overworld.method_8652(crop, ((class_2302) class_2246.field_10293).getStateForAge(7), 3);
		game.overworld.method_8652(chest, class_2246.field_10034.method_9564(), 3);
		// The farmer starts a block from both the crop and the chest, so 320 ticks cover the
		// harvest, the replant and the delivery.
		InVillagerEntity farmer = worker(game, class_3852.field_17056, 30.5, 30.5);
		game.tick(320);
		assertEquals(((class_2302) class_2246.field_10293).getStateForAge(0), game.overworld.method_8320(crop), "replanted");
		class_1263 storage = (class_1263) game.overworld.method_8321(chest);
		// Sums wheat over every chest slot, since the delivery may land in any slot or be split.
		int wheat = 0;
		for (int slot = 0; slot < storage.method_5439(); slot++)
			if (storage.method_5438(slot).method_31574(class_1802.field_8861)) wheat += storage.method_5438(slot).method_7947();
		assertTrue(wheat > 0, "wheat delivered");
	}

	@Test
	void lumberjackReplantsWhereItFelledALog() {
		Launcher game = Launcher.bootstrap();
		class_2338 log = new class_2338(31, 65, 30);
		game.overworld.method_8652(log, class_2246.field_10010.method_9564(), 3);
		// Leaves beside it make the log a tree, the only logs field work fells.
		game.overworld.method_8652(log.method_10078(), class_2246.field_10503.method_9564().method_11657(class_2397.field_11199, 1), 3);
		InVillagerEntity lumberjack = worker(game, ModProfessions.LUMBERJACK_PROFESSION_KEY, 30.5, 30.5);
		// Slot 1 holds the single sapling, which must be gone after replanting.
		inventory(lumberjack).method_5447(0, new class_1799(class_1802.field_8556));
		inventory(lumberjack).method_5447(1, new class_1799(class_1802.DARK_OAK_SAPLING));
		// Calls harvest directly with no other agents and the empty stack, so the log falls at
		// once and the ticks below test only the replant.
		assertTrue(BrainWork.harvest(game.overworld, List.of(), lumberjack, log, class_1799.field_8037));
		assertTrue(game.overworld.method_8320(log).method_26215(), "felled");
		game.tick(320);
		// The felled position must hold field_10160, and the sapling stack must be used up.
		assertEquals(class_2246.field_10160, game.overworld.method_8320(log).method_26204(), "replanted");
		assertTrue(inventory(lumberjack).method_5438(1).method_7960(), "sapling spent");
	}

	/** An InVillager village at (40, 64, 40) with one planks step queued at (44, 65, 44). */
	private static class_2338 plankSite(Launcher game) {
		class_2338 center = new class_2338(40, 64, 40);
		VillagePersistentState.get(game.overworld).getOrCreate(new VillageSiteScanner.VillageSnapshot(center, true, 10, 0, 0, false), 0L);
		// Infrastructure reserves no plot, so no earthwork comes before its step.
		class_2338 step = new class_2338(44, 65, 44);
		// When the site runs the step's action, it places field_10161 at step. The key
		// test:brain_site is how the last test finds this site again.
		VillageConstructionSystem.queueInfrastructure(game.overworld, "test:brain_site", center,
				() -> VillageConstructionSystem.setBlock(game.overworld, step, class_2246.field_10161.method_9564(), 3));
		return step;
	}

	@Test
	void builderCraftsThePlanksItsSiteNeeds() {
		Launcher game = Launcher.bootstrap();
		plankSite(game);
		// Places field_9980 near the builder, whose single log in slot 0 must become planks within
		// 40 ticks.
		game.overworld.method_8652(new class_2338(41, 65, 36), class_2246.field_9980.method_9564(), 3);
		InVillagerEntity builder = worker(game, ModProfessions.BUILDER_PROFESSION_KEY, 40.5, 36.5);
		inventory(builder).method_5447(0, new class_1799(class_1802.field_8583));
		game.tick(40);
		assertTrue(inventory(builder).method_5438(0).method_31574(class_1802.field_8118), "the log became planks");
		// One log yields four planks, all kept in slot 0, with nothing spilled into slot 1.
		assertEquals(4, inventory(builder).method_5438(0).method_7947());
		assertTrue(inventory(builder).method_5438(1).method_7960());
	}

	@Test
	void builderIsMovedToItsSiteStep() {
		Launcher game = Launcher.bootstrap();
		class_2338 step = plankSite(game);
		// Spawned about 9.5 blocks off the step on each axis, so the 200 ticks must include
		// walking there.
		InVillagerEntity builder = worker(game, ModProfessions.BUILDER_PROFESSION_KEY, 34.5, 34.5);
		game.tick(200);
		BrainCore.Task task = BrainMemoryStore.get(game.overworld).of(builder.method_5667()).current;
		assertEquals(BrainCore.Goal.BUILD, task.goal);
		assertEquals(step.method_10063(), task.target);
		assertTrue(builder.method_24515().method_10262(step) <= 16, "stands within 4 blocks: " + builder.method_24515());
	}

	@Test
	void illagersRememberingAnEnemyOutpostRaidItAndRegroupWhenItIsDefended() {
		Launcher game = Launcher.bootstrap();
		class_2338 outpost = new class_2338(40, 65, 40);
		// Registers a village with the snapshot flag false whose center is one block below
		// outpost, the position the raiders remember.
		VillagePersistentState.get(game.overworld).getOrCreate(new VillageSiteScanner.VillageSnapshot(outpost.method_10074(), false, 10, 0, 0, false), 0L);
		List<class_1632> raiders = new ArrayList<>();
		for (int i = 0; i < 2; i++) {
			class_1632 raider = class_1299.field_6117.method_5883(game.overworld, class_3730.field_16467);
			raider.method_5808(26.5 + i, 65.0, 26.5, 0.0F, 0.0F);
			// Memory is written before each raider is added to the world, so the outpost is
			// already known when its brain first steps.
			BrainMemoryStore.get(game.overworld).of(raider.method_5667()).remember(BrainCore.Kind.ENEMY_OUTPOST, outpost.method_10063(), 0L, 12_000L);
			game.overworld.method_8649(raider);
			raiders.add(raider);
		}
		// A LinkedHashSet keeps each distinct phase once in first-seen order, so the assertion
		// checks the sequence of phases, not how long each lasted.
		Set<String> phases = new LinkedHashSet<>();
		BrainCore.Memory memory = BrainMemoryStore.get(game.overworld).of(raiders.get(0).method_5667());
		// Samples every 10 ticks over 120 ticks. A phase that starts and ends between two samples
		// would not be recorded.
		for (int i = 0; i < 12; i++) {
			game.tick(10);
			phases.add(memory.raidPhase);
		}
		// The village's chief and guards hold the entrance, so the raiders fall back to regroup.
		assertEquals(List.of("", "APPROACH", "REGROUP"), List.copyOf(phases));
		assertTrue(memory.episodes.getFirst().startsWith("expedition:"));
		assertTrue(memory.episodes.stream().anyMatch(episode -> episode.startsWith("failure:defended_raid_entrance")));
	}

	@Test
	void raidersSearchTheOutpostThenReturnHomeAndEndTheRaid() {
		Launcher game = Launcher.bootstrap();
		class_2338 outpost = new class_2338(-60, 65, 15), home = new class_2338(-60, 65, 55);
		VillagePersistentState.get(game.overworld).getOrCreate(new VillageSiteScanner.VillageSnapshot(new class_2338(-60, 64, -20), false, 10, 0, 0, false), 0L);
		// The village's own accountant, so its logistics spawn none.
		class_1646 accountant = class_1299.field_6077.method_5883(game.overworld, class_3730.field_16467);
		accountant.method_5808(-59.5, 65.0, -19.5, 0.0F, 0.0F);
		accountant.method_7195(accountant.method_7231().method_16921(class_7923.field_41195.method_46747(ModProfessions.ACCOUNTANT_PROFESSION_KEY)));
		game.overworld.method_8649(accountant);
		game.player.method_5808(-59.5, 65.0, 30.5, 0.0F, 0.0F);
		class_1632 raider = null;
		for (int i = 0; i < 2; i++) {
			raider = class_1299.field_6117.method_5883(game.overworld, class_3730.field_16467);
			// Raiders start at home, 40 blocks from the outpost along z, which is where RETURN
			// must bring them back.
			raider.method_5808(home.method_10263() + 0.5 + i, 65.0, home.method_10260() + 0.5, 0.0F, 0.0F);
			BrainMemoryStore.get(game.overworld).of(raider.method_5667()).remember(BrainCore.Kind.ENEMY_OUTPOST, outpost.method_10063(), 0L, 12_000L);
			game.overworld.method_8649(raider);
		}
		// raider is the last one spawned in the loop, and its memory is the one watched.
		BrainCore.Memory memory = BrainMemoryStore.get(game.overworld).of(raider.method_5667());
		// Starts with the empty phase so that only changes are appended.
		List<String> phases = new ArrayList<>(List.of(""));
		// Stops after 900 ticks, or once some phase has been recorded and raidPhase is empty
		// again, meaning the raid ended.
		for (int t = 0; t < 900 && (phases.size() == 1 || !memory.raidPhase.isEmpty()); t++) {
			game.tick(1);
			if (!memory.raidPhase.equals(phases.getLast())) phases.add(memory.raidPhase);
		}
		assertEquals(List.of("", "APPROACH", "SEARCH", "RETURN", ""), phases);
		assertEquals(BrainCore.Goal.RETURN_HOME, memory.current.goal);
		assertEquals(BrainCore.Status.COMPLETED, memory.current.status);
		assertTrue(raider.method_24515().method_10262(home) <= 16, "back home: " + raider.method_24515());
	}

	@Test
	void intelligencePlansASiteByTheMaterialsItsVillageStores() {
		Launcher game = Launcher.bootstrap();
		plankSite(game);
		class_2338 center = new class_2338(40, 64, 40);
		// Looks the site up by the key plankSite queued it under.
		VillageConstructionSystem.Site site = VillageConstructionSystem.State.get(game.overworld).sites.stream()
				.filter(candidate -> candidate.key().equals("test:brain_site")).findFirst().orElseThrow();
		// Demand and allow are read only after ticks have run. At first no planks are stored
		// anywhere, so wood demand is 1 and the step at the cursor is held back.
		game.tick(41);
		assertEquals(1, VillageIntelligence.demand(game.overworld, center, "wood"), "short of planks");
		assertTrue(!VillageIntelligence.allow(game.overworld, site.steps().get(site.cursor())));
		// A chest at (38, 65, 40) near the center holding 8 of field_8118 is what brings demand to
		// 0 after 40 more ticks.
		game.overworld.method_8652(new class_2338(38, 65, 40), class_2246.field_10034.method_9564(), 3);
		((class_1263) game.overworld.method_8321(new class_2338(38, 65, 40))).method_5447(0, new class_1799(class_1802.field_8118, 8));
		game.tick(40);
		assertEquals(0, VillageIntelligence.demand(game.overworld, center, "wood"));
		assertTrue(VillageIntelligence.allow(game.overworld, site.steps().get(site.cursor())), "planned once the chest holds planks");
	}
}
