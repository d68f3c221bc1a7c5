/*
 * Uses the test Launcher's server side to check the core items. Spawn eggs must spawn their entity
 * on the top face of the clicked block, and the heavy escort contract must summon a fixed squad,
 * and each takes one item from the stack. Build and catalog contracts must succeed on the server
 * yet leave the stack, the entities and the blocks unchanged.
 */
package fr.pelrinia.invillagers.item;

import static org.junit.jupiter.api.Assertions.*;

import fr.pelrinia.invillagers.entity.CompanionIronGolemEntity;
import fr.pelrinia.invillagers.entity.VillageGuardArcherEntity;
import fr.pelrinia.invillagers.entity.VillageGuardSwordsmanEntity;
import fr.pelrinia.invillagers.registry.ModEntities;
import fr.pelrinia.invillagers.registry.ModItems;
import java.util.Map;
import net.minecraft.*;
import org.junit.jupiter.api.Test;
import standin.Launcher;

/** The core's items: spawn eggs, escort contracts, and the build and catalog contracts on the server. */
class ItemJobsTest {
	/**
	 * isInstance is used, so subclasses of the type are counted too.
	 */
	static long count(Launcher game, Class<?> type) {
		return game.overworld.entities().stream().filter(type::isInstance).count();
	}

	static class_1269 useOn(Launcher game, class_1792 item, class_2338 pos) {
		// A stack of two lets the tests tell a used item (count 1) from an unused one (count 2).
		game.player.method_5673(class_1304.field_6173, new class_1799(item, 2));
		return game.player.interactionManager.interactBlock(game.player, game.overworld, game.player.method_6047(), class_1268.field_5808,
				new class_3965(class_239.class_240.field_1332, pos));
	}

	@Test
	void eachSpawnEggSpawnsItsEntityOnTheClickedFace() {
		Launcher game = Launcher.bootstrap();
		// An ability flag is cleared before any use; the later checks rely on the used stack
		// shrinking by one.
		game.player.method_31549().field_7477 = false;
		Map<class_1792, class_1299<?>> eggs = Map.of(ModItems.IN_VILLAGER_SPAWN_EGG, ModEntities.IN_VILLAGER,
				ModItems.VILLAGE_GUARD_SWORDSMAN_SPAWN_EGG, ModEntities.VILLAGE_GUARD_SWORDSMAN, ModItems.VILLAGE_GUARD_ARCHER_SPAWN_EGG,
				ModEntities.VILLAGE_GUARD_ARCHER, ModItems.PILLAGER_GUARD_SPAWN_EGG, ModEntities.PILLAGER_GUARD,
				ModItems.VILLAGE_CHIEF_SPAWN_EGG, ModEntities.VILLAGE_CHIEF);
		// Each egg targets a block 4 further down x, starting at -20, so no two spawns share a
		// spot, whatever order the map iterates in.
		int next = -20;
		for (var egg : eggs.entrySet()) {
			int x = next;
			next -= 4;
			assertEquals(class_1269.field_5812, useOn(game, egg.getKey(), new class_2338(x, 64, -20)));
			// The entity must stand at the block's center x (x + 0.5) and at y 65, on top of the
			// clicked block at y 64.
			assertTrue(game.overworld.entities().stream().anyMatch(e -> e.method_5864() == egg.getValue()
					&& e.method_23317() == x + 0.5 && e.method_23318() == 65.0), egg.getValue().toString());
			assertEquals(1, game.player.method_6047().method_7947(), "one egg used");
		}
	}

	@Test
	void escortContractSummonsItsTierAndIsUsedUp() {
		Launcher game = Launcher.bootstrap();
		game.player.method_31549().field_7477 = false;
		game.player.method_5673(class_1304.field_6173, new class_1799(ModItems.HEAVY_ESCORT_CONTRACT, 2));
		// The contract is used in the air, not on a block; right after it, the squad must number 4
		// swordsmen, 2 archers and 1 companion golem.
		assertEquals(class_1269.field_21466, game.player.interactionManager.interactItem(game.player, game.overworld,
				game.player.method_6047(), class_1268.field_5808));
		assertEquals(4, count(game, VillageGuardSwordsmanEntity.class));
		assertEquals(2, count(game, VillageGuardArcherEntity.class));
		assertEquals(1, count(game, CompanionIronGolemEntity.class));
		assertEquals(1, game.player.method_6047().method_7947());
		assertEquals("item.invillagers.escort_contract.used", game.player.messages().getLast().getString());
	}

	@Test
	void buildAndCatalogContractsDoNothingOnTheServer() {
		Launcher game = Launcher.bootstrap();
		int entities = game.overworld.entities().size();
		for (class_1792 contract : new class_1792[] {ModItems.VILLAGE_OUTPOST_CONTRACT, ModItems.HOUSING_STRUCTURE_CONTRACT}) {
			// The server still reports field_5812 for each contract, but keeps both items, adds no
			// entity and places no block above the target.
			assertEquals(class_1269.field_5812, useOn(game, contract, new class_2338(-10, 64, -10)));
			assertEquals(2, game.player.method_6047().method_7947());
		}
		assertEquals(entities, game.overworld.entities().size());
		assertTrue(game.overworld.method_8320(new class_2338(-10, 65, -10)).method_26215());
	}
}
