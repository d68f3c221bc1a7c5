/*
 * Drives the structure preview from client input. register creates the confirm key and hooks a
 * start-of-tick handler. While a preview is active and both player and world exist, each tick
 * retargets the preview to the block under the crosshair and turns it with the field_1886 and
 * field_1904 key bindings. On the confirm key it sends a ConfirmStructurePlacementPayload, shows a
 * status message and clears the preview. adjustPreviewHeight handles scrolling and edits the same
 * shared PlacementPreviewState.
 */
package fr.pelrinia.invillagers.client;

import fr.pelrinia.invillagers.logic.BuilderLogic;
import fr.pelrinia.invillagers.network.ConfirmStructurePlacementPayload;
import fr.pelrinia.invillagers.patch.Mc26Compat;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_239;
import net.minecraft.class_2561;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3675;
import net.minecraft.class_3965;

/** Client controls for the structure placement preview. */
public final class StructurePlacementClient {
	/**
	 * Null until register runs; the tick handler that reads it is hooked only after the
	 * assignment.
	 */
	private static class_304 confirmPlacementKey;

	private StructurePlacementClient() {}

	public static void register() {
		// Defaults to the R key.
		confirmPlacementKey = KeyBindingHelper.registerKeyBinding(new class_304(
				"key.invillagers.confirm_structure",
				class_3675.class_307.field_1668,
				82,
				class_304.class_11900.field_62556));
		// Runs every client tick at the start, before input is processed.
		ClientTickEvents.START_CLIENT_TICK.register(StructurePlacementClient::onStartClientTick);
	}

	private static void onStartClientTick(class_310 client) {
		if (!PlacementPreviewState.active
				|| client.field_1724 == null
				|| client.field_1687 == null) {
			return;
		}

		class_239 hitResult = client.field_1765;
		// Only block hits move the target, so aiming at anything else keeps the last position.
		if (hitResult instanceof class_3965 blockHit) {
			PlacementPreviewState.updateTarget(blockHit.method_17777());
		}

		if (client.field_1690.field_1886.method_1436()) {
			PlacementPreviewState.rotateLeft();
		}
		if (client.field_1690.field_1904.method_1436()) {
			PlacementPreviewState.rotateRight();
		}
		if (confirmPlacementKey.method_1436()) {
			// A missing order is sent as VILLAGE_OUTPOST and a missing template as an empty
			// string, so no field is null. The height offset travels inside the position through
			// placedPos.
			ConfirmStructurePlacementPayload payload = new ConfirmStructurePlacementPayload(
					PlacementPreviewState.placedPos(),
					PlacementPreviewState.order == null
							? BuilderLogic.BuildOrder.VILLAGE_OUTPOST.name()
							: PlacementPreviewState.order.name(),
					PlacementPreviewState.corrupted,
					PlacementPreviewState.selectedTemplateId == null
							? ""
							: PlacementPreviewState.selectedTemplateId.toString(),
					PlacementPreviewState.rotationIndex,
					PlacementPreviewState.scaleSteps);
			ClientPlayNetworking.send(payload);
			Mc26Compat.playerDisplayClientMessage(
					client.field_1724,
					class_2561.method_43471("message.invillagers.structure_sent_to_server"),
					true);
			// Clearing ends the preview, so later ticks return early and the key cannot send it
			// again.
			PlacementPreviewState.clear();
		}
	}

	/** Scrolling moves the preview up or down; while sneaking it changes the scale instead. */
	public static void adjustPreviewHeight(double verticalScrollAmount) {
		class_310 client = class_310.method_1551();
		if (!PlacementPreviewState.active || client.field_1724 == null) return;
		if (client.field_1690.field_1832.method_1434()) {
			// Only the sign of the scroll counts: any positive amount is one step up, and zero
			// changes nothing while still showing the cost.
			if (verticalScrollAmount > 0.0) PlacementPreviewState.adjustScale(1);
			else if (verticalScrollAmount < 0.0) PlacementPreviewState.adjustScale(-1);
			// The cost is computed after the step, so the message shows the new scale's price.
			BuilderLogic.BuildCost cost = PlacementPreviewState.currentCost();
			Mc26Compat.playerDisplayClientMessage(client.field_1724,
					class_2561.method_43469("tooltip.invillagers.structure_scale_cost",
							PlacementPreviewState.scaleSteps, cost.emeralds(), cost.emeraldBlocks()),
					true);
			return;
		}
		// Without the field_1832 binding held, each scroll event moves the preview by one block
		// within adjustHeight's clamp.
		if (verticalScrollAmount > 0.0) PlacementPreviewState.adjustHeight(1);
		else if (verticalScrollAmount < 0.0) PlacementPreviewState.adjustHeight(-1);
	}
}
