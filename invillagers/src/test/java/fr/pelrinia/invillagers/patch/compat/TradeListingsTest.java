package fr.pelrinia.invillagers.patch.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.pelrinia.invillagers.registry.ModProfessions;

import net.minecraft.class_1299;
import net.minecraft.class_1646;
import net.minecraft.class_1916;
import net.minecraft.class_3218;
import net.minecraft.class_3730;
import net.minecraft.class_3852;
import net.minecraft.class_5321;
import net.minecraft.class_7923;

import org.junit.jupiter.api.Test;

import standin.Launcher;

/** The listings registered by ModTrades and the patch trade systems reach a villager as VillagerTradeCompatMixin appends them. */
class TradeListingsTest {
	/**
	 * The villager is never added to the world, and each call builds a fresh one, so offers from
	 * an earlier call never carry over.
	 */
	private static class_1916 listings(class_3218 world, class_5321<class_3852> profession, int level) {
		class_1646 villager = class_1299.field_6077.method_5883(world, class_3730.field_16467);
		villager.method_7195(villager.method_7231().method_16921(class_7923.field_41195.method_46747(profession)).method_16920(level));
		return villager.method_8264();
	}

	private static int offersOf(class_3218 world, class_5321<class_3852> profession, int level) {
		return listings(world, profession, level).size();
	}

	@Test
	void registeredListingsAreAppendedForTheVillagersProfessionAndLevel() {
		class_3218 world = Launcher.bootstrap().overworld;
		// ModTrades' 11 builder listings plus VillageProfessionTradeSystem's 4
		assertEquals(15, offersOf(world, ModProfessions.BUILDER_PROFESSION_KEY, 1));
		// ModTrades' 5 plus VillageProfessionTradeSystem's 4
		assertEquals(9, offersOf(world, ModProfessions.ACCOUNTANT_PROFESSION_KEY, 1));
		// VillageChiefTradeSystem's level-2 pool
		assertEquals(7, offersOf(world, ModProfessions.VILLAGE_CHIEF_PROFESSION_KEY, 2));
		assertEquals(4, offersOf(world, ModProfessions.LUMBERJACK_PROFESSION_KEY, 1));
		// Level 6 yields no offers, so the loop below covers levels 1 to 5 only.
		assertEquals(0, offersOf(world, ModProfessions.BUILDER_PROFESSION_KEY, 6));
		assertEquals(0, offersOf(world, class_3852.field_17056, 1));
		// The blocks sold by their item (target, campfire, hopper, trapped chest...) are sold as such, never as nothing.
		for (int level = 1; level <= 5; level++) {
			assertTrue(listings(world, ModProfessions.BUILDER_PROFESSION_KEY, level).stream().noneMatch(offer -> offer.method_8250().method_7960()));
			assertTrue(listings(world, ModProfessions.ACCOUNTANT_PROFESSION_KEY, level).stream().noneMatch(offer -> offer.method_8250().method_7960()));
		}
	}
}
