/*
 * Drives the core world managers on the bootstrapped server's levels. near filters every entity of
 * a level by type within a squared block distance, player adds a class_3222 at a block centre, and
 * spawn adds any type. The tests cover the defense check that runs on the 600th tick and staffs a
 * place holding three villagers and a bell, and the settlement roll in the end level. They also
 * cover tickCorruptedVillageAggro called directly and the block pattern that builds a
 * DiamondGolemEntity.
 */
package fr.pelrinia.invillagers.world;

import static org.junit.jupiter.api.Assertions.*;

import fr.pelrinia.invillagers.entity.AbstractVillageGuardEntity;
import fr.pelrinia.invillagers.entity.DiamondGolemEntity;
import fr.pelrinia.invillagers.entity.InVillagerEntity;
import fr.pelrinia.invillagers.entity.PillagerGuardEntity;
import fr.pelrinia.invillagers.entity.VillageChiefEntity;
import fr.pelrinia.invillagers.patch.VillageConstructionSystem;
import fr.pelrinia.invillagers.registry.ModEntities;
import fr.pelrinia.invillagers.registry.ModProfessions;
import java.util.List;
import net.minecraft.*;
import org.junit.jupiter.api.Test;
import standin.Launcher;

/** The core's world tick systems: village defense, corrupted settlements and their aggro, the diamond golem pattern. */
class WorldManagersJobsTest {
	/**
	 * Compares against radius * radius, so the reach is a sphere of that radius, not a box.
	 */
	static <T> List<T> near(class_3218 world, Class<T> type, class_2338 pos, int radius) {
		return world.entities().stream().filter(type::isInstance).map(type::cast)
				.filter(e -> ((class_1297) e).method_24515().method_10262(pos) <= radius * radius).toList();
	}

	static class_3222 player(class_3218 world, int x, int z) {
		class_3222 player = new class_3222(world);
		player.method_5808(x + 0.5, 65.0, z + 0.5, 0.0F, 0.0F);
		world.method_8649(player);
		return player;
	}

	static <T extends class_1297> T spawn(class_3218 world, class_1299<T> type, double x, double z) {
		T entity = type.method_5883(world, class_3730.field_16467);
		entity.method_5808(x, 65.0, z, 0.0F, 0.0F);
		world.method_8649(entity);
		return entity;
	}

	@Test
	void defenseCheckStaffsAVillageAndItsBellButNotAnEmptyPlace() {
		Launcher game = Launcher.bootstrap();
		// The nether and the end each get a player at the origin; only the nether gets three
		// villagers and a bell at 2, 65, -8.
		class_3218 nether = game.server.method_3847(class_1937.field_25180);
		class_3218 end = game.server.method_3847(class_1937.field_25181);
		player(nether, 0, 0);
		player(end, 0, 0);
		for (int i = 0; i < 3; i++) {
			spawn(nether, class_1299.field_6077, 4.5 + 2 * i, 4.5);
		}
		class_2338 bell = new class_2338(2, 65, -8);
		nether.method_8652(bell, class_2246.field_16332.method_9564(), 3);
		// No guards exist at tick 599, so the 600th tick is the one that runs the check.
		game.tick(599);
		assertTrue(near(nether, AbstractVillageGuardEntity.class, bell, 40).isEmpty());
		game.tick(1);

		// One check must queue a worker house, add two builders and guards within 40, and place
		// one chief within 14 of the bell.
		assertTrue(VillageConstructionSystem.hasPending(nether, new class_2338(6, 65, 4)), "a worker house is queued");
		assertEquals(2, near(nether, class_1646.class, bell, 40).stream()
				.filter(v -> v.method_7231().comp_3521().method_40225(ModProfessions.BUILDER_PROFESSION_KEY)).count());
		assertFalse(near(nether, AbstractVillageGuardEntity.class, bell, 40).isEmpty());
		assertEquals(1, near(nether, VillageChiefEntity.class, bell, 14).size());
		// A chief that wanders out of the bell's box is not replaced while it lives.
		near(nether, VillageChiefEntity.class, bell, 14).getFirst().method_5808(bell.method_10263() + 40.5, 65.0, bell.method_10260() + 0.5, 0.0F, 0.0F);
		game.tick(600);
		assertEquals(1, near(nether, VillageChiefEntity.class, bell, 80).size());

		// The end has a player but no villagers or bell, so nothing may be added there.
		assertEquals(1, end.entities().size(), "only the player");
		assertFalse(VillageConstructionSystem.hasPending(end, class_2338.field_10980));
	}

	@Test
	void settlementRisesFarFromVillagesOnlyAndHasItsHall() {
		Launcher game = Launcher.bootstrap();
		class_3218 end = game.server.method_3847(class_1937.field_25181);
		class_2338 bellTown = new class_2338(5000, 64, 0);
		// Every overworld class_1646 has method_31472 called on it before the settlement rolls.
		game.overworld.entities().stream().filter(class_1646.class::isInstance).toList().forEach(class_1297::method_31472);
		// Twenty players stand at the end's origin and ten at x 5000.
		for (int i = 0; i < 20; i++) {
			player(end, 0, 0);
			if (i % 2 == 0) {
				player(end, 5000, 0);
			}
		}
		// Four bells at plus or minus 100 on both axes lie about 141 blocks from the players at x
		// 5000, inside the 160 the message below states.
		for (int dx : new int[] {-100, 100}) {
			for (int dz : new int[] {-100, 100}) {
				end.method_8652(bellTown.method_10069(dx, 1, dz), class_2246.field_16332.method_9564(), 3);
			}
		}
		class_2338 center = null;
		// Each of the 20 players has a 5% chance per 1200-tick check.
		for (int check = 0; check < 10 && center == null; check++) {
			game.tick(1200);
			// Scans block x and z from -192 to 240 in steps of 16, at y 64, for field_22422 to
			// find the settlement centre.
			for (int cx = -12; cx <= 15 && center == null; cx++) {
				for (int cz = -12; cz <= 15 && center == null; cz++) {
					class_2338 pos = new class_2338(cx << 4, 64, cz << 4);
					center = end.method_8320(pos).method_27852(class_2246.field_22422) ? pos : null;
				}
			}
		}
		assertNotNull(center, "no settlement in ten checks");
		// The block above the centre must be field_10132.
		assertTrue(end.method_8320(center.method_10084()).method_27852(class_2246.field_10132));
		List<InVillagerEntity> inVillagers = near(end, InVillagerEntity.class, center, 30);
		// The settlement must hold 8 InVillagers (2 of them builders) and 5 pillager guards within
		// 30, and 2 class_1584 within 40.
		assertEquals(8, inVillagers.size());
		assertEquals(2, inVillagers.stream().filter(v -> v.method_7231().comp_3521().method_40225(ModProfessions.BUILDER_PROFESSION_KEY)).count());
		assertEquals(5, near(end, PillagerGuardEntity.class, center, 30).size());
		assertEquals(2, near(end, class_1584.class, center, 40).size());
		// The hall corner is the centre plus 12 east and 12 north; one level up, the 8 by 6 area
		// inside it must hold exactly one field_9980.
		class_2338 hall = center.method_10069(12, 0, -12);
		int craftingTables = 0;
		for (class_2338 pos : class_2338.method_10097(hall.method_10069(1, 1, 1), hall.method_10069(8, 1, 6))) {
			craftingTables += end.method_8320(pos).method_27852(class_2246.field_9980) ? 1 : 0;
		}
		assertEquals(1, craftingTables, "the hall keeps its crafting table beside its beds");

		assertTrue(near(end, InVillagerEntity.class, bellTown, 260).isEmpty(), "a bell within 160 blocks forbids a settlement");
	}

	@Test
	void corruptedAggroPointsIdleHostilesAtInVillagersAndGuardsAtHostiles() {
		Launcher game = Launcher.bootstrap();
		class_3218 end = game.server.method_3847(class_1937.field_25181);
		InVillagerEntity inVillager = spawn(end, ModEntities.IN_VILLAGER, 3.5, 0.5);
		PillagerGuardEntity guard = spawn(end, ModEntities.PILLAGER_GUARD, -3.5, 0.5);
		class_1548 creeper = spawn(end, class_1299.field_6046, 0.5, 6.5);
		class_1548 far = spawn(end, class_1299.field_6046, 0.5, 60.5);

		// Called once with the origin as centre: the creeper 6 blocks out must target the
		// InVillager, the guard must target the creeper, and the creeper 60 blocks out keeps no
		// target.
		InVillagerSettlementManager.tickCorruptedVillageAggro(end, new class_2338(0, 64, 0));

		assertSame(inVillager, creeper.method_5968());
		assertSame(creeper, guard.method_5968());
		assertNull(far.method_5968(), "outside the 40-block box");
	}

	@Test
	void pumpkinOnDiamondPatternBuildsAGolemAndClearsIt() {
		Launcher game = Launcher.bootstrap();
		class_3218 world = game.overworld;
		// Both columns are built the same except the block west of the second level: legs gets
		// field_10201 there and wrong gets field_10445.
		class_2338 legs = new class_2338(-3, 65, -3);
		class_2338 wrong = new class_2338(3, 65, -3);
		for (class_2338 base : List.of(legs, wrong)) {
			world.method_8652(base, class_2246.field_10201.method_9564(), 3);
			world.method_8652(base.method_10084(), class_2246.field_10201.method_9564(), 3);
			world.method_8652(base.method_10084().method_10078(), class_2246.field_10201.method_9564(), 3);
			world.method_8652(base.method_10086(2), class_2246.field_10147.method_9564(), 3);
		}
		world.method_8652(legs.method_10084().method_10067(), class_2246.field_10201.method_9564(), 3);
		world.method_8652(wrong.method_10084().method_10067(), class_2246.field_10445.method_9564(), 3);
		// Eight ticks are given for the pattern check to run.
		game.tick(8);

		List<DiamondGolemEntity> golems = near(world, DiamondGolemEntity.class, legs, 2);
		// Exactly one golem within 2 of legs, with method_6496 true, and all five pattern blocks
		// cleared to air.
		assertEquals(1, golems.size());
		assertTrue(golems.getFirst().method_6496());
		for (class_2338 pos : List.of(legs, legs.method_10084(), legs.method_10084().method_10078(), legs.method_10084().method_10067(), legs.method_10086(2))) {
			assertTrue(world.method_8320(pos).method_26215(), "cleared " + pos);
		}
		// The wrong pattern spawns nothing and keeps its top block.
		assertTrue(near(world, DiamondGolemEntity.class, wrong, 3).isEmpty());
		assertTrue(world.method_8320(wrong.method_10086(2)).method_27852(class_2246.field_10147), "a cobblestone arm is no pattern");
	}
}
