/*
 * Keeps a world-wide list of contract records, decoded from and encoded to a "contracts" list
 * through a Codec and reached through get with the TYPE key. issue appends a record, find and
 * findOpenForVillage search the list, and updateState replaces one record. Both writers call the
 * inherited method_80 after changing the list. Records are immutable, so a state change swaps in a
 * new record at the same index.
 */
package fr.pelrinia.invillagers.patch;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.class_10741;
import net.minecraft.class_18;
import net.minecraft.class_3218;
import net.minecraft.class_4284;

final class VillageContractState extends class_18 {
	/**
	 * Encoding hands the codec a copy of the live list; decoding data with no "contracts" key
	 * gives an empty list instead of failing.
	 */
	private static final Codec<VillageContractState> CODEC = RecordCodecBuilder.create((instance) -> instance.group(
			Codec.list(ContractRecord.CODEC).optionalFieldOf("contracts", List.of())
					.forGetter((state) -> List.copyOf(state.contracts))).apply(instance, VillageContractState::new));
	static final class_10741<VillageContractState> TYPE = new class_10741<>(
			"invillagers_village_contracts",
			VillageContractState::new,
			CODEC,
			class_4284.field_19212
	);

	private final List<ContractRecord> contracts;

	VillageContractState() {
		this(List.of());
	}

	VillageContractState(List<ContractRecord> contracts) {
		// Copied into an ArrayList because the input, List.of() or a decoded list, may be
		// immutable, while issue and updateState need add and set.
		this.contracts = new ArrayList<>(contracts);
	}

	static VillageContractState get(class_3218 world) {
		return world.method_17983().method_17924(TYPE);
	}

	/**
	 * No duplicate check: a second record with an existing contractId is also kept, and find and
	 * updateState only ever reach the first one.
	 */
	void issue(ContractRecord record) {
		this.contracts.add(record);
		this.method_80();
	}

	Optional<ContractRecord> find(String contractId) {
		return this.contracts.stream().filter((contract) -> contract.contractId().equals(contractId)).findFirst();
	}

	/**
	 * Village ids are compared as UUID strings, and only "issued" or "accepted" count as open, so
	 * a "completed" contract of the same type is skipped; the earliest match in list order wins.
	 */
	Optional<ContractRecord> findOpenForVillage(UUID villageId, String type) {
		return this.contracts.stream()
				.filter((contract) -> contract.villageId().equals(villageId.toString())
						&& contract.type().equals(type)
						&& ("issued".equals(contract.state()) || "accepted".equals(contract.state())))
				.findFirst();
	}

	/**
	 * Only the first record with this id is replaced; state, progress and updatedAt come from the
	 * arguments, every other field is carried over. An unknown id changes nothing and skips
	 * method_80.
	 */
	void updateState(String contractId, String state, int progress, long timestamp) {
		for (int i = 0; i < this.contracts.size(); i++) {
			ContractRecord current = this.contracts.get(i);
			if (!current.contractId().equals(contractId)) {
				continue;
			}
			this.contracts.set(i, new ContractRecord(
					current.contractId(),
					current.villageId(),
					current.playerId(),
					current.type(),
					state,
					current.rewardTier(),
					current.reputationLink(),
					current.situationLink(),
					progress,
					current.issuedAt(),
					timestamp,
					current.expiresAt()
			));
			this.method_80();
			return;
		}
	}

	record ContractRecord(
			String contractId,
			String villageId,
			String playerId,
			String type,
			String state,
			String rewardTier,
			String reputationLink,
			String situationLink,
			int progress,
			long issuedAt,
			long updatedAt,
			long expiresAt
	) {
		/**
		 * Only the six string fields are required; missing links decode as "none" and missing
		 * numbers as 0, so data lacking those keys still loads.
		 */
		static final Codec<ContractRecord> CODEC = RecordCodecBuilder.create((instance) -> instance.group(
				Codec.STRING.fieldOf("contract_id").forGetter(ContractRecord::contractId),
				Codec.STRING.fieldOf("village_id").forGetter(ContractRecord::villageId),
				Codec.STRING.fieldOf("player_id").forGetter(ContractRecord::playerId),
				Codec.STRING.fieldOf("type").forGetter(ContractRecord::type),
				Codec.STRING.fieldOf("state").forGetter(ContractRecord::state),
				Codec.STRING.fieldOf("reward_tier").forGetter(ContractRecord::rewardTier),
				Codec.STRING.optionalFieldOf("reputation_link", "none").forGetter(ContractRecord::reputationLink),
				Codec.STRING.optionalFieldOf("situation_link", "none").forGetter(ContractRecord::situationLink),
				Codec.INT.optionalFieldOf("progress", 0).forGetter(ContractRecord::progress),
				Codec.LONG.optionalFieldOf("issued_at", 0L).forGetter(ContractRecord::issuedAt),
				Codec.LONG.optionalFieldOf("updated_at", 0L).forGetter(ContractRecord::updatedAt),
				Codec.LONG.optionalFieldOf("expires_at", 0L).forGetter(ContractRecord::expiresAt)
		).apply(instance, ContractRecord::new));
	}
}
