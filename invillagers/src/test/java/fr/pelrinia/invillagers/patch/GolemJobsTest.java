/*
 * Exercises the patch golems in a bootstrapped overworld. Helpers place entities at y 65, use a
 * held item on a block as a survival player, sum dropped item stacks and list every entity of a
 * type. Each test spawns what it needs, ticks the game a fixed number of times and checks targets,
 * tags, effects, drop totals or placed blocks. all and dropped scan every entity in the world, so
 * the drop test counts drops anywhere, not only near its spot.
 */
package fr.pelrinia.invillagers.patch;

import static org.junit.jupiter.api.Assertions.*;

import fr.pelrinia.invillagers.registry.ModEntities;
import java.util.List;
import net.minecraft.*;
import org.junit.jupiter.api.Test;
import standin.Launcher;

/** The patch golems: owner eggs, variant powers and drops, zombie golems and their spawns, and the golem tick systems. */
class GolemJobsTest {
	static <T> List<T> all(Launcher game, Class<T> type) {
		return game.overworld.entities().stream().filter(type::isInstance).map(type::cast).toList();
	}

	static int dropped(Launcher game, class_1792 item) {
		// Sums the counts of all item entities holding the item, so several split stacks add up to
		// one total.
		return all(game, class_1542.class).stream().filter(e -> e.method_6983().method_31574(item)).mapToInt(e -> e.method_6983().method_7947()).sum();
	}

	static <T extends class_1297> T spawn(Launcher game, class_1299<T> type, double x, double z) {
		// Positioned before being added to the world, so it enters at (x, 65, z).
		T entity = type.method_5883(game.overworld, class_3730.field_16467);
		entity.method_5808(x, 65.0, z, 0.0F, 0.0F);
		game.overworld.method_8649(entity);
		return entity;
	}

	static class_1269 useOn(Launcher game, class_1792 item, int count, class_2338 pos) {
		// Clears this ability flag so the use counts as a survival player's and consumes the item,
		// as the egg test checks.
		game.player.method_31549().field_7477 = false;
		game.player.method_5673(class_1304.field_6173, new class_1799(item, count));
		// The hit names pos itself; the egg test expects its golem one block above that position.
		return game.player.interactionManager.interactBlock(game.player, game.overworld, game.player.method_6047(), class_1268.field_5808,
				new class_3965(class_239.class_240.field_1332, pos));
	}

	@Test
	void ownerEggSpawnsAnOwnedGoldGolemThatHastensItself() {
		Launcher game = Launcher.bootstrap();
		assertEquals(class_1269.field_5812, useOn(game, PatchItems.GOLD_GOLEM_SPAWN_EGG, 2, new class_2338(0, 64, -3)));
		GoldGolemEntity golem = all(game, GoldGolemEntity.class).getFirst();
		// Clicking (0, 64, -3) gives a golem at (0, 65, -3).
		assertEquals(new class_2338(0, 65, -3), golem.method_24515());
		assertEquals(1, game.player.method_6047().method_7947(), "a survival player uses up one egg");
		assertTrue(golem.method_5752().contains("invillagers.owner." + game.player.method_5845()));
		game.tick(40);
		// After 40 ticks the golem carries the effect it gives itself.
		assertNotNull(golem.method_6112(class_1294.field_5904));
	}

	private static void twelveVillagers(Launcher game, double x, double z) {
		// Twelve villagers on a 4 by 3 grid 2 blocks apart: i = 5 lands at x + 2, z + 2.
		for (int i = 0; i < 12; i++) spawn(game, class_1299.field_6077, x + i % 4 * 2, z + i / 4 * 2);
	}

	private static int golemsNear(Launcher game, double x, double z) {
		// Counts golems in a box 20 blocks each way around the point and between y 45 and 85.
		return game.overworld.method_8390(class_1439.class, new class_238(x - 20, 45, z - 20, x + 20, 85, z + 20), e -> true).size();
	}

	@Test
	void villagersCallTheModsGolemsUnlessAProtectiveGolemIsAround() {
		Launcher game = Launcher.bootstrap();
		// The four groups sit 60 blocks apart, so their 40-block-wide counting boxes never
		// overlap.
		for (int group = 0; group < 4; group++) twelveVillagers(game, 300.5 + 60 * group, 300.5);
		twelveVillagers(game, 300.5, 600.5);
		spawn(game, ModEntities.DIAMOND_GOLEM, 300.5, 600.5);
		game.tick(100);
		for (int group = 0; group < 4; group++) assertEquals(2, golemsNear(game, 300.5 + 60 * group, 300.5), "more than ten villagers call one golem more");
		assertTrue(all(game, class_1439.class).stream().anyMatch(golem -> golem.method_5864() != class_1299.field_6147), "a variant golem");
		// The group beside the diamond golem calls none, so only that golem is counted.
		assertEquals(1, golemsNear(game, 300.5, 600.5), "the diamond golem counts as the village's protection");
	}

	@Test
	void killedGolemsDropTheirVariantItems() {
		Launcher game = Launcher.bootstrap();
		// The attribute's base value is raised to 1000 so that each single attack below kills its
		// golem and produces its drops.
		game.player.method_5996(class_5134.field_23721).method_6192(1000.0);
		for (class_1299<?> type : List.of(PatchGolemEntities.GOLD_GOLEM, PatchGolemEntities.NETHERITE_GOLEM, ModEntities.DIAMOND_GOLEM)) {
			game.player.attack(spawn(game, type, -40.5, -40.5));
		}
		int gold = dropped(game, class_1802.field_8695);
		assertTrue(gold >= 3 && gold <= 5, "gold " + gold);
		assertEquals(2, dropped(game, class_1802.field_22020));
		int diamonds = dropped(game, class_1802.field_8477);
		// The 3 to 5 range adds two drop sources, as the message states.
		assertTrue(diamonds >= 3 && diamonds <= 5, "the diamond golem's own 2-3 and the drop system's 1-2: " + diamonds);
	}

	@Test
	void zombieGolemsFromTheEggOrNaturalSpawnsBringAdultZombieEscorts() {
		Launcher game = Launcher.bootstrap();
		useOn(game, PatchItems.ZOMBIE_GOLEM_SPAWN_EGG, 1, new class_2338(0, 64, -6));
		ZombieGolemEntity golem = all(game, ZombieGolemEntity.class).getFirst();
		List<class_1641> escorts = all(game, class_1641.class);
		assertTrue(escorts.size() >= 2 && escorts.size() <= 3, "escorts " + escorts.size());
		// None of the escorts may be a baby.
		assertTrue(escorts.stream().noneMatch(class_1641::method_6109));
		// Setting an escort as the target is refused, leaving no target; one tick later the golem
		// has picked the player.
		golem.method_5980(escorts.getFirst());
		assertNull(golem.method_5968(), "a monster ally is never its target");
		game.tick(1);
		assertSame(game.player, golem.method_5968());

		// A natural spawn at this position must yield a zombie golem, and it brings at least two
		// more zombies.
		class_1297 natural = game.overworld.spawnNaturally(class_1311.field_6302, new class_2338(-60, 65, -60));
		assertInstanceOf(ZombieGolemEntity.class, natural);
		assertTrue(all(game, class_1641.class).size() >= escorts.size() + 2);
	}

	@Test
	void spawnerSystemPlacesAZombieGolemSpawnerInACaveBelowThePlayer() {
		Launcher game = Launcher.bootstrap();
		// Sets both layers y -55 and -54 over x and z from -100 to 100 to one block state, opening
		// the cave in which the spawner is looked for.
		for (class_2338 pos : class_2338.method_10097(new class_2338(-100, -55, -100), new class_2338(100, -54, 100))) {
			game.overworld.method_8652(pos, class_2246.field_10124.method_9564(), 3);
		}
		game.player.method_5808(0.5, -45.0, 0.5, 0.0F, 0.0F);
		// Each check skips to one tick before the next 1200-tick mark so the single tick lands on
		// it: check 1 skips to 1199 and ticks to 1200. The loop ends at 100 checks or once a
		// spawner exists.
		for (int check = 1; check <= 100 && spawner(game) == null; check++) {
			game.overworld.skipTo(check * 1200L - 1);
			game.tick(1);
		}
		class_2636 spawner = spawner(game);
		assertNotNull(spawner, "a spawner within 100 checks at one in ten");
		// The spawner stands on the cave floor at y -55.
		assertEquals(-55, spawner.method_11016().method_10264());
	}

	static class_2636 spawner(Launcher game) {
		// Scans only the floor layer and returns the first spawner block entity found, or null if
		// there is none.
		for (class_2338 pos : class_2338.method_10097(new class_2338(-100, -55, -100), new class_2338(100, -55, 100))) {
			if (game.overworld.method_8321(pos) instanceof class_2636 spawner) {
				return spawner;
			}
		}
		return null;
	}

	@Test
	void idleGolemsTargetCreepersAndPlayerBuiltOnesServeTheirBuilder() {
		Launcher game = Launcher.bootstrap();
		class_1439 guard = spawn(game, class_1299.field_6147, -40.5, -40.5);
		class_1548 creeper = spawn(game, class_1299.field_6046, -22.5, -40.5);
		game.tick(20);
		assertSame(creeper, guard.method_5968(), "past the golem's own 16-block goal, within the system's 18");

		class_1439 built = spawn(game, class_1299.field_6147, 5.5, -5.5);
		// The golem is flagged as player-built; one tick later it must carry the player's owner
		// tag.
		built.method_6499(true);
		game.tick(1);
		assertTrue(built.method_5752().contains("invillagers.owner." + game.player.method_5845()));
		// The player moves about 78 blocks away; after one tick the golem's squared distance to
		// the player must be under 1.
		game.player.method_5808(60.5, 65.0, -60.5, 0.0F, 0.0F);
		game.tick(1);
		assertTrue(built.method_5858(game.player) < 1.0, "teleported to its owner beyond 24 blocks");
		class_1498 horse = spawn(game, class_1299.field_6139, 62.5, -60.5);
		// A horse the owner attacks becomes the built golem's target after one tick.
		game.player.attack(horse);
		game.tick(1);
		assertSame(horse, built.method_5968());
	}
}
