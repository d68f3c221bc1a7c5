/*
 * Handles use of a bridge quest note on the server: it reads the custom data of the stack in the
 * used hand and, while its contract_state is "issued", turns it into an accepted quest. Acceptance
 * builds a QuestRecord from the note's fields, falling back to the village center for the target
 * and to the world time for timestamps. It registers that record in VillageBridgeQuestState,
 * mirrors it as a ContractRecord in VillageContractState, marks the stack and calls
 * VillageBridgeQuestSystem.prepareQuest. A note already marked "accepted" only shows its quest
 * status to the player.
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

final class BridgeQuestNoteItem extends class_1792 {
    BridgeQuestNoteItem(class_1792.class_1793 settings) {
        super(settings);
    }

    @Override
    public class_1269 method_7836(class_1937 world, class_1657 user, class_1268 hand) {
        // Outside a class_3218 world or for a user that is not a class_3222, nothing is read or
        // written and field_5812 is returned.
        if (!(world instanceof class_3218 serverWorld) || !(user instanceof class_3222 player)) {
            return class_1269.field_5812;
        }

        class_1799 stack = user.method_5998(hand);
        class_2487 nbt = PatchItemDataHelper.getCustomData(stack);
        // A stack with no custom data carries no contract, so it is refused with field_5814.
        if (nbt.method_33133()) {
            return class_1269.field_5814;
        }

        // A missing contract_state counts as "issued", so a note with data but no state can still
        // be accepted.
        String state = nbt.method_68564("contract_state", "issued");
        if ("accepted".equals(state)) {
            // The title key comes from bridge_quest_type, e.g.
            // "quest.invillagers.wood_delivery.title" when the field is absent; required_count
            // defaults to 0 here but to 1 in the record below.
            player.method_43502(class_2561.method_43469(
                    "message.invillagers.bridge_quest_status",
                    class_2561.method_43471("quest.invillagers." + nbt.method_68564("bridge_quest_type", "wood_delivery") + ".title"),
                    nbt.method_68083("required_count", 0)
            ), true);
            return class_1269.field_5812;
        }

        // Any state other than "accepted" or "issued" is refused.
        if (!"issued".equals(state)) {
            return class_1269.field_5814;
        }

        String villageId = nbt.method_68564("village_id", "");
        if (villageId.isEmpty()) {
            return class_1269.field_5814;
        }

        VillageBridgeQuestState questState = VillageBridgeQuestState.get(serverWorld);
        // A player may hold one active bridge quest; this is checked before any state is written.
        if (questState.activeForPlayer(player.method_5667()).isPresent()) {
            player.method_43502(class_2561.method_43471("message.invillagers.bridge_quest_already_active"), true);
            return class_1269.field_5814;
        }

        BridgeQuestType questType = BridgeQuestType.byId(nbt.method_68564("bridge_quest_type", "wood_delivery"));
        // The village must exist in VillagePersistentState, otherwise nothing is recorded.
        VillagePersistentState.VillageRecord village = VillagePersistentState.get(serverWorld).findById(UUID.fromString(villageId)).orElse(null);
        if (village == null) {
            return class_1269.field_5814;
        }

        // Expiry is the current time plus contract_duration_ticks, default 48000: at time 1000 the
        // quest expires at 49000; a note without contract_id gets a fresh random one.
        VillageBridgeQuestState.QuestRecord record = new VillageBridgeQuestState.QuestRecord(
                nbt.method_68564("contract_id", UUID.randomUUID().toString()),
                villageId,
                player.method_5845(),
                questType.id(),
                "accepted",
                nbt.method_68564("required_item", "minecraft:paper"),
                nbt.method_68083("required_count", 1),
                nbt.method_68564("danger", questType.baseDanger()),
                nbt.method_68083("reward_tier", 1),
                nbt.method_68083("difficulty_tier", 1),
                0L,
                nbt.method_68083("target_x", village.center().method_10263()),
                nbt.method_68083("target_y", village.center().method_10264()),
                nbt.method_68083("target_z", village.center().method_10260()),
                nbt.method_68564("issuer_faction", "village"),
                nbt.method_68564("support_item", ""),
                serverWorld.method_8510(),
                serverWorld.method_8510(),
                serverWorld.method_8510() + nbt.method_10537("contract_duration_ticks").orElse(48000L)
        );
        questState.issue(record);
        // The contract shares the quest's id, player and expiry; types are prefixed, e.g.
        // "bridge_wood_delivery" and reward "bridge_1" for tier 1.
        VillageContractState.get(serverWorld).issue(new VillageContractState.ContractRecord(
                record.contractId(),
                record.villageId(),
                record.playerId(),
                "bridge_" + record.type(),
                "accepted",
                "bridge_" + record.rewardTier(),
                "bridge_delivery",
                questType.id(),
                10,
                serverWorld.method_8510(),
                serverWorld.method_8510(),
                record.expiresAt()
        ));
        // The stack is marked before prepareQuest, which receives the same stack.
        PatchItemDataHelper.markBridgeQuestAccepted(stack, serverWorld.method_8510());
        VillageBridgeQuestSystem.prepareQuest(serverWorld, player, village, record, stack);
        player.method_43502(class_2561.method_43469(
                "message.invillagers.bridge_quest_accepted",
                questType.title()
        ), true);
        return class_1269.field_5812;
    }
}
