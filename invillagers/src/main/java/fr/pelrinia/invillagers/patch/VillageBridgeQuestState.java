/*
 * Holds every bridge quest contract for a world as a saved data object, fetched through get and
 * stored under the id invillagers_bridge_quests. Callers add records with issue, look them up by
 * contract or by player, and replace them with update; each change calls method_80. On save, each
 * QuestRecord becomes one pipe-separated string in the quests list, and decode reverses that on
 * load.
 */
package fr.pelrinia.invillagers.patch;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.class_10741;
import net.minecraft.class_18;
import net.minecraft.class_3218;
import net.minecraft.class_4284;

final class VillageBridgeQuestState extends class_18 {
	/**
	 * A missing quests field loads as an empty list; the getter hands out a copy of the internal
	 * list.
	 */
	private static final Codec<VillageBridgeQuestState> CODEC = RecordCodecBuilder.create(instance -> instance.group(
		Codec.list(QuestRecord.CODEC).optionalFieldOf("quests", List.of()).forGetter(state -> List.copyOf(state.quests))
	).apply(instance, VillageBridgeQuestState::new));
	static final class_10741<VillageBridgeQuestState> TYPE = new class_10741("invillagers_bridge_quests", (Supplier<VillageBridgeQuestState>) VillageBridgeQuestState::new, CODEC, class_4284.field_19212);

	private final List<QuestRecord> quests;

	VillageBridgeQuestState() {
		this(List.of());
	}

	VillageBridgeQuestState(List<QuestRecord> quests) {
		// Copies into an ArrayList because the codec default and the no-arg constructor pass
		// List.of, which cannot be added to or set.
		this.quests = new ArrayList<>(quests);
	}

	static VillageBridgeQuestState get(class_3218 world) {
		return world.method_17983().method_17924(TYPE);
	}

	/**
	 * Appends without checking for an existing contractId, so duplicates are possible; find and
	 * update then act on the earliest one.
	 */
	void issue(QuestRecord record) {
		this.quests.add(record);
		this.method_80();
	}

	Optional<QuestRecord> find(String contractId) {
		return this.quests.stream().filter(record -> record.contractId().equals(contractId)).findFirst();
	}

	/**
	 * Player ids are stored as strings, so the UUID is compared through toString; only records in
	 * state "accepted" count, and the first match wins.
	 */
	Optional<QuestRecord> activeForPlayer(UUID playerId) {
		return this.quests.stream()
			.filter(record -> record.playerId().equals(playerId.toString()))
			.filter(record -> "accepted".equals(record.state()))
			.findFirst();
	}

	/**
	 * Replaces the first record with the same contractId, or appends it if none exists.
	 */
	void update(QuestRecord updated) {
		for (int index = 0; index < this.quests.size(); index++) {
			if (this.quests.get(index).contractId().equals(updated.contractId())) {
				this.quests.set(index, updated);
				this.method_80();
				return;
			}
		}
		this.quests.add(updated);
		this.method_80();
	}

	record QuestRecord(
		String contractId,
		String villageId,
		String playerId,
		String type,
		String state,
		String requiredItem,
		int requiredCount,
		String danger,
		int rewardTier,
		int difficultyTier,
		long graceUntil,
		int targetX,
		int targetY,
		int targetZ,
		String issuerFaction,
		String supportItem,
		long createdAt,
		long updatedAt,
		long expiresAt
	) {
		/**
		 * Each record is saved as a single string rather than a field map.
		 */
		static final Codec<QuestRecord> CODEC = Codec.STRING.xmap(QuestRecord::decode, QuestRecord::encode);

		private String encode() {
			return String.join("|",
				this.contractId,
				this.villageId,
				this.playerId,
				this.type,
				this.state,
				this.requiredItem,
				Integer.toString(this.requiredCount),
				this.danger,
				Integer.toString(this.rewardTier),
				Integer.toString(this.difficultyTier),
				Long.toString(this.graceUntil),
				Integer.toString(this.targetX),
				Integer.toString(this.targetY),
				Integer.toString(this.targetZ),
				this.issuerFaction,
				this.supportItem,
				Long.toString(this.createdAt),
				Long.toString(this.updatedAt),
				Long.toString(this.expiresAt)
			);
		}

		private static QuestRecord decode(String encoded) {
			// The -1 limit keeps trailing empty fields, so a record ending in an empty
			// expiresAt-side string still splits into 19 parts.
			String[] parts = encoded.split("\\|", -1);
			// Fewer than 19 parts fails the load; extra parts are ignored. Non-numeric numeric
			// fields throw NumberFormatException from the parse calls.
			if (parts.length < 19) {
				throw new IllegalArgumentException("Invalid bridge quest record: " + encoded);
			}
			return new QuestRecord(
				parts[0],
				parts[1],
				parts[2],
				parts[3],
				parts[4],
				parts[5],
				Integer.parseInt(parts[6]),
				parts[7],
				Integer.parseInt(parts[8]),
				Integer.parseInt(parts[9]),
				Long.parseLong(parts[10]),
				Integer.parseInt(parts[11]),
				Integer.parseInt(parts[12]),
				Integer.parseInt(parts[13]),
				parts[14],
				parts[15],
				Long.parseLong(parts[16]),
				Long.parseLong(parts[17]),
				Long.parseLong(parts[18])
			);
		}
	}
}
