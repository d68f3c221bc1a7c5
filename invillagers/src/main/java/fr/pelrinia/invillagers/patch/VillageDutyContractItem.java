/*
 * Item that completes a village duty when used. On the server it reads a village id from the
 * stack's custom data and resolves the village. It then requires the player to be within 96 blocks
 * of the village center and applies the effect chosen by its DutyType, marking any linked contract
 * completed. One item is consumed unless method_68878 returns true. Missing data, an unknown
 * village or a wrong location returns field_5814 and leaves the stack alone.
 */
package fr.pelrinia.invillagers.patch;

import java.util.UUID;

import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_9279;
import net.minecraft.class_9334;

final class VillageDutyContractItem extends class_1792 {
	private final DutyType dutyType;

	VillageDutyContractItem(class_1792.class_1793 settings, DutyType dutyType) {
		super(settings);
		this.dutyType = dutyType;
	}

	@Override
	public class_1269 method_7836(class_1937 world, class_1657 user, class_1268 hand) {
		// Client-side or non-player use returns field_5812 with no effect, so all state changes
		// happen on the server only.
		if (!(world instanceof class_3218 serverWorld) || !(user instanceof class_3222 player)) {
			return class_1269.field_5812;
		}

		class_1799 stack = user.method_5998(hand);
		class_9279 customData = stack.method_58694(class_9334.field_49628);
		if (customData == null) {
			return class_1269.field_5814;
		}

		class_2487 nbt = customData.method_57461();
		// An absent key gives ""; a non-empty value that is not a UUID string makes
		// UUID.fromString throw, so the id must be stored in canonical form.
		String villageIdRaw = nbt.method_68564("village_id", "");
		if (villageIdRaw.isEmpty()) {
			return class_1269.field_5814;
		}

		VillagePersistentState persistent = VillagePersistentState.get(serverWorld);
		VillagePersistentState.VillageRecord village = persistent.findById(UUID.fromString(villageIdRaw)).orElse(null);
		if (village == null) {
			return class_1269.field_5814;
		}

		// The contract can only be fulfilled within 96 blocks of the village center.
		if (player.method_24515().method_10262(village.center()) > 96.0D * 96.0D) {
			player.method_43502(class_2561.method_43471("message.invillagers.contract_wrong_location"), true);
			return class_1269.field_5814;
		}

		// Effects are applied before the stack shrinks, and only after every check above has
		// passed.
		applyDuty(serverWorld, player, village, nbt);

		if (!player.method_68878()) {
			stack.method_7934(1);
		}
		return class_1269.field_5812;
	}

	/**
	 * Each branch grants a different reputation amount (5, 6 or 8); the contract completion after
	 * the switch runs for every duty type.
	 */
	private void applyDuty(class_3218 world, class_3222 player, VillagePersistentState.VillageRecord village, class_2487 nbt) {
		switch (this.dutyType) {
			case SUPPLY_RELIEF -> {
				VillageEconomyState.get(world).adjust(village.villageId(), 12, 8, 18, 4, 0, 4);
				VillageReputationSystem.adjustReputation(world, village, player, 5, "message.invillagers.reputation_gained");
				player.method_43502(class_2561.method_43471("message.invillagers.supply_relief_complete"), true);
			}
			case DEFENSE_RESPONSE -> {
				// Lowers threat by 20 from the village record's value, floored at 0: 45 becomes
				// 25, 15 becomes 0.
				VillageRegionalThreatState.get(world).update(village.villageId(), Math.max(0, village.threat() - 20), 0, 0, 0);
				VillageReputationSystem.adjustReputation(world, village, player, 6, "message.invillagers.reputation_gained");
				player.method_43502(class_2561.method_43471("message.invillagers.defense_response_complete"), true);
			}
			case SUCCESSION_SUPPORT -> {
				VillageLeaderType supportedType = chooseSupportedType(village);
				VillageReputationSystem.adjustReputation(world, village, player, 8, "message.invillagers.reputation_gained");
				// Installs a new chief of the chosen type whose term ends 24000 past the world's
				// current method_8510 value, with the record built from the village read before
				// the reputation change.
				VillagePersistentState.get(world).update(village.withLeadership(
						VillageLeaderStatus.NEW_CHIEF,
						supportedType,
						"investiture",
						world.method_8510(),
						world.method_8510() + 24000L,
						"succession_resolved",
						false
				));
				player.method_43502(class_2561.method_43471("message.invillagers.succession_support_complete"), true);
			}
		}

		String contractId = nbt.method_68564("contract_id", "");
		// Completion is recorded only when the stack carries a contract_id; updateState ignores
		// ids it does not know.
		if (!contractId.isEmpty()) {
			VillageContractState.get(world).updateState(contractId, "completed", 100, world.method_8510());
		}
	}

	/**
	 * Threat 50 or more, or security 35 or less, always gives MILITARY. Otherwise stage 3 or more
	 * with no "repair" or "outpost" project picks MERCHANT at reserves 80 or more, then PROTECTOR
	 * at morale 40 or less, else STRATEGIST. Anything else gets BUILDER.
	 */
	private static VillageLeaderType chooseSupportedType(VillagePersistentState.VillageRecord village) {
		if (village.threat() >= 50 || village.security() <= 35) {
			return VillageLeaderType.MILITARY;
		}
		if (village.stage() > 2 && !village.activeProject().contains("repair") && !village.activeProject().contains("outpost")) {
			return village.reserves() >= 80 ? VillageLeaderType.MERCHANT : (village.morale() <= 40 ? VillageLeaderType.PROTECTOR : VillageLeaderType.STRATEGIST);
		}
		return VillageLeaderType.BUILDER;
	}

	enum DutyType {
		SUPPLY_RELIEF,
		DEFENSE_RESPONSE,
		SUCCESSION_SUPPORT
	}
}
