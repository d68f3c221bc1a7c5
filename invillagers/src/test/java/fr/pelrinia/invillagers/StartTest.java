/*
 * Boots a test game through Launcher and checks what both main entry points registered: blocks,
 * the builder table's item, entities and their health, items and the creative tab, the builder
 * profession and its point of interest, a structure-placement receiver, and listeners on several
 * Fabric server events. Lookups go through invillagers ids, and identity checks make sure the
 * registry holds the same instances the mod's static fields point to. A second test runs the
 * server for 1300 ticks and checks that the world clock and the player's presence survive the run.
 */
package fr.pelrinia.invillagers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.pelrinia.invillagers.entity.DiamondGolemEntity;
import fr.pelrinia.invillagers.entity.VillageGuardSwordsmanEntity;
import fr.pelrinia.invillagers.network.ConfirmStructurePlacementPayload;
import fr.pelrinia.invillagers.registry.ModBlocks;
import fr.pelrinia.invillagers.registry.ModEntities;
import fr.pelrinia.invillagers.registry.ModItems;
import fr.pelrinia.invillagers.registry.ModProfessions;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1747;
import net.minecraft.class_1799;
import net.minecraft.class_2960;
import net.minecraft.class_3730;
import net.minecraft.class_3852;
import net.minecraft.class_6880;
import net.minecraft.class_7923;

import org.junit.jupiter.api.Test;

import standin.Launcher;

/** The start's bootstrap runs both main entry points; each registers its content and listeners. */
class StartTest {
	/**
	 * Every id lookup below uses the invillagers namespace, so a vanilla entry with the same path
	 * cannot make an assertion pass.
	 */
	private static class_2960 id(String path) {
		return class_2960.method_60655("invillagers", path);
	}

	@Test
	void entryPointsRegisterTheirContent() {
		Launcher game = Launcher.bootstrap();

		// assertSame, not assertEquals: the registry entry and the block item's block must both be
		// the one BUILDER_TABLE instance.
		assertSame(ModBlocks.BUILDER_TABLE, class_7923.field_41175.method_63535(id("builder_table")));
		assertSame(ModBlocks.BUILDER_TABLE, ((class_1747) ModBlocks.BUILDER_TABLE_ITEM).method_7711());
		// The failure message names the patch registration group, so a missing patch block is told
		// apart from a missing core block.
		assertTrue(class_7923.field_41175.method_10250(id("caisse_caravane_ivillager")), "patch blocks");

		// The entity is only created in the overworld, not spawned, so this exercises the type
		// registration and its default attributes; the value read must be exactly 36.
		VillageGuardSwordsmanEntity guard = ModEntities.VILLAGE_GUARD_SWORDSMAN.method_5883(game.overworld, class_3730.field_16467);
		assertEquals(36.0F, guard.method_6063());
		DiamondGolemEntity golem = ModEntities.DIAMOND_GOLEM.method_5883(game.overworld, class_3730.field_16467);
		assertTrue(golem.method_6063() > 100.0F);
		assertTrue(class_7923.field_41177.method_10250(id("zombie_golem")), "patch golems");

		assertTrue(class_7923.field_41178.method_10250(id("elite_escort_contract")));
		assertTrue(class_7923.field_41178.method_10250(id("good_omen_draught")));
		// The tab's displayed stacks are mapped to their items, so the check fails when the tab
		// exists but its entries leave out the table item.
		assertTrue(ModItems.MAIN_GROUP.method_47313().stream().map(class_1799::method_7909).anyMatch(item -> item == ModBlocks.BUILDER_TABLE_ITEM),
				"the creative tab lists the builder table");

		// The profession is resolved through the world's registry access; its predicate must
		// accept BUILDER_POI, and that POI's blocks must include the builder table, which links
		// the table to the profession.
		class_6880<class_3852> builder = ModProfessions.builderEntry(game.overworld.method_30349());
		assertTrue(builder.comp_349().comp_819().test(class_7923.field_41128.method_47983(ModProfessions.BUILDER_POI)));
		assertTrue(ModProfessions.BUILDER_POI.blocks().contains(ModBlocks.BUILDER_TABLE));
		assertTrue(class_7923.field_41195.method_10250(id("village_chief")));

		assertTrue(class_7923.field_41174.method_10250(id("good_omen")));
		assertTrue(class_7923.field_41181.method_10250(id("portable_crate")));
		assertTrue(ServerPlayNetworking.hasReceiver(ConfirmStructurePlacementPayload.ID));

		// A non-empty listener list only shows that something was registered on each event, not
		// what that listener does.
		assertFalse(ServerTickEvents.END_WORLD_TICK.listeners().isEmpty());
		assertFalse(ServerTickEvents.END_SERVER_TICK.listeners().isEmpty());
		assertFalse(ServerEntityEvents.ENTITY_LOAD.listeners().isEmpty());
		assertFalse(ServerLivingEntityEvents.AFTER_DEATH.listeners().isEmpty());
		assertFalse(UseEntityCallback.EVENT.listeners().isEmpty());
	}

	@Test
	void serverTicksPastTwelveHundredTicks() {
		Launcher game = Launcher.bootstrap();
		// 1300 ticks is past the 1200 in the test's name; the world clock must equal exactly the
		// ticks run, and the player must still be in the world's player list.
		game.tick(1300);
		assertEquals(1300L, game.overworld.method_8510());
		assertTrue(game.overworld.method_18456().contains(game.player));
	}
}
