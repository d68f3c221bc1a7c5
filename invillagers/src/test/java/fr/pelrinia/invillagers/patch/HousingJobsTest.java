/*
 * Checks village housing by driving a bootstrapped game forward in tick batches. Each test reads
 * the first recorded village, or makes its own, and edits the world or the shared construction
 * state directly. It then ticks again and asserts on counts of living villagers or on the site
 * list. Sites are added straight into VillageConstructionSystem.State, so the next housing pass
 * treats them like any other house site.
 */
package fr.pelrinia.invillagers.patch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.pelrinia.invillagers.registry.ModProfessions;

import java.util.List;

import net.minecraft.class_1646;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2244;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2680;
import net.minecraft.class_2742;
import net.minecraft.class_238;
import net.minecraft.class_2415;
import net.minecraft.class_2470;
import net.minecraft.class_2487;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3341;
import net.minecraft.class_3852;

import org.junit.jupiter.api.Test;

import standin.Launcher;

/** Housing: the time-lapse baseline residents and the beds of finished houses, and an extra bed planned in a finished house short of beds. */
class HousingJobsTest {
	@Test
	void timeLapseSpawnsBaselineResidents() {
		Launcher game = Launcher.bootstrap();
		// The tick count is what the test relies on for a village to be recorded; getFirst throws
		// on an empty list, so the test fails here if none was.
		game.tick(201);
		class_2338 center = VillagePersistentState.get(game.overworld).villages().getFirst().center();
		// The exact-class check leaves out subclasses of class_1646, so only plain residents
		// inside the 40 by 12 by 40 box around the centre are counted.
		List<class_1646> residents = game.overworld.method_8390(class_1646.class, new class_238(center).method_1009(40.0, 12.0, 40.0),
				villager -> villager.getClass() == class_1646.class);
		for (class_3852 profession : List.of(ModProfessions.BUILDER_MASON, ModProfessions.LUMBERJACK, ModProfessions.MINER, ModProfessions.TERRASSIER)) {
			// Each of the four professions must belong to at least one resident whose comp_3522
			// value is 2. The profession's text is the failure message.
			assertTrue(residents.stream().anyMatch(villager -> villager.method_7231().comp_3521().comp_349() == profession
					&& villager.method_7231().comp_3522() == 2), profession.toString());
		}
		assertTrue(residents.size() >= 8, "population topped up to 8: " + residents.size());
	}

	@Test
	void timeLapseTopsThePopulationUpToTheBedsOfAFinishedHouse() {
		Launcher game = Launcher.bootstrap();
		game.tick(201);
		VillagePersistentState.VillageRecord village = VillagePersistentState.get(game.overworld).villages().getFirst();
		// The house corner sits 8 blocks east and south of the centre and one block up.
		class_2338 corner = village.center().method_10069(8, 1, 8);
		class_2680 foot = class_2246.field_10069.method_9564().method_11657(class_2244.field_11177, class_2350.field_11035);
		for (int i = 0; i < 16; i++) {
			// i % 8 * 2 steps x through 0, 2, …, 14 and i / 8 * 3 picks z 0 or 3, giving two rows
			// of eight beds. For example, i = 9 gives (2, 0, 3).
			class_2338 pos = corner.method_10069(i % 8 * 2, 0, i / 8 * 3);
			game.overworld.method_8652(pos, foot, 3);
			// The second half of each bed goes on the neighbouring block, with the other bed part
			// set.
			game.overworld.method_8652(pos.method_10072(), foot.method_11657(class_2244.field_9967, class_2742.field_12560), 3);
		}
		// The bounds run 14 blocks in x and 4 in z from the corner, at the corner's height, so
		// every bed placed above falls inside the site.
		VillageConstructionSystem.State.get(game.overworld).sites.add(new VillageConstructionSystem.Site(village.villageId() + ":fortification:building:village_house",
				village.center(), corner, new class_3341(corner.method_10263(), corner.method_10264(), corner.method_10260(),
				corner.method_10263() + 14, corner.method_10264(), corner.method_10260() + 4), List.of(), 0, true, true));

		game.tick(200);
		// The count is taken after another 200 ticks and keeps only residents passing method_5805.
		int residents = game.overworld.method_8390(class_1646.class, new class_238(village.center()).method_1009(40.0, 12.0, 40.0), class_1646::method_5805).size();
		// The 8 baseline residents plus one per bed gives the lower bound of 24.
		assertTrue(residents >= 8 + 16, "8 plus the house's 16 beds: " + residents);
	}

	@Test
	void finishedHouseShortOfBedsGetsAnExtraBedJob() throws Exception {
		Launcher game = Launcher.bootstrap();
		class_3218 world = game.overworld;
		// Every existing villager entity is removed first, so the world starts this test with no
		// residents.
		world.entities().stream().filter(entity -> entity instanceof class_1646).toList().forEach(entity -> entity.method_31472());
		class_2338 center = new class_2338(40, 64, 40);
		String village = VillageConstructionSystem.villageKey(world, center, false);
		class_2338 origin = new class_2338(37, 65, 37);
		// orElseThrow fails the test if the fortified village_house template cannot be loaded. The
		// template is written into a fresh compound so its steps can be computed.
		class_2487 house = world.method_14183().method_15094(class_2960.method_60655("invillagers", "fortified/village_house")).orElseThrow().method_15175(new class_2487());
		// Each computed step is placed straight into the world, so the house stands finished
		// before any site refers to it.
		for (VillageConstructionSystem.Step step : VillageConstructionSystem.templateSteps(world, house, origin, class_2415.field_11302, class_2470.field_11467)) {
			world.method_8652(step.pos(), step.state(), 3);
		}
		// The bounds cover 37..43 in x and z and 65..69 in y, starting at the template origin.
		class_3341 bounds = new class_3341(37, 65, 37, 43, 69, 43);
		// The placed template must hold exactly one complete bed, which is the shortage the
		// extra-bed job is meant to answer.
		assertEquals(1, HousingBeds.completeFeet(world, bounds).orElseThrow().size());
		VillageConstructionSystem.State.get(world).sites.add(new VillageConstructionSystem.Site(village + ":fortification:building:village_house",
				center, origin, bounds, List.of(), 0, true, true));
		// A chest with one item is set just outside the house corner at (36, 65, 36).
		ConstructionJobsTest.chest(world, new class_2338(36, 65, 36), new class_1799(class_1802.field_8258, 1));

		game.tick(101);
		// The new bed job is expected at the head of the site list, ahead of the house site added
		// above.
		VillageConstructionSystem.Site bed = VillageConstructionSystem.State.get(world).sites.getFirst();
		assertTrue(bed.key().startsWith(village + ":extra_bed:"), bed.key());
		// Two steps, each a bed block inside the house bounds, make one bed of two halves.
		assertEquals(2, bed.steps().size());
		assertTrue(bed.steps().stream().allMatch(step -> step.state().method_26204() instanceof class_2244 && bounds.method_14662(step.pos())));
		assertTrue(ExtraBedHousing.allowStep(world, bed, bed.steps().getFirst()));
	}
}
