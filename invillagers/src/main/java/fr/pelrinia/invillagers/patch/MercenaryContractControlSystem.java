/*
 * Ties mercenaries to a village after a contract item is used. Using any item from
 * isMercenaryContract on a server records a PendingClaim keyed by player UUID, holding the
 * player's block position and a deadline 40 method_8510 ticks ahead; a second use replaces the
 * first claim. At the end of every server world tick, processClaims looks for a village anchor
 * near that stored position. It then tags the recently spawned, unbound guards and golems around
 * the player's current position, spreads them on a grid by the anchor and drops the claim. Claims
 * that have no anchor or no mercenaries yet are retried each tick until the deadline passes.
 */
package fr.pelrinia.invillagers.patch;

import fr.pelrinia.invillagers.entity.AbstractVillageGuardEntity;
import fr.pelrinia.invillagers.entity.CompanionIronGolemEntity;
import fr.pelrinia.invillagers.entity.DiamondGolemEntity;
import fr.pelrinia.invillagers.entity.InVillagerEntity;
import fr.pelrinia.invillagers.entity.PillagerGuardEntity;
import fr.pelrinia.invillagers.registry.ModItems;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.minecraft.class_1269;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1314;
import net.minecraft.class_1584;
import net.minecraft.class_1632;
import net.minecraft.class_1646;
import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

final class MercenaryContractControlSystem {
    private static final int SEARCH_RADIUS = 160;
    private static final int CLAIM_RADIUS = 18;
    /**
     * Counted against world.method_8510(): a claim made at 1000 is last tried at 1040 and removed
     * at 1041.
     */
    private static final long CLAIM_WINDOW = 40L;
    /**
     * Tagged entities fail the findFreshMercenaries filter, so each entity is claimed at most
     * once.
     */
    private static final String VILLAGE_BOUND_TAG = "invillagers.village_bound";
    /**
     * Static and shared across all worlds, with at most one pending claim per player UUID.
     */
    private static final Map<UUID, PendingClaim> PENDING_CLAIMS = new HashMap<>();

    private MercenaryContractControlSystem() {
    }

    static void initialize() {
        UseItemCallback.EVENT.register((player, world, hand) -> {
            if (!(world instanceof class_3218 serverWorld) || !(player instanceof class_3222 serverPlayer)) {
                return class_1269.field_5811;
            }
            class_1792 item = player.method_5998(hand).method_7909();
            if (!isMercenaryContract(item)) {
                return class_1269.field_5811;
            }
            // The origin is where the contract was used, but mercenaries are later searched for
            // around wherever the player stands on that tick.
            PENDING_CLAIMS.put(serverPlayer.method_5667(), new PendingClaim(serverPlayer.method_24515(), serverWorld.method_8510() + CLAIM_WINDOW));
            // Every branch returns class_1269.field_5811, the same value given for unrelated
            // items.
            return class_1269.field_5811;
        });

        ServerTickEvents.END_WORLD_TICK.register(world -> {
            if (world.method_8608()) {
                return;
            }
            processClaims(world);
        });
    }

    private static void processClaims(class_3218 world) {
        // An entry is skipped when its player is not in this world, and removed when it expires or
        // once mercenaries have been placed. Without an anchor it stays until it expires.
        PENDING_CLAIMS.entrySet().removeIf(entry -> {
            class_1657 player = world.method_18470(entry.getKey());
            if (player == null || world.method_8510() > entry.getValue().expiresAt()) {
                return world.method_8510() > entry.getValue().expiresAt();
            }
            class_2338 villageAnchor = findVillageAnchor(world, entry.getValue().origin());
            if (villageAnchor == null) {
                return world.method_8510() > entry.getValue().expiresAt();
            }
            List<class_1297> mercenaries = findFreshMercenaries(world, player.method_24515());
            for (int index = 0; index < mercenaries.size(); index++) {
                class_1297 entity = mercenaries.get(index);
                entity.method_5780(VILLAGE_BOUND_TAG);
                // Spread the claimed mercenaries on a small grid around the village anchor.
                class_2338 dutyPos = villageAnchor.method_10069((index % 4) * 2 - 3, 0, ((index / 4) % 3) * 2 - 2);
                int y = PatchTerrainHelper.findStableSurfaceY(world, dutyPos.method_10263(), dutyPos.method_10260());
                // Placed at the block centre one above the surface y from PatchTerrainHelper, with
                // a random yaw.
                entity.method_5808(dutyPos.method_10263() + 0.5, y + 1.0, dutyPos.method_10260() + 0.5, world.method_8409().method_43057() * 360.0F, 0.0F);
                if (entity instanceof class_1314 mob) {
                    // Only class_1314 entities get a method_6337 target: the anchor's block centre
                    // one block up, at 0.9.
                    mob.method_5942().method_6337(villageAnchor.method_10263() + 0.5, villageAnchor.method_10264() + 1.0, villageAnchor.method_10260() + 0.5, 0.9);
                }
            }
            // An empty result keeps the claim, so mercenaries that appear on later ticks can still
            // be bound before the deadline.
            return !mercenaries.isEmpty() || world.method_8510() > entry.getValue().expiresAt();
        });
    }

    /**
     * Runs six queries over one box with the same filter: alive, field_6012 at most 200, and not
     * yet tagged. Results are grouped by class in query order, which sets each entity's grid index
     * in processClaims.
     */
    private static List<class_1297> findFreshMercenaries(class_3218 world, class_2338 origin) {
        // The box is centred on the origin block and grown by 18 on x and z and by 12 on y.
        class_238 box = new class_238(origin).method_1009(CLAIM_RADIUS, 12.0, CLAIM_RADIUS);
        ArrayList<class_1297> entities = new ArrayList<>();
        entities.addAll(world.method_8390(AbstractVillageGuardEntity.class, box, entity -> entity.method_5805()
                && entity.field_6012 <= 200
                && !entity.method_5752().contains(VILLAGE_BOUND_TAG)));
        entities.addAll(world.method_8390(CompanionIronGolemEntity.class, box, entity -> entity.method_5805()
                && entity.field_6012 <= 200
                && !entity.method_5752().contains(VILLAGE_BOUND_TAG)));
        entities.addAll(world.method_8390(DiamondGolemEntity.class, box, entity -> entity.method_5805()
                && entity.field_6012 <= 200
                && !entity.method_5752().contains(VILLAGE_BOUND_TAG)));
        entities.addAll(world.method_8390(PillagerGuardEntity.class, box, entity -> entity.method_5805()
                && entity.field_6012 <= 200
                && !entity.method_5752().contains(VILLAGE_BOUND_TAG)));
        entities.addAll(world.method_8390(class_1632.class, box, entity -> entity.method_5805()
                && entity.field_6012 <= 200
                && !entity.method_5752().contains(VILLAGE_BOUND_TAG)));
        entities.addAll(world.method_8390(class_1584.class, box, entity -> entity.method_5805()
                && entity.field_6012 <= 200
                && !entity.method_5752().contains(VILLAGE_BOUND_TAG)));
        return entities;
    }

    private static boolean isMercenaryContract(class_1792 item) {
        return item == ModItems.LIGHT_ESCORT_CONTRACT
                || item == ModItems.MEDIUM_ESCORT_CONTRACT
                || item == ModItems.HEAVY_ESCORT_CONTRACT
                || item == ModItems.SQUAD_ESCORT_CONTRACT
                || item == ModItems.ELITE_ESCORT_CONTRACT
                || item == PatchItems.DIAMOND_LIGHT_ESCORT_CONTRACT
                || item == PatchItems.DIAMOND_MEDIUM_ESCORT_CONTRACT
                || item == PatchItems.DIAMOND_HEAVY_ESCORT_CONTRACT
                || item == PatchItems.DIAMOND_SQUAD_ESCORT_CONTRACT
                || item == PatchItems.DIAMOND_ELITE_ESCORT_CONTRACT
                || item == PatchItems.ENCHANTED_LIGHT_ESCORT_CONTRACT
                || item == PatchItems.ENCHANTED_MEDIUM_ESCORT_CONTRACT
                || item == PatchItems.ENCHANTED_HEAVY_ESCORT_CONTRACT
                || item == PatchItems.ENCHANTED_SQUAD_ESCORT_CONTRACT
                || item == PatchItems.ENCHANTED_ELITE_ESCORT_CONTRACT;
    }

    /**
     * Tries three sources in order. First comes the first field_16332 block within 48 horizontally
     * and 6 vertically. Next is the mean position of at least 4 living class_1646 that are not
     * AbstractVillageGuardEntity within 40/16/40, then of at least 4 living InVillagerEntity
     * within 48/16/48. Returns null when all three fail.
     */
    private static class_2338 findVillageAnchor(class_3218 world, class_2338 origin) {
        for (class_2338 pos : class_2338.method_25996(origin, 48, 6, 48)) {
            if (!Mc26Compat.blockStateIs(world.method_8320(pos), class_2246.field_16332)) {
                continue;
            }
            // Returned through method_10062 of the loop position rather than the loop position
            // itself.
            return pos.method_10062();
        }
        List<class_1646> villagers = world.method_8390(
                class_1646.class,
                new class_238(origin).method_1009(40.0, 16.0, 40.0),
                villager -> villager.method_5805() && !(villager instanceof AbstractVillageGuardEntity)
        );
        if (villagers.size() >= 4) {
            return average(villagers.stream().map(class_1297::method_24515).toList());
        }
        List<InVillagerEntity> inVillagers = world.method_8390(
                InVillagerEntity.class,
                new class_238(origin).method_1009(48.0, 16.0, 48.0),
                class_1309::method_5805
        );
        if (inVillagers.size() >= 4) {
            return average(inVillagers.stream().map(class_1297::method_24515).toList());
        }
        return null;
    }

    /**
     * Sums in long, divides as float and rounds each axis; x values 10, 11, 13 and 14 sum to 48
     * and give 12. The max(1, ...) keeps an empty list from dividing by zero, which yields (0, 0,
     * 0).
     */
    private static class_2338 average(List<class_2338> positions) {
        long x = 0L;
        long y = 0L;
        long z = 0L;
        for (class_2338 pos : positions) {
            x += pos.method_10263();
            y += pos.method_10264();
            z += pos.method_10260();
        }
        int size = Math.max(1, positions.size());
        return new class_2338(Math.round((float) x / size), Math.round((float) y / size), Math.round((float) z / size));
    }

    /**
     * origin is the player's block position at the moment of use, and expiresAt is the last tick
     * on which the claim is tried.
     */
    private record PendingClaim(class_2338 origin, long expiresAt) {
    }
}
