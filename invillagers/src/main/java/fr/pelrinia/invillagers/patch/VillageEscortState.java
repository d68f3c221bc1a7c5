/*
 * Persists escort records keyed by contract id in one world-wide list, decoded from and encoded to
 * an "escorts" list and reached through get with TYPE. issue appends a record, update replaces or
 * appends one, and active and find read the list. Every write is followed by the inherited
 * method_80.
 */
package fr.pelrinia.invillagers.patch;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.class_10741;
import net.minecraft.class_18;
import net.minecraft.class_3218;
import net.minecraft.class_4284;

final class VillageEscortState extends class_18 {
	private static final Codec<VillageEscortState> CODEC = RecordCodecBuilder.create((instance) -> instance.group(
			Codec.list(EscortRecord.CODEC).optionalFieldOf("escorts", List.of())
					.forGetter((state) -> List.copyOf(state.escorts))).apply(instance, VillageEscortState::new));
	static final class_10741<VillageEscortState> TYPE = new class_10741<>(
			"invillagers_village_escorts",
			VillageEscortState::new,
			CODEC,
			class_4284.field_19212
	);

	private final List<EscortRecord> escorts;

	VillageEscortState() {
		this(List.of());
	}

	VillageEscortState(List<EscortRecord> escorts) {
		// Copied into an ArrayList so issue and update can add and set even when the input list is
		// immutable.
		this.escorts = new ArrayList<>(escorts);
	}

	static VillageEscortState get(class_3218 world) {
		return world.method_17983().method_17924(TYPE);
	}

	/**
	 * Appends without an id check; update is the path that avoids duplicate contract ids.
	 */
	void issue(EscortRecord record) {
		this.escorts.add(record);
		this.method_80();
	}

	/**
	 * Only "active" or "accepted" escorts are returned, in list order, as an unmodifiable list
	 * from Stream.toList.
	 */
	List<EscortRecord> active() {
		return this.escorts.stream()
				.filter((record) -> "active".equals(record.state()) || "accepted".equals(record.state()))
				.toList();
	}

	Optional<EscortRecord> find(String contractId) {
		return this.escorts.stream().filter((record) -> record.contractId().equals(contractId)).findFirst();
	}

	/**
	 * Replaces the first record with the same contractId, or appends it when none matches.
	 */
	void update(EscortRecord updated) {
		for (int i = 0; i < this.escorts.size(); i++) {
			if (!this.escorts.get(i).contractId().equals(updated.contractId())) {
				continue;
			}

			this.escorts.set(i, updated);
			this.method_80();
			return;
		}

		this.escorts.add(updated);
		this.method_80();
	}

	record EscortRecord(
			String contractId,
			String villageId,
			String playerId,
			String wave,
			String loadout,
			String state,
			long startedAt,
			long expiresAt,
			long lastUpdatedAt
	) {
		/**
		 * Only the three ids are required; missing wave, loadout and state decode as "light",
		 * "diamond" and "active", and missing times as 0.
		 */
		static final Codec<EscortRecord> CODEC = RecordCodecBuilder.create((instance) -> instance.group(
				Codec.STRING.fieldOf("contract_id").forGetter(EscortRecord::contractId),
				Codec.STRING.fieldOf("village_id").forGetter(EscortRecord::villageId),
				Codec.STRING.fieldOf("player_id").forGetter(EscortRecord::playerId),
				Codec.STRING.optionalFieldOf("wave", "light").forGetter(EscortRecord::wave),
				Codec.STRING.optionalFieldOf("loadout", "diamond").forGetter(EscortRecord::loadout),
				Codec.STRING.optionalFieldOf("state", "active").forGetter(EscortRecord::state),
				Codec.LONG.optionalFieldOf("started_at", 0L).forGetter(EscortRecord::startedAt),
				Codec.LONG.optionalFieldOf("expires_at", 0L).forGetter(EscortRecord::expiresAt),
				Codec.LONG.optionalFieldOf("last_updated_at", 0L).forGetter(EscortRecord::lastUpdatedAt)
		).apply(instance, EscortRecord::new));
	}
}
