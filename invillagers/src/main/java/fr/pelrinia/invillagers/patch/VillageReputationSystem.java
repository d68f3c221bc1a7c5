/*
 * Tracks each player's standing with each village and reacts to what players do near villages.
 * `initialize` registers three handlers. Attacking a village-friendly entity costs reputation.
 * Using a trader may run an InVillager trade or a resource delivery, or refuse the player, show
 * their status and apply a bonus. Kills inside a village raise or lower standing. Every change
 * goes through `adjustReputation`, which writes to `VillageReputationState` and then copies the
 * village average into the `VillagePersistentState` record. `getReputation` layers grace and the
 * invillager-style bias over the stored value, and the faction predicates sort that effective
 * value against fixed thresholds.
 */
package fr.pelrinia.invillagers.patch;

import fr.pelrinia.invillagers.entity.AbstractVillageGuardEntity;
import fr.pelrinia.invillagers.entity.InVillagerEntity;
import fr.pelrinia.invillagers.entity.PillagerGuardEntity;
import fr.pelrinia.invillagers.entity.VillageChiefEntity;
import fr.pelrinia.invillagers.registry.ModProfessions;

import java.util.Optional;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.event.v1.ServerEntityCombatEvents;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.minecraft.class_1269;
import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1439;
import net.minecraft.class_1564;
import net.minecraft.class_1581;
import net.minecraft.class_1584;
import net.minecraft.class_1588;
import net.minecraft.class_1604;
import net.minecraft.class_1632;
import net.minecraft.class_1646;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3763;
import net.minecraft.class_6880;

final class VillageReputationSystem {
    /**
     * `findVillage` compares this against squared center distances, so the real bound is 64 * 64 =
     * 4096 on the `method_10262` result.
     */
    private static final int VILLAGE_RADIUS = 64;
    private static final int HOSTILE_KILL_REPUTATION = 3;
    private static final int FRIENDLY_HIT_REPUTATION = -6;
    private static final int FRIENDLY_KILL_REPUTATION = -18;
    private static final int DELIVERY_REPUTATION = 4;
    /**
     * The bias is added on every read and never stored. In an invillager-style village a stored 0
     * reads as -45, which is hostile. A stored 10 reads as -35 and is still hostile, while a
     * stored 11 reads as -34 and is only wary.
     */
    private static final int INVILLAGER_REPUTATION_BIAS = -45;
    private static final int INVILLAGER_HOSTILE_THRESHOLD = -35;
    private static final int INVILLAGER_WARY_THRESHOLD = -15;
    private static final int INVILLAGER_ACCEPTED_THRESHOLD = 10;
    private static final int INVILLAGER_ALLIED_THRESHOLD = 25;
    /**
     * Guards against registering the handlers twice, which would apply every reputation change
     * twice per event.
     */
    private static boolean initialized;

    private VillageReputationSystem() {
    }

    static void initialize() {
        if (initialized) {
            return;
        }
        initialized = true;

        // Every path returns `class_1269.field_5811`, so the penalty is recorded without changing
        // the handler's result.
        AttackEntityCallback.EVENT.register((player, world, hand, entity, hitResult) -> {
            if (!(world instanceof class_3218 serverWorld) || !(player instanceof class_3222 serverPlayer)) {
                return class_1269.field_5811;
            }
            // The village is found from the struck entity's position, not the player's.
            Optional<VillagePersistentState.VillageRecord> village = findVillage(serverWorld, entity.method_24515());
            if (village.isEmpty() || !isVillageFriendly(entity, village.get())) {
                return class_1269.field_5811;
            }
            adjustReputation(serverWorld, village.get(), serverPlayer, FRIENDLY_HIT_REPUTATION, "message.invillagers.reputation_lost");
            return class_1269.field_5811;
        });

        // Steps run in a fixed order: InVillager trade, the trader filter, delivery when
        // `method_5715` holds, refusal at hostile standing, then the status message and trade
        // bonus.
        UseEntityCallback.EVENT.register((player, world, hand, entity, hitResult) -> {
            if (!(world instanceof class_3218 serverWorld) || !(player instanceof class_3222 serverPlayer)) {
                return class_1269.field_5811;
            }
            Optional<VillagePersistentState.VillageRecord> village = findVillage(serverWorld, entity.method_24515());
            if (village.isEmpty()) {
                return class_1269.field_5811;
            }

            if (entity instanceof InVillagerEntity inVillager) {
                class_1269 invillagerTrade = InVillagerTradeSystem.tryTrade(serverWorld, serverPlayer, hand, inVillager, village.get());
                // Any trade result other than `field_5811` ends the handler, so a trade takes
                // precedence over delivery and the reputation checks.
                if (invillagerTrade != class_1269.field_5811) {
                    return invillagerTrade;
                }
            }

            if (!isVillageTrader(entity)) {
                return class_1269.field_5811;
            }

            class_1799 stack = player.method_5998(hand);
            if (player.method_5715()) {
                // If the held stack forms no delivery package, control falls through to the normal
                // reputation path below.
                if (tryDeliverResources(serverWorld, serverPlayer, village.get(), stack)) {
                    return class_1269.field_5812;
                }
            }

            int reputation = getReputation(serverWorld, village.get().villageId(), serverPlayer.method_5667());
            // The check uses the effective reputation, so grace (floor 0) always passes it and the
            // bias can push invillager-style villages below it.
            if (reputation <= INVILLAGER_HOSTILE_THRESHOLD) {
                serverPlayer.method_43502(class_2561.method_43471("message.invillagers.trade_refused"), true);
                return class_1269.field_5814;
            }

            if (stack.method_7960()) {
                serverPlayer.method_43502(class_2561.method_43469("message.invillagers.reputation_status", reputationLabel(reputation), reputation), true);
            }
            // Reached on every use that is not refused, whether or not the status message was
            // shown.
            applyTradeBonus(serverPlayer, reputation);
            return class_1269.field_5811;
        });

        // Friendly is tested before threat. An associated illager killed in an invillager-style
        // village therefore costs 18 instead of earning 3.
        ServerEntityCombatEvents.AFTER_KILLED_OTHER_ENTITY.register((world, attacker, killed, damageSource) -> {
            if (!(attacker instanceof class_3222 player) || !(world instanceof class_3218 serverWorld)) {
                return;
            }
            Optional<VillagePersistentState.VillageRecord> village = findVillage(serverWorld, killed.method_24515());
            if (village.isEmpty()) {
                return;
            }

            if (isVillageFriendly(killed, village.get())) {
                adjustReputation(serverWorld, village.get(), player, FRIENDLY_KILL_REPUTATION, "message.invillagers.reputation_lost");
            } else if (isVillageThreat(killed, village.get())) {
                adjustReputation(serverWorld, village.get(), player, HOSTILE_KILL_REPUTATION, "message.invillagers.reputation_gained");
            }
        });
    }

    /**
     * Grace replaces any negative stored value with 0 and skips the bias. For a stored -20: with
     * grace it reads 0, and without grace in an invillager-style village it reads -65. If the
     * village record is missing, the raw stored value is returned.
     */
    static int getReputation(class_3218 world, UUID villageId, UUID playerId) {
        int stored = VillageReputationState.get(world).get(villageId, playerId);
        VillagePersistentState.VillageRecord village = VillagePersistentState.get(world).findById(villageId).orElse(null);
        if (village == null) {
            return stored;
        }
        if (VillageBridgeQuestSystem.hasGrace(world, villageId, playerId)) {
            return Math.max(stored, 0);
        }
        if (village.invillagerStyle()) {
            return stored + INVILLAGER_REPUTATION_BIAS;
        }
        return stored;
    }

    /**
     * Averages the stored values only, so neither grace nor the invillager bias affects the
     * village standing.
     */
    static int getVillageStanding(class_3218 world, UUID villageId) {
        return VillageReputationState.get(world).average(villageId);
    }

    /**
     * The four predicates split effective reputation into hostile (-35 or lower), wary (-34 to
     * -16), accepted (10 to 24) and allied (25 or higher). Values from -15 to 9 match none of
     * them.
     */
    static boolean isPlayerHostileToInvillagerFaction(class_3218 world, UUID villageId, UUID playerId) {
        return getReputation(world, villageId, playerId) <= INVILLAGER_HOSTILE_THRESHOLD
            && !VillageBridgeQuestSystem.hasGrace(world, villageId, playerId);
    }

    static boolean isPlayerWaryToInvillagerFaction(class_3218 world, UUID villageId, UUID playerId) {
        int reputation = getReputation(world, villageId, playerId);
        return reputation < INVILLAGER_WARY_THRESHOLD
            && reputation > INVILLAGER_HOSTILE_THRESHOLD
            && !VillageBridgeQuestSystem.hasGrace(world, villageId, playerId);
    }

    static boolean isPlayerAcceptedByInvillagerFaction(class_3218 world, UUID villageId, UUID playerId) {
        int reputation = getReputation(world, villageId, playerId);
        return reputation >= INVILLAGER_ACCEPTED_THRESHOLD && reputation < INVILLAGER_ALLIED_THRESHOLD;
    }

    static boolean isPlayerAlliedWithInvillagerFaction(class_3218 world, UUID villageId, UUID playerId) {
        return getReputation(world, villageId, playerId) >= INVILLAGER_ALLIED_THRESHOLD;
    }

    /**
     * Keeps the centers within the radius and picks the nearest by squared distance. The result is
     * empty when no center is close enough.
     */
    static Optional<VillagePersistentState.VillageRecord> findVillage(class_3218 world, class_2338 pos) {
        return VillagePersistentState.get(world).villages().stream()
            .filter(record -> record.center().method_10262(pos) <= VILLAGE_RADIUS * VILLAGE_RADIUS)
            .min(java.util.Comparator.comparingDouble(record -> record.center().method_10262(pos)));
    }

    /**
     * Returns the raw stored total from `add`, while the message shows the effective value from
     * `getReputation`. In invillager-style villages these differ by the bias.
     */
    static int adjustReputation(class_3218 world, VillagePersistentState.VillageRecord village, class_3222 player, int delta, String messageKey) {
        // InVillager-style villages only grant half of any positive change
        int adjustedDelta = village.invillagerStyle() && delta > 0 ? Math.max(1, delta / 2) : delta;
        int value = VillageReputationState.get(world).add(village.villageId(), player.method_5667(), adjustedDelta);
        syncVillageStanding(world, village.villageId());
        // A null key applies the change silently.
        if (messageKey != null) {
            player.method_43502(class_2561.method_43469(messageKey, adjustedDelta, getReputation(world, village.villageId(), player.method_5667())), true);
        }
        return value;
    }

    /**
     * Does nothing if the village record is gone. Otherwise it re-reads the record by id so the
     * reputation is written onto its latest state.
     */
    static void syncVillageStanding(class_3218 world, UUID villageId) {
        VillagePersistentState persistentState = VillagePersistentState.get(world);
        persistentState.findById(villageId).ifPresent(record -> persistentState.update(record.withReputation(getVillageStanding(world, villageId))));
    }

    /**
     * Only one package's worth is taken from the stack. With 20 bread, 8 are removed and 12 stay
     * in hand.
     */
    private static boolean tryDeliverResources(class_3218 world, class_3222 player, VillagePersistentState.VillageRecord village, class_1799 stack) {
        DeliveryPackage delivery = DeliveryPackage.from(stack.method_7909(), stack.method_7947());
        if (delivery == null) {
            return false;
        }

        int removed = delivery.consume();
        stack.method_7934(removed);
        VillagePersistentState persistentState = VillagePersistentState.get(world);
        // Security and morale cap at 100, reserves at 180, and threat has a floor of 0. This write
        // happens before `adjustReputation`, whose sync re-reads the record by id and sets the new
        // standing on top of it.
        persistentState.update(village.withSimulation(
            village.level(),
            village.stage(),
            Math.min(100, village.security() + delivery.securityBonus()),
            Math.min(100, village.morale() + delivery.moraleBonus()),
            Math.min(180, village.reserves() + delivery.reserveBonus()),
            Math.max(0, village.threat() - delivery.threatReduction()),
            village.activeProject(),
            village.activeEvent(),
            village.lastSimulatedAt(),
            village.nextSupplyTick()
        ));
        VillageEconomyState.get(world).adjust(
            village.villageId(),
            delivery.woodBonus(),
            delivery.stoneBonus(),
            delivery.foodBonus(),
            delivery.ironBonus(),
            delivery.defenseGearBonus(),
            delivery.toolsBonus()
        );
        // The base gain of 4 plus the package bonus is halved in invillager-style villages. `rep`
        // is the stored total, not the effective value.
        int rep = adjustReputation(world, village, player, DELIVERY_REPUTATION + delivery.reputationBonus(), "message.invillagers.reputation_gained");
        player.method_43502(class_2561.method_43469("message.invillagers.delivery_complete", removed, delivery.label(), rep), true);
        return true;
    }

    private static void applyTradeBonus(class_3222 player, int reputation) {
        // A zero or negative reputation gives no effect at all.
        if (reputation <= 0) {
            return;
        }
        // Reputation 1–29 gives amplifier 0, 30–59 gives 1, and 60 or more gives 2.
        int amplifier = reputation >= 60 ? 2 : reputation >= 30 ? 1 : 0;
        player.method_6092(new class_1293(class_1294.field_18980, 120, amplifier, false, true, true));
    }

    /**
     * Traders are `VillageChiefEntity` instances, or `class_1646` entities whose profession
     * matches one of three mod keys.
     */
    private static boolean isVillageTrader(class_1297 entity) {
        if (entity instanceof VillageChiefEntity) {
            return true;
        }
        if (!(entity instanceof class_1646 villager)) {
            return false;
        }
        class_6880 profession = villager.method_7231().comp_3521();
        return profession.method_40225(ModProfessions.ACCOUNTANT_PROFESSION_KEY)
            || profession.method_40225(ModProfessions.BUILDER_PROFESSION_KEY)
            || profession.method_40225(ModProfessions.VILLAGE_CHIEF_PROFESSION_KEY);
    }

    /**
     * The fixed entity types count as friendly in every village. Associated illagers count only in
     * invillager-style villages.
     */
    private static boolean isVillageFriendly(class_1297 entity, VillagePersistentState.VillageRecord village) {
        if (entity instanceof VillageChiefEntity
            || entity instanceof AbstractVillageGuardEntity
            || entity instanceof class_1439
            || entity instanceof class_1646
            || entity instanceof InVillagerEntity
            || entity instanceof PillagerGuardEntity) {
            return true;
        }
        return village.invillagerStyle() && isAssociatedIllager(entity);
    }

    /**
     * Associated illagers in invillager-style villages are excluded before the general checks.
     * Otherwise they would match the `class_3763` test and earn reputation.
     */
    private static boolean isVillageThreat(class_1297 entity, VillagePersistentState.VillageRecord village) {
        if (village.invillagerStyle() && isAssociatedIllager(entity)) {
            return false;
        }
        if (entity instanceof class_3763) {
            return true;
        }
        return entity instanceof class_1588 hostile && hostile.method_5864() != class_1299.field_6048;
    }

    /**
     * These bands differ from the faction thresholds. An effective -20 shows as distrusted and -45
     * as outcast, while anything from -14 to 24 shows as neutral.
     */
    private static class_2561 reputationLabel(int reputation) {
        if (reputation >= 60) {
            return class_2561.method_43471("message.invillagers.reputation_honored");
        }
        if (reputation >= 25) {
            return class_2561.method_43471("message.invillagers.reputation_trusted");
        }
        if (reputation <= -40) {
            return class_2561.method_43471("message.invillagers.reputation_outcast");
        }
        if (reputation <= -15) {
            return class_2561.method_43471("message.invillagers.reputation_distrusted");
        }
        return class_2561.method_43471("message.invillagers.reputation_neutral");
    }

    private static boolean isAssociatedIllager(class_1297 entity) {
        return entity instanceof class_3763
            || entity instanceof class_1604
            || entity instanceof class_1632
            || entity instanceof class_1564
            || entity instanceof class_1581
            || entity instanceof class_1584
            || IvillagerFamilySystem.isIllagerBranch(entity);
    }

    /**
     * Holds the items removed and the bonuses one delivery adds to simulation, economy and
     * reputation, plus the display label.
     */
    private record DeliveryPackage(
        int consume,
        int reserveBonus,
        int securityBonus,
        int moraleBonus,
        int threatReduction,
        int reputationBonus,
        int woodBonus,
        int stoneBonus,
        int foodBonus,
        int ironBonus,
        int defenseGearBonus,
        int toolsBonus,
        class_2561 label
    ) {
        /**
         * Checks run in order and the first match wins. A stack below the minimum count returns
         * null, so nothing is consumed; for example, 5 iron ingots fall short of the 6 needed.
         */
        static DeliveryPackage from(class_1792 item, int available) {
            if (item == class_1802.field_8229 && available >= 8) {
                return new DeliveryPackage(8, 10, 0, 4, 0, 1, 0, 0, 8, 0, 0, 0, class_2561.method_43471("item.minecraft.bread"));
            }
            if (item == class_1802.field_8861 && available >= 16) {
                return new DeliveryPackage(16, 8, 0, 3, 0, 0, 0, 0, 10, 0, 0, 0, class_2561.method_43471("item.minecraft.wheat"));
            }
            if ((item == class_1802.field_8583 || item == class_1802.field_8684 || item == class_1802.field_8652) && available >= 12) {
                return new DeliveryPackage(12, 9, 1, 2, 0, 1, 12, 0, 0, 0, 0, 2, class_2561.method_43471(item.method_7876()));
            }
            if ((item == class_1802.field_20412 || item == class_1802.field_20395) && available >= 16) {
                return new DeliveryPackage(16, 6, 4, 1, 0, 1, 0, 16, 0, 0, 4, 0, class_2561.method_43471(item.method_7876()));
            }
            if (item == class_1802.field_8620 && available >= 6) {
                return new DeliveryPackage(6, 6, 5, 1, 2, 2, 0, 0, 0, 6, 3, 2, class_2561.method_43471("item.minecraft.iron_ingot"));
            }
            return null;
        }
    }
}
