package fr.pelrinia.invillagers.patch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.pelrinia.invillagers.entity.VillageChiefEntity;
import fr.pelrinia.invillagers.registry.ModProfessions;

import java.util.List;

import net.minecraft.class_1263;
import net.minecraft.class_1304;
import net.minecraft.class_1542;
import net.minecraft.class_1646;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_238;

import org.junit.jupiter.api.Test;

import standin.Launcher;

/** Village logistics: a fortified village gets its accountant, supplies dropped at the storehouse go into storage, and the chief orders from the stock. */
class LogisticsJobsTest {
	@Test
	void fortifiedVillageGetsAccountantAndStoresDroppedSupplies() {
		Launcher game = Launcher.bootstrap();
		// The fortification scan records the village and queues its storehouse; a later 20-tick logistics pass spawns the accountant.
		VillagePersistentState.VillageRecord village = null;
		List<class_1646> accountants = List.of();
		for (int ticks = 0; ticks < 400 && accountants.isEmpty(); ticks += 20) {
			game.tick(20);
			village = VillagePersistentState.get(game.overworld).villages().stream().findFirst().orElse(null);
			if (village != null) {
				accountants = game.overworld.method_8390(class_1646.class, new class_238(village.center()).method_1014(48.0),
						villager -> villager.method_5752().contains("invillagers.fortified_accountant"));
			}
		}
		assertFalse(accountants.isEmpty(), "no fortified accountant within 400 ticks");
		class_1646 accountant = accountants.getFirst();
		class_2338 anchor = VillageConstructionSystem.existingOrigin(game.overworld,
				village.villageId() + ":fortification:building:village_storehouse").orElseThrow().method_10086(2);
		assertEquals("Magasinier fortifie", accountant.method_5797().getString());
		assertEquals(ModProfessions.ACCOUNTANT, accountant.method_7231().comp_3521().comp_349());
		assertEquals(3, accountant.method_7231().comp_3522());
		assertTrue(accountant.method_6118(class_1304.field_6173).method_31574(class_2246.field_10034.method_8389()));

		class_1263 chest = ConstructionJobsTest.chest(game.overworld, village.center().method_10069(3, 1, 3));
		class_1542 drop = new class_1542(game.overworld, anchor.method_10263() + 0.5, anchor.method_10264(), anchor.method_10260() + 0.5,
				new class_1799(class_1802.field_20412, 5));
		game.overworld.method_8649(drop);
		game.tick(20);
		assertEquals(5, chest.method_5438(0).method_7947());
		assertTrue(!drop.method_5805());

		// Armed, fed and stocked, an intact village on open ground is put in balance.
		List<class_1799> stock = List.of(new class_1799(class_1802.field_8107, 24), new class_1799(class_1802.field_8523),
				new class_1799(class_1802.field_8743), new class_1799(class_1802.field_8229, 24), new class_1799(class_1802.field_20395, 24));
		for (int slot = 0; slot < stock.size(); slot++) {
			chest.method_5447(slot + 1, stock.get(slot));
		}
		assertTrue(orderAfterNextCommand(game, village).endsWith("command.invillagers.balance"));
		// A wall with a row of 14 gaps in it is damage: the village builds.
		for (int x = -7; x < 7; x++) {
			game.overworld.method_8652(village.center().method_10069(x, 0, 10), class_2246.field_10340.method_9564(), 3);
			game.overworld.method_8652(village.center().method_10069(x, 2, 10), class_2246.field_10340.method_9564(), 3);
		}
		assertTrue(orderAfterNextCommand(game, village).endsWith("command.invillagers.construction"));
	}

	/** The chief's title once the next 120-tick command pass has run. */
	private static String orderAfterNextCommand(Launcher game, VillagePersistentState.VillageRecord village) {
		game.overworld.skipTo(game.overworld.method_8510() / 120 * 120 + 119);
		game.tick(1);
		return game.overworld.method_8390(VillageChiefEntity.class, new class_238(village.center()).method_1014(48.0), chief -> true)
				.getFirst().method_5797().getString();
	}

	@Test
	void storekeeperTopsUpStockpileOnlyWhenDeliveryIsDue() {
		Launcher game = Launcher.bootstrap();
		VillagePersistentState.VillageRecord village = null;
		for (int ticks = 0; ticks < 400 && village == null; ticks += 20) {
			game.tick(20);
			village = VillagePersistentState.get(game.overworld).villages().stream().findFirst().orElse(null);
		}
		// The pass after the chest appears only schedules the delivery 6000 ticks on; nothing lands before it is due.
		class_1263 chest = ConstructionJobsTest.chest(game.overworld, village.center().method_10069(3, 1, 3));
		long due = game.overworld.method_8510() + 20 + VillageSupplyState.INTERVAL;
		game.tick(20);
		game.overworld.skipTo(due - 40);
		game.tick(20);
		assertTrue(chest.method_5442(), "delivered before due");
		game.tick(20);
		assertEquals(List.of("4 minecraft:oak_log", "8 minecraft:cobblestone", "2 minecraft:bread"),
				java.util.stream.IntStream.range(0, 3).mapToObj(slot -> chest.method_5438(slot).toString()).toList());
	}
}
