/*
 * Builds the item data for contracts, quest notes, supply crates and rewards, and finds those
 * items again in an inventory (class_1661). Each create method writes its keys into a fresh
 * class_2487 compound, sets the display texts, and stores the compound on the stack under
 * class_9334.field_49628. When VillageReputationSystem finds a village at the issuer's position,
 * the contract builders also issue a VillageContractState record that reuses the stack's
 * contract_id. Lookups read that same data back through getCustomData and match on contract_id or
 * linked_contract_id. Changes go through updateBridgeQuestStack, which reads the whole compound,
 * changes it and stores it back.
 */
package fr.pelrinia.invillagers.patch;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.class_1297;
import net.minecraft.class_1661;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_7923;
import net.minecraft.class_9279;
import net.minecraft.class_9290;
import net.minecraft.class_9334;

/**
 * A holder for static helpers; the private constructor stops anyone from creating an instance.
 */
final class PatchItemDataHelper {
	private PatchItemDataHelper() {
	}

	/**
	 * Changes the passed stack and returns it. The name key comes from the loadout and the wave:
	 * ENCHANTED_DIAMOND with wave HEAVY gives quality "enchanted" and tier "heavy", so the key is
	 * "item.invillagers.enchanted_heavy_escort_contract" and reward_tier is "enchanted_heavy".
	 * Every loadout other than ENCHANTED_DIAMOND maps to "diamond".
	 */
	static class_1799 createTradeContractStack(class_1799 stack, ChiefEscortContractItem.EscortWave wave, ChiefEscortContractItem.GuardLoadout loadout, class_3218 world, class_1297 issuer) {
		String tier = wave.name().toLowerCase(Locale.ROOT);
		String quality = loadout == ChiefEscortContractItem.GuardLoadout.ENCHANTED_DIAMOND ? "enchanted" : "diamond";
		// These defaults are kept only when no village is found at the issuer's position.
		String escortStyle = "village";
		String issuerFaction = "village";
		String contractStyleKey = "tooltip.invillagers.trade_contract_style";
		stack.method_57379(class_9334.field_49631, class_2561.method_43471("item.invillagers." + quality + "_" + tier + "_escort_contract"));
		class_2487 nbt = new class_2487();
		nbt.method_10582("contract_id", UUID.randomUUID().toString());
		nbt.method_10582("issuer", "village_chief");
		nbt.method_10582("contract_type", "escort");
		nbt.method_10582("contract_state", "issued");
		nbt.method_10582("contract_wave", tier);
		nbt.method_10582("loadout", quality);
		nbt.method_10556("follow_cross_dimension", true);
		nbt.method_10556("village_bound", true);
		nbt.method_10569("progress", 0);
		nbt.method_10544("issued_at", world.method_8510());
		nbt.method_10544("contract_duration_ticks", 0L);
		nbt.method_10582("reputation_link", "escort");
		nbt.method_10582("reward_tier", quality + "_" + tier);
		nbt.method_10582("issuer_uuid", issuer.method_5845());
		// The record reads contract_id back from nbt, so the stack and the world state carry the
		// same id. Its last argument, 0L, matches the stored contract_duration_ticks of 0.
		VillageReputationSystem.findVillage(world, issuer.method_24515()).ifPresent(village -> {
			String faction = village.invillagerStyle() ? "ivillager" : "village";
			nbt.method_10582("issuer_faction", faction);
			nbt.method_10582("escort_style", faction);
			nbt.method_10582("village_id", village.villageId().toString());
			nbt.method_10582("contract_style_key", village.invillagerStyle()
					? "tooltip.invillagers.trade_contract_style_ivillager"
					: "tooltip.invillagers.trade_contract_style_village");
			VillageContractState.get(world).issue(new VillageContractState.ContractRecord(
					nbt.method_68564("contract_id", ""), village.villageId().toString(),
					issuer.method_5845(), "escort", "issued", quality + "_" + tier,
					"escort", village.activeEvent(), 0, world.method_8510(),
					world.method_8510(), 0L));
		});
		// issuer_faction is present only if the village branch above ran. In that case the local
		// values are reloaded, so the tooltip uses the style key for that village. Otherwise the
		// defaults are written, so all three keys exist either way.
		if (nbt.method_10545("issuer_faction")) {
			issuerFaction = nbt.method_68564("issuer_faction", "village");
			escortStyle = nbt.method_68564("escort_style", issuerFaction);
			contractStyleKey = nbt.method_68564("contract_style_key", contractStyleKey);
		} else {
			nbt.method_10582("issuer_faction", issuerFaction);
			nbt.method_10582("escort_style", escortStyle);
			nbt.method_10582("contract_style_key", contractStyleKey);
		}
		// These texts are built after the branch because contractStyleKey may have changed there.
		stack.method_57379(class_9334.field_49632, new class_9290(List.of(
				class_2561.method_43471("tooltip.invillagers.trade_contract"),
				class_2561.method_43469("tooltip.invillagers.trade_contract_wave",
						class_2561.method_43471("tooltip.invillagers.wave." + tier)),
				class_2561.method_43471(contractStyleKey))));
		stack.method_57379(class_9334.field_49628, class_9279.method_57456(nbt));
		return stack;
	}

	/**
	 * Lore is set only when at least one text is passed; with no texts, field_49632 is left as the
	 * stack already had it. The data stored on the stack is a fresh compound that holds only the
	 * three keys below.
	 */
	static class_1799 createStyledVillageSupply(class_1799 stack, String customNameKey, String role, String style, class_2561... lore) {
		stack.method_57379(class_9334.field_49631, class_2561.method_43471(customNameKey));
		if (lore.length > 0) {
			stack.method_57379(class_9334.field_49632, new class_9290(List.of(lore)));
		}
		class_2487 nbt = new class_2487();
		nbt.method_10582("supply_role", role);
		nbt.method_10582("village_style", style);
		nbt.method_10556("generated_by_patch", true);
		stack.method_57379(class_9334.field_49628, class_9279.method_57456(nbt));
		return stack;
	}

	/**
	 * Duty contracts last 48000 ticks. The record's last value is the issue time plus 48000, so a
	 * contract issued at tick 1000 ends at 49000. Without a village, no default faction is
	 * written: issuer_faction and village_id are left out and no record is issued.
	 */
	static class_1799 createDutyContractStack(class_1799 stack, String customNameKey, String dutyType, class_3218 world, class_1297 issuer) {
		stack.method_57379(class_9334.field_49631, class_2561.method_43471(customNameKey));
		stack.method_57379(class_9334.field_49632, new class_9290(List.of(
				class_2561.method_43471("tooltip.invillagers.trade_contract"),
				class_2561.method_43469("tooltip.invillagers.duty_contract_type",
						class_2561.method_43471("tooltip.invillagers.duty." + dutyType)))));
		class_2487 nbt = new class_2487();
		nbt.method_10582("contract_id", UUID.randomUUID().toString());
		nbt.method_10582("issuer", "village_chief");
		nbt.method_10582("contract_type", dutyType);
		nbt.method_10582("contract_state", "issued");
		nbt.method_10569("progress", 0);
		nbt.method_10544("issued_at", world.method_8510());
		nbt.method_10544("contract_duration_ticks", 48000L);
		nbt.method_10582("issuer_uuid", issuer.method_5845());
		VillageReputationSystem.findVillage(world, issuer.method_24515()).ifPresent(village -> {
			nbt.method_10582("issuer_faction", village.invillagerStyle() ? "ivillager" : "village");
			nbt.method_10582("village_id", village.villageId().toString());
			VillageContractState.get(world).issue(new VillageContractState.ContractRecord(
					nbt.method_68564("contract_id", ""), village.villageId().toString(),
					issuer.method_5845(), dutyType, "issued", dutyType, dutyType,
					village.activeEvent(), 0, world.method_8510(), world.method_8510(),
					world.method_8510() + 48000L));
		});
		stack.method_57379(class_9334.field_49628, class_9279.method_57456(nbt));
		return stack;
	}

	/**
	 * Returns an empty compound when the stack has no field_49628 data, so callers can always read
	 * keys with defaults. That empty compound is not on the stack, so changes must be stored back,
	 * as updateBridgeQuestStack does.
	 */
	static class_2487 getCustomData(class_1799 stack) {
		class_9279 component = stack.method_58694(class_9334.field_49628);
		return component == null ? new class_2487() : component.method_57461();
	}

	/**
	 * The updater edits the compound that was read, and the whole compound is then stored again.
	 * Keys the updater does not touch keep their values.
	 */
	static void updateBridgeQuestStack(class_1799 stack, Consumer<class_2487> updater) {
		class_2487 nbt = getCustomData(stack);
		updater.accept(nbt);
		stack.method_57379(class_9334.field_49628, class_9279.method_57456(nbt));
	}

	static void markBridgeQuestAccepted(class_1799 stack, long time) {
		updateBridgeQuestStack(stack, data -> {
			data.method_10582("contract_state", "accepted");
			data.method_10544("accepted_at", time);
		});
	}

	/**
	 * Rolls a new note from the village's stats. difficultyTier is 1 + threat/20, plus 1 for
	 * invillager style, clamped to 1..5; threat 45 with that style gives 4. rewardTier is
	 * villageTier + reputationTier/2 + difficultyTier/2, clamped to 1..5. For a level 1 village
	 * (villageTier 2) with reputation 25 (tier 2) and difficulty 4, this gives 2 + 1 + 2 = 5.
	 */
	static class_1799 createBridgeQuestNoteStack(class_3218 world, class_1297 issuer, VillagePersistentState.VillageRecord village, BridgeQuestType type) {
		class_1799 stack = new class_1799(PatchItems.NOTE_CONTRAT_IVILLAGER);
		int villageTier = Math.max(1, village.level() + 1);
		// A reputation of 40 or more gives 3 and 10 or more gives 2. Below 10, invillager-style
		// villages get 0 and other villages get 1.
		int reputationTier = village.reputation() >= 40 ? 3 : village.reputation() >= 10 ? 2 : (village.invillagerStyle() ? 0 : 1);
		int difficultyTier = Math.max(1, Math.min(5, 1 + village.threat() / 20 + (village.invillagerStyle() ? 1 : 0)));
		int rewardTier = Math.max(1, Math.min(5, villageTier + Math.max(0, reputationTier) / 2 + difficultyTier / 2));
		// Only caravan missions get a convoy tier: 1 plus a method_43048(2) roll, capped at 2. All
		// other types use 0, and rollRequiredCount adds this to the caravan count.
		int convoyTier = type.caravanMission() ? Math.min(2, 1 + world.method_8409().method_43048(2)) : 0;
		int requiredCount = rollRequiredCount(type, difficultyTier, convoyTier);
		// The target is offset from the village center on x by 64 plus a roll over 16..48, and on
		// z by a roll over -48..48. Its y is not used; target_y below is looked up from the
		// terrain instead.
		class_2338 target = village.center().method_10069(64 + world.method_8409().method_39332(16, 48), 0, world.method_8409().method_39332(-48, 48));
		stack.method_57379(class_9334.field_49631, class_2561.method_43471(type.titleKey()));
		stack.method_57379(class_9334.field_49632, new class_9290(List.of(
				class_2561.method_43471(type.objectiveKey()),
				class_2561.method_43469("tooltip.invillagers.bridge_quest_quantity", requiredCount),
				class_2561.method_43469("tooltip.invillagers.bridge_quest_danger", class_2561.method_43471("tooltip.invillagers.danger." + type.baseDanger())))));
		class_2487 nbt = new class_2487();
		nbt.method_10582("contract_id", UUID.randomUUID().toString());
		nbt.method_10582("contract_state", "issued");
		nbt.method_10582("bridge_quest_type", type.id());
		nbt.method_10582("required_item", class_7923.field_41178.method_10221(type.objectiveItem()).toString());
		nbt.method_10569("required_count", requiredCount);
		nbt.method_10582("danger", type.baseDanger());
		nbt.method_10569("reward_tier", rewardTier);
		nbt.method_10569("difficulty_tier", difficultyTier);
		nbt.method_10569("convoy_tier", convoyTier);
		nbt.method_10582("village_id", village.villageId().toString());
		nbt.method_10582("issuer_uuid", issuer.method_5845());
		nbt.method_10582("issuer_faction", village.invillagerStyle() ? "ivillager" : "village");
		nbt.method_10544("issued_at", world.method_8510());
		nbt.method_10544("contract_duration_ticks", 48000L);
		nbt.method_10569("target_x", target.method_10263());
		nbt.method_10569("target_y", PatchTerrainHelper.findStableSurfaceY(world, target.method_10263(), target.method_10260()));
		nbt.method_10569("target_z", target.method_10260());
		// CHIEF_MESSAGE and IRON_DELIVERY share the seal. Any other type gets an empty string,
		// which createAuthoritySupportItem turns into field_8037 and findSupportItem turns into
		// -1.
		nbt.method_10582("support_item", switch (type) {
			case CHIEF_MESSAGE -> "sceau_chef_ivillager";
			case CARAVAN_RETURN -> "registre_convoi_ivillager";
			case IRON_DELIVERY -> "sceau_chef_ivillager";
			default -> "";
		});
		stack.method_57379(class_9334.field_49628, class_9279.method_57456(nbt));
		return stack;
	}

	/**
	 * The crate's data is the saved output of a block entity that was set up with the quest's id
	 * and filled with its required item and count. The required item is looked up in the registry
	 * from the id string stored on the quest.
	 */
	static class_1799 createSupplyCrateStack(class_3218 world, VillagePersistentState.VillageRecord village, VillageBridgeQuestState.QuestRecord quest) {
		class_1799 stack = new class_1799(PatchBlocks.SUPPLY_CRATE_IVILLAGER);
		class_2487 nbt = new class_2487();
		// A detached block entity is filled only to produce the crate's saved data
		PortableCrateBlockEntity temp = new PortableCrateBlockEntity(village.center(), PatchBlocks.SUPPLY_CRATE_IVILLAGER.method_9564());
		temp.configureQuest(quest.contractId(), quest.villageId(), "supply", true);
		temp.fill(List.of(new class_1799(class_7923.field_41178.method_63535(class_2960.method_60654(quest.requiredItem())), quest.requiredCount())));
		// The compound created above is replaced here by the block entity's saved data.
		nbt = temp.method_38244(world.method_30349());
		stack.method_57379(class_9334.field_49628, class_9279.method_57456(nbt));
		return stack;
	}

	/**
	 * A null, empty or unknown id returns field_8037 rather than throwing.
	 */
	static class_1799 createAuthoritySupportItem(String supportItem) {
		if (supportItem == null || supportItem.isEmpty()) return class_1799.field_8037;
		return switch (supportItem) {
			case "sceau_chef_ivillager" -> new class_1799(PatchItems.SCEAU_CHEF_IVILLAGER);
			case "registre_convoi_ivillager" -> new class_1799(PatchItems.REGISTRE_CONVOI_IVILLAGER);
			case "insigne_regence_ivillager" -> new class_1799(PatchItems.INSIGNE_REGENCE_IVILLAGER);
			default -> class_1799.field_8037;
		};
	}

	/**
	 * player.field_7520 adds one tier for every 15, capped at +2, and the result is not capped at
	 * 5. For example, quest tier 3 with a field_7520 of 40 gives 3 + 2 = 5. That yields 14
	 * field_8687 and 7 field_8620, a rolled count of field_8477, and one field_8598 and one
	 * field_8288.
	 */
	static List<class_1799> createBridgeRewards(class_3218 world, class_3222 player, VillageBridgeQuestState.QuestRecord quest) {
		ArrayList<class_1799> rewards = new ArrayList<>();
		int rewardTier = Math.max(1, quest.rewardTier() + Math.min(2, player.field_7520 / 15));
		rewards.add(new class_1799(class_1802.field_8687, 4 + rewardTier * 2));
		if (rewardTier >= 2) rewards.add(new class_1799(class_1802.field_8620, 2 + rewardTier));
		if (rewardTier >= 3) rewards.add(new class_1799(class_1802.field_8477, 1 + world.method_8409().method_43048(2)));
		if (rewardTier >= 4) rewards.add(new class_1799(class_1802.field_8598));
		if (rewardTier >= 5) rewards.add(new class_1799(class_1802.field_8288));
		// Quest types that require authority proof also give the regency insignia, whatever the
		// tier.
		if (BridgeQuestType.byId(quest.type()).authorityProof()) {
			rewards.add(PatchItemDataHelper.createAuthoritySupportItem("insigne_regence_ivillager"));
		}
		return rewards;
	}

	/**
	 * Returns the first note whose contract_id matches, or field_8037 when none does. Stacks of
	 * other items are skipped even if their data holds the same id.
	 */
	static class_1799 findQuestStack(class_1661 inventory, String contractId) {
		for (int slot = 0; slot < inventory.method_5439(); slot++) {
			class_1799 stack = inventory.method_5438(slot);
			if (Mc26Compat.itemStackIs(stack, PatchItems.NOTE_CONTRAT_IVILLAGER)) {
				class_2487 nbt = getCustomData(stack);
				if (contractId.equals(nbt.method_68564("contract_id", ""))) return stack;
			}
		}
		return class_1799.field_8037;
	}

	/**
	 * Only the first matching note is touched, and method_5434 is called with a count of 1. If
	 * nothing matches, nothing changes.
	 */
	static void removeQuestStack(class_1661 inventory, String contractId) {
		for (int slot = 0; slot < inventory.method_5439(); slot++) {
			class_1799 stack = inventory.method_5438(slot);
			if (Mc26Compat.itemStackIs(stack, PatchItems.NOTE_CONTRAT_IVILLAGER) && contractId.equals(getCustomData(stack).method_68564("contract_id", ""))) {
				inventory.method_5434(slot, 1);
				return;
			}
		}
	}

	/**
	 * Matches on linked_contract_id, not contract_id, and returns the slot index, or -1 when no
	 * stack matches.
	 */
	static int findCrateForQuest(class_1661 inventory, class_1792 item, String contractId) {
		for (int slot = 0; slot < inventory.method_5439(); slot++) {
			class_1799 stack = inventory.method_5438(slot);
			if (Mc26Compat.itemStackIs(stack, item) && contractId.equals(getCustomData(stack).method_68564("linked_contract_id", ""))) return slot;
		}
		return -1;
	}

	/**
	 * Uses the same three ids as createAuthoritySupportItem. supportItem must not be null, because
	 * a switch on a null string throws. An unknown id returns -1 without scanning the inventory.
	 */
	static int findSupportItem(class_1661 inventory, String supportItem) {
		class_1792 item = switch (supportItem) {
			case "sceau_chef_ivillager" -> PatchItems.SCEAU_CHEF_IVILLAGER;
			case "registre_convoi_ivillager" -> PatchItems.REGISTRE_CONVOI_IVILLAGER;
			case "insigne_regence_ivillager" -> PatchItems.INSIGNE_REGENCE_IVILLAGER;
			default -> null;
		};
		if (item == null) return -1;
		for (int slot = 0; slot < inventory.method_5439(); slot++) {
			if (Mc26Compat.itemStackIs(inventory.method_5438(slot), item)) return slot;
		}
		return -1;
	}

	/**
	 * The count depends only on the tiers passed in. Difficulty 4 or 5 falls to the default,
	 * giving 96 blocks or 24 iron. A caravan needs 2 or 3. This switch has no default, so it only
	 * compiles while it covers every BridgeQuestType constant; a new constant needs a case here.
	 */
	private static int rollRequiredCount(BridgeQuestType type, int difficultyTier, int convoyTier) {
		return switch (type) {
			case WOOD_DELIVERY, STONE_DELIVERY -> switch (difficultyTier) {
				case 1 -> 16;
				case 2 -> 32;
				case 3 -> 64;
				default -> 96;
			};
			case IRON_DELIVERY -> switch (difficultyTier) {
				case 1 -> 4;
				case 2 -> 8;
				case 3 -> 16;
				default -> 24;
			};
			case CHIEF_MESSAGE -> 1;
			case CARAVAN_RETURN -> 1 + convoyTier;
		};
	}
}
