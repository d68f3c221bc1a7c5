/*
 * Checks what the construction system plans after 101 ticks of a bootstrapped game. It reads the
 * planned sites from the saved construction state and compares their keys from the first colon
 * onward. It then inspects the perimeter site's block steps at chosen offsets from its centre, and
 * counts the defenders near that centre. A bell placed before ticking fixes the village centre one
 * block below the bell. Planks on the north rampart's plot push that rampart out so the north
 * gatehouse is built.
 */
package fr.pelrinia.invillagers.patch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.pelrinia.invillagers.entity.VillageChiefEntity;
import fr.pelrinia.invillagers.entity.VillageGuardArcherEntity;
import fr.pelrinia.invillagers.entity.VillageGuardSwordsmanEntity;

import java.util.List;

import net.minecraft.class_1972;
import net.minecraft.class_2246;
import net.minecraft.class_238;
import net.minecraft.class_2338;
import net.minecraft.class_2349;
import net.minecraft.class_2350;
import net.minecraft.class_2680;

import org.junit.jupiter.api.Test;

import standin.Launcher;

/** Overworld fortification: three villagers near the player get ramparts, buildings, plaza, walls, roads and defenders. */
class FortificationJobsTest {
	@Test
	void villageNearPlayerIsFortified() {
		Launcher game = Launcher.bootstrap();
		// The biome is set before the first tick, so the plan made during the 101 ticks uses it
		// for the towers checked below.
		game.overworld.biome = class_1972.field_9424;
		game.tick(101);
		List<VillageConstructionSystem.Site> sites = VillageConstructionSystem.State.get(game.overworld).sites;
		// substring from indexOf keeps the colon, so keys compare as ":rampart-module:0" whatever
		// their prefix; a key with no colon would throw, since indexOf gives -1.
		List<String> keys = sites.stream().map(site -> site.key().substring(site.key().indexOf(':'))).toList();
		assertTrue(keys.containsAll(List.of(":rampart-module:0", ":rampart-module:3", ":fortification:building:village_storehouse",
				":fortification:building:village_forge", ":fortification:access:village_barracks", ":fortification:plaza",
				":fortification:perimeter")), keys.toString());
		// At least three loop road sites.
		assertTrue(keys.stream().filter(key -> key.contains(":loop:")).count() >= 3);

		// The desert corner towers stand in wall blocks (sandstone) up to the lantern, over chiseled sandstone foundation.
		VillageConstructionSystem.Site perimeter = sites.stream().filter(site -> site.key().endsWith(":perimeter")).findFirst().orElseThrow();
		// The corner lies 28 blocks along both x and z from the perimeter centre; each of the six
		// levels 0 to 5 above it must be the wall block.
		class_2338 corner = perimeter.center().method_10069(28, 0, 28);
		for (int y = 0; y <= 5; y++) {
			class_2338 level = corner.method_10086(y);
			// Takes the first planned step at that position; orElseThrow fails the test if the
			// plan places nothing there.
			class_2680 state = perimeter.steps().stream().filter(step -> step.pos().equals(level)).findFirst().orElseThrow().state();
			assertTrue(state.method_27852(class_2246.field_9979), level + " " + state);
		}

		// Four swordsmen, four archers and one chief must stand within 48 blocks across and 16 up
		// or down of the perimeter centre.
		assertEquals(4, game.overworld.method_8390(VillageGuardSwordsmanEntity.class, new class_238(perimeter.center()).method_1009(48.0, 16.0, 48.0), e -> true).size());
		assertEquals(4, game.overworld.method_8390(VillageGuardArcherEntity.class, new class_238(perimeter.center()).method_1009(48.0, 16.0, 48.0), e -> true).size());
		assertEquals(1, game.overworld.method_8390(VillageChiefEntity.class, new class_238(perimeter.center()).method_1009(48.0, 16.0, 48.0), e -> true).size());
	}

	@Test
	void bellStandingOnTheGroundCentresTheVillageOnTheGroundWithItsLoopRoads() {
		Launcher game = Launcher.bootstrap();
		game.overworld.method_8652(new class_2338(6, 65, 4), class_2246.field_16332.method_9564(), 3);
		game.tick(101);
		List<VillageConstructionSystem.Site> sites = VillageConstructionSystem.State.get(game.overworld).sites;
		// The first site's centre is one block under the bell placed at (6, 65, 4).
		assertEquals(new class_2338(6, 64, 4), sites.getFirst().center());
		// A bell-fixed centre gives exactly four loop road sites.
		assertEquals(4, sites.stream().filter(site -> site.key().contains(":loop:")).count());
	}

	@Test
	void gatehousePillarsStayWallAboveTheirBase() {
		Launcher game = Launcher.bootstrap();
		game.overworld.biome = class_1972.field_9424;
		// A bell fixes the centre; planks on the north rampart's plot move it 4 blocks out, so the north gatehouse is built.
		class_2338 center = new class_2338(6, 64, 4);
		game.overworld.method_8652(center.method_10084(), class_2246.field_16332.method_9564(), 3);
		// The planks go 31 blocks north of the centre, on the north rampart's plot.
		game.overworld.method_8652(center.method_10069(0, 0, -31), class_2246.field_10161.method_9564(), 3);
		game.tick(101);
		VillageConstructionSystem.Site perimeter = VillageConstructionSystem.State.get(game.overworld).sites.stream()
				.filter(site -> site.key().endsWith(":perimeter")).findFirst().orElseThrow();
		for (int side : new int[] {-3, 3}) {
			for (int y = 1; y <= 6; y++) {
				class_2338 level = center.method_10069(side, y, -28);
				class_2680 state = perimeter.steps().stream().filter(step -> step.pos().equals(level)).findFirst().orElseThrow().state();
				assertTrue(state.method_27852(y < 6 ? class_2246.field_9979 : class_2246.field_10292), level + " " + state);
			}
		}
		// The gates close the opening along the wall, and the path paved under them leaves all three standing.
		for (int side = -1; side <= 1; side++) {
			class_2338 gate = center.method_10069(side, 1, -28);
			// The last step at each gate position is taken, because paving the path adds steps at
			// the same place. It must be the gate block type, with its facing property set to the
			// expected direction.
			class_2680 state = perimeter.steps().stream().filter(step -> step.pos().equals(gate)).toList().getLast().state();
			assertTrue(state.method_26204() instanceof class_2349 && state.method_11654(class_2349.field_11177) == class_2350.field_11035, gate + " " + state);
		}
	}
}
