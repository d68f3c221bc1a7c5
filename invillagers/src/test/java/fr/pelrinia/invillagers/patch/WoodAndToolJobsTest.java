/*
 * Covers two work paths for a villager made by carrier with a ModProfessions profession. A
 * construction site whose single step needs field_10010 makes a tagged villager turn one carried
 * field_8583 into one field_8652. BrainWork.harvest on stone with a worn pickaxe restores the tool
 * and marks it.
 */
package fr.pelrinia.invillagers.patch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.pelrinia.invillagers.inventory.VillagerInventoryCarrier;
import fr.pelrinia.invillagers.registry.ModProfessions;

import java.util.List;

import net.minecraft.class_1277;
import net.minecraft.class_1299;
import net.minecraft.class_1304;
import net.minecraft.class_1646;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_3218;
import net.minecraft.class_3341;
import net.minecraft.class_3730;
import net.minecraft.class_3852;
import net.minecraft.class_7923;
import net.minecraft.class_9334;

import org.junit.jupiter.api.Test;

import standin.Launcher;

/** Dark oak conversion for an InVillager site, and the iron tool protection a harvest applies. */
class WoodAndToolJobsTest {
	/**
	 * Position and profession are set before method_8649; the profession goes in as a registry
	 * entry taken from class_7923.field_41195.
	 */
	private static class_1646 carrier(class_3218 world, class_3852 profession) {
		class_1646 carrier = class_1299.field_6077.method_5883(world, class_3730.field_16467);
		carrier.method_5808(40.5, 65.0, 40.5, 0, 0);
		carrier.method_7195(carrier.method_7231().method_16921(class_7923.field_41195.method_47983(profession)));
		world.method_8649(carrier);
		return carrier;
	}

	@Test
	void invillagerSiteNeedingDarkOakConvertsAVillagersOakLog() {
		Launcher game = Launcher.bootstrap();
		class_3218 world = game.overworld;
		class_2338 center = new class_2338(40, 64, 40);
		// The site id starts with the village key for this center, tying the site to that village;
		// its one step places field_10010 at pos.
		String village = VillageConstructionSystem.villageKey(world, center, true);
		class_2338 pos = new class_2338(42, 65, 42);
		VillageConstructionSystem.State.get(world).sites.add(new VillageConstructionSystem.Site(village + ":building:test_hut",
				center, pos, new class_3341(42, 65, 42, 42, 65, 42), List.of(new VillageConstructionSystem.Step(pos, class_2246.field_10010.method_9564(), new class_2487())),
				0, false, false));
		class_1646 villager = carrier(world, ModProfessions.MINER);
		// The tag and the 4 field_8583 in inventory slot 0 are set up before any tick.
		villager.method_5780(IvillagerFamilySystem.BRANCH_VILLAGE_TAG);
		((VillagerInventoryCarrier) villager).invillagers$getInventory().method_5447(0, new class_1799(class_1802.field_8583, 4));

		// After 101 ticks slot 0 must hold 3 and slot 1 a single field_8652: one item in, one out.
		game.tick(101);
		class_1277 inventory = ((VillagerInventoryCarrier) villager).invillagers$getInventory();
		assertEquals(3, inventory.method_5438(0).method_7947(), inventory.method_5438(0).toString());
		assertTrue(inventory.method_5438(1).method_31574(class_1802.field_8652) && inventory.method_5438(1).method_7947() == 1,
				inventory.method_5438(1).toString());
	}

	@Test
	void minerHarvestingStoneGetsItsWornIronPickaxeMended() {
		Launcher game = Launcher.bootstrap();
		class_3218 world = game.overworld;
		class_1646 miner = carrier(world, ModProfessions.MINER);
		class_1799 pickaxe = new class_1799(class_1802.field_8403);
		// Damage 120 is put on a fresh pickaxe; after the harvest, the held tool must read 0
		// damage, carry component field_49630, and the stone block must be air.
		pickaxe.method_7974(120);
		miner.method_5673(class_1304.field_6173, pickaxe);
		class_2338 stone = new class_2338(41, 65, 40);
		world.method_8652(stone, class_2246.field_10340.method_9564(), 3);

		boolean harvested = BrainWork.harvest(world, List.of(), miner, stone, pickaxe);
		assertEquals(0, miner.method_6047().method_7919());
		assertTrue(miner.method_6047().method_57826(class_9334.field_49630));
		assertTrue(harvested && world.method_8320(stone).method_26215(), world.method_8320(stone).toString());
	}
}
