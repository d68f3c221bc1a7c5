/*
 * Plays an InVillager raid from start to finish in one bootstrapped game. Four InVillagers are
 * spawned to form a site, the player drinks a good-omen draught, and the test then kills every
 * living raider each 10 ticks until the player's raid title rises. It checks messages, effects and
 * the advancement along the way. After reloading saved data, the title and the site's suppression
 * must still hold.
 */
package fr.pelrinia.invillagers.patch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.pelrinia.invillagers.entity.InVillagerEntity;
import fr.pelrinia.invillagers.entity.PillagerGuardEntity;
import fr.pelrinia.invillagers.registry.ModEntities;

import net.minecraft.class_1268;
import net.minecraft.class_1294;
import net.minecraft.class_1304;
import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3730;

import org.junit.jupiter.api.Test;

import standin.Launcher;

/** A good-omen draught drunk next to an InVillager site starts a raid; clearing its waves wins the player a title. */
class RaidJobsTest {
	@Test
	void goodOmenRaidIsWonWaveByWaveAndGivesTheTitle() {
		Launcher game = Launcher.bootstrap();
		class_3218 world = game.overworld;
		class_3222 player = game.player;
		for (int i = 0; i < 4; i++) {
			InVillagerEntity villager = ModEntities.IN_VILLAGER.method_5883(world, class_3730.field_16467);
			// The four villagers stand one block apart in x from -20.5 to -23.5, at z -20.5, near
			// where the draught is drunk.
			villager.method_5808(-20.5 - i, 65.0, -20.5, 0.0F, 0.0F);
			world.method_8649(villager);
		}
		class_1799 draught = new class_1799(PatchItems.GOOD_OMEN_DRAUGHT);
		player.method_5673(class_1304.field_6173, draught);
		player.interactionManager.interactItem(player, world, draught, class_1268.field_5808);
		game.tick(60);
		assertTrue(player.messages().stream().anyMatch(m -> m.getString().equals("message.invillagers.invillager_raid_started")));
		assertTrue(player.method_6112(PatchStatusEffects.GOOD_OMEN) == null, "the omen is spent on the raid");
		// Every raider in the 128 by 64 by 128 box must have a y of exactly 65.0.
		assertTrue(world.method_8390(PillagerGuardEntity.class, new class_238(player.method_24515()).method_1009(128, 64, 128), e -> true).stream()
				.allMatch(raider -> raider.method_23318() == 65.0), "the first wave stands on the ground");

		// Up to 60 rounds of 10 ticks. Each round hits every living raider for 1000 with a player
		// attack, until the title level leaves 0.
		for (int i = 0; i < 60 && PlayerRaidTitleSystem.getTitleLevel(player) == 0; i++) {
			game.tick(10);
			for (PillagerGuardEntity raider : world.method_8390(PillagerGuardEntity.class, new class_238(player.method_24515()).method_1009(128, 64, 128), e -> e.method_5805())) {
				raider.method_64397(world, player.method_48923().method_48802(player), 1000.0F);
			}
		}
		assertEquals(1, PlayerRaidTitleSystem.getTitleLevel(player));
		// Granting the completed criterion returns false when the player already holds it, so the
		// assertion shows the raid granted the advancement itself.
		assertFalse(player.method_14236().method_12878(world.method_8503().method_3851().method_12896(class_2960.method_60655("invillagers", "defeat_invillager_raid")), "completed"),
				"the raid advancement was already granted");
		// The wave message carries its arguments after the key; this one marks the third of three
		// waves.
		assertTrue(player.messages().stream().anyMatch(m -> m.getString().startsWith("message.invillagers.invillager_raid_wave[3, 3]")));
		game.tick(1);
		// One more tick lets the title reapply the effect, which must be at amplifier 1.
		assertEquals(1, player.method_6112(class_1294.field_18980).method_5578(), "the title keeps Hero of the Village up");

		assertTrue(world.method_8390(InVillagerEntity.class, new class_238(player.method_24515()).method_1009(64, 16, 64), e -> true).isEmpty(), "the beaten site is cleared");
		// After a reload the title and the suppressed site must still be there, so both are kept
		// in saved data.
		world.reloadSavedData();
		assertEquals(1, PlayerRaidTitleSystem.getTitleLevel(player));
		assertTrue(InVillagerRaidSystem.isSuppressedSite(world, new class_2338(-22, 65, -20)));
	}
}
