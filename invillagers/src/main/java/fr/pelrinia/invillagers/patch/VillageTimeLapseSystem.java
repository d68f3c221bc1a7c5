/*
 * Grows villages in fixed stages and keeps them staffed. applySimulatedVillageState resolves a
 * stable center from VillagePersistentState, queues a support plaza, tops up residents, queues one
 * building per stage up to a capped stage, and then applies runtime events. Each building runs as
 * a callback given to VillageConstructionSystem.queueBuilding under a string key, and writes
 * blocks only through VillageConstructionSystem.setBlock. While
 * VillageConstructionSystem.isPlanning() is true, surface snapping, air checks and restocking are
 * bypassed. Other helpers cluster villagers near players into sites, fill nearby inventories, and
 * keep a saved list of per-site progress matched by position within 4 blocks.
 */
package fr.pelrinia.invillagers.patch;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import fr.pelrinia.invillagers.entity.InVillagerEntity;
import fr.pelrinia.invillagers.registry.ModEntities;
import fr.pelrinia.invillagers.registry.ModProfessions;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;

import net.minecraft.class_10741;
import net.minecraft.class_1263;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1646;
import net.minecraft.class_1799;
import net.minecraft.class_18;
import net.minecraft.class_1802;
import net.minecraft.class_2244;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2281;
import net.minecraft.class_2323;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_2586;
import net.minecraft.class_2680;
import net.minecraft.class_2742;
import net.minecraft.class_2756;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3730;
import net.minecraft.class_3852;
import net.minecraft.class_4284;
import net.minecraft.class_6880;
import net.minecraft.class_7923;
import net.minecraft.class_7924;

/**
 * Holds only static members and nested types; site data reaches it through arguments,
 * VillagePersistentState or the saved SiteProgressState, since it has no instance fields.
 */
final class VillageTimeLapseSystem {
    private static final long CHECK_INTERVAL = 200L;
    private static final long STAGE_INTERVAL = 12_000L;
    /**
     * Added to the discovery time to give a new site's first nextSupplyTick; for example, a site
     * found at 1000 gets 7000.
     */
    private static final long SUPPLY_INTERVAL = 6_000L;
    /**
     * Horizontal reach used with a fixed vertical 48 when building each player's search box in
     * detectSites.
     */
    private static final int SCAN_RADIUS = 160;
    /**
     * buildStage has cases 1 to 6 only, so this cap keeps the stage loop inside the cases that
     * build something.
     */
    private static final int MAX_STAGE = 6;
    /**
     * Vanilla clusters smaller than this are dropped and their members are not retried.
     */
    private static final int MIN_VILLAGERS = 3;
    /**
     * In-villager clusters need one more member than vanilla ones, and they gather over a wider
     * 56-block reach.
     */
    private static final int MIN_INVILLAGERS = 4;
    private static final int TARGET_SITE_POPULATION = 8;
    private static final double ACTIVE_RADIUS = 196.0;
    /**
     * Pairs the saved-data id with SiteProgressState's no-argument constructor for a fresh state
     * and its CODEC for loading and saving.
     */
    private static final class_10741<SiteProgressState> STATE_TYPE = new class_10741(
            "invillagers_time_lapse_sites",
            SiteProgressState::new,
            SiteProgressState.CODEC,
            class_4284.field_19212
    );

    private VillageTimeLapseSystem() {
    }

    /**
     * Setup is delegated to VillageSimulationSystem; this class registers nothing of its own.
     */
    static void initialize() {
        VillageSimulationSystem.initialize();
    }

    /**
     * The stage value is an upper bound: every stage from 1 up to the capped value is passed to
     * buildStage again on each call, so repeated calls depend on how queueBuilding handles a key
     * it has seen before.
     */
    static void applySimulatedVillageState(class_3218 world, class_2338 center, boolean invillagerStyle, int stage, boolean restock) {
        // Snaps to the center of a matching persistent record so that keys and offsets line up
        // with earlier calls; with no match the caller's center is used unchanged.
        class_2338 stableCenter = VillagePersistentState.get(world).findByCenter(center, invillagerStyle)
                .map(record -> record.center())
                .orElse(center);
        VillageSnapshot snapshot = new VillageSnapshot(stableCenter, invillagerStyle);
        // Runs before any staged building and whatever the stage, so even a stage of 0 still gets
        // the support plaza and the resident top-up.
        ensureBalancedVillageSupport(world, snapshot);
        // The cap comes from VillageProgressFix.capStage when a record exists and from the
        // requested stage otherwise, then MAX_STAGE clamps it. For example, stage 9 with no record
        // builds stages 1 to 6, and stage 0 or below builds none.
        for (int currentStage = 1, capped = VillagePersistentState.get(world).findByCenter(stableCenter, invillagerStyle).map(record -> VillageProgressFix.capStage(world, record, stage)).orElse(stage); currentStage <= Math.min(capped, MAX_STAGE); currentStage++) {
            buildStage(world, snapshot, currentStage);
        }
        // Runs last, so runtime events come after everything above has been queued; nothing runs
        // when no record matches the stable center.
        VillagePersistentState.get(world).findByCenter(stableCenter, invillagerStyle)
                .ifPresent(record -> VillageRuntimeEventApplier.apply(world, record));
    }

    /**
     * Each player's box is searched separately, so players standing close together report the same
     * villages, and deduplicate removes those repeats. Vanilla and in-villager entities are
     * clustered apart and yield sites of their own style.
     */
    private static List<VillageSnapshot> detectSites(class_3218 world) {
        ArrayList<VillageSnapshot> sites = new ArrayList<>();
        for (class_3222 player : world.method_18456()) {
            class_238 searchBox = new class_238(player.method_24515()).method_1009(SCAN_RADIUS, 48.0, SCAN_RADIUS);
            groupVanillaVillages(world, world.method_8390(class_1646.class, searchBox, class_1309::method_5805), sites);
            groupInVillagerSites(world, world.method_8390(InVillagerEntity.class, searchBox, class_1309::method_5805), sites);
        }
        return deduplicate(sites);
    }

    /**
     * Clusters greedily: the first pending villager seeds a cluster, and only villagers within
     * reach of that seed join, not villagers near other members. For example, three villagers at x
     * 0, 40 and 80 give a cluster of two (0 and 40), which is dropped, and then a lone 80, also
     * dropped.
     */
    private static void groupVanillaVillages(class_3218 world, List<class_1646> villagers, List<VillageSnapshot> sites) {
        ArrayList<class_1646> pending = new ArrayList<>(villagers);
        while (!pending.isEmpty()) {
            class_1646 seed = pending.remove(0);
            ArrayList<class_1646> cluster = new ArrayList<>();
            cluster.add(seed);
            // Pull every pending villager within 48 blocks of the seed into its cluster.
            pending.removeIf(other -> {
                // 2304 is 48 squared, so the squared distance is compared without taking a root.
                if (other.method_24515().method_10262(seed.method_24515()) <= 2304.0) {
                    // ArrayList.add returns true, so the villager is added to the cluster and
                    // removed from pending in the same step.
                    return cluster.add(other);
                }
                return false;
            });
            if (cluster.size() < MIN_VILLAGERS) {
                continue;
            }
            // Rounded mean position of the cluster, used both as the point for the bell search and
            // as the fallback column.
            class_2338 average = averageVillagerPos(cluster);
            // A bell found within 24 of the average fixes the center exactly; otherwise the
            // average column is used at a stable surface height.
            class_2338 center = findNearbyBell(world, average, 24).orElseGet(
                    () -> new class_2338(
                            average.method_10263(),
                            PatchTerrainHelper.findStableSurfaceY(world, average.method_10263(), average.method_10260()),
                            average.method_10260()
                    )
            );
            sites.add(new VillageSnapshot(center, false));
        }
    }

    /**
     * Follows the same greedy seed clustering as groupVanillaVillages, but with a 56-block reach
     * (3136 is 56 squared) and no bell lookup, so the center is always the averaged column placed
     * at a stable surface height.
     */
    private static void groupInVillagerSites(class_3218 world, List<InVillagerEntity> villagers, List<VillageSnapshot> sites) {
        ArrayList<InVillagerEntity> pending = new ArrayList<>(villagers);
        while (!pending.isEmpty()) {
            InVillagerEntity seed = pending.remove(0);
            ArrayList<InVillagerEntity> cluster = new ArrayList<>();
            cluster.add(seed);
            // Pull every pending villager within 56 blocks of the seed into its cluster.
            pending.removeIf(other -> {
                if (other.method_24515().method_10262(seed.method_24515()) <= 3136.0) {
                    return cluster.add(other);
                }
                return false;
            });
            if (cluster.size() < MIN_INVILLAGERS) {
                continue;
            }
            class_2338 average = averageInVillagerPos(cluster);
            class_2338 center = new class_2338(
                    average.method_10263(),
                    PatchTerrainHelper.findStableSurfaceY(world, average.method_10263(), average.method_10260()),
                    average.method_10260()
            );
            sites.add(new VillageSnapshot(center, true));
        }
    }

    /**
     * The first site seen wins: a later site is dropped if it has the same style and lies within
     * 48 of any site already kept. Sites of different styles are kept even at the same spot. For
     * example, vanilla sites at x 0 and x 30 on the same row are 900 apart squared, which is at
     * most 2304, so the second is dropped.
     */
    private static List<VillageSnapshot> deduplicate(List<VillageSnapshot> sites) {
        ArrayList<VillageSnapshot> deduped = new ArrayList<>();
        for (VillageSnapshot site : sites) {
            boolean duplicate = deduped.stream().anyMatch(existing ->
                    existing.invillagerStyle() == site.invillagerStyle() && existing.center().method_10262(site.center()) <= 2304.0
            );
            if (duplicate) {
                continue;
            }
            deduped.add(site);
        }
        return deduped;
    }

    /**
     * Each stage maps to one fixed building at a fixed offset from the center. The key ends in the
     * stage number, so every stage is queued separately. The first two numbers equal the builder's
     * x and z extents; for example, buildSupplyShed's half sizes 4 and 3 give 9 and 7.
     */
    private static void buildStage(class_3218 world, VillageSnapshot site, int stage) {
        Palette palette = Palette.forSite(site.invillagerStyle());
        String key = VillageConstructionSystem.villageKey(world, site.center(), site.invillagerStyle()) + ":time_lapse:stage:" + stage;
        switch (stage) {
            // Stage 1 also chooses a name string by style, which is passed to buildSupplyShed.
            case 1 -> VillageConstructionSystem.queueBuilding(
                    world,
                    key,
                    site.center(),
                    site.center().method_10069(0, 0, 24),
                    9,
                    7,
                    6,
                    anchor -> buildSupplyShed(world, anchor, class_2350.field_11043, palette, site.invillagerStyle() ? "Reserve In-Villager" : "Reserve de village")
            );
            case 2 -> VillageConstructionSystem.queueBuilding(
                    world,
                    key,
                    site.center(),
                    site.center().method_10069(24, 0, 0),
                    5,
                    5,
                    8,
                    anchor -> buildWatchPost(world, anchor, class_2350.field_11039, palette)
            );
            case 3 -> VillageConstructionSystem.queueBuilding(
                    world,
                    key,
                    site.center(),
                    site.center().method_10069(-24, 0, 0),
                    11,
                    7,
                    6,
                    anchor -> buildWorkshopAnnex(world, anchor, class_2350.field_11034, palette)
            );
            case 4 -> VillageConstructionSystem.queueBuilding(
                    world,
                    key,
                    site.center(),
                    site.center().method_10069(0, 0, -24),
                    11,
                    9,
                    5,
                    anchor -> buildMarketPen(world, anchor, class_2350.field_11035, palette)
            );
            case 5 -> VillageConstructionSystem.queueBuilding(
                    world,
                    key,
                    site.center(),
                    site.center().method_10069(18, 0, 18),
                    11,
                    9,
                    6,
                    anchor -> buildSupplyDepot(world, anchor, class_2350.field_11043, palette)
            );
            case 6 -> VillageConstructionSystem.queueBuilding(
                    world,
                    key,
                    site.center(),
                    site.center().method_10069(-18, 0, -18),
                    9,
                    9,
                    5,
                    anchor -> buildTrainingYard(world, anchor, palette)
            );
            // Stages outside 1 to 6 queue nothing.
            default -> {
            }
        }
    }

    /**
     * Builds a 9 by 7 hut and then fills its inside at height 1: two chests two blocks apart along
     * x, whose facing is derived from the door facing through method_10153, and one block behind
     * the center, with the palette light at height 2.
     */
    private static void buildSupplyShed(class_3218 world, class_2338 roughCenter, class_2350 facing, Palette palette, String name) {
        class_2338 center = snapToSurface(world, roughCenter);
        buildHut(world, center, 4, 3, facing, palette);
        VillageConstructionSystem.setBlock(world, center.method_10069(-1, 1, 0), (class_2680) class_2246.field_10034.method_9564()
                .method_11657(class_2281.field_10768, facing.method_10153()), 3);
        VillageConstructionSystem.setBlock(world, center.method_10069(1, 1, 0), (class_2680) class_2246.field_10034.method_9564()
                .method_11657(class_2281.field_10768, facing.method_10153()), 3);
        VillageConstructionSystem.setBlock(world, center.method_10069(0, 1, -1), class_2246.field_16328.method_9564(), 3);
        VillageConstructionSystem.setBlock(world, center.method_10069(0, 2, 0), palette.light().method_9564(), 3);
    }

    /**
     * Builds a 5 by 5 open-topped post: a floor on four foundation blocks, walls 4 high around the
     * outer ring, and the palette light floating at height 5 over the center.
     */
    private static void buildWatchPost(class_3218 world, class_2338 roughCenter, class_2350 facing, Palette palette) {
        class_2338 center = snapToSurface(world, roughCenter);
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                class_2338 pos = center.method_10069(dx, 0, dz);
                // Lays foundation from one to four blocks below the floor in every column.
                fillSupportColumn(world, pos, center.method_10264() - 1, center.method_10264() - 4, palette.foundation());
                VillageConstructionSystem.setBlock(world, pos, palette.floor().method_9564(), 3);
                // The 8 cells above the floor are cleared before the walls go up, so the clearing
                // does not erase the walls placed right after it.
                clearHeadroom(world, pos.method_10084(), 8);
                // Only the outer ring of the 5 by 5 gets walls, which leaves a 3 by 3 open inside.
                if (Math.abs(dx) == 2 || Math.abs(dz) == 2) {
                    for (int y = 1; y <= 4; y++) {
                        VillageConstructionSystem.setBlock(world, pos.method_10086(y), palette.wall().method_9564(), 3);
                    }
                }
            }
        }
        VillageConstructionSystem.setBlock(world, center.method_10086(5), palette.light().method_9564(), 3);
    }

    /**
     * Builds an 11 by 7 hut and sets five blocks at height 1: three in a row along x at -2, 0 and
     * 2, one more at the front center, and a chest in a corner facing against the door.
     */
    private static void buildWorkshopAnnex(class_3218 world, class_2338 roughCenter, class_2350 facing, Palette palette) {
        class_2338 center = snapToSurface(world, roughCenter);
        buildHut(world, center, 5, 3, facing, palette);
        VillageConstructionSystem.setBlock(world, center.method_10069(-2, 1, 0), class_2246.field_9980.method_9564(), 3);
        VillageConstructionSystem.setBlock(world, center.method_10069(0, 1, 0), class_2246.field_16335.method_9564(), 3);
        VillageConstructionSystem.setBlock(world, center.method_10069(2, 1, 0), class_2246.field_16331.method_9564(), 3);
        VillageConstructionSystem.setBlock(world, center.method_10069(0, 1, 2), class_2246.field_16328.method_9564(), 3);
        VillageConstructionSystem.setBlock(world, center.method_10069(2, 1, 2), (class_2680) class_2246.field_10034.method_9564()
                .method_11657(class_2281.field_10768, facing.method_10153()), 3);
    }

    /**
     * Builds an 11 by 9 yard with no walls or roof: foundation blocks on the rim topped by fence,
     * floor blocks inside, and a few blocks plus the light near the center.
     */
    private static void buildMarketPen(class_3218 world, class_2338 roughCenter, class_2350 facing, Palette palette) {
        class_2338 center = snapToSurface(world, roughCenter);
        for (int dx = -5; dx <= 5; dx++) {
            for (int dz = -4; dz <= 4; dz++) {
                class_2338 pos = center.method_10069(dx, 0, dz);
                fillSupportColumn(world, pos, center.method_10264() - 1, center.method_10264() - 4, palette.foundation());
                // Rim cells, where x reaches 5 or z reaches 4, use the foundation block instead of
                // floor so that the fence stands on it.
                VillageConstructionSystem.setBlock(world, pos, Math.abs(dx) == 5 || Math.abs(dz) == 4 ? palette.foundation().method_9564() : palette.floor().method_9564(), 3);
                clearHeadroom(world, pos.method_10084(), 5);
                if (Math.abs(dx) == 5 || Math.abs(dz) == 4) {
                    // The fence goes in after the headroom clearing, which would otherwise have
                    // removed it.
                    VillageConstructionSystem.setBlock(world, pos.method_10084(), palette.fence().method_9564(), 3);
                }
            }
        }
        VillageConstructionSystem.setBlock(world, center.method_10069(0, 1, 0), class_2246.field_16328.method_9564(), 3);
        VillageConstructionSystem.setBlock(world, center.method_10069(2, 1, 0), class_2246.field_10359.method_9564(), 3);
        VillageConstructionSystem.setBlock(world, center.method_10069(-2, 1, 0), (class_2680) class_2246.field_10034.method_9564()
                .method_11657(class_2281.field_10768, facing.method_10153()), 3);
        VillageConstructionSystem.setBlock(world, center.method_10069(0, 2, 0), palette.light().method_9564(), 3);
    }

    /**
     * Builds an 11 by 9 hut with chests on both sides at z +1, two matching blocks at z -1, one
     * block at the center, one at the front, and the light above the center.
     */
    private static void buildSupplyDepot(class_3218 world, class_2338 roughCenter, class_2350 facing, Palette palette) {
        class_2338 center = snapToSurface(world, roughCenter);
        buildHut(world, center, 5, 4, facing, palette);
        VillageConstructionSystem.setBlock(world, center.method_10069(-2, 1, 1), (class_2680) class_2246.field_10034.method_9564()
                .method_11657(class_2281.field_10768, facing.method_10153()), 3);
        VillageConstructionSystem.setBlock(world, center.method_10069(2, 1, 1), (class_2680) class_2246.field_10034.method_9564()
                .method_11657(class_2281.field_10768, facing.method_10153()), 3);
        VillageConstructionSystem.setBlock(world, center.method_10069(-2, 1, -1), class_2246.field_16328.method_9564(), 3);
        VillageConstructionSystem.setBlock(world, center.method_10069(2, 1, -1), class_2246.field_16328.method_9564(), 3);
        VillageConstructionSystem.setBlock(world, center.method_10069(0, 1, 0), class_2246.field_9980.method_9564(), 3);
        VillageConstructionSystem.setBlock(world, center.method_10069(0, 1, 2), class_2246.field_16329.method_9564(), 3);
        VillageConstructionSystem.setBlock(world, center.method_10069(0, 2, 0), palette.light().method_9564(), 3);
    }

    /**
     * Same layout as buildMarketPen on a 9 by 9 square: a foundation rim with fence and a floor
     * inside, plus four blocks at distance 2 around the center and the light above it.
     */
    private static void buildTrainingYard(class_3218 world, class_2338 roughCenter, Palette palette) {
        class_2338 center = snapToSurface(world, roughCenter);
        for (int dx = -4; dx <= 4; dx++) {
            for (int dz = -4; dz <= 4; dz++) {
                class_2338 pos = center.method_10069(dx, 0, dz);
                fillSupportColumn(world, pos, center.method_10264() - 1, center.method_10264() - 4, palette.foundation());
                VillageConstructionSystem.setBlock(world, pos, Math.abs(dx) == 4 || Math.abs(dz) == 4 ? palette.foundation().method_9564() : palette.floor().method_9564(), 3);
                clearHeadroom(world, pos.method_10084(), 5);
                if (Math.abs(dx) == 4 || Math.abs(dz) == 4) {
                    VillageConstructionSystem.setBlock(world, pos.method_10084(), palette.fence().method_9564(), 3);
                }
            }
        }
        VillageConstructionSystem.setBlock(world, center.method_10069(-2, 1, 0), class_2246.field_22422.method_9564(), 3);
        VillageConstructionSystem.setBlock(world, center.method_10069(2, 1, 0), class_2246.field_10359.method_9564(), 3);
        VillageConstructionSystem.setBlock(world, center.method_10069(0, 1, -2), class_2246.field_16331.method_9564(), 3);
        VillageConstructionSystem.setBlock(world, center.method_10069(0, 1, 2), class_2246.field_16329.method_9564(), 3);
        VillageConstructionSystem.setBlock(world, center.method_10069(0, 2, 0), palette.light().method_9564(), 3);
    }

    /**
     * Queues a 9 by 11 plaza at offset (12, 0, -5) holding a row of workstations and four beds,
     * then adds residents at once rather than through the queue. Profession residents are spawned
     * before the baseline top-up so that they count toward its target.
     */
    private static void ensureBalancedVillageSupport(class_3218 world, VillageSnapshot site) {
        class_2338 center = site.center();
        String key = VillageConstructionSystem.villageKey(world, center, site.invillagerStyle()) + ":time_lapse:support";
        VillageConstructionSystem.queueBuilding(world, key, center, center.method_10069(12, 0, -5), 9, 11, 2, anchor -> {
            Palette palette = Palette.forSite(site.invillagerStyle());
            for (int dx = -4; dx <= 4; dx++) {
                for (int dz = -5; dz <= 5; dz++) {
                    class_2338 pos = anchor.method_10069(dx, 0, dz);
                    // The plaza gets the same four-deep foundation as the buildings, but no
                    // headroom clearing.
                    fillSupportColumn(world, pos, anchor.method_10264() - 1, anchor.method_10264() - 4, palette.foundation());
                    VillageConstructionSystem.setBlock(world, pos, palette.floor().method_9564(), 3);
                }
            }
            // The row starts at anchor offset (-2, 0, -5), and placeSupportWorkstations uses x
            // offsets -2 to 6, so the row spans anchor x -4 to 4 along the plaza edge at z -5, one
            // block above the floor.
            placeSupportWorkstations(world, anchor.method_10069(-2, 0, -5), site.invillagerStyle());
            // From anchor (-2, 0, 1) the four beds land at anchor x -2 or 1 and z 1 or 3, inside
            // the plaza.
            placeSupportBeds(world, anchor.method_10069(-2, 0, 1), site.invillagerStyle());
        });
        ensureCustomProfessionResidents(world, center, site.invillagerStyle());
        ensureBaselinePopulation(world, center, site.invillagerStyle());
    }

    /**
     * setIfAir keeps blocks that are already there, so a rebuild does not replace them. The two
     * mod workstations fall back to fixed blocks when their ids are not in the registry.
     */
    private static void placeSupportWorkstations(class_3218 world, class_2338 center, boolean invillagerStyle) {
        class_2248 lumberjack = registeredBlock("invillagers:lumberjack_workstation", class_2246.field_9980);
        class_2248 miner = registeredBlock("invillagers:miner_workstation", class_2246.field_16335);
        setIfAir(world, center.method_10069(-2, 1, 0), class_2246.field_16335.method_9564());
        setIfAir(world, center.method_10069(0, 1, 0), class_2246.field_16328.method_9564());
        setIfAir(world, center.method_10069(2, 1, 0), lumberjack.method_9564());
        setIfAir(world, center.method_10069(4, 1, 0), miner.method_9564());
        setIfAir(world, center.method_10069(6, 1, 0), class_2246.field_10194.method_9564());
        setIfAir(world, center.method_10069(6, 1, 1), class_2246.field_37557.method_9564());
        if (invillagerStyle) {
            // The block stacked on the middle station depends on style and is the same block each
            // Palette uses as its light.
            setIfAir(world, center.method_10069(0, 2, 0), class_2246.field_22110.method_9564());
        } else {
            setIfAir(world, center.method_10069(0, 2, 0), class_2246.field_16541.method_9564());
        }
    }

    /**
     * Beds use one colour per style. For i = 0 to 3, the offsets (i % 2) * 3 and (i / 2) * 2 give
     * (0, 0), (3, 0), (0, 2) and (3, 2). Each foot sits one block above its base, with the head
     * beside it through method_10072.
     */
    private static void placeSupportBeds(class_3218 world, class_2338 center, boolean invillagerStyle) {
        class_2680 foot = (class_2680) ((class_2680) (invillagerStyle ? class_2246.field_10141 : class_2246.field_10069)
                .method_9564().method_11657(class_2244.field_9967, class_2742.field_12557))
                .method_11657(class_2244.field_11177, class_2350.field_11035);
        class_2680 head = foot.method_11657(class_2244.field_9967, class_2742.field_12560);
        for (int i = 0; i < 4; i++) {
            class_2338 base = center.method_10069((i % 2) * 3, 1, (i / 2) * 2);
            setIfAir(world, base, foot);
            setIfAir(world, base.method_10072(), head);
        }
    }

    /**
     * Asks for one level-2 resident of each of five professions; each call spawns at most one per
     * profession, and none when a match already lives nearby.
     */
    private static void ensureCustomProfessionResidents(class_3218 world, class_2338 center, boolean invillagerStyle) {
        ensureProfessionResident(world, center, invillagerStyle, ModProfessions.builderEntry(world.method_30349()), 2);
        ensureProfessionResident(world, center, invillagerStyle, ModProfessions.accountantEntry(world.method_30349()), 2);
        ensureProfessionResident(world, center, invillagerStyle, ProfessionCompat.lumberjackEntry(world.method_30349()), 2);
        ensureProfessionResident(world, center, invillagerStyle, ProfessionCompat.minerEntry(world.method_30349()), 2);
        ensureProfessionResident(world, center, invillagerStyle, ProfessionCompat.terrassierEntry(world.method_30349()), 2);
    }

    /**
     * Spawns only when no matching resident is found in the 40/12/40 box. If entity creation
     * returns null, nothing spawns, and there is no retry or error.
     */
    private static void ensureProfessionResident(class_3218 world, class_2338 center, boolean invillagerStyle, class_6880<class_3852> profession, int level) {
        if (hasProfessionResident(world, center, invillagerStyle, profession)) {
            return;
        }
        if (invillagerStyle) {
            InVillagerEntity villager = (InVillagerEntity)ModEntities.IN_VILLAGER.method_5883(world, class_3730.field_16474);
            if (villager == null) {
                return;
            }
            prepareResident(villager, center, profession, level, world);
            world.method_8649(villager);
            return;
        }
        class_1646 villager = (class_1646)class_1299.field_6077.method_5883(world, class_3730.field_16474);
        if (villager == null) {
            return;
        }
        prepareResident(villager, center, profession, level, world);
        world.method_8649(villager);
    }

    /**
     * The same box as ensureBaselinePopulation is searched, and professions are compared by
     * registry key through sameProfession.
     */
    private static boolean hasProfessionResident(class_3218 world, class_2338 center, boolean invillagerStyle, class_6880<class_3852> profession) {
        if (invillagerStyle) {
            return !world.method_8390(
                    InVillagerEntity.class,
                    new class_238(center).method_1009(40.0, 12.0, 40.0),
                    entity -> entity.method_5805() && sameProfession(entity.method_7231().comp_3521(), profession)
            ).isEmpty();
        }
        return !world.method_8390(
                class_1646.class,
                new class_238(center).method_1009(40.0, 12.0, 40.0),
                entity -> entity.method_5805() && sameProfession(entity.method_7231().comp_3521(), profession)
        ).isEmpty();
    }

    private static void ensureBaselinePopulation(class_3218 world, class_2338 center, boolean invillagerStyle) {
        // The box reaches 40 on each horizontal side and 12 vertically from the center.
        class_238 box = new class_238(center).method_1009(40.0, 12.0, 40.0);
        int count = invillagerStyle
                ? world.method_8390(InVillagerEntity.class, box, class_1309::method_5805).size()
                : world.method_8390(class_1646.class, box, class_1309::method_5805).size();
        // Tops the population up to the village's target (8 plus its finished houses' beds) counting
        // only living entities of the site's style. The profession residents spawned just before are
        // included in the count. For example, 5 present of 8 means 3 more are spawned, no profession.
        for (int i = count, target = VillageProgressFix.populationTarget(world, center, invillagerStyle); i < target; i++) {
            // Each missing resident spawns with the field_17051 profession at level 1; a null from
            // creation leaves that place unfilled for this call.
            if (invillagerStyle) {
                InVillagerEntity villager = (InVillagerEntity)ModEntities.IN_VILLAGER.method_5883(world, class_3730.field_16474);
                if (villager != null) {
                    prepareResident(villager, center, world.method_30349().method_30530(class_7924.field_41234).method_46747(class_3852.field_17051), 1, world);
                    world.method_8649(villager);
                }
            } else {
                class_1646 villager = (class_1646)class_1299.field_6077.method_5883(world, class_3730.field_16474);
                if (villager != null) {
                    prepareResident(villager, center, world.method_30349().method_30530(class_7924.field_41234).method_46747(class_3852.field_17051), 1, world);
                    world.method_8649(villager);
                }
            }
        }
    }

    /**
     * Places the resident at a random x and z offset from method_39332(-5, 5), snapped to the
     * surface and then raised by one, with a random yaw. The profession and level are written
     * last, after method_5971 and the family marking.
     */
    private static void prepareResident(class_1646 villager, class_2338 center, class_6880<class_3852> profession, int level, class_3218 world) {
        class_2338 spawn = snapToSurface(world, center.method_10069(world.method_8409().method_39332(-5, 5), 0, world.method_8409().method_39332(-5, 5))).method_10084();
        villager.method_60949(Mc26Compat.blockPosCenter(spawn), world.method_8409().method_43057() * 360.0F, 0.0F);
        villager.method_5971();
        // InVillagerEntity is passed here as a class_1646, and only that subtype gets
        // markVillageBranch.
        if (villager instanceof InVillagerEntity) {
            IvillagerFamilySystem.markVillageBranch(villager);
        }
        villager.method_7195(villager.method_7231().method_16921(profession).method_16920(level));
    }

    /**
     * Equal only when both holders have a key and the keys are equal; a holder without a key never
     * matches, not even itself.
     */
    private static boolean sameProfession(class_6880<class_3852> left, class_6880<class_3852> right) {
        return left.method_40230().flatMap(leftKey -> right.method_40230().map(leftKey::equals)).orElse(false);
    }

    private static void setIfAir(class_3218 world, class_2338 pos, class_2680 state) {
        // During planning the block is written whatever is there; otherwise only when the current
        // state passes method_26215.
        if (VillageConstructionSystem.isPlanning() || world.method_8320(pos).method_26215()) {
            VillageConstructionSystem.setBlock(world, pos, state, 3);
        }
    }

    /**
     * Falls back when the id does not parse (null identifier) or is not in the block registry, so
     * callers always get a block.
     */
    private static class_2248 registeredBlock(String id, class_2248 fallback) {
        class_2960 identifier = class_2960.method_12829(id);
        if (identifier != null && class_7923.field_41175.method_10250(identifier)) {
            return (class_2248)class_7923.field_41175.method_63535(identifier);
        }
        return fallback;
    }

    /**
     * Every cell in the (2 * half + 1) rectangle gets four-deep foundation, floor, 6 cleared
     * blocks above, and a roof at height 4. Ring cells also get walls at heights 1 to 3. The door
     * then goes in the ring on the facing side.
     */
    private static void buildHut(class_3218 world, class_2338 center, int halfWidth, int halfDepth, class_2350 facing, Palette palette) {
        for (int dx = -halfWidth; dx <= halfWidth; dx++) {
            for (int dz = -halfDepth; dz <= halfDepth; dz++) {
                class_2338 pos = center.method_10069(dx, 0, dz);
                fillSupportColumn(world, pos, center.method_10264() - 1, center.method_10264() - 4, palette.foundation());
                VillageConstructionSystem.setBlock(world, pos, palette.floor().method_9564(), 3);
                clearHeadroom(world, pos.method_10084(), 6);
                boolean edge;
                edge = Math.abs(dx) == halfWidth || Math.abs(dz) == halfDepth;
                if (edge) {
                    for (int y = 1; y <= 3; y++) {
                        VillageConstructionSystem.setBlock(world, pos.method_10086(y), palette.wall().method_9564(), 3);
                    }
                }
                VillageConstructionSystem.setBlock(world, pos.method_10086(4), palette.roof().method_9564(), 3);
            }
        }
        // The door distance is halfWidth when facing lies on the field_11048 axis and halfDepth
        // otherwise, so it lands on the wall ring. For example, a 4 by 3 shed puts the door 4 or 3
        // out.
        class_2338 door = center.method_10079(facing, facing.method_10166() == class_2350.class_2351.field_11048 ? halfWidth : halfDepth);
        // The wall cells at heights 1 and 2 are set to air first; placeDoor then writes the two
        // door halves into those same cells.
        VillageConstructionSystem.setBlock(world, door.method_10084(), class_2246.field_10124.method_9564(), 3);
        VillageConstructionSystem.setBlock(world, door.method_10086(2), class_2246.field_10124.method_9564(), 3);
        placeDoor(world, door, facing, palette.invillagerStyle());
    }

    /**
     * Skipped during planning and when no inventory is found. Five common stacks and two
     * style-specific ones are added. Each stack is offered to the inventories in scan order, and
     * whatever remains after the last one is dropped.
     */
    private static void restockVillage(class_3218 world, class_2338 center, boolean invillagerStyle) {
        if (VillageConstructionSystem.isPlanning()) {
            return;
        }
        List<class_1263> inventories = findInventories(world, center, 28);
        if (inventories.isEmpty()) {
            return;
        }
        ArrayList<class_1799> supplies = new ArrayList<>();
        supplies.add(new class_1799(class_1802.field_8229, 8));
        supplies.add(new class_1799(class_1802.field_8179, 6));
        supplies.add(new class_1799(class_1802.field_8107, 16));
        supplies.add(new class_1799(class_1802.field_8810, 12));
        supplies.add(new class_1799(class_1802.field_8620, 3));
        if (invillagerStyle) {
            supplies.add(new class_1799(class_1802.field_8652, 10));
            supplies.add(new class_1799(class_1802.field_29025, 12));
        } else {
            supplies.add(new class_1799(class_1802.field_8583, 10));
            supplies.add(new class_1799(class_1802.field_20412, 12));
        }
        for (class_1799 stack : supplies) {
            // A copy is worked on, so the stacks in the supply list are left unchanged.
            class_1799 remaining = stack.method_7972();
            Iterator<class_1263> iterator = inventories.iterator();
            // Spread each stack over the inventories until nothing is left.
            while (iterator.hasNext()) {
                class_1263 inventory = iterator.next();
                // The remainder carries on to the next inventory; once it is empty, the loop stops
                // for that stack.
                if (!(remaining = insertIntoInventory(inventory, remaining)).method_7960()) continue;
                break;
            }
        }
    }

    /**
     * Scans every position in a box 57 wide on x and z and 17 tall (from -6 to +10), which is
     * 55,233 lookups, and keeps every block entity that is a class_1263.
     */
    private static List<class_1263> findInventories(class_3218 world, class_2338 center, int radius) {
        ArrayList<class_1263> inventories = new ArrayList<>();
        for (class_2338 pos : class_2338.method_10097(center.method_10069(-radius, -6, -radius), center.method_10069(radius, 10, radius))) {
            class_2586 blockEntity = world.method_8321(pos);
            if (!(blockEntity instanceof class_1263)) continue;
            class_1263 inventory = (class_1263)blockEntity;
            inventories.add(inventory);
        }
        return inventories;
    }

    /**
     * Works on a copy of the stack. Matching partial slots are topped up in slot order, and the
     * first empty slot takes the whole remainder at once. For example, 16 items with slot 0
     * holding 60 of a match capped at 64 moves 4 there, then puts 12 in an empty slot 1.
     */
    private static class_1799 insertIntoInventory(class_1263 inventory, class_1799 stack) {
        if (stack.method_7960()) {
            return class_1799.field_8037;
        }
        class_1799 remaining = stack.method_7972();
        for (int slot = 0; slot < inventory.method_5439(); slot++) {
            class_1799 current = inventory.method_5438(slot);
            if (current.method_7960()) {
                inventory.method_5447(slot, remaining.method_7972());
                return class_1799.field_8037;
            }
            // Skips slots whose stack does not match under method_31577 and slots already at their
            // cap.
            if (!class_1799.method_31577(current, remaining) || current.method_7947() >= current.method_7914()) continue;
            int moved = Math.min(remaining.method_7947(), current.method_7914() - current.method_7947());
            current.method_7933(moved);
            inventory.method_5447(slot, current);
            remaining.method_7934(moved);
            if (remaining.method_7960()) {
                return class_1799.field_8037;
            }
        }
        // What is returned is the part that did not fit; it is empty only when everything was
        // placed.
        return remaining;
    }

    /**
     * Both door halves share the same facing; the lower half goes one above the floor cell and the
     * upper half two above.
     */
    private static void placeDoor(class_3218 world, class_2338 base, class_2350 facing, boolean invillagerStyle) {
        class_2680 lower = (class_2680) ((class_2680) (invillagerStyle ? class_2246.field_10403 : class_2246.field_10149)
                .method_9564().method_11657(class_2323.field_10938, facing))
                .method_11657(class_2323.field_10946, class_2756.field_12607);
        class_2680 upper = lower.method_11657(class_2323.field_10946, class_2756.field_12609);
        VillageConstructionSystem.setBlock(world, base.method_10084(), lower, 3);
        VillageConstructionSystem.setBlock(world, base.method_10086(2), upper, 3);
    }

    /**
     * During planning the rough position is returned unchanged; otherwise only y is replaced, with
     * the platform height from a terrain profile taken with arguments 6 and 2, while x and z are
     * kept.
     */
    private static class_2338 snapToSurface(class_3218 world, class_2338 roughCenter) {
        if (VillageConstructionSystem.isPlanning()) {
            return roughCenter;
        }
        int y = PatchTerrainHelper.profile(world, roughCenter, 6, 2).platformY();
        return new class_2338(roughCenter.method_10263(), y, roughCenter.method_10260());
    }

    /**
     * Searches up to radius on x and z and 6 on y, and returns the first bell in method_25996's
     * iteration order, copied with method_10062.
     */
    private static Optional<class_2338> findNearbyBell(class_3218 world, class_2338 center, int radius) {
        for (class_2338 pos : class_2338.method_25996(center, radius, 6, radius)) {
            if (!Mc26Compat.blockStateIs(world.method_8320(pos), class_2246.field_16332)) continue;
            return Optional.of(pos.method_10062());
        }
        return Optional.empty();
    }

    /**
     * Sums go into longs so that many coordinates cannot overflow an int. The division is in float
     * with rounding. For example, x values of 10, 11 and 13 sum to 34, and 34 / 3 rounds to 11.
     * Math.max guards against an empty list, which gives 0, 0, 0.
     */
    private static class_2338 averageVillagerPos(List<class_1646> villagers) {
        long x = 0L;
        long y = 0L;
        long z = 0L;
        for (class_1646 villager : villagers) {
            x += (long)villager.method_24515().method_10263();
            y += (long)villager.method_24515().method_10264();
            z += (long)villager.method_24515().method_10260();
        }
        int size = Math.max(1, villagers.size());
        return new class_2338(Math.round((float)x / size), Math.round((float)y / size), Math.round((float)z / size));
    }

    /**
     * Same averaging as averageVillagerPos for in-villager entities, including the guard against
     * an empty list.
     */
    private static class_2338 averageInVillagerPos(List<InVillagerEntity> villagers) {
        long x = 0L;
        long y = 0L;
        long z = 0L;
        for (InVillagerEntity villager : villagers) {
            x += (long)villager.method_24515().method_10263();
            y += (long)villager.method_24515().method_10264();
            z += (long)villager.method_24515().method_10260();
        }
        int size = Math.max(1, villagers.size());
        return new class_2338(Math.round((float)x / size), Math.round((float)y / size), Math.round((float)z / size));
    }

    /**
     * Compares squared distances to avoid a root; a radius of 196 gives 38,416. Players for whom
     * method_7325 is true are left out.
     */
    private static boolean isPlayerNear(class_3218 world, class_2338 center, double radius) {
        double maxDistance = radius * radius;
        return world.method_18456().stream()
                .filter(player -> !player.method_7325())
                .anyMatch(player -> player.method_24515().method_10262(center) <= maxDistance);
    }

    /**
     * The bounds can be given in either order and both are included; for example, topY 63 and
     * bottomY 60 fill 60, 61, 62 and 63.
     */
    private static void fillSupportColumn(class_3218 world, class_2338 pos, int topY, int bottomY, class_2248 block) {
        int startY = Math.min(topY, bottomY);
        int endY = Math.max(topY, bottomY);
        for (int y = startY; y <= endY; y++) {
            VillageConstructionSystem.setBlock(world, new class_2338(pos.method_10263(), y, pos.method_10260()), block.method_9564(), 3);
        }
    }

    /**
     * Clears height cells upward, starting at start itself; a height of 0 clears nothing.
     */
    private static void clearHeadroom(class_3218 world, class_2338 start, int height) {
        for (int i = 0; i < height; i++) {
            VillageConstructionSystem.setBlock(world, start.method_10086(i), class_2246.field_10124.method_9564(), 3);
        }
    }

    /**
     * A site is just a center and a style. deduplicate compares sites by distance and style, not
     * by record equality.
     */
    private record VillageSnapshot(class_2338 center, boolean invillagerStyle) {
    }

    /**
     * Each style's block set also carries its style flag, so buildHut can choose the door type
     * from the palette alone.
     */
    private record Palette(class_2248 foundation, class_2248 floor, class_2248 wall, class_2248 roof, class_2248 fence, class_2248 light, boolean invillagerStyle) {
        private static Palette forSite(boolean invillagerStyle) {
            return invillagerStyle
                    ? new Palette(class_2246.field_29031, class_2246.field_10075, class_2246.field_29031, class_2246.field_28898, class_2246.field_10132, class_2246.field_22110, true)
                    : new Palette(class_2246.field_10056, class_2246.field_10445, class_2246.field_10056, class_2246.field_10131, class_2246.field_10620, class_2246.field_16541, false);
        }
    }

    /**
     * Saved list of per-site progress. CODEC stores it under "sites", and a missing list loads as
     * empty.
     */
    private static final class SiteProgressState extends class_18 {
        private static final Codec<SiteProgressState> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.list(SiteEntry.CODEC).optionalFieldOf("sites", List.of()).forGetter(state -> List.copyOf(state.entries))
        ).apply(instance, SiteProgressState::new));

        /**
         * Always a mutable ArrayList, so getOrCreate and store can add or replace entries even
         * after loading from an immutable decoded list.
         */
        private final List<SiteEntry> entries;

        SiteProgressState() {
            this(List.of());
        }

        SiteProgressState(List<SiteEntry> entries) {
            this.entries = new ArrayList<>(entries);
        }

        /**
         * Matches the first entry within 4 blocks (16 squared) without checking style. If there is
         * none, it appends a stage 0 entry and calls method_80. The result is a separate value, so
         * changes need to go through store.
         */
        SiteProgress getOrCreate(class_2338 pos, boolean invillagerStyle, long now) {
            for (SiteEntry entry : this.entries) {
                if (entry.pos().method_10262(pos) > 16.0) {
                    continue;
                }
                return new SiteProgress(entry.discoveredAt(), entry.stage(), entry.nextSupplyTick());
            }
            this.entries.add(new SiteEntry(pos.method_10062(), invillagerStyle, now, 0, now + SUPPLY_INTERVAL));
            this.method_80();
            return new SiteProgress(now, 0, now + SUPPLY_INTERVAL);
        }

        /**
         * Replaces the first entry within 4 blocks but keeps that entry's stored position, so a
         * site that drifts slightly keeps its original anchor; otherwise it appends a new entry.
         * method_80 is called after either change.
         */
        void store(class_2338 pos, SiteProgress progress, boolean invillagerStyle) {
            for (int i = 0; i < this.entries.size(); i++) {
                SiteEntry entry = this.entries.get(i);
                if (entry.pos().method_10262(pos) > 16.0) {
                    continue;
                }
                this.entries.set(i, new SiteEntry(entry.pos(), invillagerStyle, progress.discoveredAt(), progress.stage(), progress.nextSupplyTick()));
                this.method_80();
                return;
            }
            this.entries.add(new SiteEntry(pos.method_10062(), invillagerStyle, progress.discoveredAt(), progress.stage(), progress.nextSupplyTick()));
            this.method_80();
        }
    }

    /**
     * Immutable progress value; each with method returns a copy with one field changed.
     */
    private record SiteProgress(long discoveredAt, int stage, long nextSupplyTick) {
        SiteProgress withStage(int value) {
            return new SiteProgress(this.discoveredAt, value, this.nextSupplyTick);
        }

        SiteProgress withNextSupplyTick(long value) {
            return new SiteProgress(this.discoveredAt, this.stage, value);
        }
    }

    /**
     * Coordinates are stored as three ints so that the codec can write them directly. Entries
     * missing the optional fields load with false or 0.
     */
    private record SiteEntry(int x, int y, int z, boolean invillagerStyle, long discoveredAt, int stage, long nextSupplyTick) {
        private static final Codec<SiteEntry> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.INT.fieldOf("x").forGetter(SiteEntry::x),
                Codec.INT.fieldOf("y").forGetter(SiteEntry::y),
                Codec.INT.fieldOf("z").forGetter(SiteEntry::z),
                Codec.BOOL.optionalFieldOf("invillager_style", false).forGetter(SiteEntry::invillagerStyle),
                Codec.LONG.optionalFieldOf("discovered_at", 0L).forGetter(SiteEntry::discoveredAt),
                Codec.INT.optionalFieldOf("stage", 0).forGetter(SiteEntry::stage),
                Codec.LONG.optionalFieldOf("next_supply_tick", 0L).forGetter(SiteEntry::nextSupplyTick)
        ).apply(instance, SiteEntry::new));

        /**
         * Splits a position into x, y and z through method_10263, method_10264 and method_10260.
         */
        SiteEntry(class_2338 pos, boolean invillagerStyle, long discoveredAt, int stage, long nextSupplyTick) {
            this(pos.method_10263(), pos.method_10264(), pos.method_10260(), invillagerStyle, discoveredAt, stage, nextSupplyTick);
        }

        /**
         * Builds a new position object on each call from the stored coordinates.
         */
        class_2338 pos() {
            return new class_2338(this.x, this.y, this.z);
        }
    }
}
