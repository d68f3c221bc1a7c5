/*
 * Runs the bridge quest lifecycle for players working on village contracts. prepareQuest starts a
 * quest and hands out its crate, caravan scene or proof item. A check every 40 overworld ticks
 * fails the quest on timeout or when the chief is gone. A right-click on a village chief completes
 * the quest once the delivery is in the inventory. The quest record, the contract record and the
 * note item in the player's inventory are all kept in step.
 */
package fr.pelrinia.invillagers.patch;

import fr.pelrinia.invillagers.entity.VillageChiefEntity;
import fr.pelrinia.invillagers.entity.VillageGuardArcherEntity;
import fr.pelrinia.invillagers.entity.VillageGuardSwordsmanEntity;
import fr.pelrinia.invillagers.registry.ModEntities;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.minecraft.class_1269;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1498;
import net.minecraft.class_1661;
import net.minecraft.class_1694;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_2561;
import net.minecraft.class_2586;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3730;
import net.minecraft.server.MinecraftServer;

final class VillageBridgeQuestSystem {
    private static final long CHECK_INTERVAL = 40L;
    private static final int VILLAGE_RADIUS = 72;
    private static final long HOSTILE_GRACE_TICKS = 6000L;
    /**
     * Set by the first initialize call, so later calls do not register the callbacks a second
     * time.
     */
    private static boolean initialized;

    private VillageBridgeQuestSystem() {
    }

    static void initialize() {
        if (initialized) {
            return;
        }
        initialized = true;
        UseEntityCallback.EVENT.register((player, world, hand, entity, hitResult) -> {
            // The quest state lives on the server, so a client-side world or player lets the
            // interaction through with the same result as a non-chief entity.
            if (!(world instanceof class_3218 serverWorld) || !(player instanceof class_3222 serverPlayer)) {
                return class_1269.field_5811;
            }
            if (!(entity instanceof VillageChiefEntity)) {
                return class_1269.field_5811;
            }
            // The chief's position is passed on so tryCompleteAtChief can check that this chief
            // belongs to the quest's village.
            return tryCompleteAtChief(serverWorld, serverPlayer, entity.method_24515());
        });
        ServerTickEvents.END_SERVER_TICK.register(VillageBridgeQuestSystem::tickServer);
    }

    /**
     * Gives each item or scene that the quest type asks for, then stamps the note as accepted with
     * the current world time. The note's grace is reset to 0, so an earlier grace value does not
     * carry over.
     */
    static void prepareQuest(class_3218 world, class_3222 player, VillagePersistentState.VillageRecord village, VillageBridgeQuestState.QuestRecord quest, class_1799 noteStack) {
        BridgeQuestType type = BridgeQuestType.byId(quest.type());
        if (type.supplyMission()) {
            class_1799 crate = PatchItemDataHelper.createSupplyCrateStack(world, village, quest);
            giveOrDrop(player, crate);
        }
        if (type.caravanMission()) {
            spawnCaravanScene(world, village, quest);
        }
        // The proof item is given only when the support item resolves to a non-empty stack, so
        // quests without a support item give nothing here.
        if (type.authorityProof()) {
            class_1799 proof = PatchItemDataHelper.createAuthoritySupportItem(quest.supportItem());
            if (!proof.method_7960()) {
                giveOrDrop(player, proof);
            }
        }
        PatchItemDataHelper.updateBridgeQuestStack(noteStack, data -> {
            data.method_10582("contract_state", "accepted");
            data.method_10544("accepted_at", world.method_8510());
            data.method_10544("grace_until", 0L);
        });
    }

    /**
     * True only if the player's active quest is for this village and its absolute grace deadline
     * is still in the future. For example, with graceUntil 12000 at world time 11000 this returns
     * true, and at 12000 it returns false.
     */
    static boolean hasGrace(class_3218 world, UUID villageId, UUID playerId) {
        return VillageBridgeQuestState.get(world).activeForPlayer(playerId)
                .filter(record -> record.villageId().equals(villageId.toString()) && record.graceUntil() > world.method_8510())
                .isPresent();
    }

    /**
     * Rebuilds the record with state "failed" and the current world time in place of the timestamp
     * after createdAt. The grace deadline and expiry are kept. The contract is set to "failed"
     * with value 0. An unknown contract id does nothing.
     */
    static void failQuestFromCrate(class_3218 world, String contractId, String reason) {
        VillageBridgeQuestState questState = VillageBridgeQuestState.get(world);
        questState.find(contractId).ifPresent(record -> {
            VillageBridgeQuestState.QuestRecord failed = new VillageBridgeQuestState.QuestRecord(
                    record.contractId(),
                    record.villageId(),
                    record.playerId(),
                    record.type(),
                    "failed",
                    record.requiredItem(),
                    record.requiredCount(),
                    record.danger(),
                    record.rewardTier(),
                    record.difficultyTier(),
                    record.graceUntil(),
                    record.targetX(),
                    record.targetY(),
                    record.targetZ(),
                    record.issuerFaction(),
                    record.supportItem(),
                    record.createdAt(),
                    world.method_8510(),
                    record.expiresAt()
            );
            questState.update(failed);
            VillageContractState.get(world).updateState(contractId, "failed", 0, world.method_8510());
            // The player may be offline. The records are still failed, but the note removal and
            // the message only happen for an online player.
            class_3222 player = world.method_8503().method_3760().method_14602(UUID.fromString(record.playerId()));
            if (player != null) {
                PatchItemDataHelper.removeQuestStack(player.method_31548(), contractId);
                // The reason becomes the suffix of a translation key, for example "quest_timeout"
                // gives "message.invillagers.quest_timeout".
                player.method_43502(class_2561.method_43469("message.invillagers.bridge_quest_failed", class_2561.method_43471("message.invillagers." + reason)), true);
            }
        });
    }

    private static void tickServer(MinecraftServer server) {
        class_3218 overworld = server.method_30002();
        // All quest and village state is read from the overworld, and the checks run only when its
        // time is a multiple of 40. For example, ticks 80 and 120 run the checks and tick 81 does
        // not.
        if (overworld == null || overworld.method_8510() % CHECK_INTERVAL != 0L) {
            return;
        }
        VillageBridgeQuestState questState = VillageBridgeQuestState.get(overworld);
        for (class_3222 player : server.method_3760().method_14571()) {
            Optional<VillageBridgeQuestState.QuestRecord> active = questState.activeForPlayer(player.method_5667());
            if (active.isEmpty()) {
                continue;
            }
            handleQuestTick(overworld, player, active.get());
        }
    }

    private static void handleQuestTick(class_3218 world, class_3222 player, VillageBridgeQuestState.QuestRecord quest) {
        // Expiry is checked before anything else, so a timed-out quest fails even when its village
        // record is missing.
        if (world.method_8510() > quest.expiresAt()) {
            failQuestFromCrate(world, quest.contractId(), "quest_timeout");
            return;
        }
        VillagePersistentState.VillageRecord village = VillagePersistentState.get(world).findById(UUID.fromString(quest.villageId())).orElse(null);
        if (village == null) {
            return;
        }
        // Squared distances are compared against 72*72 = 5184 to avoid a square root. The chief
        // only has to be alive once the player comes within range, so a chief that dies while the
        // player is far away fails the quest on arrival.
        if (player.method_24515().method_10262(village.center()) <= (double) (VILLAGE_RADIUS * VILLAGE_RADIUS) && !isChiefAlive(world, village)) {
            failQuestFromCrate(world, quest.contractId(), "chief_dead_on_arrival");
            return;
        }
        class_1799 note = PatchItemDataHelper.findQuestStack(player.method_31548(), quest.contractId());
        // With a grace deadline of 10000 at time 9000, the note shows 1000. Once the deadline
        // passes it shows 0 and the note is taken from the inventory. Quests with no grace (0)
        // leave the note alone.
        if (!note.method_7960() && quest.graceUntil() > 0L) {
            // The note shows the remaining grace ticks rather than the absolute deadline.
            PatchItemDataHelper.updateBridgeQuestStack(note, data -> data.method_10544("grace_until", Math.max(0L, quest.graceUntil() - world.method_8510())));
            if (quest.graceUntil() <= world.method_8510()) {
                PatchItemDataHelper.removeQuestStack(player.method_31548(), quest.contractId());
            }
        }
    }

    private static class_1269 tryCompleteAtChief(class_3218 world, class_3222 player, class_2338 chiefPos) {
        Optional<VillageBridgeQuestState.QuestRecord> active = VillageBridgeQuestState.get(world).activeForPlayer(player.method_5667());
        if (active.isEmpty()) {
            return class_1269.field_5811;
        }
        VillageBridgeQuestState.QuestRecord quest = active.get();
        VillagePersistentState.VillageRecord village = VillagePersistentState.get(world).findById(UUID.fromString(quest.villageId())).orElse(null);
        // A chief more than 72 blocks from the quest's village center does not complete it, and
        // the interaction is let through unhandled.
        if (village == null || village.center().method_10262(chiefPos) > (double) (VILLAGE_RADIUS * VILLAGE_RADIUS)) {
            return class_1269.field_5811;
        }
        class_1661 inventory = player.method_31548();
        if (!canComplete(inventory, quest)) {
            player.method_43502(class_2561.method_43471("message.invillagers.bridge_quest_missing_delivery"), true);
            // Returns a distinct result from the pass case, so the click counts as handled and the
            // player sees the missing-delivery message.
            return class_1269.field_5814;
        }
        // The delivery is checked by canComplete before it is consumed, so a quest is never
        // completed without at least the required crate or support item.
        consumeDelivery(inventory, quest);
        completeQuest(world, player, village, quest);
        return class_1269.field_5812;
    }

    /**
     * A supply or caravan quest needs a crate of the matching block tagged with this contract id.
     * Any other type needs the support item, if it names one. A quest with no crate and no support
     * item completes right away.
     */
    private static boolean canComplete(class_1661 inventory, VillageBridgeQuestState.QuestRecord quest) {
        BridgeQuestType type = BridgeQuestType.byId(quest.type());
        if (type.supplyMission()) {
            return PatchItemDataHelper.findCrateForQuest(inventory, PatchBlocks.SUPPLY_CRATE_IVILLAGER.method_8389(), quest.contractId()) >= 0;
        }
        if (type.caravanMission()) {
            return PatchItemDataHelper.findCrateForQuest(inventory, PatchBlocks.CARAVAN_CRATE_IVILLAGER.method_8389(), quest.contractId()) >= 0;
        }
        if (!quest.supportItem().isEmpty()) {
            return PatchItemDataHelper.findSupportItem(inventory, quest.supportItem()) >= 0;
        }
        return true;
    }

    /**
     * Takes one item from each matching slot it finds. Unlike canComplete, it also takes a support
     * item from supply and caravan quests when one is named. Slots that are not found are skipped.
     */
    private static void consumeDelivery(class_1661 inventory, VillageBridgeQuestState.QuestRecord quest) {
        BridgeQuestType type = BridgeQuestType.byId(quest.type());
        int slot;
        if (type.supplyMission()) {
            slot = PatchItemDataHelper.findCrateForQuest(inventory, PatchBlocks.SUPPLY_CRATE_IVILLAGER.method_8389(), quest.contractId());
            if (slot >= 0) {
                inventory.method_5434(slot, 1);
            }
        } else if (type.caravanMission()) {
            slot = PatchItemDataHelper.findCrateForQuest(inventory, PatchBlocks.CARAVAN_CRATE_IVILLAGER.method_8389(), quest.contractId());
            if (slot >= 0) {
                inventory.method_5434(slot, 1);
            }
        }
        if (!quest.supportItem().isEmpty()) {
            slot = PatchItemDataHelper.findSupportItem(inventory, quest.supportItem());
            if (slot >= 0) {
                inventory.method_5434(slot, 1);
            }
        }
    }

    private static void completeQuest(class_3218 world, class_3222 player, VillagePersistentState.VillageRecord village, VillageBridgeQuestState.QuestRecord quest) {
        // Only quests issued by the "ivillager" faction get a grace period of HOSTILE_GRACE_TICKS
        // after completion. That period sets the quest state to "grace" instead of "completed" and
        // makes hasGrace return true.
        long graceUntil = "ivillager".equals(quest.issuerFaction()) ? world.method_8510() + HOSTILE_GRACE_TICKS : 0L;
        VillageBridgeQuestState.QuestRecord completed = new VillageBridgeQuestState.QuestRecord(
                quest.contractId(),
                quest.villageId(),
                quest.playerId(),
                quest.type(),
                graceUntil > 0L ? "grace" : "completed",
                quest.requiredItem(),
                quest.requiredCount(),
                quest.danger(),
                quest.rewardTier(),
                quest.difficultyTier(),
                graceUntil,
                quest.targetX(),
                quest.targetY(),
                quest.targetZ(),
                quest.issuerFaction(),
                quest.supportItem(),
                quest.createdAt(),
                world.method_8510(),
                quest.expiresAt()
        );
        VillageBridgeQuestState.get(world).update(completed);
        VillageContractState.get(world).updateState(quest.contractId(), "completed", 100, world.method_8510());
        // The reputation gain grows with the reward tier, for example tier 2 gives 4 + 2 = 6.
        VillageReputationSystem.adjustReputation(world, village, player, 4 + quest.rewardTier(), "message.invillagers.reputation_gained");
        for (class_1799 reward : PatchItemDataHelper.createBridgeRewards(world, player, quest)) {
            giveOrDrop(player, reward);
        }
        class_1799 note = PatchItemDataHelper.findQuestStack(player.method_31548(), quest.contractId());
        if (!note.method_7960()) {
            if (graceUntil > 0L) {
                PatchItemDataHelper.updateBridgeQuestStack(note, data -> {
                    data.method_10582("contract_state", "grace");
                    // The note stores the remaining ticks, so it starts at the full 6000.
                    // handleQuestTick then counts it down from the absolute deadline.
                    data.method_10544("grace_until", HOSTILE_GRACE_TICKS);
                });
                // 300 is the grace length in seconds: 6000 ticks at 20 ticks per second.
                player.method_43502(class_2561.method_43469("message.invillagers.bridge_quest_grace", 300), true);
            } else {
                PatchItemDataHelper.removeQuestStack(player.method_31548(), quest.contractId());
            }
        }
        player.method_43502(class_2561.method_43469("message.invillagers.bridge_quest_complete", class_2561.method_43471(BridgeQuestType.byId(quest.type()).titleKey())), true);
    }

    private static boolean isChiefAlive(class_3218 world, VillagePersistentState.VillageRecord village) {
        // Looks for a living chief in the one-block box at the village center grown by 20
        // horizontally and 10 vertically, so the box is 41x21x41 blocks.
        return !world.method_8390(VillageChiefEntity.class, new class_238(village.center()).method_1009(20.0D, 10.0D, 20.0D), class_1297::method_5805).isEmpty();
    }

    /**
     * Builds a wrecked convoy at the quest target, on the stable surface height for that column.
     * The difficulty tiers add up, so tier 3 gets the horse, the swordsman, the cart and the
     * archer.
     */
    private static void spawnCaravanScene(class_3218 world, VillagePersistentState.VillageRecord village, VillageBridgeQuestState.QuestRecord quest) {
        class_2338 target = new class_2338(quest.targetX(), quest.targetY(), quest.targetZ());
        class_2338 ground = target.method_33096(PatchTerrainHelper.findStableSurfaceY(world, target.method_10263(), target.method_10260()));
        class_2680 plank = class_2246.field_10161.method_9564();
        // Lays a row of five planks along x, from -2 to +2 around the ground position.
        for (int offset = -2; offset <= 2; offset++) {
            world.method_8501(ground.method_10069(offset, 0, 0), plank);
        }
        dropSceneLoot(world, ground, quest);
        // The crate goes one block above the ground center. It is only set up and filled when the
        // placed block actually has a PortableCrateBlockEntity.
        class_2338 cratePos = ground.method_10084();
        world.method_8501(cratePos, PatchBlocks.CARAVAN_CRATE_IVILLAGER.method_9564());
        class_2586 blockEntity = world.method_8321(cratePos);
        if (blockEntity instanceof PortableCrateBlockEntity crate) {
            // Ties the crate to this contract, which lets canComplete and consumeDelivery find it
            // later in the player's inventory.
            crate.configureQuest(quest.contractId(), quest.villageId(), "caravan", false);
            crate.fill(List.of(
                    new class_1799(class_2246.field_10336, 6),
                    new class_1799(class_2246.field_10161, 12),
                    new class_1799(class_1802.field_8229, 4),
                    PatchItemDataHelper.createAuthoritySupportItem("registre_convoi_ivillager")
            ));
        }
        if (quest.difficultyTier() >= 2) {
            class_1498 horse = class_1299.field_6139.method_5883(world, class_3730.field_16467);
            if (horse != null) {
                horse.method_60949(Mc26Compat.blockPosCenter(ground.method_10069(2, 1, 2)), world.method_8409().method_43057() * 360.0F, 0.0F);
                horse.method_6766(true);
                world.method_8649(horse);
            }
            spawnDyingGuard(world, ground.method_10069(-2, 1, 1), true);
        }
        if (quest.difficultyTier() >= 3) {
            class_1694 cart = class_1299.field_6126.method_5883(world, class_3730.field_16467);
            if (cart != null) {
                cart.method_5808(ground.method_10263() + 0.5D, ground.method_10264() + 1.0D, ground.method_10260() - 1.5D, world.method_8409().method_43057() * 360.0F, 0.0F);
                cart.method_5665(class_2561.method_43471("block.invillagers.caisse_caravane_ivillager"));
                world.method_8649(cart);
            }
            spawnDyingGuard(world, ground.method_10069(2, 1, -1), false);
        }
    }

    /**
     * Drops five stacks in a 3-wide grid one block above the center: index 0 lands at (-1,-1),
     * index 2 at (1,-1) and index 4 at (0,0) in x,z. The counts in the first three stacks each add
     * a random amount to a fixed base.
     */
    private static void dropSceneLoot(class_3218 world, class_2338 center, VillageBridgeQuestState.QuestRecord quest) {
        List<class_1799> drops = List.of(
                new class_1799(class_1802.field_8229, 2 + world.method_8409().method_43048(3)),
                new class_1799(class_1802.field_8810, 3 + world.method_8409().method_43048(4)),
                new class_1799(class_1802.field_8107, 4 + world.method_8409().method_43048(5)),
                new class_1799(PatchItems.NOTE_CONTRAT_IVILLAGER),
                new class_1799(PatchItems.REGISTRE_CONVOI_IVILLAGER)
        );
        int index = 0;
        for (class_1799 stack : drops) {
            class_2338 dropPos = center.method_10069(index % 3 - 1, 1, index / 3 - 1);
            class_2248.method_9577(world, dropPos, stack);
            index++;
        }
        // The chief seal is an extra drop. It is only possible at reward tier 3 or higher, and
        // only when the random float is below 0.35.
        if (quest.rewardTier() >= 3 && world.method_8409().method_43057() < 0.35F) {
            class_2248.method_9577(world, center.method_10069(1, 1, 1), new class_1799(PatchItems.SCEAU_CHEF_IVILLAGER));
        }
    }

    /**
     * Spawns a guard at the block center with a random facing and health set to 2. It then applies
     * 10 damage after adding the guard to the world, so the hit lands on an entity that is already
     * in the world.
     */
    private static void spawnDyingGuard(class_3218 world, class_2338 pos, boolean swordsman) {
        if (swordsman) {
            VillageGuardSwordsmanEntity guard = ModEntities.VILLAGE_GUARD_SWORDSMAN.method_5883(world, class_3730.field_16467);
            if (guard != null) {
                guard.method_60949(Mc26Compat.blockPosCenter(pos), world.method_8409().method_43057() * 360.0F, 0.0F);
                guard.method_5971();
                guard.method_6033(2.0F);
                world.method_8649(guard);
                guard.method_64397(world, world.method_48963().method_48830(), 10.0F);
            }
            return;
        }
        VillageGuardArcherEntity guard = ModEntities.VILLAGE_GUARD_ARCHER.method_5883(world, class_3730.field_16467);
        if (guard != null) {
            guard.method_60949(Mc26Compat.blockPosCenter(pos), world.method_8409().method_43057() * 360.0F, 0.0F);
            guard.method_5971();
            guard.method_6033(2.0F);
            world.method_8649(guard);
            guard.method_64397(world, world.method_48963().method_48830(), 10.0F);
        }
    }

    /**
     * Empty stacks are ignored. Copies are inserted, and if the inventory refuses the copy,
     * another copy is dropped at the player.
     */
    private static void giveOrDrop(class_3222 player, class_1799 stack) {
        if (stack.method_7960()) {
            return;
        }
        if (!player.method_7270(stack.method_7972())) {
            player.method_7328(stack.method_7972(), false);
        }
    }
}
