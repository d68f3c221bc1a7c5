/*
 * Spawns a swordsman guard, a pillager guard and two chiefs through ModEntities and checks what
 * each holds as it enters the world, that the swordsman heals when fed from the player's hand, and
 * how zombie damage turns a chief into a class_1641. It also checks that the effect, item
 * interaction and 3600 ticks bring that zombie back as a living chief. The steps share one world
 * and player, and the later chief reuses the zombie spawned as biter.
 */
package fr.pelrinia.invillagers.patch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.pelrinia.invillagers.entity.PillagerGuardEntity;
import fr.pelrinia.invillagers.entity.VillageChiefEntity;
import fr.pelrinia.invillagers.entity.VillageGuardSwordsmanEntity;
import fr.pelrinia.invillagers.registry.ModEntities;
import fr.pelrinia.invillagers.registry.ModProfessions;

import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1299;
import net.minecraft.class_1304;
import net.minecraft.class_1641;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_238;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3730;

import org.junit.jupiter.api.Test;

import standin.Launcher;

/** Guards and chiefs are dressed as they load; guards eat from the player's hand; zombies turn a chief, and a cure brings him back. */
class VillageGuardJobsTest {
	@Test
	void guardsLoadArmedEatBreadAndZombiesTurnTheChiefUntilCured() {
		Launcher game = Launcher.bootstrap();
		class_3218 world = game.overworld;
		class_3222 player = game.player;
		VillageGuardSwordsmanEntity guard = ModEntities.VILLAGE_GUARD_SWORDSMAN.method_5883(world, class_3730.field_16467);
		guard.method_5808(-10.5, 65.0, -10.5, 0.0F, 0.0F);
		world.method_8649(guard);
		PillagerGuardEntity pillager = ModEntities.PILLAGER_GUARD.method_5883(world, class_3730.field_16467);
		pillager.method_5808(-12.5, 65.0, -10.5, 0.0F, 0.0F);
		world.method_8649(pillager);
		// Held items are read right after method_8649, with no tick in between, so the equipment
		// must be given as the entity loads.
		assertEquals(class_1802.field_8371, guard.method_6118(class_1304.field_6173).method_7909());
		assertEquals(class_1802.field_8399, pillager.method_6118(class_1304.field_6173).method_7909());

		// field_7477 is cleared on the player's abilities before the feed; the asserts then need
		// the stack to drop from 3 to 2 and health to rise from 20 to 24.
		guard.method_6033(20.0F);
		player.method_31549().field_7477 = false;
		player.method_5673(class_1304.field_6173, new class_1799(class_1802.field_8229, 3));
		assertEquals(class_1269.field_5812, player.interact(guard, class_1268.field_5808));
		assertEquals(24.0F, guard.method_6032());
		assertEquals(2, player.method_6118(class_1304.field_6173).method_7947());

		class_238 area = new class_238(player.method_24515()).method_1009(40, 16, 40);
		VillageChiefEntity chief = ModEntities.VILLAGE_CHIEF.method_5883(world, class_3730.field_16467);
		chief.method_5808(-20.5, 65.0, 20.5, 0.0F, 0.0F);
		world.method_8649(chief);
		// From 40 or more, three 5-point hits can take off at most 15 of a full bar, which the
		// at-least-12 check below relies on.
		assertTrue(chief.method_6063() >= 40.0F);

		class_1641 biter = class_1299.field_6054.method_5883(world, class_3730.field_16467);
		biter.method_5808(-22.5, 65.0, 20.5, 0.0F, 0.0F);
		world.method_8649(biter);
		for (int hit = 0; hit < 3; hit++) {
			chief.method_64397(world, world.method_48963().method_48812(biter), 5.0F);
			assertTrue(chief.method_5805() && chief.method_6032() >= 12.0F, "the chief survives each zombie hit");
		}
		// The fourth 5-point hit must leave method_31481 true and a new class_1641, other than
		// biter, inside the area.
		chief.method_64397(world, world.method_48963().method_48812(biter), 5.0F);
		assertTrue(chief.method_31481());
		// getFirst throws on an empty list, so a chief that did not convert fails the test here.
		class_1641 zombieChief = world.method_8390(class_1641.class, area, z -> z != biter).getFirst();
		// The converted zombie keeps the chief profession and holds field_8805 in slot field_6169.
		assertEquals(ModProfessions.VILLAGE_CHIEF, zombieChief.method_7231().comp_3521().comp_349());
		assertEquals(class_1802.field_8805, zombieChief.method_6118(class_1304.field_6169).method_7909());

		// Effect field_5911 for 4000 ticks, then an interaction with field_8463; the 3600
		// method_5773 calls tick this zombie alone, not the whole game, and must leave exactly one
		// living chief in the area.
		zombieChief.method_6092(new class_1293(class_1294.field_5911, 4000, 0));
		player.method_5673(class_1304.field_6173, new class_1799(class_1802.field_8463));
		player.interact(zombieChief, class_1268.field_5808);
		for (int t = 0; t < 3600; t++) {
			zombieChief.method_5773();
		}
		assertEquals(1, world.method_8390(VillageChiefEntity.class, area, VillageChiefEntity::method_5805).size(), "the cure gives a chief back");

		// A zombie's killing blow as the fourth hit turns the chief too.
		VillageChiefEntity felled = ModEntities.VILLAGE_CHIEF.method_5883(world, class_3730.field_16467);
		felled.method_5808(-20.5, 65.0, 24.5, 0.0F, 0.0F);
		world.method_8649(felled);
		for (int hit = 0; hit < 3; hit++) {
			felled.method_64397(world, world.method_48963().method_48812(biter), 5.0F);
		}
		// After three 5-point hits, a 1000-point blow must still end with method_31481 true rather
		// than a plain death.
		felled.method_64397(world, world.method_48963().method_48812(biter), 1000.0F);
		assertTrue(felled.method_31481());
	}
}
