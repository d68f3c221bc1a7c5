/*
 * Tracks each player's standing with nearby villages and turns combat and interaction events into
 * reputation changes. initialize registers three Fabric callbacks: hitting or killing a
 * village-friendly entity lowers standing, and killing a threat raises it. Right-clicking a trader
 * can run a barter, accept a sneaking resource delivery, refuse trade, or show status and grant
 * Hero of the Village. Raw scores live in VillageReputationState, while getReputation layers
 * grace, the invillager-style bias and Reputation0314.welcome over them, and the faction
 * predicates compare that adjusted reading against fixed thresholds. Every adjustment re-averages
 * the village's raw scores into its VillagePersistentState record.
 */
package fr.pelrinia.invillagers.patch;

import fr.pelrinia.invillagers.entity.InVillagerEntity;

import java.util.Optional;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.event.v1.ServerEntityCombatEvents;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.Ravager;
import net.minecraft.world.entity.monster.illager.Evoker;
import net.minecraft.world.entity.monster.illager.Illusioner;
import net.minecraft.world.entity.monster.illager.Pillager;
import net.minecraft.world.entity.monster.illager.Vindicator;
import net.minecraft.world.entity.raid.Raider;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

final class VillageReputationSystem {
    /**
     * Measured in blocks; findVillage compares squared distance against 64 * 64 = 4096, so a
     * position exactly 64 blocks from a center still counts as inside.
     */
    private static final int VILLAGE_RADIUS = 64;
    private static final int HOSTILE_KILL_REPUTATION = 3;
    private static final int FRIENDLY_HIT_REPUTATION = -6;
    private static final int FRIENDLY_KILL_REPUTATION = -18;
    private static final int DELIVERY_REPUTATION = 4;
    /**
     * Subtracted from the stored score of invillager-style villages before welcome runs, so a
     * newcomer with stored 0 reads as -45, already at or below the hostile threshold.
     */
    private static final int INVILLAGER_REPUTATION_BIAS = -45;
    /**
     * Thresholds split adjusted readings into bands: hostile at -35 or below, wary strictly
     * between -35 and -15, accepted from 10 to 24, allied from 25 up; -15 through 9 matches none.
     */
    private static final int INVILLAGER_HOSTILE_THRESHOLD = -35;
    private static final int INVILLAGER_WARY_THRESHOLD = -15;
    private static final int INVILLAGER_ACCEPTED_THRESHOLD = 10;
    private static final int INVILLAGER_ALLIED_THRESHOLD = 25;

    /**
     * Plain static flag, so every call after the first returns without registering the callbacks
     * again.
     */
    private static boolean initialized;

    private VillageReputationSystem() {
    }

    static void initialize() {
        if (initialized) {
            return;
        }
        initialized = true;

        AttackEntityCallback.EVENT.register((player, world, hand, entity, hitResult) -> {
            // Client-side calls and non-server players pass straight through with no reputation
            // change.
            if (!(world instanceof ServerLevel serverWorld) || !(player instanceof ServerPlayer serverPlayer)) {
                return InteractionResult.PASS;
            }

            // The village is chosen by the struck entity's position, not the player's.
            Optional<VillagePersistentState.VillageRecord> village = findVillage(serverWorld, entity.blockPosition());
            if (village.isEmpty()) {
                return InteractionResult.PASS;
            }

            if (isVillageFriendly(entity, village.get())) {
                adjustReputation(serverWorld, village.get(), serverPlayer, FRIENDLY_HIT_REPUTATION, "message.invillagers.reputation_lost");
            }
            // Always PASS, so the attack itself proceeds; the -6 penalty applies on every hit, not
            // only on the first one.
            return InteractionResult.PASS;
        });

        UseEntityCallback.EVENT.register((player, world, hand, entity, hitResult) -> {
            if (!(world instanceof ServerLevel serverWorld) || !(player instanceof ServerPlayer serverPlayer)) {
                return InteractionResult.PASS;
            }

            // Trade interactions resolve the village through Reputation0314.merchantVillage from
            // the entity rather than through findVillage.
            Optional<VillagePersistentState.VillageRecord> village = Reputation0314.merchantVillage(serverWorld, entity);
            if (village.isEmpty()) {
                return InteractionResult.PASS;
            }

            if (entity instanceof InVillagerEntity inVillager) {
                // Bartering runs first for InVillagerEntity; any non-PASS result ends handling, so
                // no delivery, refusal or bonus happens on that click.
                InteractionResult barter = InVillagerTradeSystem.tryTrade(serverWorld, serverPlayer, hand, inVillager, village.get());
                if (barter != InteractionResult.PASS) {
                    return barter;
                }
            }

            if (!isVillageTrader(entity)) {
                return InteractionResult.PASS;
            }

            ItemStack stack = player.getItemInHand(hand);
            // Deliveries need sneaking; if the held stack matches no package, handling falls
            // through to the normal trade checks.
            if (player.isShiftKeyDown() && tryDeliverResources(serverWorld, serverPlayer, village.get(), stack)) {
                return InteractionResult.SUCCESS;
            }

            int reputation = getReputation(serverWorld, village.get().villageId(), serverPlayer.getUUID());
            // Compares the adjusted reading, so in an invillager-style village a stored score of
            // 10 reads as -35 and the trade is refused.
            if (reputation <= INVILLAGER_HOSTILE_THRESHOLD) {
                serverPlayer.sendSystemMessage(Component.translatable("message.invillagers.trade_refused"), true);
                return InteractionResult.FAIL;
            }

            // The status message appears only with an empty hand, so clicking while holding an
            // item stays quiet.
            if (stack.isEmpty()) {
                serverPlayer.sendSystemMessage(Component.translatable(
                    "message.invillagers.reputation_status",
                    reputationLabel(reputation),
                    reputation
                ), true);
            }
            // Returns PASS afterwards so vanilla trading still opens with the effect already
            // applied.
            applyTradeBonus(serverPlayer, reputation);
            return InteractionResult.PASS;
        });

        ServerEntityCombatEvents.AFTER_KILLED_OTHER_ENTITY.register((world, attacker, killed, damageSource) -> {
            if (!(attacker instanceof ServerPlayer player) || !(world instanceof ServerLevel serverWorld)) {
                return;
            }

            Optional<VillagePersistentState.VillageRecord> village = findVillage(serverWorld, killed.blockPosition());
            if (village.isEmpty()) {
                return;
            }

            // Friendly is tested first, so an entity matching both checks only costs reputation.
            if (isVillageFriendly(killed, village.get())) {
                adjustReputation(serverWorld, village.get(), player, FRIENDLY_KILL_REPUTATION, "message.invillagers.reputation_lost");
            } else if (isVillageThreat(killed, village.get())) {
                adjustReputation(serverWorld, village.get(), player, HOSTILE_KILL_REPUTATION, "message.invillagers.reputation_gained");
            }
        });
    }

    /**
     * Four branches feed welcome: an unknown village uses the stored value, grace clamps it to at
     * least 0 and skips the bias, and invillager-style villages subtract 45. Example: stored -20
     * becomes 0 with grace, or -65 without it in an invillager-style village.
     */
    static int getReputation(ServerLevel world, UUID villageId, UUID playerId) {
        int stored = VillageReputationState.get(world).get(villageId, playerId);
        VillagePersistentState.VillageRecord village = VillagePersistentState.get(world).findById(villageId).orElse(null);
        if (village == null) {
            return Reputation0314.welcome(stored, world, villageId);
        }
        if (VillageBridgeQuestSystem.hasGrace(world, villageId, playerId)) {
            return Reputation0314.welcome(Math.max(stored, 0), world, villageId);
        }
        if (village.invillagerStyle()) {
            return Reputation0314.welcome(stored + INVILLAGER_REPUTATION_BIAS, world, villageId);
        }
        return Reputation0314.welcome(stored, world, villageId);
    }

    /**
     * Averages raw stored scores, so neither grace, the bias nor welcome affects village standing.
     */
    static int getVillageStanding(ServerLevel world, UUID villageId) {
        return VillageReputationState.get(world).average(villageId);
    }

    static boolean isPlayerHostileToInvillagerFaction(ServerLevel world, UUID villageId, UUID playerId) {
        // Also requires the player to have no grace, even when the adjusted reading is low enough.
        return getReputation(world, villageId, playerId) <= INVILLAGER_HOSTILE_THRESHOLD && !VillageBridgeQuestSystem.hasGrace(world, villageId, playerId);
    }

    static boolean isPlayerWaryToInvillagerFaction(ServerLevel world, UUID villageId, UUID playerId) {
        int reputation = getReputation(world, villageId, playerId);
        return reputation < INVILLAGER_WARY_THRESHOLD
            && reputation > INVILLAGER_HOSTILE_THRESHOLD
            && !VillageBridgeQuestSystem.hasGrace(world, villageId, playerId);
    }

    static boolean isPlayerAcceptedByInvillagerFaction(ServerLevel world, UUID villageId, UUID playerId) {
        int reputation = getReputation(world, villageId, playerId);
        // The upper bound keeps accepted and allied exclusive, so at most one of these two is true
        // for a given reading.
        return reputation >= INVILLAGER_ACCEPTED_THRESHOLD && reputation < INVILLAGER_ALLIED_THRESHOLD;
    }

    static boolean isPlayerAlliedWithInvillagerFaction(ServerLevel world, UUID villageId, UUID playerId) {
        return getReputation(world, villageId, playerId) >= INVILLAGER_ALLIED_THRESHOLD;
    }

    /**
     * Keeps records whose center lies within the radius and returns the nearest; empty when no
     * center is within 64 blocks.
     */
    static Optional<VillagePersistentState.VillageRecord> findVillage(ServerLevel world, BlockPos pos) {
        return VillagePersistentState.get(world).villages().stream()
            .filter(record -> record.center().distSqr(pos) <= VILLAGE_RADIUS * VILLAGE_RADIUS)
            .min((a, b) -> Double.compare(a.center().distSqr(pos), b.center().distSqr(pos)));
    }

    static int adjustReputation(ServerLevel world, VillagePersistentState.VillageRecord village, ServerPlayer player, int delta, String messageKey) {
        // InVillager-style villages only grant half of any reputation gain (at least 1).
        int adjustedDelta = village.invillagerStyle() && delta > 0 ? Math.max(1, delta / 2) : delta;
        // The returned value is the raw stored total, not the adjusted reading that getReputation
        // would give.
        int value = VillageReputationState.get(world).add(village.villageId(), player.getUUID(), adjustedDelta);
        // Runs after every change so the record's cached reputation follows the new average.
        syncVillageStanding(world, village.villageId());
        if (messageKey != null) {
            // Shows the halved delta together with the adjusted reading, which can differ from the
            // raw value returned.
            player.sendSystemMessage(Component.translatable(messageKey, adjustedDelta, getReputation(world, village.villageId(), player.getUUID())), true);
        }
        return value;
    }

    static void syncVillageStanding(ServerLevel world, UUID villageId) {
        VillagePersistentState persistentState = VillagePersistentState.get(world);
        // Does nothing when the id has no record; otherwise replaces the record with one carrying
        // the new average.
        persistentState.findById(villageId).ifPresent(record -> persistentState.update(record.withReputation(getVillageStanding(world, villageId))));
    }

    private static boolean tryDeliverResources(ServerLevel world, ServerPlayer player, VillagePersistentState.VillageRecord village, ItemStack stack) {
        // The whole stack count is offered; null means the item is not accepted or the stack is
        // too small.
        DeliveryPackage delivery = DeliveryPackage.from(stack.getItem(), stack.getCount());
        if (delivery == null) {
            return false;
        }

        // Only the package size is taken, e.g. 20 bread shrinks the stack by 8 and leaves 12.
        int removed = delivery.consume();
        stack.shrink(removed);

        VillagePersistentState persistentState = VillagePersistentState.get(world);
        // Security and morale are capped at 100, reserves at 180, and threat is floored at 0;
        // every other simulation field is carried over unchanged.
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

        // Base gain 4 plus the package bonus; iron ingots give 6, halved to 3 in invillager-style
        // villages.
        int reputation = adjustReputation(world, village, player, DELIVERY_REPUTATION + delivery.reputationBonus(), "message.invillagers.reputation_gained");
        // The reputation shown here is the raw stored total returned by adjustReputation, not the
        // adjusted reading.
        player.sendSystemMessage(Component.translatable("message.invillagers.delivery_complete", removed, delivery.label(), reputation), true);
        return true;
    }

    private static void applyTradeBonus(ServerPlayer player, int reputation) {
        // No effect is applied at zero or below.
        if (reputation <= 0) {
            return;
        }

        // Amplifier is 0 for 1 to 29, 1 for 30 to 59 and 2 from 60; the 120-tick duration lasts
        // six seconds at 20 ticks per second, and the game uses this effect to discount villager
        // trades.
        int amplifier = reputation >= 60 ? 2 : reputation >= 30 ? 1 : 0;
        player.addEffect(new MobEffectInstance(MobEffects.HERO_OF_THE_VILLAGE, 120, amplifier, false, true, true));
    }

    private static boolean isVillageTrader(Entity entity) {
        return Reputation0314.trader(entity);
    }

    private static boolean isVillageFriendly(Entity entity, VillagePersistentState.VillageRecord record) {
        return Reputation0314.friendly(entity, record);
    }

    private static boolean isVillageThreat(Entity entity, VillagePersistentState.VillageRecord village) {
        // In invillager-style villages illager kinds pass false to Reputation0314.threat, while
        // elsewhere raiders pass true.
        if (village.invillagerStyle() && isAssociatedIllager(entity)) {
            return Reputation0314.threat(false, entity, village);
        }
        if (entity instanceof Raider) {
            return Reputation0314.threat(true, entity, village);
        }
        // The Monster flag excludes zombie horses before being handed to Reputation0314.threat.
        return Reputation0314.threat(entity instanceof Monster hostile && hostile.getType() != EntityTypes.ZOMBIE_HORSE, entity, village);
    }

    /**
     * Order matters: 60 is checked before 25, and -40 before -15, so -50 is outcast rather than
     * distrusted; -14 through 24 is neutral.
     */
    private static Component reputationLabel(int reputation) {
        if (reputation >= 60) {
            return Component.translatable("message.invillagers.reputation_honored");
        }
        if (reputation >= 25) {
            return Component.translatable("message.invillagers.reputation_trusted");
        }
        if (reputation <= -40) {
            return Component.translatable("message.invillagers.reputation_outcast");
        }
        if (reputation <= INVILLAGER_WARY_THRESHOLD) {
            return Component.translatable("message.invillagers.reputation_distrusted");
        }
        return Component.translatable("message.invillagers.reputation_neutral");
    }

    private static boolean isAssociatedIllager(Entity entity) {
        // Matches raider types or anything IvillagerFamilySystem.isIllagerBranch accepts.
        return entity instanceof Raider
            || entity instanceof Pillager
            || entity instanceof Vindicator
            || entity instanceof Evoker
            || entity instanceof Illusioner
            || entity instanceof Ravager
            || IvillagerFamilySystem.isIllagerBranch(entity);
    }

    /**
     * consume is how many items a delivery removes; the other numbers feed the village simulation,
     * the economy ledger and the reputation gain.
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
        Component label
    ) {
        /**
         * The first matching rule wins, and each needs a minimum count, e.g. 15 wheat returns null
         * while 16 yields a package of 16.
         */
        static DeliveryPackage from(Item item, int available) {
            if (item == Items.BREAD && available >= 8) {
                return new DeliveryPackage(8, 10, 0, 4, 0, 1, 0, 0, 8, 0, 0, 0, Component.translatable("item.minecraft.bread"));
            }
            if (item == Items.WHEAT && available >= 16) {
                return new DeliveryPackage(16, 8, 0, 3, 0, 0, 0, 0, 10, 0, 0, 0, Component.translatable("item.minecraft.wheat"));
            }
            // Three log kinds share one package and use the item's own name as the label.
            if (item == Items.OAK_LOG || item == Items.SPRUCE_LOG || item == Items.DARK_OAK_LOG) {
                if (available >= 12) {
                    return new DeliveryPackage(12, 9, 1, 2, 0, 1, 12, 0, 0, 0, 0, 2, Component.translatable(item.getDescriptionId()));
                }
            }
            if (item == Items.COBBLESTONE || item == Items.STONE_BRICKS) {
                if (available >= 16) {
                    return new DeliveryPackage(16, 6, 4, 1, 0, 1, 0, 16, 0, 0, 4, 0, Component.translatable(item.getDescriptionId()));
                }
            }
            if (item == Items.IRON_INGOT) {
                if (available >= 6) {
                    return new DeliveryPackage(6, 6, 5, 1, 2, 2, 0, 0, 0, 6, 3, 2, Component.translatable("item.minecraft.iron_ingot"));
                }
            }
            // Any other item, or too few of an accepted one, is not a delivery.
            return null;
        }
    }
}
