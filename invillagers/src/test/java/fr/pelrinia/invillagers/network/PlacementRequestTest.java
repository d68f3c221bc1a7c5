/*
 * Drives the server receiver for a structure placement request by delivering
 * ConfirmStructurePlacementPayload packets for the player and reading back the player's last
 * message. A valid request must queue a contract site at its origin, use one contract from a stack
 * of two and start a cooldown, and a repeat at the same spot must then be rejected at no further
 * cost. A wrong contract, a distant origin and rotation 4 must each be rejected with no site
 * queued and nothing taken.
 */
package fr.pelrinia.invillagers.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.pelrinia.invillagers.patch.VillageConstructionSystem;
import fr.pelrinia.invillagers.registry.ModItems;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1304;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_2561;

import org.junit.jupiter.api.Test;

import standin.Launcher;

/** ModNetworking's receiver for the structure placement request, fed as the client's send hands it over. */
class PlacementRequestTest {
	/**
	 * Resolved to a plain string once, so assertions compare it directly with what send returns.
	 */
	private static final String REJECTED = class_2561.method_43471("message.invillagers.structure_rejected").getString();
	private final Launcher game = Launcher.bootstrap();
	private final class_2338 origin = new class_2338(20, 64, 20);

	/**
	 * Puts a stack of two into the player's field_6173 slot, so one charge leaves 1 and a refusal
	 * leaves 2.
	 */
	private class_1799 hold(class_1792 item) {
		class_1799 stack = new class_1799(item, 2);
		game.player.method_5673(class_1304.field_6173, stack);
		return stack;
	}

	private String send(class_2338 at, int rotation) {
		ServerPlayNetworking.deliver(new ConfirmStructurePlacementPayload(at, "VILLAGE_OUTPOST", false, "", rotation, 0), game.player);
		return game.player.messages().getLast().getString();
	}

	private boolean queued(class_2338 at) {
		// Rebuilds the key a contract site is stored under: the village key, then ":contract:",
		// then the packed position. This finds only a site queued at exactly that position.
		String key = VillageConstructionSystem.villageKey(game.overworld, at, false) + ":contract:" + at.method_10063();
		return VillageConstructionSystem.existingOrigin(game.overworld, key).isPresent();
	}

	@Test
	void validRequestQueuesTheSiteAndChargesTheContract() {
		// Turned off before any request, since the stack counts asserted below rely on the
		// contract being consumed.
		game.player.method_31549().field_7477 = false;
		class_1799 contract = hold(ModItems.VILLAGE_OUTPOST_CONTRACT);
		assertEquals(class_2561.method_43469("message.invillagers.construction_location", 20, 64, 20).getString(), send(origin, 0));
		assertTrue(queued(origin));
		assertEquals(1, contract.method_7947());
		assertTrue(game.player.method_7357().method_7904(contract), "cooldown");

		game.tick(20);
		// The repeat at origin is refused and the count stays 1, so the second request takes no
		// contract.
		assertEquals(REJECTED, send(origin, 0), "a second request at the same spot");
		assertEquals(1, contract.method_7947());
	}

	@Test
	void invalidRequestsAreRefusedAndCostNothing() {
		game.player.method_31549().field_7477 = false;
		class_1799 wrong = hold(ModItems.PILLAGER_OUTPOST_CONTRACT);
		assertEquals(REJECTED, send(origin, 0), "wrong contract");
		class_1799 contract = hold(ModItems.VILLAGE_OUTPOST_CONTRACT);
		class_2338 far = new class_2338(200, 64, 0);
		assertEquals(REJECTED, send(far, 0), "out of reach");
		// Rotation 4 is refused where 0 passed, with the matching contract held and origin in
		// reach, so only the rotation differs.
		assertEquals(REJECTED, send(origin, 4), "bad rotation");

		assertFalse(queued(origin) || queued(far));
		// The second hold swapped wrong out of the slot, yet it still has 2, so the first refusal
		// took nothing.
		assertEquals(2, wrong.method_7947());
		assertEquals(2, contract.method_7947());
	}
}
