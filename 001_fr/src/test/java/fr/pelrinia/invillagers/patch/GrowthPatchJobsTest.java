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
import net.minecraft.class_1277;
import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1299;
import net.minecraft.class_1304;
import net.minecraft.class_1542;
import net.minecraft.class_1641;
import net.minecraft.class_1646;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2338;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3730;
import net.minecraft.class_7923;

import org.junit.jupiter.api.Test;

import standin.Launcher;

/** Growth0315 through the start: cures, deaths and the migration tick. */
class GrowthPatchJobsTest {
	private static VillagePersistentState.VillageRecord village(class_3218 world) {
		return VillagePersistentState.get(world).getOrCreate(
				new VillageSiteScanner.VillageSnapshot(new class_2338(0, 65, 0), false, 50, 0, 0, false), 0L);
	}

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
		String lineage = Growth0315.LINEAGE + UUID.randomUUID(), home = Growth0315.HOME + village.villageId();
		class_1641 zombie = curedZombie(game, lineage, home, 100.5);
		assertTrue(zombie.method_31481());
		List<class_1646> cured = game.overworld.method_8390(class_1646.class, zombie.method_5829().method_1014(8), v -> v.method_5752().contains(lineage));
		assertEquals(1, cured.size());
		assertTrue(cured.get(0).method_5752().contains(home));
		VillageReputationState reputation = VillageReputationState.get(game.overworld);
		assertEquals(50, reputation.get(village.villageId(), game.player.method_5667()));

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
		inventory.method_5447(3, new class_1799(class_1802.field_8229, 5));
		villager.method_64397(game.overworld, villager.method_48923().method_48830(), 1000.0F);
		game.tick(1);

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
		List<class_2960> jobs = new ArrayList<>(List.of(ModProfessions.BUILDER_ID, ModProfessions.BUILDER_ID, ModProfessions.LUMBERJACK_ID,
				ModProfessions.LUMBERJACK_ID, ModProfessions.MINER_ID, ModProfessions.MINER_ID, ModProfessions.TERRASSIER_ID));
		List<class_1646> residents = new ArrayList<>();
		for (int i = 0; i < 50; i++) {
			class_1646 villager = class_1299.field_6077.method_5883(game.overworld, class_3730.field_16467);
			villager.method_5808(-20.5 + i % 10 * 4, 65.0, -20.5 + i / 10 * 4, 0.0F, 0.0F);
			if (i < jobs.size()) {
				job(villager, jobs.get(i));
			}
			game.overworld.method_8649(villager);
			residents.add(villager);
		}
		String key = "invillagers:migration0315:" + village.villageId();
		ServerTickEvents.END_WORLD_TICK.invoker().onEndTick(game.overworld);
		assertFalse(sites(game).contains(key), "one terrassier is not enough");

		job(residents.get(49), ModProfessions.TERRASSIER_ID);
		ServerTickEvents.END_WORLD_TICK.invoker().onEndTick(game.overworld);
		assertTrue(sites(game).contains(key));
		MigrationState0315.Journey journey = Migration0315.journeys(game.overworld).get(0);
		assertEquals(10, journey.members.size());
		assertEquals(60, journey.required.get("minecraft:bread"));
		assertTrue(journey.start.distanceXZ(journey.destination) >= 1000L * 1000L);
	}

	private static void job(class_1646 villager, class_2960 profession) {
		villager.method_7195(villager.method_7231().method_16921(class_7923.field_41195.method_47983(class_7923.field_41195.method_63535(profession))));
	}

	private static List<String> sites(Launcher game) {
		return VillageConstructionSystem.State.get(game.overworld).sites.stream().map(VillageConstructionSystem.Site::key).toList();
	}
}
