/*
 * Runs player-started raids against clusters of InVillagerEntity mobs and records defeated sites
 * per world. initialize hooks two server events: one checks each loaded entity of the three mod
 * types against the saved defeated-site list, the other advances ACTIVE_RAIDS every world tick and
 * looks for new triggers every 20 ticks. A trigger turns a player's GOOD_OMEN effect near a
 * qualifying cluster into an ActiveRaid. tickActiveRaids then spawns PillagerGuardEntity waves
 * until totalWaves is reached, and completeRaid marks the site in DefeatedSitesState, rewards the
 * initiator and rebuilds the area. Active raids live only in the static map, while defeated
 * centers go through the world's saved data.
 */
package fr.pelrinia.invillagers.patch;

import com.mojang.serialization.Codec;

import fr.pelrinia.invillagers.entity.DiamondGolemEntity;
import fr.pelrinia.invillagers.entity.InVillagerEntity;
import fr.pelrinia.invillagers.entity.PillagerGuardEntity;
import fr.pelrinia.invillagers.registry.ModEntities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.class_10741;
import net.minecraft.class_1263;
import net.minecraft.class_1293;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1304;
import net.minecraft.class_1309;
import net.minecraft.class_1632;
import net.minecraft.class_1799;
import net.minecraft.class_18;
import net.minecraft.class_1802;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_2561;
import net.minecraft.class_2586;
import net.minecraft.class_26;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3730;
import net.minecraft.class_4284;
import net.minecraft.class_8779;

/**
 * Static-only holder; ACTIVE_RAIDS and initialized are shared by every world on the server, so
 * each raid is tagged with its dimension through its key.
 */
final class InVillagerRaidSystem {
    /**
     * Horizontal half-width of the box scanned for InVillagerEntity mobs around a player;
     * START_RADIUS is the tighter limit the resulting site center must meet.
     */
    private static final int SITE_SEARCH_RADIUS = 96;
    private static final int START_RADIUS = 40;
    /**
     * Clusters with fewer members than this are not treated as sites, so 3 villagers within 56
     * blocks never trigger a raid.
     */
    private static final int MIN_INVILLAGERS = 4;
    /**
     * Distance of raiders from the wave target, raised by 4 to 30 from wave 4 on.
     */
    private static final int WAVE_RADIUS = 26;
    /**
     * Used both as the horizontal half-width of the area cleared on defeat and as the radius
     * inside which a position counts as part of a defeated site.
     */
    private static final int DEFEATED_RADIUS = 72;
    /**
     * Ticks between trigger scans, and also the delay before the first wave of a new raid.
     */
    private static final long RAID_CHECK_INTERVAL = 20L;
    /**
     * Minimum ticks after one wave spawns before the next may spawn; the next wave also waits for
     * every tracked raider to be gone.
     */
    private static final long WAVE_DELAY = 60L;
    private static final class_2960 RAID_ADVANCEMENT_ID =
            class_2960.method_60655("invillagers", "defeat_invillager_raid");

    /**
     * Keyed by raidKey, so there is at most one raid per site center per dimension; entries are
     * replaced, not mutated, when a wave spawns.
     */
    private static final Map<String, ActiveRaid> ACTIVE_RAIDS = new HashMap<>();
    /**
     * Guards initialize so repeated calls don't register the event listeners twice.
     */
    private static boolean initialized;

    private InVillagerRaidSystem() {
    }

    static void initialize() {
        if (initialized) {
            return;
        }
        initialized = true;

        // Entities belonging to an already defeated site are removed as soon as they load.
        ServerEntityEvents.ENTITY_LOAD.register((entity, world) -> {
            // isSuppressedSite needs a class_3218, so any other world is skipped.
            if (!(world instanceof class_3218 serverWorld)) {
                return;
            }
            // The type test comes before the isSuppressedSite lookup, so other entities never
            // touch the saved data.
            if ((entity instanceof InVillagerEntity
                    || entity instanceof PillagerGuardEntity
                    || entity instanceof DiamondGolemEntity)
                    && isSuppressedSite(serverWorld, entity.method_24515())) {
                entity.method_31472();
            }
        });

        // Runs for each world every tick: raids in that world advance first, then on ticks where
        // method_8510 is a multiple of 20 new triggers are scanned.
        ServerTickEvents.END_WORLD_TICK.register(world -> {
            tickActiveRaids(world);
            if (world.method_8510() % RAID_CHECK_INTERVAL == 0L) {
                checkForRaidTrigger(world);
            }
        });
    }

    /**
     * True when pos lies within 72 blocks (squared distance at most 5184) of any recorded defeated
     * center in this world.
     */
    static boolean isSuppressedSite(class_3218 world, class_2338 pos) {
        return getState(world).contains(pos);
    }

    /**
     * Compares squared distances from each raid center in this world to pos; radius 50, for
     * example, accepts a squared distance up to 2500.
     */
    static boolean hasActiveRaidNearby(class_3218 world, class_2338 pos, int radius) {
        double maxDistanceSq = radius * radius;
        for (ActiveRaid raid : ACTIVE_RAIDS.values()) {
            // Keys start with the dimension id and "#", so this prefix test filters out raids
            // belonging to other worlds.
            if (!raid.key().startsWith(world.method_27983().method_29177().toString() + "#")) {
                continue;
            }
            if (raid.center().method_10262(pos) <= maxDistanceSq) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each eligible player can start at most one raid per scan; a second player near the same site
     * in the same scan is skipped by the containsKey check.
     */
    private static void checkForRaidTrigger(class_3218 world) {
        for (class_3222 player : world.method_18456()) {
            if (!player.method_5805() || player.method_7325()) {
                continue;
            }

            // Without the GOOD_OMEN effect the player cannot trigger anything; its amplifier later
            // adds waves.
            class_1293 goodOmen = player.method_6112(PatchStatusEffects.GOOD_OMEN);
            if (goodOmen == null) {
                continue;
            }

            // Looks for a cluster center within 40 blocks of the player, ignoring clusters whose
            // center is already a defeated site.
            Optional<class_2338> targetSite = findNearestInVillagerSite(world, player.method_24515(), START_RADIUS);
            if (targetSite.isEmpty()) {
                continue;
            }

            class_2338 center = targetSite.get();
            String raidKey = raidKey(world, center);
            if (ACTIVE_RAIDS.containsKey(raidKey) || isSuppressedSite(world, center)) {
                continue;
            }

            int titleLevel = PlayerRaidTitleSystem.getTitleLevel(player);
            // Waves are 3 plus the effect amplifier plus the player's title level, clamped to
            // 3..7; amplifier 1 with title level 2 gives 6, while amplifier 4 with title 3 gives
            // 10 and clamps to 7.
            int totalWaves = Math.max(3, Math.min(7, 3 + goodOmen.method_5578() + titleLevel));
            // This call comes after every skip check, so a player with no eligible site keeps the
            // effect for later scans.
            player.method_6016(PatchStatusEffects.GOOD_OMEN);
            // A raid starts at wave 0 with no raiders and nextWaveTick 20 ticks ahead, so
            // tickActiveRaids spawns wave 1 once that tick is reached.
            ACTIVE_RAIDS.put(raidKey, new ActiveRaid(
                    raidKey,
                    center,
                    player.method_5667(),
                    totalWaves,
                    0,
                    world.method_8510() + RAID_CHECK_INTERVAL,
                    new ArrayList<>(),
                    RaidObjective.OUTPOST
            ));
            player.method_43502(class_2561.method_43471("message.invillagers.invillager_raid_started"), false);
        }
    }

    /**
     * For each raid in this world, raiders that are gone are dropped, and only when none remain is
     * the raid either finished or, once nextWaveTick has passed, given its next wave.
     */
    private static void tickActiveRaids(class_3218 world) {
        Iterator<Map.Entry<String, ActiveRaid>> iterator = ACTIVE_RAIDS.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, ActiveRaid> entry = iterator.next();
            ActiveRaid raid = entry.getValue();
            if (!raid.key().startsWith(world.method_27983().method_29177().toString() + "#")) {
                continue;
            }

            // A UUID stays only if the lookup yields a PillagerGuardEntity passing method_5805;
            // any other result, including null, removes it.
            raid.raiders().removeIf(uuid -> {
                class_1297 entity = world.method_66347(uuid);
                return !(entity instanceof PillagerGuardEntity guard) || !guard.method_5805();
            });

            // Progress is gated on the whole wave being gone, so a single surviving raider holds
            // the raid at its current wave.
            if (!raid.raiders().isEmpty()) {
                continue;
            }

            // Completion is checked before the delay, so the raid ends on the first tick the last
            // wave is cleared. A new raid at wave 0 never ends here, because totalWaves is at
            // least 3.
            if (raid.wave() >= raid.totalWaves()) {
                completeRaid(world, raid);
                // Removing through the map itself during iteration would make the iterator throw
                // ConcurrentModificationException.
                iterator.remove();
                continue;
            }

            if (world.method_8510() < raid.nextWaveTick()) {
                continue;
            }

            // spawnNextWave replaces this entry's value with put on the same key, which is not a
            // structural change to the HashMap, so the iteration can continue.
            spawnNextWave(world, raid);
        }
    }

    /**
     * Spawns one wave around the target chosen for its objective and stores the advanced raid
     * under the same key; the initiator only affects raider count and messages, and may be
     * offline.
     */
    private static void spawnNextWave(class_3218 world, ActiveRaid raid) {
        int nextWave = raid.wave() + 1;
        class_3222 player = world.method_8503().method_3760().method_14602(raid.initiator());
        int rank = player != null ? PlayerRaidTitleSystem.getTitleLevel(player) : 0;
        RaidObjective objective = raidObjectiveForWave(nextWave);
        class_2338 target = findObjectiveTarget(world, raid.center(), objective);
        // Wave 1 with rank 0 gives 5 raiders; wave 5 with rank 2 gives 15.
        int raiderCount = 3 + nextWave * 2 + rank;
        List<UUID> spawned = new ArrayList<>();

        // Raiders are placed on a circle around the wave's objective.
        for (int index = 0; index < raiderCount; index++) {
            // Evenly spaced angles: with 5 raiders each step is 72 degrees.
            double angle = (Math.PI * 2D) * index / Math.max(1, raiderCount);
            int radius = WAVE_RADIUS + (nextWave >= 4 ? 4 : 0);
            // Index 0 sits at angle 0, radius blocks along +x from the target with z unchanged;
            // radius 26 puts it at target x + 26.
            int x = target.method_10263() + (int) Math.round(Math.cos(angle) * radius);
            int z = target.method_10260() + (int) Math.round(Math.sin(angle) * radius);
            // Height comes from the terrain helper per column, so raiders on a slope sit at
            // different heights.
            int y = PatchTerrainHelper.findStableSurfaceY(world, x, z);
            class_2338 spawnPos = new class_2338(x, y, z);
            PillagerGuardEntity raider = (PillagerGuardEntity) ModEntities.PILLAGER_GUARD.method_5883(world,
                    class_3730.field_16467);
            // A failed creation just skips that slot, so a wave may track fewer raiders than
            // raiderCount; if none are created, the next wave follows after the delay.
            if (raider == null) {
                continue;
            }

            // Placed at the block center raised by 0.5, with a random yaw.
            raider.method_60949(Mc26Compat.blockPosCenter(spawnPos).method_1031(0.0D, 0.5D, 0.0D), world.method_8409().method_43057() * 360.0F, 0.0F);
            raider.method_5971();
            VillageGuardSupportSystem.ensureBasePillagerLoadout(raider);
            // From wave 4 on, each raider also gets an item in slot field_6174.
            if (nextWave >= 4) {
                raider.method_5673(class_1304.field_6174, new class_1799(class_1802.field_8523));
            }
            world.method_8649(raider);
            // Only UUIDs of raiders actually added are tracked, and these are what tickActiveRaids
            // waits on.
            spawned.add(raider.method_5667());
        }

        // From wave 5 on, one extra class_1632 spawns 2 blocks along +x and +z from the target; it
        // is not added to spawned, so it does not hold back later waves or completion.
        if (nextWave >= 5) {
            class_1632 vindicator = class_1299.field_6117.method_5883(world, class_3730.field_16467);
            if (vindicator != null) {
                int x = target.method_10263() + 2;
                int z = target.method_10260() + 2;
                int y = PatchTerrainHelper.findStableSurfaceY(world, x, z);
                vindicator.method_5808(x + 0.5D, y + 1.0D, z + 0.5D, world.method_8409().method_43057() * 360.0F, 0.0F);
                world.method_8649(vindicator);
            }
        }

        // Each with-method copies the record, so the four calls yield one new ActiveRaid with the
        // wave number, a 60-tick delay, the new raider list and the objective; put overwrites the
        // old entry.
        ACTIVE_RAIDS.put(raid.key(), raid.withWave(nextWave)
                .withNextWaveTick(world.method_8510() + WAVE_DELAY)
                .withRaiders(spawned)
                .withObjective(objective));

        if (player != null) {
            // Sends the wave number out of totalWaves, such as 2 of 5, followed by the objective's
            // translation key.
            player.method_43502(class_2561.method_43469(
                    "message.invillagers.invillager_raid_wave",
                    nextWave,
                    raid.totalWaves()
            ), true);
            player.method_43502(class_2561.method_43471(objective.translationKey()), true);
        }
    }

    /**
     * The site is marked defeated before the initiator is looked up, so it is recorded and rebuilt
     * even when that player is offline; rewards, reputation and the advancement go only to an
     * online initiator.
     */
    private static void completeRaid(class_3218 world, ActiveRaid raid) {
        markSiteDefeated(world, raid.center());

        class_3222 player = world.method_8503().method_3760().method_14602(raid.initiator());
        if (player == null) {
            return;
        }

        // award returns the new title level, which the message shows both as text and as a number.
        int titleLevel = PlayerRaidTitleSystem.award(player);
        player.method_43502(class_2561.method_43471("message.invillagers.invillager_raid_victory"), false);
        player.method_43502(class_2561.method_43469(
                "message.invillagers.player_title_awarded",
                PlayerRaidTitleSystem.titleText(titleLevel),
                titleLevel
        ), false);
        // Reputation rises by 8 only if a village is found at the player's current position, not
        // at the raid center.
        VillageReputationSystem.findVillage(world, player.method_24515())
                .ifPresent(village -> VillageReputationSystem.adjustReputation(world, village, player, 8,
                        "message.invillagers.reputation_gained"));
        rewardRaidSpoils(player, raid.totalWaves());

        // The "completed" criterion is granted only if the advancement id is found.
        class_8779 advancement = world.method_8503().method_3851().method_12896(RAID_ADVANCEMENT_ID);
        if (advancement != null) {
            player.method_14236().method_12878(advancement, "completed");
        }
    }

    /**
     * Records the center first, then calls method_31472 on the three mod entity types passing
     * method_5805 in a box reaching 72 blocks horizontally and 24 vertically, then builds ruins
     * and a chest cache.
     */
    private static void markSiteDefeated(class_3218 world, class_2338 center) {
        getState(world).add(center);

        class_238 clearBox = new class_238(center).method_1009(DEFEATED_RADIUS, 24.0D, DEFEATED_RADIUS);
        for (InVillagerEntity villager : world.method_8390(InVillagerEntity.class, clearBox, class_1309::method_5805)) {
            villager.method_31472();
        }
        for (PillagerGuardEntity guard : world.method_8390(PillagerGuardEntity.class, clearBox, class_1309::method_5805)) {
            guard.method_31472();
        }
        for (DiamondGolemEntity golem : world.method_8390(DiamondGolemEntity.class, clearBox, class_1309::method_5805)) {
            golem.method_31472();
        }

        createRuins(world, center);
        createAbandonedCache(world, center);
    }

    private static Optional<class_2338> findNearestInVillagerSite(class_3218 world, class_2338 origin, int maxDistance) {
        // The box reaches 96 blocks horizontally and 32 vertically from origin, wider than
        // maxDistance, so a cluster whose members straddle that limit can still average to a
        // center inside it.
        class_238 searchBox = new class_238(origin).method_1009(SITE_SEARCH_RADIUS, 32.0D, SITE_SEARCH_RADIUS);
        List<InVillagerEntity> villagers = new ArrayList<>(world.method_8390(InVillagerEntity.class, searchBox, class_1309::method_5805));

        class_2338 nearest = null;
        double nearestDistance = Double.MAX_VALUE;

        // Groups villagers within 56 blocks of a seed into clusters; each large enough cluster is a site.
        while (!villagers.isEmpty()) {
            // Grouping is greedy and order-dependent: the first remaining villager seeds a cluster
            // and takes each other villager within 56 blocks of the seed only, not of other
            // members.
            InVillagerEntity seed = villagers.remove(0);
            List<InVillagerEntity> cluster = new ArrayList<>();
            cluster.add(seed);

            // cluster.add always returns true for an ArrayList, so the predicate removes exactly
            // the villagers in range while collecting them; clusters that prove too small still
            // consume their members.
            villagers.removeIf(other -> other.method_24515().method_10262(seed.method_24515()) <= 56.0D * 56.0D && cluster.add(other));
            if (cluster.size() < MIN_INVILLAGERS) {
                continue;
            }

            class_2338 center = averageInVillagerPos(cluster, world);
            // A center inside a defeated area is skipped, so a cleared site can't be raided again.
            if (isSuppressedSite(world, center)) {
                continue;
            }

            double distance = center.method_10262(origin);
            // Compared in squared units: maxDistance 40 admits squared distances up to 1600.
            if (distance > maxDistance * maxDistance) {
                continue;
            }

            if (distance < nearestDistance) {
                nearestDistance = distance;
                nearest = center;
            }
        }

        return Optional.ofNullable(nearest);
    }

    /**
     * Returns the rounded mean x and z of the members, with a Y from the terrain helper; x values
     * 10, 11, 13 and 14 sum to 48 and average to 12. Math.max keeps an empty list from dividing by
     * zero, which gives column 0, 0.
     */
    private static class_2338 averageInVillagerPos(List<InVillagerEntity> villagers, class_3218 world) {
        // Sums are long so that many large coordinates can't overflow before the division.
        long x = 0L;
        long z = 0L;
        for (InVillagerEntity villager : villagers) {
            x += villager.method_24515().method_10263();
            z += villager.method_24515().method_10260();
        }

        int size = Math.max(1, villagers.size());
        int centerX = Math.round((float) x / (float) size);
        int centerZ = Math.round((float) z / (float) size);
        return new class_2338(centerX, PatchTerrainHelper.findStableSurfaceY(world, centerX, centerZ), centerZ);
    }

    /**
     * Joins the dimension id, "#" and the center's method_10063 value; the prefix filters in
     * hasActiveRaidNearby and tickActiveRaids rely on this "#" separator.
     */
    private static String raidKey(class_3218 world, class_2338 center) {
        return world.method_27983().method_29177() + "#" + center.method_10063();
    }

    /**
     * Objectives repeat every 3 waves: waves 1, 4 and 7 get OUTPOST, 2 and 5 get STORAGE, and 3
     * and 6 get CHIEF.
     */
    private static RaidObjective raidObjectiveForWave(int wave) {
        return switch (wave % 3) {
            case 1 -> RaidObjective.OUTPOST;
            case 2 -> RaidObjective.STORAGE;
            default -> RaidObjective.CHIEF;
        };
    }

    /**
     * OUTPOST searches 42 blocks and falls back to the center offset by 20 on x and z; STORAGE and
     * CHIEF search 30 blocks and fall back to the center itself.
     */
    private static class_2338 findObjectiveTarget(class_3218 world, class_2338 center, RaidObjective objective) {
        return switch (objective) {
            case OUTPOST -> findBlock(world, center, class_2246.field_29031, 42).orElse(center.method_10069(20, 0, 20));
            case STORAGE -> findBlock(world, center, class_2246.field_10034, 30).orElse(center);
            case CHIEF -> findBlock(world, center, class_2246.field_16332, 30).orElse(center);
        };
    }

    /**
     * Returns the first position from method_25996 whose state matches block, over radius blocks
     * horizontally and 8 vertically; method_10062 is applied to the match before it is returned.
     */
    private static Optional<class_2338> findBlock(class_3218 world, class_2338 center, class_2248 block, int radius) {
        for (class_2338 pos : class_2338.method_25996(center, radius, 8, radius)) {
            if (Mc26Compat.blockStateIs(world.method_8320(pos), block)) {
                return Optional.of(pos.method_10062());
            }
        }
        return Optional.empty();
    }

    /**
     * The first stack is 6 plus 4 per wave, capped at 32: 18 for 3 waves, and 34 capped to 32 for
     * 7.
     */
    private static void rewardRaidSpoils(class_3222 player, int totalWaves) {
        player.method_7270(new class_1799(class_1802.field_8687, Math.min(32, 6 + totalWaves * 4)));
        // From 4 waves on, two more stacks follow: totalWaves - 2 capped at 8, and twice
        // totalWaves capped at 16, giving 2 and 8 for 4 waves.
        if (totalWaves >= 4) {
            player.method_7270(new class_1799(class_1802.field_8477, Math.min(8, totalWaves - 2)));
            player.method_7270(new class_1799(class_1802.field_8695, Math.min(16, totalWaves * 2)));
        }
        if (totalWaves >= 6) {
            player.method_7270(new class_1799(PatchItems.GOOD_OMEN_DRAUGHT, 1));
        }
        // Only a 7-wave raid can give this item, and only when the random value is under 0.18.
        if (totalWaves >= 7 && player.method_59922().method_43057() < 0.18F) {
            player.method_7270(new class_1799(class_1802.field_8288, 1));
        }
    }

    /**
     * Places blocks on a 9 by 9 grid of columns at even offsets from -8 to 8 around the center,
     * each at the height from the terrain helper.
     */
    private static void createRuins(class_3218 world, class_2338 center) {
        for (int x = -8; x <= 8; x += 2) {
            for (int z = -8; z <= 8; z += 2) {
                class_2338 top = new class_2338(center.method_10263() + x, PatchTerrainHelper.findStableSurfaceY(world, center.method_10263() + x, center.method_10260() + z), center.method_10260() + z);
                // Columns where |x| + |z| is a multiple of 4 always get field_10343: (2, 2)
                // qualifies, (2, 0) does not. Of the 81 columns, 41 qualify, and each of the other
                // 40 gets field_10416 on a random boolean draw.
                if ((Math.abs(x) + Math.abs(z)) % 4 == 0) {
                    world.method_8652(top, class_2246.field_10343.method_9564(), 3);
                } else if (world.method_8409().method_43056()) {
                    world.method_8652(top, class_2246.field_10416.method_9564(), 3);
                }
            }
        }
    }

    /**
     * Puts a chest 2 blocks along +x and +z from the center, at the surface height there, then
     * fills slots 0 to 7 of the inventory block entity found at that spot.
     */
    private static void createAbandonedCache(class_3218 world, class_2338 center) {
        class_2338 chestPos = center.method_10069(2, 0, 2);
        chestPos = new class_2338(chestPos.method_10263(), PatchTerrainHelper.findStableSurfaceY(world, chestPos.method_10263(), chestPos.method_10260()), chestPos.method_10260());
        // Placement only happens when method_26215 holds for the current state, so an existing
        // block is left in place; the fill below still runs if that block has an inventory.
        if (world.method_8320(chestPos).method_26215()) {
            world.method_8652(chestPos, class_2246.field_10034.method_9564(), 3);
        }

        class_2586 blockEntity = world.method_8321(chestPos);
        // Each slot is overwritten with a fixed base amount plus a method_43048 draw.
        if (blockEntity instanceof class_1263 inventory) {
            inventory.method_5447(0, new class_1799(class_1802.field_8687, 8 + world.method_8409().method_43048(9)));
            inventory.method_5447(1, new class_1799(class_1802.field_8620, 4 + world.method_8409().method_43048(5)));
            inventory.method_5447(2, new class_1799(class_1802.field_8695, 3 + world.method_8409().method_43048(5)));
            inventory.method_5447(3, new class_1799(class_1802.field_8477, 1 + world.method_8409().method_43048(3)));
            inventory.method_5447(4, new class_1799(class_1802.field_8725, 8 + world.method_8409().method_43048(13)));
            inventory.method_5447(5, new class_1799(class_1802.field_8759, 6 + world.method_8409().method_43048(9)));
            inventory.method_5447(6, new class_1799(class_1802.field_8713, 10 + world.method_8409().method_43048(11)));
            // Slot 7 holds one field_8288 when the random value is under 0.12, otherwise a
            // field_8229 stack.
            if (world.method_8409().method_43057() < 0.12F) {
                inventory.method_5447(7, new class_1799(class_1802.field_8288, 1));
            } else {
                inventory.method_5447(7, new class_1799(class_1802.field_8229, 8 + world.method_8409().method_43048(5)));
            }
        }
    }

    /**
     * TYPE supplies the storage id, the no-argument constructor for an empty list, and CODEC for
     * stored data.
     */
    private static DefeatedSitesState getState(class_3218 world) {
        class_26 manager = world.method_17983();
        return manager.method_17924(DefeatedSitesState.TYPE);
    }

    /**
     * Each objective carries the translation key sent to the initiator after the wave message.
     */
    private enum RaidObjective {
        OUTPOST("message.invillagers.raid_objective_outpost"),
        STORAGE("message.invillagers.raid_objective_storage"),
        CHIEF("message.invillagers.raid_objective_chief");

        private final String translationKey;

        RaidObjective(String translationKey) {
            this.translationKey = translationKey;
        }

        String translationKey() {
            return translationKey;
        }
    }

    /**
     * One raid's fields; advancing a raid means building a new record and putting it back into
     * ACTIVE_RAIDS. The raiders list is passed by reference between copies, and tickActiveRaids
     * prunes it in place.
     */
    private record ActiveRaid(
            String key,
            class_2338 center,
            UUID initiator,
            int totalWaves,
            int wave,
            long nextWaveTick,
            List<UUID> raiders,
            RaidObjective objective
    ) {
        /**
         * Each with-method copies every field except the one it replaces.
         */
        private ActiveRaid withWave(int wave) {
            return new ActiveRaid(key, center, initiator, totalWaves, wave, nextWaveTick, raiders, objective);
        }

        private ActiveRaid withNextWaveTick(long nextWaveTick) {
            return new ActiveRaid(key, center, initiator, totalWaves, wave, nextWaveTick, raiders, objective);
        }

        private ActiveRaid withRaiders(List<UUID> raiders) {
            return new ActiveRaid(key, center, initiator, totalWaves, wave, nextWaveTick, raiders, objective);
        }

        private ActiveRaid withObjective(RaidObjective objective) {
            return new ActiveRaid(key, center, initiator, totalWaves, wave, nextWaveTick, raiders, objective);
        }
    }

    /**
     * Per-world saved list of defeated site centers, stored as method_10063 long values; lookups
     * scan the whole list.
     */
    private static final class DefeatedSitesState extends class_18 {
        /**
         * Encodes as a plain list of longs; fromList copies decoded data into an ArrayList so add
         * can append to it, and copyOf hands out a copy for encoding.
         */
        private static final Codec<DefeatedSitesState> CODEC = Codec.LONG.listOf()
                .xmap(DefeatedSitesState::fromList, DefeatedSitesState::copyOf);
        private static final class_10741<DefeatedSitesState> TYPE = new class_10741<>(
                "invillagers_defeated_sites",
                DefeatedSitesState::new,
                CODEC,
                class_4284.field_45081
        );

        private final List<Long> defeatedCenters;

        private DefeatedSitesState() {
            this(new ArrayList<>());
        }

        private DefeatedSitesState(List<Long> defeatedCenters) {
            this.defeatedCenters = defeatedCenters;
        }

        private static DefeatedSitesState fromList(List<Long> defeatedCenters) {
            return new DefeatedSitesState(new ArrayList<>(defeatedCenters));
        }

        private List<Long> copyOf() {
            return new ArrayList<>(defeatedCenters);
        }

        /**
         * Duplicates are detected by exact packed value, so two different centers a few blocks
         * apart are both stored; method_80 runs only when a value is actually added.
         */
        private void add(class_2338 center) {
            long encoded = center.method_10063();
            if (defeatedCenters.contains(encoded)) {
                return;
            }
            defeatedCenters.add(encoded);
            method_80();
        }

        /**
         * Checks proximity rather than an exact match: a stored center 50 blocks away gives
         * squared distance 2500, within 5184, and matches.
         */
        private boolean contains(class_2338 pos) {
            for (long center : defeatedCenters) {
                if (class_2338.method_10092(center).method_10262(pos) <= DEFEATED_RADIUS * DEFEATED_RADIUS) {
                    return true;
                }
            }
            return false;
        }
    }
}
