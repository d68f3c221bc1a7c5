/*
 * Drives the chief's contract trades through a bootstrapped game. Each test starts a fresh
 * Launcher and ticks it until a village is recorded. It reads offers by clearing a merchant's list
 * and letting the player interact, then uses the offered items and checks entities, tags and saved
 * states. The helpers chain: village ticks 200 times and takes the first recorded village, chief
 * finds the chief near that village's centre, and chiefOffers passes that chief to offers. Saved
 * states are read after reloadSavedData, so the assertions see the stored records.
 */
package fr.pelrinia.invillagers.patch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.pelrinia.invillagers.entity.AbstractVillageGuardEntity;
import fr.pelrinia.invillagers.entity.VillageChiefEntity;
import fr.pelrinia.invillagers.registry.ModEntities;
import fr.pelrinia.invillagers.registry.ModItems;
import fr.pelrinia.invillagers.registry.ModProfessions;

import java.util.List;
import java.util.UUID;

import net.minecraft.class_1268;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1304;
import net.minecraft.class_1309;
import net.minecraft.class_1646;
import net.minecraft.class_1799;
import net.minecraft.class_1914;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3730;
import net.minecraft.class_3852;
import net.minecraft.class_5321;
import net.minecraft.class_7923;

import org.junit.jupiter.api.Test;

import standin.Launcher;

/** The chief sells escort and duty contracts; using them summons escorts or serves the village, and village events open contracts. */
class ContractJobsTest {
	/** The merchant's offers at the level, as the player finds them on meeting it: an emptied list is filled again. */
	static List<class_1914> offers(class_3222 player, class_1646 merchant, class_5321<class_3852> profession, int level) {
		// Rebuilds the merchant's data with the profession's registry entry and the given level
		// before trading. That lets any villager stand in for any profession: level 2 on the chief
		// yields the seven offers the escort test expects.
		merchant.method_7195(merchant.method_7231().method_16921(class_7923.field_41195.method_46747(profession)).method_16920(level));
		// The list is emptied so the interaction fills it afresh for this profession and level, as
		// the helper's comment describes.
		merchant.method_8264().clear();
		player.interact(merchant, class_1268.field_5808);
		// The copy keeps the returned offers fixed when a later call clears and refills the same
		// live list.
		return List.copyOf(merchant.method_8264());
	}

	static VillagePersistentState.VillageRecord village(Launcher game) {
		// 200 ticks give the game time to record a village; getFirst throws if none was recorded,
		// so the test fails right here.
		game.tick(200);
		return VillagePersistentState.get(game.overworld).villages().getFirst();
	}

	static List<class_1914> chiefOffers(class_3222 player, VillagePersistentState.VillageRecord village, int level) {
		return offers(player, chief(player.method_51469(), village), ModProfessions.VILLAGE_CHIEF_PROFESSION_KEY, level);
	}

	static VillageChiefEntity chief(class_3218 world, VillagePersistentState.VillageRecord village) {
		// Searches a box grown by 64 blocks horizontally and 16 vertically around the village
		// centre; getFirst throws when no chief stands in it.
		return world.method_8390(VillageChiefEntity.class, new class_238(village.center()).method_1009(64, 16, 64), e -> true).getFirst();
	}

	static void use(class_3222 player, class_1799 stack) {
		// The stack goes into the main hand first, because the item interaction below is made with
		// the main hand.
		player.method_5673(class_1304.field_6173, stack);
		player.interactionManager.interactItem(player, player.method_51469(), stack, class_1268.field_5808);
	}

	@Test
	void escortContractFromTheChiefSummonsABoundEscortThatFallsWhenGone() {
		Launcher game = Launcher.bootstrap();
		class_3218 world = game.overworld;
		class_3222 player = game.player;
		var village = village(game);
		List<class_1914> level2 = chiefOffers(player, village, 2);
		// Seven offers at level 2; the first is the contract used below.
		assertEquals(7, level2.size());
		// A plain villager placed at the chief's position is given the accountant profession by
		// offers; its level-3 list must include the good omen draught.
		class_1646 accountant = class_1299.field_6077.method_5883(world, class_3730.field_16467);
		class_243 at = chief(world, village).method_19538();
		accountant.method_5808(at.field_1352, at.field_1351, at.field_1350, 0.0F, 0.0F);
		assertTrue(offers(player, accountant, ModProfessions.ACCOUNTANT_PROFESSION_KEY, 3).stream().anyMatch(o -> o.method_8250().method_7909() == PatchItems.GOOD_OMEN_DRAUGHT));
		class_1799 contract = level2.get(0).method_8250();
		// The contract id from the item's custom data (empty string if absent) ties the item to
		// the escorts' tag and to the saved escort and contract records.
		String id = PatchItemDataHelper.getCustomData(contract).method_68564("contract_id", "");
		use(player, contract);
		// One tick lets the contract's escorts appear.
		game.tick(1);

		// Escorts are matched by the tag built from the contract id, within 96 blocks across and
		// 32 up or down of the player.
		List<class_1309> escorts = world.method_8390(class_1309.class, new class_238(player.method_24515()).method_1009(96, 32, 96), e -> e.method_5752().contains("invillagers.contract." + id));
		assertFalse(escorts.isEmpty());
		assertTrue(escorts.stream().allMatch(e -> e.method_5752().contains("invillagers.village_bound")), "fresh guards are bound to the village");
		float health = escorts.getFirst().method_6032();
		// The attack must leave the first escort's health exactly as it was.
		player.attack(escorts.getFirst());
		assertEquals(health, escorts.getFirst().method_6032(), "no damage to one's own escort");

		// An escort left in another dimension is sent away, and a fresh wave joins the player.
		class_3218 nether = game.server.method_3847(class_1937.field_25180);
		// A swordsman carrying the same contract tag is added in the nether, away from the
		// player's dimension.
		class_1297 straggler = ModEntities.VILLAGE_GUARD_SWORDSMAN.method_5883(nether, class_3730.field_16467);
		straggler.method_5780("invillagers.contract." + id);
		nether.method_8649(straggler);
		game.tick(100);
		// After 100 ticks the straggler is removed, and the overworld count near the player must
		// exceed the first wave.
		assertTrue(straggler.method_31481());
		List<class_1309> called = world.method_8390(class_1309.class, new class_238(player.method_24515()).method_1009(96, 32, 96), e -> e.method_5752().contains("invillagers.contract." + id));
		assertTrue(called.size() > escorts.size(), "a fresh wave is summoned");

		// Every called escort is discarded; 100 more ticks then let both the escort and the
		// contract record turn "fallen".
		called.forEach(class_1297::method_31472);
		game.tick(100);
		world.reloadSavedData();
		assertEquals("fallen", VillageEscortState.get(world).find(id).orElseThrow().state());
		assertEquals("fallen", VillageContractState.get(world).find(id).orElseThrow().state());
	}

	@Test
	void escortsClaimedByANearbyBellStandOnTheGroundAndAreNoVillageThemselves() {
		Launcher game = Launcher.bootstrap();
		game.overworld.method_8652(new class_2338(8, 65, 8), class_2246.field_16332.method_9564(), 3);
		use(game.player, new class_1799(ModItems.LIGHT_ESCORT_CONTRACT));
		game.tick(1);
		List<class_1309> claimed = game.overworld.method_8390(class_1309.class, new class_238(game.player.method_24515()).method_1009(32, 16, 32),
				e -> e.method_5752().contains("invillagers.village_bound"));
		assertFalse(claimed.isEmpty());
		assertTrue(claimed.stream().allMatch(e -> e.method_23318() == 65.0), "on the grass top at y 65: " + claimed.getFirst().method_23318());

		// Far from any bell or villager, a medium contract's own guards are no village to claim them.
		game.player.method_5808(1000.5, 65.0, 1000.5, 0.0F, 0.0F);
		use(game.player, new class_1799(ModItems.MEDIUM_ESCORT_CONTRACT));
		game.tick(1);
		List<AbstractVillageGuardEntity> guards = game.overworld.method_8390(AbstractVillageGuardEntity.class, new class_238(game.player.method_24515()).method_1009(32, 16, 32), e -> true);
		assertTrue(guards.size() >= 4);
		assertTrue(guards.stream().noneMatch(e -> e.method_5752().contains("invillagers.village_bound")), "the escort stays with the player");
	}

	@Test
	void dutyContractsServeTheVillageOnlyInsideIt() {
		Launcher game = Launcher.bootstrap();
		class_3218 world = game.overworld;
		class_3222 player = game.player;
		var village = village(game);
		UUID id = village.villageId();
		int wood = VillageEconomyState.get(world).find(id).orElseThrow().wood();
		List<class_1914> level3 = chiefOffers(player, village, 3);
		class_1799 supply = level3.get(5).method_8250();
		String supplyId = PatchItemDataHelper.getCustomData(supply).method_68564("contract_id", "");
		use(player, supply);
		use(player, level3.get(6).method_8250());
		use(player, chiefOffers(player, village, 4).get(4).method_8250());

		player.method_5808(300.5, 65.0, 0.5, 0.0F, 0.0F);
		use(player, level3.get(5).method_8250());
		assertTrue(player.messages().getLast().getString().equals("message.invillagers.contract_wrong_location"));

		world.reloadSavedData();
		assertEquals(5 + 6 + 8, VillageReputationState.get(world).get(id, player.method_5667()));
		assertEquals(wood + 12, VillageEconomyState.get(world).find(id).orElseThrow().wood());
		assertEquals(VillageLeaderStatus.NEW_CHIEF, VillagePersistentState.get(world).findById(id).orElseThrow().leaderStatusEnum());
		assertEquals("completed", VillageContractState.get(world).find(supplyId).orElseThrow().state());
	}

	@Test
	void anActiveFamineOpensASupplyReliefContract() {
		Launcher game = Launcher.bootstrap();
		class_3218 world = game.overworld;
		UUID id = village(game).villageId();
		VillageEventState.get(world).expireFinished(Long.MAX_VALUE);
		VillageEventState.get(world).push(id, "famine", world.method_8510(), 18000L);
		game.tick(200);
		world.reloadSavedData();
		VillageContractState.ContractRecord contract = VillageContractState.get(world).findOpenForVillage(id, "supply_relief").orElseThrow();
		assertEquals("village_system", contract.playerId());
		assertEquals("issued", contract.state());
	}
}
