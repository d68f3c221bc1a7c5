/*
 * Checks War0310 through entities spawned on one row at z 0.5: goal and target entries read by
 * reflection right after spawning, which targets a raider accepts, and whether damage goes through
 * between two mobs of the same side or of opposing sides. spawn places any type at a given x, and
 * has reads a named selector field through War0310.field and War0310.name and scans its entries.
 */
package fr.pelrinia.invillagers.patch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.pelrinia.invillagers.entity.VillageGuardArcherEntity;
import fr.pelrinia.invillagers.registry.ModEntities;

import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1338;
import net.minecraft.class_1355;
import net.minecraft.class_1400;
import net.minecraft.class_1632;
import net.minecraft.class_1646;
import net.minecraft.class_3730;
import net.minecraft.class_4135;

import org.junit.jupiter.api.Test;

import standin.Launcher;

/** War0310 through the start: goals added on entity load, damage between allies cancelled. */
class WarPatchJobsTest {
	private static <T extends class_1297> T spawn(Launcher game, class_1299<T> type, double x) {
		T entity = type.method_5883(game.overworld, class_3730.field_16467);
		entity.method_5808(x, 65.0, 0.5, 0.0F, 0.0F);
		game.overworld.method_8649(entity);
		return entity;
	}

	/**
	 * True only if an entry has exactly the given priority and a goal that is an instance of the
	 * class, subclasses included.
	 */
	private static boolean has(Object mob, String selector, int priority, Class<?> goal) {
		for (class_4135 entry : ((class_1355) War0310.field(mob, War0310.name(selector))).method_35115()) {
			if (entry.method_19057() == priority && goal.isInstance(entry.method_19058())) {
				return true;
			}
		}
		return false;
	}

	@Test
	void loadedFightersTargetTheOtherSideAndVillagersFlee() {
		Launcher game = Launcher.bootstrap();
		class_1646 villager = spawn(game, class_1299.field_6077, 6.5);
		class_1632 raider = spawn(game, class_1299.field_6117, 2.5);
		spawn(game, class_1299.field_6117, 1.5);
		VillageGuardArcherEntity archer = spawn(game, ModEntities.VILLAGE_GUARD_ARCHER, 9.5);

		// These run before any tick, so the goals must be added as each entity loads.
		assertTrue(has(raider, "targetSelector", 0, class_1400.class));
		assertTrue(has(villager, "goalSelector", 0, class_1338.class));
		assertTrue(has(archer, "goalSelector", 2, Archer0310Goal.class));
		assertTrue(has(archer, "targetSelector", 0, class_1400.class));
		game.tick(1);
		// The allied raider at 1.5 is closer than the villager at 6.5 or the archer at 9.5, so
		// after one tick this checks that the side, not distance, picked the target.
		assertTrue(War0310.enemies(raider, raider.method_5968()), "the raider targets the village side, not its ally");
	}

	@Test
	void fightersNeverTakeAnAllyForTarget() {
		Launcher game = Launcher.bootstrap();
		class_1632 raider = spawn(game, class_1299.field_6117, 2.5);
		// method_18395 must reject another raider and an InVillager but accept the plain villager
		// type.
		assertFalse(raider.method_18395(spawn(game, class_1299.field_6117, 1.5)));
		assertFalse(raider.method_18395(spawn(game, ModEntities.IN_VILLAGER, 4.5)));
		assertTrue(raider.method_18395(spawn(game, class_1299.field_6077, 6.5)));
	}

	@Test
	void damageBetweenAlliesIsCancelledAndBetweenEnemiesNot() {
		Launcher game = Launcher.bootstrap();
		class_1632 raider = spawn(game, class_1299.field_6117, 2.5);
		class_1632 ally = spawn(game, class_1299.field_6117, 1.5);
		class_1646 villager = spawn(game, class_1299.field_6077, 6.5);
		float allyHealth = ally.method_6032();

		// Four points from raider to raider return false and leave health unchanged; the same hit
		// on the villager returns true, lowers health and records the raider through method_6065.
		assertFalse(ally.method_64397(game.overworld, raider.method_48923().method_48812(raider), 4.0F));
		assertEquals(allyHealth, ally.method_6032());
		assertTrue(villager.method_64397(game.overworld, raider.method_48923().method_48812(raider), 4.0F));
		assertTrue(villager.method_6032() < villager.method_6063());
		assertSame(raider, villager.method_6065());
	}
}
