package fr.pelrinia.invillagers.patch;

import fr.pelrinia.invillagers.registry.ModProfessions;

import net.minecraft.class_1263;
import net.minecraft.class_1299;
import net.minecraft.class_1646;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2246;
import net.minecraft.class_2323;
import net.minecraft.class_2338;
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

/** Construction sites: a builder villager builds a queued template step by step, paid from a chest, climbing scaffolding. */
class ConstructionJobsTest {
	static class_1646 builder(class_3218 world, double x, double z) {
		class_1646 villager = class_1299.field_6077.method_5883(world, class_3730.field_16467);
		villager.method_5808(x, 65.0, z, 0.0F, 0.0F);
		villager.method_7195(villager.method_7231().method_16921(ModProfessions.builderEntry(world.method_30349())));
		world.method_8649(villager);
		return villager;
	}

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
		world.entities().stream().filter(entity -> entity instanceof class_1646).toList().forEach(entity -> entity.method_31472());
		class_2338 center = new class_2338(40, 64, 40);
		builder(world, 40.5, 36.5);
		class_1263 chest = chest(world, new class_2338(36, 65, 36), new class_1799(class_1802.field_20412, 64),
				new class_1799(class_1802.field_16482, 64), new class_1799(class_1802.field_16539, 4));
		assertEquals(center, VillageConstructionSystem.queueContractTemplate(world, "v:contract:tower", center, center,
				class_2960.method_60655("invillagers", "fortified/village_outpost_tower"), class_2470.field_11467, class_2415.field_11302).orElseThrow());
		VillageConstructionSystem.Site site = VillageConstructionSystem.State.get(world).sites.getFirst();
		assertEquals(106, site.steps().size(), "49 cobblestone, a lantern, 4 scaffolding columns of 7 and their cleanup");

		game.tick(400);
		assertTrue(world.method_8320(new class_2338(38, 66, 39)).method_27852(class_2246.field_16492), "a scaffolding column stands");
		game.tick(900);
		site = VillageConstructionSystem.State.get(world).sites.getFirst();
		assertTrue(site.complete());
		int cobblestone = 0;
		for (class_2338 pos : class_2338.method_10094(39, 65, 39, 41, 70, 41)) {
			cobblestone += world.method_8320(pos).method_27852(class_2246.field_10445) ? 1 : 0;
		}
		assertEquals(49, cobblestone);
		assertTrue(world.method_8320(new class_2338(40, 71, 40)).method_27852(class_2246.field_16541));
		assertTrue(world.method_8320(new class_2338(38, 66, 39)).method_26215(), "scaffolding taken down");
		assertEquals(64, chest.method_5438(1).method_7947(), "scaffolding back in the chest");
		assertEquals(3, chest.method_5438(2).method_7947());
	}

	@Test
	void aPlacedTemplateIsRememberedAsABuiltSiteThatHoldsItsPlot() {
		Launcher game = Launcher.bootstrap();
		class_3218 world = game.overworld;
		class_2338 origin = new class_2338(80, 65, 80);
		class_3499 template = world.method_14183().method_15094(class_2960.method_60655("invillagers", "fortified/village_storehouse")).orElseThrow();
		assertTrue(template.method_15172(world, origin, origin, new class_3492(), world.method_8409(), 3));
		VillageConstructionSystem.Site site = VillageConstructionSystem.State.get(world).sites.getLast();
		assertTrue(site.key().startsWith("invillagers:placed_nbt_0311:") && site.complete() && site.reservePlot(), site.key());
		assertTrue(site.bounds().method_14662(origin));
	}

	@Test
	void builderHangsAnOakDoorPaidFromTheChest() {
		Launcher game = Launcher.bootstrap();
		class_3218 world = game.overworld;
		world.entities().stream().filter(entity -> entity instanceof class_1646).toList().forEach(entity -> entity.method_31472());
		class_2680 door = class_2246.field_10149.method_9564();
		class_2338 origin = VillageConstructionSystem.queueBuilding(world, "v:building:door", new class_2338(40, 64, 40), new class_2338(42, 64, 40), 1, 1, 2, at -> {
			VillageConstructionSystem.setBlock(world, at.method_10084(), door, 3);
			VillageConstructionSystem.setBlock(world, at.method_10086(2), door.method_11657(class_2323.field_10946, class_2756.field_12609), 3);
		}).orElseThrow();
		builder(world, 40.5, 36.5);
		class_1263 chest = chest(world, new class_2338(36, 65, 36), new class_1799(class_2246.field_10149.method_8389()));
		game.tick(200);
		assertTrue(world.method_8320(origin.method_10084()).method_27852(class_2246.field_10149), "the door hangs");
		assertTrue(chest.method_5438(0).method_7960(), "the door was paid");
	}
}
