/*
 * Runs the /invillagersprotection command and block protection through a bootstrapped game,
 * reading the player's messages and the construction site list. Zones and player-placed blocks are
 * both stored as sites in VillageConstructionSystem.State, keyed with the Protection0313 prefixes.
 * That lets the tests count them there and check, through Work0311.free, whether a plot would be
 * refused.
 */
package fr.pelrinia.invillagers.patch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.class_1268;
import net.minecraft.class_1799;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_239;
import net.minecraft.class_2561;
import net.minecraft.class_3341;
import net.minecraft.class_3965;

import org.junit.jupiter.api.Test;

import standin.Launcher;

/** Protection0313 through the start: the /invillagersprotection command, zones, and blocks players place and break. */
class ProtectionCommandTest {
	/**
	 * Counts the zone sites by key prefix in the shared construction state.
	 */
	private static long zones(Launcher game) {
		return VillageConstructionSystem.State.get(game.overworld).sites.stream()
				.filter(site -> site.key().startsWith(Protection0313.ZONE)).count();
	}

	/**
	 * Throws if no message was sent, so each caller expects a reply first.
	 */
	private static String last(List<class_2561> messages) {
		return messages.get(messages.size() - 1).getString();
	}

	@Test
	void operatorMarksAZoneThatBlocksPlotsThenRemovesIt() {
		Launcher game = Launcher.bootstrap();
		game.run("invillagersprotection pos1");
		assertTrue(last(game.player.messages()).startsWith("Protection : pos1"), last(game.player.messages()));
		// pos1 was taken where the player spawned; moving before pos2 gives the zone a second
		// corner.
		game.player.method_5808(10.5, 65.0, 8.5, 0.0F, 0.0F);
		game.run("invillagersprotection pos2");
		game.run("invillagersprotection creer");
		assertEquals(1, zones(game));
		// Two plots are checked against the new zone: 4..6 on x and z is inside it, 20..24 is
		// outside.
		assertFalse(Work0311.free(game.overworld, new class_3341(4, 60, 4, 6, 70, 6), null), "a plot inside the zone");
		assertTrue(Work0311.free(game.overworld, new class_3341(20, 60, 20, 24, 70, 24), null), "a plot outside it");

		game.run("invillagersprotection diagnostic");
		assertTrue(last(game.player.messages()).startsWith("Dernier diagnostic de chantier"));
		game.run("invillagersprotection retirer");
		assertEquals(0, zones(game));
		// After retirer the same inside plot is free again, so removing the zone lifts its block.
		assertTrue(Work0311.free(game.overworld, new class_3341(4, 60, 4, 6, 70, 6), null));
	}

	@Test
	void consoleAndSurvivalNonOperatorAreRefused() {
		Launcher game = Launcher.bootstrap();
		// The console source is built with null as its first argument.
		class_2168 console = new class_2168(null, game.overworld);
		new class_2170(class_2170.class_5364.field_25421).method_44252(console, "invillagersprotection pos1");
		assertTrue(last(console.messages()).startsWith("Not allowed"), last(console.messages()));

		game.player.operator = false;
		game.player.method_31549().field_7477 = false;
		int shown = game.player.messages().size();
		game.run("invillagersprotection diagnostic");
		// A single new message shows the refusal replies once and sends no diagnostic.
		assertEquals(shown + 1, game.player.messages().size());
		assertTrue(last(game.player.messages()).startsWith("Not allowed"));
	}

	@Test
	void aBlockAPlayerPlacesIsProtectedUntilAPlayerBreaksIt() {
		Launcher game = Launcher.bootstrap();
		class_2338 pos = new class_2338(3, 65, 3);
		class_1799 stack = new class_1799(class_2246.field_10445.method_8389());
		// The hit on the top face of the block below places the block at pos.
		game.player.interactionManager.interactBlock(game.player, game.overworld, stack, class_1268.field_5808,
				new class_3965(class_239.class_240.field_1332, pos.method_10074()));
		assertTrue(game.overworld.method_8320(pos).method_27852(class_2246.field_10445));
		assertTrue(Protection0313.protectedBlock(game.overworld, pos));
		// A one-block box over the placed block is refused as a plot.
		assertFalse(Work0311.free(game.overworld, new class_3341(3, 65, 3, 3, 65, 3), null));

		assertTrue(game.player.interactionManager.tryBreakBlock(pos));
		assertFalse(Protection0313.protectedBlock(game.overworld, pos));
		// Breaking the block leaves no site keyed with Protection0313.PREFIX, so the protection
		// record is removed along with the block.
		assertTrue(VillageConstructionSystem.State.get(game.overworld).sites.stream()
				.noneMatch(site -> site.key().startsWith(Protection0313.PREFIX)));
	}
}
