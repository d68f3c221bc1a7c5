/*
 * Tests the growth patch against a bootstrapped game: a tagged zombie's cure, a villager's death
 * with carried items, the migration check and a settling group founding its colony. village gets
 * or creates the record for a snapshot at (0, 65, 0). job rebuilds a villager's data with a
 * profession looked up by id, and item resolves an item id from the registry. Migration is driven
 * through Migration0315's journey list and MigrationState0315.save. It is checked through the
 * construction state's site keys.
 */
package fr.pelrinia.invillagers.patch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.pelrinia.invillagers.inventory.VillagerInventoryCarrier;
import fr.pelrinia.invillagers.registry.ModProfessions;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.class_1268;
import net.minecraft.class_1263;
import net.minecraft.class_1277;
import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1299;
import net.minecraft.class_1304;
import net.minecraft.class_1542;
import net.minecraft.class_1641;
import net.minecraft.class_1646;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3730;
import net.minecraft.class_7923;

import org.junit.jupiter.api.Test;

import standin.Launcher;

/** Growth0315 through the start: cures, deaths, the migration tick and a settling group founding its colony. */
class GrowthPatchJobsTest {
	private static VillagePersistentState.VillageRecord village(class_3218 world) {
		// The snapshot is centred at (0, 65, 0) with time 0; calling it again returns the same
		// village, which is how each test reaches its id.
		return VillagePersistentState.get(world).getOrCreate(
				new VillageSiteScanner.VillageSnapshot(new class_2338(0, 65, 0), false, 50, 0, 0, false), 0L);
	}

	/**
	 * Tags a zombie villager with a lineage and a home, applies a 6000-tick effect and has the
	 * player use the held item on it. The zombie is then ticked 3600 times by hand, so its
	 * conversion runs without ticking the rest of the world.
	 */
	private static class_1641 curedZombie(Launcher game, String lineage, String home, double x) {
		class_1641 zombie = class_1299.field_6054.method_5883(game.overworld, class_3730.field_16467);
		zombie.method_5808(x, 65.0, x, 0.0F, 0.0F);
		zombie.method_5780(lineage);
		zombie.method_5780(home);
		game.overworld.method_8649(zombie);
		zombie.method_6092(new class_1293(class_1294.field_5911, 6000, 0));
		game.player.method_5673(class_1304.field_6173, new class_1799(class_1802.field_8463));
		game.player.interact(zombie, class_1268.field_5808);
		for (int i = 0; i < 3600; i++) {
			zombie.method_5773();
		}
		return zombie;
	}

	@Test
	void curedZombieVillagerKeepsItsTagsAndRewardsItsCurerOnce() {
		Launcher game = Launcher.bootstrap();
		VillagePersistentState.VillageRecord village = village(game.overworld);
		// Both tags are prefixes plus ids, so the cured villager can be matched by its lineage and
		// its home checked.
		String lineage = Growth0315.LINEAGE + UUID.randomUUID(), home = Growth0315.HOME + village.villageId();
		class_1641 zombie = curedZombie(game, lineage, home, 100.5);
		assertTrue(zombie.method_31481());
		// The cured villager is sought within 8 blocks of the zombie's box by its lineage tag, and
		// exactly one must exist.
		List<class_1646> cured = game.overworld.method_8390(class_1646.class, zombie.method_5829().method_1014(8), v -> v.method_5752().contains(lineage));
		assertEquals(1, cured.size());
		assertTrue(cured.get(0).method_5752().contains(home));
		VillageReputationState reputation = VillageReputationState.get(game.overworld);
		// The first cure gives the player 50 reputation with the home village.
		assertEquals(50, reputation.get(village.villageId(), game.player.method_5667()));

		// A second zombie of the same lineage, cured 200 blocks away, must leave the reputation at
		// 50.
		curedZombie(game, lineage, home, -100.5);
		assertEquals(50, reputation.get(village.villageId(), game.player.method_5667()), "the same lineage rewards once");
	}

	@Test
	void deadVillagerDropsItsCarriedSupplies() {
		Launcher game = Launcher.bootstrap();
		class_1646 villager = class_1299.field_6077.method_5883(game.overworld, class_3730.field_16467);
		villager.method_5808(6.5, 65.0, 8.5, 0.0F, 0.0F);
		game.overworld.method_8649(villager);
		class_1277 inventory = ((VillagerInventoryCarrier) villager).invillagers$getInventory();
		// Five of the item go into slot 3 of the villager's own inventory.
		inventory.method_5447(3, new class_1799(class_1802.field_8229, 5));
		// 1000 damage kills the villager; one tick lets its death drop the carried stack.
		villager.method_64397(game.overworld, villager.method_48923().method_48830(), 1000.0F);
		game.tick(1);

		// The slot must be empty and exactly one item entity of five must lie within 2 blocks.
		assertTrue(inventory.method_5438(3).method_7960());
		List<class_1542> drops = game.overworld.method_8390(class_1542.class, villager.method_5829().method_1014(2), item -> true);
		assertEquals(1, drops.size());
		assertEquals(5, drops.get(0).method_6983().method_7947());
		assertTrue(drops.get(0).method_6983().method_31574(class_1802.field_8229));
	}

	@Test
	void migrationTickPlansAJourneyOnlyForAVillageThatQualifies() {
		Launcher game = Launcher.bootstrap();
		VillagePersistentState.VillageRecord village = village(game.overworld);
		// Seven jobs, two each of builder, lumberjack and miner and one terrassier, go to the
		// first seven villagers.
		List<class_2960> jobs = new ArrayList<>(List.of(ModProfessions.BUILDER_ID, ModProfessions.BUILDER_ID, ModProfessions.LUMBERJACK_ID,
				ModProfessions.LUMBERJACK_ID, ModProfessions.MINER_ID, ModProfessions.MINER_ID, ModProfessions.TERRASSIER_ID));
		List<class_1646> residents = new ArrayList<>();
		// Fifty villagers on a 10 by 5 grid 4 blocks apart from (-20.5, -20.5): i = 23 stands at
		// (-8.5, -12.5).
		for (int i = 0; i < 50; i++) {
			class_1646 villager = class_1299.field_6077.method_5883(game.overworld, class_3730.field_16467);
			villager.method_5808(-20.5 + i % 10 * 4, 65.0, -20.5 + i / 10 * 4, 0.0F, 0.0F);
			if (i < jobs.size()) {
				job(villager, jobs.get(i));
			}
			game.overworld.method_8649(villager);
			residents.add(villager);
		}
		// Site key the migration plan registers for this village.
		String key = "invillagers:migration0315:" + village.villageId();
		// Fires the end-of-world-tick event once directly, running the migration check without a
		// full game tick.
		ServerTickEvents.END_WORLD_TICK.invoker().onEndTick(game.overworld);
		assertFalse(sites(game).contains(key), "one terrassier is not enough");

		// Making the fiftieth villager a second terrassier lets the next check plan the journey.
		job(residents.get(49), ModProfessions.TERRASSIER_ID);
		ServerTickEvents.END_WORLD_TICK.invoker().onEndTick(game.overworld);
		assertTrue(sites(game).contains(key));
		MigrationState0315.Journey journey = Migration0315.journeys(game.overworld).get(0);
		assertEquals(10, journey.members.size());
		assertEquals(60, journey.required.get("minecraft:bread"));
		// distanceXZ is compared to 1000 squared, so start and destination lie at least 1000
		// blocks apart across x and z.
		assertTrue(journey.start.distanceXZ(journey.destination) >= 1000L * 1000L);
	}

	@Test
	void aSettlingGroupBuildsItsCampFromWhatItCarriesAndFoundsTheColony() {
		Launcher game = Launcher.bootstrap();
		class_3218 world = game.overworld;
		// The villagers are listed before being discarded, so the world's entity collection is not
		// changed while it is streamed. Only the ten members below remain.
		world.entities().stream().filter(entity -> entity instanceof class_1646).toList().forEach(entity -> entity.method_31472());
		MigrationRules0315.Point destination = new MigrationRules0315.Point(400, 64, 400);
		MigrationState0315.Journey journey = new MigrationState0315.Journey();
		journey.origin = village(world).villageId();
		journey.colony = UUID.randomUUID();
		journey.start = journey.waypoint = new MigrationRules0315.Point(0, 65, 0);
		journey.destination = destination;
		journey.phase = MigrationState0315.Phase.SETTLING;
		// The group has arrived: ten members, each with a bed and bread, the builders with the camp's chests, bell and workstations.
		List<class_2960> jobs = List.of(ModProfessions.BUILDER_ID, ModProfessions.BUILDER_ID, ModProfessions.LUMBERJACK_ID, ModProfessions.LUMBERJACK_ID,
				ModProfessions.MINER_ID, ModProfessions.MINER_ID, ModProfessions.TERRASSIER_ID, ModProfessions.TERRASSIER_ID);
		List<String> camp = List.of("minecraft:chest", "minecraft:chest", "minecraft:bell", "invillagers:builder_table", "invillagers:builder_table",
				"invillagers:lumberjack_workstation", "invillagers:lumberjack_workstation", "invillagers:miner_workstation", "invillagers:miner_workstation");
		for (int i = 0; i < 10; i++) {
			class_1646 member = class_1299.field_6077.method_5883(world, class_3730.field_16467);
			member.method_5808(392.5 + i * 2, 65.0, 386.5, 0.0F, 0.0F);
			if (i < jobs.size()) job(member, jobs.get(i));
			world.method_8649(member);
			class_1277 inventory = ((VillagerInventoryCarrier) (Object) member).invillagers$getInventory();
			inventory.method_5447(0, new class_1799(class_1802.field_8229, 6));
			inventory.method_5447(1, new class_1799(item("minecraft:white_bed")));
			// Only members 0 and 1 carry camp items, because the loop tests i < 2. Member 0 gets
			// camp entries 0 to 4 in slots 2 to 6, and member 1 gets entries 5 to 8 in slots 2 to
			// 5.
			for (int k = i * 5; i < 2 && k < Math.min(camp.size(), i * 5 + 5); k++) inventory.method_5447(2 + k % 5, new class_1799(item(camp.get(k))));
			// Each member's recorded point matches the block it was spawned at.
			journey.members.put(member.method_5667(), new MigrationRules0315.Point(392 + i * 2, 65, 386));
		}
		Migration0315.journeys(world).add(journey);
		MigrationState0315.save(world, journey);

		// Up to 60 rounds of 50 ticks, stopping once the phase is COMPLETE; the journey status is
		// shown if it never gets there.
		for (int t = 0; t < 60 && journey.phase != MigrationState0315.Phase.COMPLETE; t++) game.tick(50);
		assertEquals(MigrationState0315.Phase.COMPLETE, journey.phase, journey.status);
		assertTrue(VillagePersistentState.get(world).findById(journey.colony).isPresent(), "the colony is founded");
		class_2338 at = new class_2338(400, 65, 400);
		// Expects a chest at (400, 65, 400), the second chest 2 blocks along x (checked below) and
		// the bell 4 blocks along x.
		assertTrue(world.method_8320(at).method_27852(class_2246.field_10034) && world.method_8320(at.method_10069(4, 0, 0)).method_27852(class_2246.field_16332), "its chests and bell stand");
		int bread = 0;
		for (class_2338 pos : List.of(at, at.method_10069(2, 0, 0))) {
			class_1263 chest = (class_1263) world.method_8321(pos);
			for (int slot = 0; slot < chest.method_5439(); slot++) bread += chest.method_5438(slot).method_31574(class_1802.field_8229) ? chest.method_5438(slot).method_7947() : 0;
		}
		// Ten members carrying 6 bread each make the 60 expected in the two chests.
		assertEquals(60, bread, "the bread carried is stored in the camp");
	}

	private static class_1792 item(String id) {
		return class_7923.field_41178.method_63535(class_2960.method_60654(id));
	}

	private static void job(class_1646 villager, class_2960 profession) {
		villager.method_7195(villager.method_7231().method_16921(class_7923.field_41195.method_47983(class_7923.field_41195.method_63535(profession))));
	}

	private static List<String> sites(Launcher game) {
		return VillageConstructionSystem.State.get(game.overworld).sites.stream().map(VillageConstructionSystem.Site::key).toList();
	}
}
