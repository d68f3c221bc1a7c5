/*
 * Network payload confirming a structure placement: origin block position, build order name,
 * corrupted flag, template id, rotation index and scale steps. CODEC writes the fields through
 * write and reads them back through the private buffer constructor, so both must keep the same
 * field order. buildOrder and templateIdentifier turn the raw strings back into typed values, with
 * fallbacks for bad input.
 */
package fr.pelrinia.invillagers.network;

import fr.pelrinia.invillagers.logic.BuilderLogic;

import net.minecraft.class_2338;
import net.minecraft.class_9129;
import net.minecraft.class_9139;
import net.minecraft.class_8710;
import net.minecraft.class_2960;

public record ConfirmStructurePlacementPayload(class_2338 origin, String orderName, boolean corrupted, String templateId, int rotationIndex, int scaleSteps) implements class_8710 {
	public static final class_8710.class_9154<ConfirmStructurePlacementPayload> ID = new class_8710.class_9154<>(class_2960.fromNamespaceAndPath("invillagers", "confirm_structure_placement"));
	public static final class_9139<class_9129, ConfirmStructurePlacementPayload> CODEC = class_9139.ofMember(ConfirmStructurePlacementPayload::write, ConfirmStructurePlacementPayload::new);

	private ConfirmStructurePlacementPayload(class_9129 buf) {
		// Reads in exactly the order write emits: position, order name, flag, template id,
		// rotation, scale.
		this(class_2338.STREAM_CODEC.decode(buf), buf.readUtf(), buf.readBoolean(), buf.readUtf(), buf.readVarInt(), buf.readVarInt());
	}

	private void write(class_9129 buf) {
		class_2338.STREAM_CODEC.encode(buf, origin);
		// A null name is sent as an empty string, so the receiver gets "" rather than null.
		buf.writeUtf(orderName == null ? "" : orderName);
		buf.writeBoolean(corrupted);
		buf.writeUtf(templateId == null ? "" : templateId);
		buf.writeVarInt(rotationIndex);
		buf.writeVarInt(scaleSteps);
	}

	@Override
	public class_8710.class_9154<? extends class_8710> type() {
		return ID;
	}

	public BuilderLogic.BuildOrder buildOrder() {
		try {
			// valueOf throws for null, for "" and for unknown names, and each case falls back to
			// VILLAGE_OUTPOST.
			return BuilderLogic.BuildOrder.valueOf(orderName);
		} catch (Exception ignored) {
			return BuilderLogic.BuildOrder.VILLAGE_OUTPOST;
		}
	}

	public class_2960 templateIdentifier() {
		// A null or blank id means no template; a null id sent over the wire arrives as "" and
		// lands here.
		return templateId == null || templateId.isBlank() ? null : class_2960.parse(templateId);
	}
}
