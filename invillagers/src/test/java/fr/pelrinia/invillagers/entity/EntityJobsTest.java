/*
 * Each test boots a fresh game with Launcher.bootstrap, spawns entities in the overworld through
 * spawn, advances a set number of ticks and then checks targets, attributes, drops, breeding or
 * damage events. The tick counts are chosen to line up with the throttles in the entity code:
 * commander following runs when field_6012 is a multiple of 10, and the monster search runs when
 * it is a multiple of 20.
 */
package fr.pelrinia.invillagers.entity;

import static org.junit.jupiter.api.Assertions.*;

import fr.pelrinia.invillagers.compat.LegacyDamageEvents;
import fr.pelrinia.invillagers.inventory.VillagerInventoryCarrier;
import fr.pelrinia.invillagers.registry.ModEntities;
import fr.pelrinia.invillagers.registry.ModItems;
import fr.pelrinia.invillagers.registry.ModProfessions;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.*;
import org.junit.jupiter.api.Test;
import standin.Launcher;

/** The core's entities: guards and golems following their commander across a reload, each kind's attributes and goals, guard drops. */
class EntityJobsTest {
	/**
	 * Builds the entity with method_5883 under field_16467, places it at y 65 with yaw and pitch 0
	 * and adds it to the overworld. The generic return type lets callers use subtype methods such
	 * as setCommander directly on the result.
	 */
	static <T extends class_1297> T spawn(Launcher game, class_1299<T> type, double x, double z) {
		T entity = type.method_5883(game.overworld, class_3730.field_16467);
		entity.method_5808(x, 65.0, z, 0.0F, 0.0F);
		game.overworld.method_8649(entity);
		return entity;
	}

	@Test
	void guardsFollowTheirCommanderAndTurnOnItsAttacker() {
		Launcher game = Launcher.bootstrap();
		// Each of the four entities is expected to end up teleported rather than walked, so each
		// must start farther from the player than its teleport distance: 18 blocks for guards, 20
		// for the companion golem and 24 for the diamond golem.
		spawn(game, ModEntities.VILLAGE_GUARD_SWORDSMAN, -30.5, -30.5).setCommander(game.player);
		spawn(game, ModEntities.VILLAGE_GUARD_ARCHER, -30.5, 30.5).setCommander(game.player);
		spawn(game, ModEntities.COMPANION_IRON_GOLEM, 30.5, -30.5).setCommander(game.player);
		spawn(game, ModEntities.DIAMOND_GOLEM, 30.5, 30.5).setCommander(game.player);
		// Saved and read back, each still knows its commander.
		game.overworld.reloadSavedData();
		// Ten ticks take a freshly spawned age of 0 to 10, the first multiple of 10, so the
		// commander step runs once.
		game.tick(10);
		// Both golem classes extend class_1439, so this filter catches all four escorts. The
		// teleport offsets of 1, 1.5 and 2 on x and z all stay inside the player's block grown by
		// 3 on each side.
		List<class_1308> escort = game.overworld.method_8390(class_1308.class, new class_238(game.player.method_24515()).method_1014(3.0),
				entity -> entity instanceof AbstractVillageGuardEntity || entity instanceof class_1439);
		assertEquals(4, escort.size(), "teleported beside the player");

		class_1548 creeper = spawn(game, class_1299.field_6046, 40.5, 0.5);
		// One point of damage credited to the creeper makes it the player's attacker. At age 20
		// each escort's follow step reads it through method_6065 and sets it as the target, and
		// the creeper passes the guards' method_18395 check.
		game.player.method_64397(game.overworld, game.overworld.method_48963().method_48812(creeper), 1.0F);
		game.tick(10);
		escort.forEach(entity -> assertSame(creeper, entity.method_5968()));
	}

	@Test
	void eachKindSpawnsWithItsAttributesAndGoals() {
		Launcher game = Launcher.bootstrap();
		VillageChiefEntity chief = spawn(game, ModEntities.VILLAGE_CHIEF, -30.5, -20.5);
		PillagerGuardEntity pillager = spawn(game, ModEntities.PILLAGER_GUARD, -6.5, -20.5);
		InVillagerEntity inVillager = spawn(game, ModEntities.IN_VILLAGER, -17.5, -20.5);
		CompanionIronGolemEntity companion = spawn(game, ModEntities.COMPANION_IRON_GOLEM, 30.5, 30.5);
		DiamondGolemEntity diamond = spawn(game, ModEntities.DIAMOND_GOLEM, 30.5, 35.5);
		assertEquals(List.of(60.0, 10.0, 20.0), List.of(chief.method_45325(class_5134.field_23716), chief.method_45325(class_5134.field_23721), chief.method_45325(class_5134.field_23724)));
		assertEquals(30.0, pillager.method_45325(class_5134.field_23716));
		assertEquals(20.0, inVillager.method_45325(class_5134.field_23716), "vanilla villager health");
		// These values match the companion and diamond attribute builders: 120 and 18 for the
		// companion, and 180, 32 and a field_23718 of 1.0 for the diamond golem.
		assertEquals(List.of(120.0, 18.0), List.of(companion.method_45325(class_5134.field_23716), companion.method_45325(class_5134.field_23721)));
		assertEquals(List.of(180.0, 32.0, 1.0), List.of(diamond.method_45325(class_5134.field_23716), diamond.method_45325(class_5134.field_23721), diamond.method_45325(class_5134.field_23718)));
		// The companion's constructor sets method_6499(true). The diamond golem sets it only in
		// setCommander, which this test never calls.
		assertTrue(companion.method_6496());
		assertFalse(diamond.method_6496(), "only a commander makes it player-made");
		assertTrue(chief.method_7231().comp_3521().method_40225(ModProfessions.VILLAGE_CHIEF_PROFESSION_KEY));
		assertSame(ModItems.VILLAGE_CHIEF_BANNER, ModEntities.VILLAGE_CHIEF.method_5883(game.overworld, class_3730.field_16467).method_6079().method_7909());

		// The creeper is 10 blocks from the chief, 14 from the pillager guard and 3 from the
		// InVillager. After one tick, only the first two are expected to have picked it up as a
		// target.
		class_1548 creeper = spawn(game, class_1299.field_6046, -20.5, -20.5);
		game.tick(1);
		assertSame(creeper, chief.method_5968());
		assertSame(creeper, pillager.method_5968());
		assertNull(inVillager.method_5968());
		assertFalse(pillager.method_18395(inVillager), "pillager guards spare InVillagers");
	}

	@Test
	void guardKilledInAFightDropsItsNuggetsAndWhatItCarries() {
		Launcher game = Launcher.bootstrap();
		VillageGuardSwordsmanEntity guard = spawn(game, ModEntities.VILLAGE_GUARD_SWORDSMAN, -30.5, -30.5);
		((VillagerInventoryCarrier) guard).invillagers$getInventory().method_5447(0, new class_1799(class_1802.field_8229, 3));
		// With its health set to 1, the guard should die from a single hit within one tick.
		guard.method_6033(1.0F);
		spawn(game, class_1299.field_6117, -31.5, -30.5).method_6121(game.overworld, guard);
		game.tick(1);
		assertTrue(guard.method_31481());
		List<class_1799> drops = game.overworld.entities().stream().filter(class_1542.class::isInstance).map(e -> ((class_1542) e).method_6983()).toList();
		int nuggets = drops.stream().filter(stack -> stack.method_7909() == class_1802.field_8675).mapToInt(class_1799::method_7947).sum();
		// Nuggets come only from the unconditional 2 + method_43048(5) drop, which gives 2 to 6.
		// The 0.9 and 0.18 rolls drop other items and do not change this sum.
		assertTrue(nuggets >= 2 && nuggets <= 6, "2-6 nuggets: " + nuggets);
		assertTrue(drops.stream().anyMatch(stack -> stack.method_7909() == class_1802.field_8229 && stack.method_7947() == 3), "the carried bread");
	}

	@Test
	void anInVillagerBreedsNoChildWithAPlainVillager() {
		Launcher game = Launcher.bootstrap();
		class_1646 plain = spawn(game, class_1299.field_6077, -30.5, -30.5);
		assertNull(plain.method_7225(game.overworld, spawn(game, ModEntities.IN_VILLAGER, -31.5, -30.5)));
		assertNotNull(plain.method_7225(game.overworld, spawn(game, class_1299.field_6077, -32.5, -30.5)), "two plain villagers do");
	}

	@Test
	void idleMonstersHuntTheModsVillageFolk() {
		Launcher game = Launcher.bootstrap();
		PillagerGuardEntity guard = spawn(game, ModEntities.PILLAGER_GUARD, 200.5, 200.5);
		// The zombie stands 10 blocks away on x, inside the mixin's 16-block horizontal search
		// box. Twenty ticks bring its age to 20, when the search runs.
		class_1641 zombie = spawn(game, class_1299.field_6054, 210.5, 200.5);
		game.tick(20);
		assertSame(guard, zombie.method_5968());
	}

	@Test
	void aBlowFiresTheDamageEventWithTheHealthLost() {
		Launcher game = Launcher.bootstrap();
		class_1646 villager = spawn(game, class_1299.field_6077, -30.5, -30.5);
		List<Float> taken = new ArrayList<>();
		// The listener ignores any entity but this villager, so the list must hold exactly one
		// entry for the single blow.
		LegacyDamageEvents.AFTER_DAMAGE.register((entity, source, base, lost, blocked) -> {
			if (entity == villager) taken.add(lost);
		});
		villager.method_6033(3.0F);
		game.player.attack(villager);
		assertEquals(List.of(1.0F), taken);
	}
}
