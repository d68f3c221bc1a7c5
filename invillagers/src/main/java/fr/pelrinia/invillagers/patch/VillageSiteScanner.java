/*
 * Finds groups of class_1646 entities and of InVillagerEntity around each entry of
 * world.method_18456 and turns each group into a VillageSnapshot. detectVisibleSites builds one
 * search box per entry and passes the living matches to the two grouping methods. Both grouping
 * methods append to one shared list, and deduplicate then drops any snapshot whose centre lies
 * close to an earlier one of the same style. A snapshot is centred on the block that
 * findNearbyBell looks for, near the group's average position, when one exists. Otherwise it uses
 * the average column at the height from PatchTerrainHelper.findStableSurfaceY, and buildSnapshot
 * then counts guards, artisans and a chief in a fixed box around that centre.
 */
package fr.pelrinia.invillagers.patch;

import fr.pelrinia.invillagers.entity.InVillagerEntity;
import fr.pelrinia.invillagers.entity.PillagerGuardEntity;
import fr.pelrinia.invillagers.entity.VillageChiefEntity;
import fr.pelrinia.invillagers.entity.VillageGuardArcherEntity;
import fr.pelrinia.invillagers.entity.VillageGuardSwordsmanEntity;
import fr.pelrinia.invillagers.registry.ModProfessions;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.class_1309;
import net.minecraft.class_1646;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

final class VillageSiteScanner {
    /**
     * Horizontal size passed to method_1009 for each per-entry search box; the vertical size
     * passed alongside it is 48.
     */
    private static final int DEFAULT_SCAN_RADIUS = 160;
    /**
     * Smallest group of class_1646 entities that becomes a site, so a seed needs at least two
     * others near it.
     */
    private static final int MIN_VILLAGERS = 3;
    /**
     * Groups of InVillagerEntity need one more member than vanilla groups, and they are grouped
     * over a wider 56-block distance.
     */
    private static final int MIN_INVILLAGERS = 4;

    private VillageSiteScanner() {}

    /**
     * Every entry scans its own box, so a group seen from two nearby entries is grouped twice and
     * yields two snapshots; deduplicate collapses those. With no entries the result is an empty
     * list.
     */
    static List<VillageSnapshot> detectVisibleSites(class_3218 world) {
        List<VillageSnapshot> sites = new ArrayList<>();
        for (class_3222 player : world.method_18456()) {
            class_238 searchBox = new class_238(player.method_24515()).method_1009(DEFAULT_SCAN_RADIUS, 48.0D, DEFAULT_SCAN_RADIUS);
            groupVanillaVillages(world, world.method_8390(class_1646.class, searchBox, class_1309::method_5805), sites);
            groupInVillagerSites(world, world.method_8390(InVillagerEntity.class, searchBox, class_1309::method_5805), sites);
        }
        return deduplicate(sites);
    }

    private static void groupVanillaVillages(class_3218 world, List<class_1646> villagers, List<VillageSnapshot> sites) {
        // Entities accepted by VillageFaction.isInVillager are left out of vanilla groups. The
        // filtered list is copied into an ArrayList because Stream.toList is unmodifiable, and
        // removeFirst and removeIf need a mutable list.
        List<class_1646> pending = new ArrayList<>(villagers.stream()
                .filter(villager -> !VillageFaction.isInVillager(villager))
                .toList());
        // Greedy grouping: the first pending entity becomes the seed, and others are measured only
        // against the seed, not chained through members. Two entities 40 blocks from the seed on
        // opposite sides both join it, while one 50 blocks from the seed but 10 from a member does
        // not.
        while (!pending.isEmpty()) {
            class_1646 seed = pending.removeFirst();
            List<class_1646> cluster = new ArrayList<>();
            cluster.add(seed);
            // ArrayList.add always returns true, so this predicate removes exactly the entities it
            // adds to the cluster, and they can no longer seed or join a later cluster.
            pending.removeIf(other -> other.method_24515().method_10262(seed.method_24515()) <= 48.0D * 48.0D && cluster.add(other));
            // Members of an undersized cluster are still consumed. A seed with one neighbour is
            // dropped, and neither entity can form a site later in this pass.
            if (cluster.size() < MIN_VILLAGERS) {
                continue;
            }
            class_2338 average = averageVillagerPos(cluster);
            // Without a matching block within 24 horizontally and 6 vertically, the centre keeps
            // the average x and z but replaces the averaged y with the stable surface height.
            class_2338 center = findNearbyBell(world, average, 24).orElseGet(() -> new class_2338(average.method_10263(), PatchTerrainHelper.findStableSurfaceY(world, average.method_10263(), average.method_10260()), average.method_10260()));
            sites.add(buildSnapshot(world, center, false, cluster.size()));
        }
    }

    /**
     * Same greedy grouping as the vanilla pass, but over every InVillagerEntity with no faction
     * filter, a 56-block distance and at least four members; snapshots are flagged
     * invillagerStyle.
     */
    private static void groupInVillagerSites(class_3218 world, List<InVillagerEntity> villagers, List<VillageSnapshot> sites) {
        List<InVillagerEntity> pending = new ArrayList<>(villagers);
        while (!pending.isEmpty()) {
            InVillagerEntity seed = pending.removeFirst();
            List<InVillagerEntity> cluster = new ArrayList<>();
            cluster.add(seed);
            pending.removeIf(other -> other.method_24515().method_10262(seed.method_24515()) <= 56.0D * 56.0D && cluster.add(other));
            if (cluster.size() < MIN_INVILLAGERS) {
                continue;
            }
            class_2338 average = averageInVillagerPos(cluster);
            class_2338 center = findNearbyBell(world, average, 24).orElseGet(() -> new class_2338(average.method_10263(), PatchTerrainHelper.findStableSurfaceY(world, average.method_10263(), average.method_10260()), average.method_10260()));
            sites.add(buildSnapshot(world, center, true, cluster.size()));
        }
    }

    /**
     * Counts in a box around center sized 28, 12, 28 by method_1009. guards sums three entity
     * types regardless of faction, while artisans and chiefPresent only count entities whose
     * VillageFaction.isInVillager result equals invillagerStyle. population is the cluster size
     * passed in, not a recount.
     */
    private static VillageSnapshot buildSnapshot(class_3218 world, class_2338 center, boolean invillagerStyle, int population) {
        class_238 box = new class_238(center).method_1009(28.0D, 12.0D, 28.0D);
        int guards = world.method_8390(VillageGuardSwordsmanEntity.class, box, class_1309::method_5805).size()
                + world.method_8390(VillageGuardArcherEntity.class, box, class_1309::method_5805).size()
                + world.method_8390(PillagerGuardEntity.class, box, class_1309::method_5805).size();
        // An artisan is a class_1646 whose profession value is BUILDER_MASON or ACCOUNTANT, or one
        // that ProfessionCompat.isLumberjack, isMiner or isTerrassier accepts.
        int artisans = world.method_8390(class_1646.class, box, villager -> villager.method_5805()
                && VillageFaction.isInVillager(villager) == invillagerStyle
                && (villager.method_7231().comp_3521().comp_349() == ModProfessions.BUILDER_MASON
                || villager.method_7231().comp_3521().comp_349() == ModProfessions.ACCOUNTANT
                || ProfessionCompat.isLumberjack(villager.method_7231().comp_3521())
                || ProfessionCompat.isMiner(villager.method_7231().comp_3521())
                || ProfessionCompat.isTerrassier(villager.method_7231().comp_3521()))).size();
        // The second query, for a class_1646 holding VILLAGE_CHIEF, runs only when no matching
        // VillageChiefEntity is found in the box.
        boolean chiefPresent = !world.method_8390(VillageChiefEntity.class, box, chief -> chief.method_5805() && VillageFaction.isInVillager(chief) == invillagerStyle).isEmpty()
                || !world.method_8390(class_1646.class, box, villager -> villager.method_5805() && VillageFaction.isInVillager(villager) == invillagerStyle && villager.method_7231().comp_3521().comp_349() == ModProfessions.VILLAGE_CHIEF).isEmpty();
        return new VillageSnapshot(center.method_10062(), invillagerStyle, population, guards, artisans, chiefPresent);
    }

    private static List<VillageSnapshot> deduplicate(List<VillageSnapshot> sites) {
        List<VillageSnapshot> deduped = new ArrayList<>();
        for (VillageSnapshot site : sites) {
            boolean duplicate = deduped.stream().anyMatch(existing -> existing.invillagerStyle() == site.invillagerStyle()
                    && existing.center().method_10262(site.center()) <= 48.0D * 48.0D);
            if (duplicate) {
                continue;
            }
            deduped.add(site);
        }
        return deduped;
    }

    /**
     * Returns the first position yielded by class_2338.method_25996 (radius horizontally, 6
     * vertically) whose block state Mc26Compat.blockStateIs matches class_2246.field_16332, so the
     * iteration order decides between several matches.
     */
    private static Optional<class_2338> findNearbyBell(class_3218 world, class_2338 center, int radius) {
        for (class_2338 pos : class_2338.method_25996(center, radius, 6, radius)) {
            if (!Mc26Compat.blockStateIs(world.method_8320(pos), class_2246.field_16332)) {
                continue;
            }
            return Optional.of(pos.method_10062());
        }
        return Optional.empty();
    }

    /**
     * Sums in longs so that many large coordinates cannot overflow int, then divides as float and
     * rounds: x values 10, 11 and 13 give 34 / 3 = 11.33, which rounds to 11. Math.max(1, ...)
     * turns an empty list into the origin instead of a division by zero.
     */
    private static class_2338 averageVillagerPos(List<class_1646> villagers) {
        long x = 0;
        long y = 0;
        long z = 0;
        for (class_1646 villager : villagers) {
            x += villager.method_24515().method_10263();
            y += villager.method_24515().method_10264();
            z += villager.method_24515().method_10260();
        }
        int size = Math.max(1, villagers.size());
        return new class_2338(Math.round((float) x / size), Math.round((float) y / size), Math.round((float) z / size));
    }

    /**
     * Same arithmetic as averageVillagerPos, applied to InVillagerEntity clusters.
     */
    private static class_2338 averageInVillagerPos(List<InVillagerEntity> villagers) {
        long x = 0;
        long y = 0;
        long z = 0;
        for (InVillagerEntity villager : villagers) {
            x += villager.method_24515().method_10263();
            y += villager.method_24515().method_10264();
            z += villager.method_24515().method_10260();
        }
        int size = Math.max(1, villagers.size());
        return new class_2338(Math.round((float) x / size), Math.round((float) y / size), Math.round((float) z / size));
    }

    /**
     * One detected site: its resolved centre, which grouping pass produced it, the cluster size
     * and the counts gathered by buildSnapshot.
     */
    record VillageSnapshot(class_2338 center, boolean invillagerStyle, int population, int guards, int artisans, boolean chiefPresent) {
    }
}
