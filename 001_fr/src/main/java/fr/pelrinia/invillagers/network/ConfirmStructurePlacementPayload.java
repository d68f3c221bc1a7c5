package fr.pelrinia.invillagers.network;

import fr.pelrinia.invillagers.logic.BuilderLogic;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record ConfirmStructurePlacementPayload(BlockPos origin, String orderName, boolean corrupted, String templateId, int rotationIndex, int scaleSteps) implements CustomPacketPayload {
	public static final CustomPacketPayload.Type<ConfirmStructurePlacementPayload> ID = new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("invillagers", "confirm_structure_placement"));
	public static final StreamCodec<RegistryFriendlyByteBuf, ConfirmStructurePlacementPayload> CODEC = StreamCodec.ofMember(ConfirmStructurePlacementPayload::write, ConfirmStructurePlacementPayload::new);

	private ConfirmStructurePlacementPayload(RegistryFriendlyByteBuf buf) {
		this(BlockPos.STREAM_CODEC.decode(buf), buf.readUtf(), buf.readBoolean(), buf.readUtf(), buf.readVarInt(), buf.readVarInt());
	}

	private void write(RegistryFriendlyByteBuf buf) {
		BlockPos.STREAM_CODEC.encode(buf, origin);
		buf.writeUtf(orderName == null ? "" : orderName);
		buf.writeBoolean(corrupted);
		buf.writeUtf(templateId == null ? "" : templateId);
		buf.writeVarInt(rotationIndex);
		buf.writeVarInt(scaleSteps);
	}

	@Override
	public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
		return ID;
	}

	public BuilderLogic.BuildOrder buildOrder() {
		try {
			return BuilderLogic.BuildOrder.valueOf(orderName);
		} catch (Exception ignored) {
			return BuilderLogic.BuildOrder.VILLAGE_OUTPOST;
		}
	}

	public Identifier templateIdentifier() {
		return templateId == null || templateId.isBlank() ? null : Identifier.parse(templateId);
	}
}
