/*
 * Exercises VillageConstructionSystem sites worked by builders in a bootstrapped world. Sites are
 * queued as templates, sized plots, infrastructure or contracts, and each has an ordered step list
 * and a cursor. Earthwork steps come before the build, materials are paid from nearby chests, and
 * spare scaffolding and dirt go back. The tests cover a tower raised with scaffolding, an uneven
 * plot levelled and a blocked one refused, a waiting earthwork releasing a builder, a contract
 * worked only by its crew, a placed template recorded as built, and a door paid from a chest.
 */
package fr.pelrinia.invillagers.patch;

import fr.pelrinia.invillagers.logic.BuilderLogic;
import fr.pelrinia.invillagers.logic.ConstructionSiteManager;
import fr.pelrinia.invillagers.registry.ModProfessions;

import java.util.List;

import net.minecraft.class_1263;
import net.minecraft.class_1299;
import net.minecraft.class_1646;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2246;
import net.minecraft.class_2323;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_2415;
import net.minecraft.class_2470;
import net.minecraft.class_2680;
import net.minecraft.class_2756;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3492;
import net.minecraft.class_3499;
import net.minecraft.class_3730;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.Launcher;

/** Construction sites: builders level the plot, then build a queued template step by step, paid from a chest, climbing scaffolding; a contract site is worked by its own crew. */
class ConstructionJobsTest {
	/**
	 * Sets the villager's profession to the builder entry from the world's registry access before
	 * it is added.
	 */
	static class_1646 builder(class_3218 world, double x, double z) {
		class_1646 villager = class_1299.field_6077.method_5883(world, class_3730.field_16467);
		villager.method_5808(x, 65.0, z, 0.0F, 0.0F);
		villager.method_7195(villager.method_7231().method_16921(ModProfessions.builderEntry(world.method_30349())));
		world.method_8649(villager);
		return villager;
	}

	/**
	 * Places a chest at pos and fills slots 0, 1 and so on in order with the given stacks,
	 * returning its inventory so counts can be read back later.
	 */
	static class_1263 chest(class_3218 world, class_2338 pos, class_1799... stacks) {
		world.method_8652(pos, class_2246.field_10034.method_9564(), 3);
		class_1263 inventory = (class_1263) world.method_8321(pos);
		for (int i = 0; i < stacks.length; i++) inventory.method_5447(i, stacks[i]);
		return inventory;
	}

	@Test
	void builderRaisesTowerFromChestUsingScaffolding() {
		Launcher game = Launcher.bootstrap();
		class_3218 world = game.overworld;
		// Removes every class_1646 already in the world so only the builders spawned here work the
		// site.
		world.entities().stream().filter(entity -> entity instanceof class_1646).toList().forEach(entity -> entity.method_31472());
		// Far from the player, whose village would grow round the builders and call them off.
		class_2338 center = new class_2338(400, 64, 400);
		builder(world, 400.5, 396.5);
		builder(world, 396.5, 400.5);
		// Slots 0 to 3 start with 64 of field_20412, 64 of field_16482, 4 of field_16539 and 32 of
		// field_8831. Slots 1 to 3 are checked again after the build.
		class_1263 chest = chest(world, center.method_10069(-4, 1, -4), new class_1799(class_1802.field_20412, 64),
				new class_1799(class_1802.field_16482, 64), new class_1799(class_1802.field_16539, 4), new class_1799(class_1802.field_8831, 32));
		// Returns the origin actually used, which must equal the preferred center here.
		assertEquals(center, VillageConstructionSystem.queueContractTemplate(world, "v:tower", center, center,
				class_2960.method_60655("invillagers", "fortified/village_outpost_tower"), class_2470.field_11467, class_2415.field_11302).orElseThrow());
		VillageConstructionSystem.Site site = VillageConstructionSystem.State.get(world).sites.getFirst();
		// 64 scaffolding steps, 49 cobblestone, one lantern and 64 cleanups make 178, leaving 26
		// for the path and the dirt under the columns.
		assertEquals(204, site.steps().size(), "the path round it, dirt under 8 scaffolding columns of 8, 49 cobblestone, a lantern and 64 cleanups");
		assertTrue(Terrain0312.earth(site.steps().getFirst()), "earthwork comes first");

		// After 1700 ticks a scaffolding column must stand at (-2, 2, -2) from center, so the
		// build is checked midway.
		game.tick(1700);
		assertTrue(world.method_8320(center.method_10069(-2, 2, -2)).method_27852(class_2246.field_16492), "a scaffolding column stands");
		// Polls up to 30 times at 100 ticks each, re-reading the site from State each time so the
		// check sees the current entry.
		for (int t = 0; t < 30 && !site.complete(); t++) {
			game.tick(100);
			site = VillageConstructionSystem.State.get(world).sites.getFirst();
		}
		assertTrue(site.complete());
		int cobblestone = 0;
		// Scans the 3 by 6 by 3 box from (399, 65, 399) to (401, 70, 401), 54 positions, of which
		// 49 must be cobblestone.
		for (class_2338 pos : class_2338.method_10094(399, 65, 399, 401, 70, 401)) {
			cobblestone += world.method_8320(pos).method_27852(class_2246.field_10445) ? 1 : 0;
		}
		assertEquals(49, cobblestone);
		assertTrue(world.method_8320(center.method_10069(0, 7, 0)).method_27852(class_2246.field_16541));
		assertTrue(world.method_8320(center.method_10069(-2, 2, -2)).method_26215(), "scaffolding taken down");
		assertEquals(64, chest.method_5438(1).method_7947(), "scaffolding back in the chest");
		// Slot 2 goes from 4 to 3, so one was used.
		assertEquals(3, chest.method_5438(2).method_7947());
		// Slot 3 goes from 32 to 31: dirt is spent under the columns and the dug grass returns as
		// dirt, for a net change of one.
		assertEquals(31, chest.method_5438(3).method_7947(), "dirt under the columns, and the dug grass back as dirt");
	}

	/** Queues a 3 by 3 plot with one planks block at its middle, one above the ground. */
	static java.util.Optional<class_2338> hut(class_3218 world, String key, class_2338 center, class_2338 preferred) {
		// The action receives the origin actually chosen and puts field_10161 one block above it.
		return VillageConstructionSystem.queueBuilding(world, key, center, preferred, 3, 3, 3,
				at -> VillageConstructionSystem.setBlock(world, at.method_10084(), class_2246.field_10161.method_9564(), 3));
	}

	@Test
	void earthworkLevelsAnUnevenPlotBeforeItsBuildingAndAPlotItCannotMakeIsRefused() {
		Launcher game = Launcher.bootstrap();
		class_3218 world = game.overworld;
		world.entities().stream().filter(entity -> entity instanceof class_1646).toList().forEach(entity -> entity.method_31472());
		class_2338 center = new class_2338(400, 64, 400), uneven = center.method_10069(0, 0, 12), blocked = center.method_10069(0, 0, -12);
		// Mounds 3 high, more than the plain plot check lets a plot vary; the second hides a planks block.
		for (class_2338 mound : List.of(uneven, blocked)) {
			// Stacks three dirt blocks, heights 1 to 3, over each mound position.
			for (int y = 1; y <= 3; y++) world.method_8652(mound.method_10086(y), class_2246.field_10566.method_9564(), 3);
		}
		// Swaps the blocked mound's middle dirt for planks, which earthwork may not dig.
		world.method_8652(blocked.method_10086(2), class_2246.field_10161.method_9564(), 3);
		builder(world, 400.5, 406.5);
		builder(world, 404.5, 410.5);
		chest(world, center.method_10069(0, 1, 4), new class_1799(class_1802.field_8118, 4));

		// Getting uneven itself back shows the plot was accepted with earthwork planned, not moved
		// elsewhere.
		assertEquals(uneven, hut(world, "v:uneven", center, uneven).orElseThrow(), "the uneven plot is taken as it is");
		VillageConstructionSystem.Site site = VillageConstructionSystem.State.get(world).sites.getFirst();
		List<VillageConstructionSystem.Step> steps = site.steps();
		// The last four steps dig heights 3, 2 and 1, then place the planks at height 1, so
		// digging runs top down before the build uses the cleared spot.
		assertEquals(List.of(uneven.method_10086(3), uneven.method_10086(2), uneven.method_10086(1), uneven.method_10086(1)),
				steps.subList(steps.size() - 4, steps.size()).stream().map(VillageConstructionSystem.Step::pos).toList(), "after its path, the mound dug top down, then the planks");
		// The second-to-last step, the dig at height 1, counts as earthwork.
		assertTrue(Terrain0312.earth(steps.get(steps.size() - 2)));
		// Passes if no origin is returned or one other than blocked; only an origin equal to
		// blocked fails.
		assertTrue(hut(world, "v:blocked", center, blocked).map(origin -> !origin.equals(blocked)).orElse(true), "earthwork cannot clear the planks");

		// Up to 40 polls of 50 ticks each.
		for (int t = 0; t < 40 && !site.complete(); t++) {
			game.tick(50);
			site = VillageConstructionSystem.State.get(world).sites.getFirst();
		}
		assertTrue(site.complete());
		assertTrue(world.method_8320(uneven.method_10086(1)).method_27852(class_2246.field_10161), "the building stands on the levelled plot");
		assertTrue(world.method_8320(uneven.method_10086(2)).method_26215() && world.method_8320(uneven.method_10086(3)).method_26215(), "the mound is gone");
	}

	@Test
	void aBuilderSentToAnotherSiteIsLeftThereByAnEarthworkThatWaits() {
		Launcher game = Launcher.bootstrap();
		class_3218 world = game.overworld;
		world.entities().stream().filter(entity -> entity instanceof class_1646).toList().forEach(entity -> entity.method_31472());
		class_2338 center = new class_2338(400, 64, 400);
		// A pit under the plot that only dirt, which nobody has, can fill.
		for (class_2338 pos : class_2338.method_10094(399, 62, 399, 401, 64, 401)) world.method_8652(pos, class_2246.field_10124.method_9564(), 3);
		hut(world, "v:pit", center, center).orElseThrow();
		// A second site 40 blocks along z: nine cobblestone from x 396 to 404 at z 440.
		VillageConstructionSystem.queueInfrastructure(world, "v:road", center.method_10069(0, 0, 40), () -> {
			for (int x = 396; x <= 404; x++) VillageConstructionSystem.setBlock(world, new class_2338(x, 65, 440), class_2246.field_10445.method_9564(), 3);
		});
		// The only builder starts 20 blocks from each site along z.
		builder(world, 400.5, 420.5);
		class_1263 chest = chest(world, new class_2338(400, 65, 436), new class_1799(class_1802.field_20412, 16));
		game.tick(400);
		List<VillageConstructionSystem.Site> sites = VillageConstructionSystem.State.get(world).sites;
		assertTrue(Terrain0312.earth(sites.getFirst().steps().get(sites.getFirst().cursor())), "the pit waits at its earthwork");
		assertTrue(sites.getLast().complete(), "the road is built meanwhile");
		// 16 minus the road's 9 leaves 7, so the pit took nothing from this chest.
		assertEquals(7, chest.method_5438(0).method_7947(), "the road's nine cobblestone paid from the chest");
	}

	@Test
	void aContractQueuedThroughTheSiteManagerGetsItsCrewAndOnlyThatCrewWorksIt() {
		Launcher game = Launcher.bootstrap();
		class_3218 world = game.overworld;
		class_2338 origin = new class_2338(400, 64, 400);
		assertTrue(ConstructionSiteManager.queueSite(game.player, world, origin, BuilderLogic.BuildOrder.VILLAGE_OUTPOST, false, "", 0, 0, List.of()));
		VillageConstructionSystem.Site site = VillageConstructionSystem.State.get(world).sites.getFirst();
		assertTrue(site.key().endsWith(":contract:" + origin.method_10063()));
		// The crew is every class_1646 within 32 blocks whose method_5752 set holds the site's
		// Contracts0315 tag.
		List<class_1646> crew = world.method_8390(class_1646.class, new class_238(origin).method_1014(32), v -> v.method_5752().contains(Contracts0315.tag(site)));
		assertEquals(3, crew.size());
		assertTrue(crew.stream().allMatch(ProfessionRoutineSystem::isBuilder));

		// Away from its crew, the site waits even with another builder at hand.
		crew.forEach(member -> member.method_5808(member.method_23317() + 200, 65.0, member.method_23321(), 0.0F, 0.0F));
		builder(world, 400.5, 396.5);
		game.tick(200);
		// A cursor still at 0 means no step was done in 200 ticks.
		assertEquals(0, VillageConstructionSystem.State.get(world).sites.getFirst().cursor());
		// Undoes the 200-block shift, putting the crew back where it was.
		crew.forEach(member -> member.method_5808(member.method_23317() - 200, 65.0, member.method_23321(), 0.0F, 0.0F));
		game.tick(200);
		assertTrue(VillageConstructionSystem.State.get(world).sites.getFirst().cursor() > 0, "its crew works it");
	}

	@Test
	void aPlacedTemplateIsRememberedAsABuiltSiteThatHoldsItsPlot() {
		Launcher game = Launcher.bootstrap();
		class_3218 world = game.overworld;
		class_2338 origin = new class_2338(80, 65, 80);
		class_3499 template = world.method_14183().method_15094(class_2960.method_60655("invillagers", "fortified/village_storehouse")).orElseThrow();
		// Placing the template through method_15172 is what records the site; nothing is queued by
		// hand.
		assertTrue(template.method_15172(world, origin, origin, new class_3492(), world.method_8409(), 3));
		// The newest site is read with getLast.
		VillageConstructionSystem.Site site = VillageConstructionSystem.State.get(world).sites.getLast();
		// The key prefix, complete and reservePlot together mark a placed, already-built site that
		// still holds its plot. The key is shown as the failure message.
		assertTrue(site.key().startsWith("invillagers:placed_nbt_0311:") && site.complete() && site.reservePlot(), site.key());
		assertTrue(site.bounds().method_14662(origin));
	}

	@Test
	void builderHangsAnOakDoorPaidFromTheChest() {
		Launcher game = Launcher.bootstrap();
		class_3218 world = game.overworld;
		world.entities().stream().filter(entity -> entity instanceof class_1646).toList().forEach(entity -> entity.method_31472());
		class_2680 door = class_2246.field_10149.method_9564();
		// A 1 by 1 plot, 2 high, preferred at (42, 64, 40). The lower door half goes one above the
		// origin, and the upper half, with field_10946 set to field_12609, goes two above.
		class_2338 origin = VillageConstructionSystem.queueBuilding(world, "v:building:door", new class_2338(40, 64, 40), new class_2338(42, 64, 40), 1, 1, 2, at -> {
			VillageConstructionSystem.setBlock(world, at.method_10084(), door, 3);
			VillageConstructionSystem.setBlock(world, at.method_10086(2), door.method_11657(class_2323.field_10946, class_2756.field_12609), 3);
		}).orElseThrow();
		builder(world, 40.5, 36.5);
		// One door item in slot 0 pays for both halves, since slot 0 must be empty afterwards.
		class_1263 chest = chest(world, new class_2338(36, 65, 36), new class_1799(class_2246.field_10149.method_8389()));
		// The path round the building comes first (Terrain0312.store), then the door.
		game.tick(400);
		assertTrue(world.method_8320(origin.method_10084()).method_27852(class_2246.field_10149), "the door hangs");
		assertTrue(chest.method_5438(0).method_7960(), "the door was paid");
	}
}
