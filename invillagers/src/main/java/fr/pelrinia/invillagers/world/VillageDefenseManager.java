/*
 * Every 600 ticks of a world, and only while that world has players, checks the area around each
 * player. If that area holds ordinary villagers (entities that are neither InVillagerEntity nor
 * village guards), it tops up guards, builder tables and builder-profession villagers around one
 * of them picked at random. It then scans every block in the same area for two marker block types
 * and spawns patrols near each marker it finds, limited by random rolls, entity caps and
 * per-marker cooldowns. The cooldown and chief maps are static and shared by all worlds. Their
 * keys include the world's id, and expiry is checked against that world's time.
 */
package fr.pelrinia.invillagers.world;

import fr.pelrinia.invillagers.entity.AbstractVillageGuardEntity;
import fr.pelrinia.invillagers.entity.InVillagerEntity;
import fr.pelrinia.invillagers.entity.PillagerGuardEntity;
import fr.pelrinia.invillagers.entity.VillageChiefEntity;
import fr.pelrinia.invillagers.logic.BuilderLogic;
import fr.pelrinia.invillagers.patch.Mc26Compat;
import fr.pelrinia.invillagers.patch.VillageConstructionSystem;
import fr.pelrinia.invillagers.registry.ModBlocks;
import fr.pelrinia.invillagers.registry.ModEntities;
import fr.pelrinia.invillagers.registry.ModProfessions;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.class_1299;
import net.minecraft.class_1584;
import net.minecraft.class_1646;
import net.minecraft.class_2244;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_2680;
import net.minecraft.class_2742;
import net.minecraft.class_2902;
import net.minecraft.class_3218;
import net.minecraft.class_3730;

/**
 * Server-side periodic manager: spawns a village guard when a village lacks
 * guards, keeps builder workers and tables around villages, and keeps
 * village and corrupted outposts populated near their marker blocks.
 */
public final class VillageDefenseManager {

    /**
     * Holds only static state and methods, so it is never instantiated.
     */
    private VillageDefenseManager() {}

    private static final int CHECK_INTERVAL = 600;   // every 30 seconds
    /**
     * Tick counter per world. WeakHashMap keys do not keep an unloaded world reachable, so its
     * entry can be dropped once nothing else holds the world.
     */
    private static final Map<class_3218, Integer> ticker = new WeakHashMap<>();

    /**
     * Call this once during mod setup. A second registration would add 2 per tick to each counter,
     * so checks would run every 300 ticks instead of 600.
     */
    public static void register() {
        ServerTickEvents.END_WORLD_TICK.register(VillageDefenseManager::onEndWorldTick);
    }

    /**
     * Runs after every world's tick; each world counts its own ticks, so each is checked every 600th.
     */
    private static void onEndWorldTick(class_3218 world) {
        // merge stores and returns the new count, starting at 1, so the first check runs on a
        // world's 600th tick, then on its 1200th, and so on.
        if (ticker.merge(world, 1, Integer::sum) % CHECK_INTERVAL != 0) return;
        if (world.method_18456().isEmpty()) return;
        // Expired cooldowns are pruned once per check, before any spawning, so the map holds only
        // entries whose expiry is still in the future.
        cleanupExpiredCooldowns(world);

        // Limit per-tick work to players' surroundings (reduces total cost).
        world.method_18456().forEach(player -> {
            // The box reaches 48 blocks horizontally and 24 vertically from the player. Boxes of
            // nearby players overlap, so one village can be handled several times in the same
            // check.
            var scanBox = new class_238(player.method_23317() - 48, player.method_23318() - 24, player.method_23321() - 48,
                    player.method_23317() + 48, player.method_23318() + 24, player.method_23321() + 48);
            // Count nearby villagers to detect absence of guards.
            List<class_1646> villagers = world.method_8390(
                    class_1646.class, scanBox,
                    v -> !(v instanceof InVillagerEntity) && !(v instanceof AbstractVillageGuardEntity));

            // When no ordinary villager is near the player, village upkeep is skipped, but the
            // marker scan below still runs.
            if (!villagers.isEmpty()) {
                handleVillageDefense(world, villagers);
            }
            handleOutposts(world, scanBox);
        });
    }

    private static void cleanupExpiredCooldowns(class_3218 world) {
        long now = world.method_8510();
        STRUCTURE_SPAWN_COOLDOWNS.entrySet().removeIf(e -> e.getValue() <= now);
    }

    private static void handleVillageDefense(class_3218 world, List<class_1646> villagers) {
        // The village center is a random villager's block position, so repeated checks sample
        // different parts of a large village.
        class_2338 center = villagers.get(world.method_8409().method_43048(villagers.size())).method_24515();
        class_238 box = class_238.method_30048(Mc26Compat.blockPosCenter(center), 64, 32, 64);
        List<AbstractVillageGuardEntity> guards = world.method_8390(AbstractVillageGuardEntity.class, box, g -> true);
        ensureVillageBuilderInfrastructure(world, villagers, center);

        // One guard is wanted per four villagers, with a minimum of one. For example, 3 villagers
        // give max(1, 0) = 1 and 10 villagers give 2. Only one guard is spawned per call, so a
        // shortfall of several is made up over several checks.
        int desiredGuards = Math.max(1, villagers.size() / 4);
        if (guards.size() < desiredGuards) {
            spawnVillageGuard(world, villagers.get(world.method_8409().method_43048(villagers.size())).method_24515());
        }
    }

    /**
     * Makes sure at least two builder tables and two builder-profession villagers exist near the
     * center. When tables, workers or beds are short, it first places a worker house template at a
     * surface anchor, then fills missing tables and spawns missing workers.
     */
    private static void ensureVillageBuilderInfrastructure(class_3218 world, List<class_1646> villagers, class_2338 center) {
        class_238 villageBox = class_238.method_30048(Mc26Compat.blockPosCenter(center), 64, 24, 64);
        // The predicate tests only the profession key, so any class_1646 subtype in the box with
        // that profession counts as a worker.
        List<class_1646> workerVillagers = world.method_8390(class_1646.class, villageBox,
                v -> v.method_7231().comp_3521().method_40225(ModProfessions.BUILDER_PROFESSION_KEY));
        int builderTableCount = countNearbyMarkers(world, center, ModBlocks.BUILDER_TABLE, 20);
        int bedCount = countNearbyBeds(world, center, 20);

        class_2338 workerHouseCenter = center;
        // The house template is placed if any of the three counts is below 2. The radius-20 count
        // counts block positions, not whole objects.
        if (builderTableCount < 2 || workerVillagers.size() < 2 || bedCount < 2) {
            class_2338 houseAnchor = findWorkerHouseAnchor(world, center);
            // findWorkerHouseAnchor falls back to the block above center, so this branch is taken
            // whenever the outer condition holds.
            if (houseAnchor != null) {
                workerHouseCenter = houseAnchor;
                BuilderLogic.placeWorkerHouseTemplate(world, houseAnchor, false);
            }
        }

        // Recounts with the larger radius 24, so tables placed by the house template just above
        // are included before more are added.
        builderTableCount = countNearbyMarkers(world, center, ModBlocks.BUILDER_TABLE, 24);
        // Adds 2 minus the current count of tables. Each new table searches a wider area, 4 then
        // 6, so with 0 tables both are tried and with 1 only the radius-6 search runs.
        for (int i = builderTableCount; i < 2; i++) {
            class_2338 spot = findShelteredBuilderSpot(world, center, 4 + (i * 2));
            if (spot != null) {
                VillageConstructionSystem.placeSupplyBlock(world, center, spot, ModBlocks.BUILDER_TABLE.method_9564());
            }
        }

        List<class_2338> spawnSpots = findInteriorSpawnSpots(world, workerHouseCenter, 2);
        // Index i pairs each missing worker with an interior spot. For example, with 1 existing
        // worker, i = 1 uses spawnSpots[1] if two spots were found; otherwise it uses the center.
        for (int i = workerVillagers.size(); i < 2; i++) {
            class_2338 spawnPos = i < spawnSpots.size() ? spawnSpots.get(i) : center;
            spawnBuilderWorker(world, spawnPos);
        }
    }

    /**
     * Counts every position in a box from 4 below to 8 above center, radius blocks to each side,
     * whose block is a class_2244. With radius 20 that is 41 × 13 × 41 = 21,853 reads.
     */
    private static int countNearbyBeds(class_3218 world, class_2338 center, int radius) {
        int count = 0;
        for (class_2338 pos : class_2338.method_10097(
                center.method_10069(-radius, -4, -radius), center.method_10069(radius, 8, radius))) {
            if (world.method_8320(pos).method_26204() instanceof class_2244) count++;
        }
        return count;
    }

    private static class_2338 findWorkerHouseAnchor(class_3218 world, class_2338 center) {
        // Only each position's x and z matter, because the heightmap lookup replaces y. The
        // vertical range of 4 therefore rechecks the same columns.
        for (class_2338 pos : class_2338.method_25996(center, 16, 4, 16)) {
            // One below the heightmap top gives the surface block; the anchor candidate is the air
            // position just above it.
            class_2338 top = world.method_8598(class_2902.class_2903.field_13203, pos).method_10074();
            if (!world.method_8320(top).method_26212(world, top)) continue;
            // A candidate next to at least one solid horizontal neighbor is taken first; otherwise
            // a candidate that is air for two blocks up is accepted.
            if (countSolidWalls(world, top.method_10084()) >= 1) return top.method_10084();
            if (isMostlyOpen(world, top.method_10084())) return top.method_10084();
        }
        // Never returns null. If no column qualifies, the block above center is used.
        return center.method_10084();
    }

    private static boolean isMostlyOpen(class_3218 world, class_2338 pos) {
        return world.method_8320(pos).method_26215() && world.method_8320(pos.method_10084()).method_26215();
    }

    /**
     * Fills a 7 × 6 footprint (x from -1 to 5, z from -1 to 4) six blocks high from origin. It
     * writes floor blocks at y = 0, perimeter walls and air inside up to y = 4, then a full roof
     * layer at y = 5.
     */
    private static void buildFallbackWorkerHouse(class_3218 world, class_2338 origin) {
        for (int x = -1; x <= 5; x++) {
            for (int z = -1; z <= 4; z++) {
                for (int y = 0; y <= 5; y++) {
                    class_2338 p = origin.method_10069(x, y, z);
                    // Flag 3 on each set both notifies neighbors and sends the change to clients.
                    if (y <= 0) {
                        world.method_8652(p, class_2246.field_10445.method_9564(), 3);
                    } else if (x == -1 || x == 5 || z == -1 || z == 4) {
                        world.method_8652(p, class_2246.field_10161.method_9564(), 3);
                    } else {
                        world.method_8652(p, class_2246.field_10124.method_9564(), 3);
                    }
                }
            }
        }
        // Runs after the fill loop, so the y = 5 layer it writes replaces the wall and air blocks
        // set there earlier.
        for (int x = -1; x <= 5; x++) {
            for (int z = -1; z <= 4; z++) {
                world.method_8652(origin.method_10069(x, 5, z), class_2246.field_10119.method_9564(), 3);
            }
        }
        // Cuts a two-high opening in the z = -1 wall at x = 2 and sets the wall blocks on either
        // side of its upper half to field_10336.
        world.method_8652(origin.method_10069(2, 1, -1), class_2246.field_10124.method_9564(), 3);
        world.method_8652(origin.method_10069(2, 2, -1), class_2246.field_10124.method_9564(), 3);
        world.method_8652(origin.method_10069(1, 2, -1), class_2246.field_10336.method_9564(), 3);
        world.method_8652(origin.method_10069(3, 2, -1), class_2246.field_10336.method_9564(), 3);
    }

    /**
     * Places up to two beds, then up to two builder tables, in the same list of positions. Beds
     * come first, so a table spot already taken by a bed fails the air check and is skipped.
     */
    private static void furnishWorkerHouse(class_3218 world, class_2338 anchor) {
        List<class_2338> interior = findInteriorSpawnSpots(world, anchor, 4);
        if (interior.isEmpty()) {
            // When no interior spot is found, a 2 × 2 square starting at the anchor is used
            // without checking it.
            interior = List.of(anchor, anchor.method_10078(), anchor.method_10072(), anchor.method_10072().method_10078());
        }
        int bedsPlaced = 0;
        for (class_2338 pos : interior) {
            if (bedsPlaced >= 2) break;
            if (tryPlaceBed(world, pos)) bedsPlaced++;
        }
        int tablesPlaced = 0;
        for (class_2338 pos : interior) {
            if (tablesPlaced >= 2) break;
            // Each table goes one block east of an interior spot and needs air there with a solid
            // block below.
            class_2338 tablePos = pos.method_10078();
            if (!world.method_8320(tablePos).method_26215()) continue;
            if (world.method_8320(tablePos.method_10074()).method_26212(world, tablePos.method_10074())) {
                world.method_8652(tablePos, ModBlocks.BUILDER_TABLE.method_9564(), 3);
                tablesPlaced++;
            }
        }
    }

    private static boolean tryPlaceBed(class_3218 world, class_2338 pos) {
        // Tries the four horizontal directions in a fixed order and places the bed facing the
        // first one whose two cells are both air and rest on solid ground.
        for (class_2350 dir : new class_2350[]{class_2350.field_11043, class_2350.field_11035, class_2350.field_11034, class_2350.field_11039}) {
            class_2338 head = pos.method_10093(dir);
            if (!world.method_8320(pos).method_26215() || !world.method_8320(head).method_26215()) continue;
            if (!world.method_8320(pos.method_10074()).method_26212(world, pos.method_10074())) continue;
            if (!world.method_8320(head.method_10074()).method_26212(world, head.method_10074())) continue;
            // The foot half goes at pos and the head half one step toward dir; both carry the same
            // facing so they form one bed.
            world.method_8652(pos, class_2246.field_10527.method_9564()
                    .method_11657(class_2244.field_11177, dir)
                    .method_11657(class_2244.field_9967, class_2742.field_12557), 3);
            world.method_8652(head, class_2246.field_10527.method_9564()
                    .method_11657(class_2244.field_11177, dir)
                    .method_11657(class_2244.field_9967, class_2742.field_12560), 3);
            return true;
        }
        return false;
    }

    /**
     * Collects up to wanted positions within 6, 3, 6 of center that a mob can stand in, two blocks
     * of air over a solid floor. Each must also have a solid block two above or at least two solid
     * horizontal neighbors. It can return fewer spots than wanted, or none.
     */
    private static List<class_2338> findInteriorSpawnSpots(class_3218 world, class_2338 center, int wanted) {
        ArrayList<class_2338> spots = new ArrayList<>();
        for (class_2338 pos : class_2338.method_25996(center, 6, 3, 6)) {
            // The iterator reuses one mutable position, so a stored position needs its own
            // immutable copy.
            class_2338 p = pos.method_10062();
            if (!world.method_8320(p).method_26215() || !world.method_8320(p.method_10084()).method_26215()) continue;
            if (!world.method_8320(p.method_10074()).method_26212(world, p.method_10074())) continue;
            if (world.method_8320(p.method_10086(2)).method_26212(world, p.method_10086(2)) || countSolidWalls(world, p) >= 2) {
                spots.add(p);
                if (spots.size() >= wanted) break;
            }
        }
        return spots;
    }

    /**
     * Of all matching positions within preferredDistance horizontally and 4 vertically, returns
     * the one closest to center by squared distance. preferredDistance therefore only limits how
     * far the search reaches. A spot filled by an earlier table fails the air test on a later
     * call.
     */
    private static class_2338 findShelteredBuilderSpot(class_3218 world, class_2338 center, int preferredDistance) {
        return class_2338.method_25998(center, preferredDistance, 4, preferredDistance)
                .map(class_2338::method_10062)
                .filter(pos -> world.method_8320(pos).method_26215())
                .filter(pos -> world.method_8320(pos.method_10074()).method_26212(world, pos.method_10074()))
                .filter(pos -> world.method_8320(pos.method_10084()).method_26212(world, pos.method_10084())
                        || world.method_8320(pos.method_10086(2)).method_26212(world, pos.method_10086(2)))
                .filter(pos -> countSolidWalls(world, pos) >= 2)
                .min(Comparator.comparingDouble(pos -> pos.method_10262(center)))
                .orElseGet(() -> center.method_10069(preferredDistance, 0, 0));
    }

    /**
     * Counts how many of the four horizontal neighbors are solid, giving a value from 0 to 4.
     */
    private static int countSolidWalls(class_3218 world, class_2338 pos) {
        int solid = 0;
        if (world.method_8320(pos.method_10095()).method_26212(world, pos.method_10095())) solid++;
        if (world.method_8320(pos.method_10072()).method_26212(world, pos.method_10072())) solid++;
        if (world.method_8320(pos.method_10078()).method_26212(world, pos.method_10078())) solid++;
        if (world.method_8320(pos.method_10067()).method_26212(world, pos.method_10067())) solid++;
        return solid;
    }

    private static void spawnBuilderWorker(class_3218 world, class_2338 near) {
        // Creating the entity can return null, in which case no worker is spawned.
        class_1646 entity = class_1299.field_6077.method_5883(world, class_3730.field_16467);
        if (entity == null) return;
        // The +0.5 offsets put the entity at the center of the block rather than on its corner.
        entity.method_5808(near.method_10263() + 0.5, near.method_10264(), near.method_10260() + 0.5, 0.0F, 0.0F);
        // The builder profession entry is looked up through the world's registry manager and
        // written into the villager's data before spawning.
        entity.method_7195(entity.method_7231().method_16921(ModProfessions.builderEntry(world.method_30349())));
        world.method_8649(entity);
    }

    /**
     * Visits every block position inside the player's scan box, about 97 × 49 × 97, or more than
     * 460,000 reads per player per check.
     */
    private static void handleOutposts(class_3218 world, class_238 scanBox) {
        class_2338 min = class_2338.method_49637(scanBox.field_1323, scanBox.field_1322, scanBox.field_1321);
        class_2338 max = class_2338.method_49637(scanBox.field_1320, scanBox.field_1325, scanBox.field_1324);
        for (class_2338 pos : class_2338.method_10097(min, max)) {
            class_2680 state = world.method_8320(pos);
            if (Mc26Compat.blockStateIs(state, class_2246.field_16332)) {
                // The mutable iterator position is copied before use, because it also becomes part
                // of cooldown and chief keys.
                maybeSpawnVillageOutpostPatrol(world, pos.method_10062());
            } else if (Mc26Compat.blockStateIs(state, class_2246.field_22422)) {
                maybeSpawnCorruptedOutpostPatrol(world, pos.method_10062());
                // Corrupted-village aggro runs once per corrupted marker block per check, with no
                // cooldown.
                InVillagerSettlementManager.tickCorruptedVillageAggro(world, pos.method_10062());
            }
        }
    }

    private static void maybeSpawnVillageOutpostPatrol(class_3218 world, class_2338 marker) {
        String key = cooldownKey(world, marker, "village");
        // Returns before any spawn, the chief included, while this marker's village key is still
        // cooling down.
        if (isOnCooldown(world, key)) return;

        class_238 outpostBox = class_238.method_30048(Mc26Compat.blockPosCenter(marker), 28, 18, 28);
        int guardCount = world.method_8390(AbstractVillageGuardEntity.class, outpostBox, g -> true).size();
        int chiefCount = world.method_8390(VillageChiefEntity.class, outpostBox, g -> true).size();
        // The count includes the marker itself, so it is at least 1 and the cap is at least 2.
        // Three markers within 16 blocks give a cap of 6.
        int bellCount = countNearbyMarkers(world, marker, class_2246.field_16332, 16);
        int maxGuards = Math.max(2, bellCount * 2);

        // The chief is not gated by the cooldown or the random roll. It is respawned only when
        // none is inside the box and the chief last spawned for this marker is no longer alive.
        if (chiefCount < 1 && !hasLivingChief(world, cooldownKey(world, marker, "chief"))) {
            spawnVillageChief(world, marker);
        }
        // nextFloat returns here 35% of the time, so a guard spawns with 65% probability once the
        // guard count is below the cap.
        if (guardCount >= maxGuards || world.method_8409().method_43057() >= 0.65f) return;

        // The ±6 offset here plus the ±4 offset in spawnVillageGuard places guards up to 10 blocks
        // from the marker on each horizontal axis.
        spawnVillageGuard(world, marker.method_10069(world.method_8409().method_39332(-6, 6), 0, world.method_8409().method_39332(-6, 6)));
        // The cooldown starts only after a guard spawns, so failed rolls are retried at the next
        // check.
        STRUCTURE_SPAWN_COOLDOWNS.put(key, world.method_8510() + OUTPOST_COOLDOWN_TICKS);
    }

    /**
     * Pillager guards and InVillagers have separate cooldown keys, so either can spawn while the
     * other waits. Ravagers have no cooldown, only their cap and a roll.
     */
    private static void maybeSpawnCorruptedOutpostPatrol(class_3218 world, class_2338 marker) {
        String guardKey = cooldownKey(world, marker, "corrupted_guard");
        String villagerKey = cooldownKey(world, marker, "corrupted_villager");
        class_238 outpostBox = class_238.method_30048(Mc26Compat.blockPosCenter(marker), 30, 18, 30);
        int pillagerCount = world.method_8390(PillagerGuardEntity.class, outpostBox, g -> true).size();
        int invillagerCount = world.method_8390(InVillagerEntity.class, outpostBox, g -> true).size();
        // Includes the marker itself. One marker gives caps of 3 pillagers and 1 InVillager; two
        // give 6, 2 and one ravager.
        int targetCount = countNearbyMarkers(world, marker, class_2246.field_22422, 16);
        int ravagerCount = world.method_8390(class_1584.class, outpostBox, g -> true).size();
        int maxPillagers = Math.max(3, targetCount * 3);
        int maxInvillagers = Math.max(1, targetCount);
        int desiredRavagers = targetCount >= 2 ? 1 : 0;

        // 72% chance per check while the cap and the cooldown allow it.
        if (!isOnCooldown(world, guardKey) && pillagerCount < maxPillagers && world.method_8409().method_43057() < 0.72f) {
            spawnPillagerGuard(world, marker.method_10069(world.method_8409().method_39332(-6, 6), 0, world.method_8409().method_39332(-6, 6)));
            STRUCTURE_SPAWN_COOLDOWNS.put(guardKey, world.method_8510() + OUTPOST_COOLDOWN_TICKS);
        }
        // 42% chance; InVillagers get only this ±5 offset, because spawnInVillager adds none.
        if (!isOnCooldown(world, villagerKey) && invillagerCount < maxInvillagers && world.method_8409().method_43057() < 0.42f) {
            spawnInVillager(world, marker.method_10069(world.method_8409().method_39332(-5, 5), 0, world.method_8409().method_39332(-5, 5)));
            STRUCTURE_SPAWN_COOLDOWNS.put(villagerKey, world.method_8510() + OUTPOST_COOLDOWN_TICKS);
        }
        // A ravager is wanted only with at least two corrupted markers nearby, and then appears
        // with 35% probability per check.
        if (desiredRavagers > 0 && ravagerCount < desiredRavagers && world.method_8409().method_43057() < 0.35f) {
            spawnCorruptedRavager(world, marker.method_10069(world.method_8409().method_39332(-5, 5), 0, world.method_8409().method_39332(-5, 5)));
        }
    }

    /**
     * Counts matching blocks in a box radius blocks to each side, 4 below and 8 above. Radius 16
     * reads 33 × 13 × 33 = 14,157 positions.
     */
    private static int countNearbyMarkers(class_3218 world, class_2338 center, class_2248 block, int radius) {
        int count = 0;
        for (class_2338 pos : class_2338.method_10097(
                center.method_10069(-radius, -4, -radius), center.method_10069(radius, 8, radius))) {
            if (Mc26Compat.blockStateIs(world.method_8320(pos), block)) count++;
        }
        return count;
    }

    private static boolean isOnCooldown(class_3218 world, String key) {
        // A missing key reads as 0 and so is not on cooldown. The strict comparison matches the
        // pruning rule, which drops entries whose expiry is at or before the current time.
        return STRUCTURE_SPAWN_COOLDOWNS.getOrDefault(key, 0L) > world.method_8510();
    }

    private static boolean hasLivingChief(class_3218 world, String key) {
        UUID id = VILLAGE_CHIEFS.get(key);
        if (id == null) return false;
        // If the world lookup does not return an entity for the stored UUID, this counts as no
        // living chief.
        var chief = world.method_14190(id);
        return chief != null && chief.method_5805();
    }

    private static String cooldownKey(class_3218 world, class_2338 pos, String suffix) {
        // Joins the world's registry key id, the position's text and the suffix with colons, so
        // equal positions in different worlds or with different suffixes get distinct keys.
        return String.valueOf(world.method_27983().method_29177()) + ":" + pos.method_23854() + ":" + suffix;
    }

    /** Spawns an archer or swordsman village guard near the given position. */
    private static void spawnVillageGuard(class_3218 world, class_2338 near) {
        // A fair coin picks archer or swordsman.
        boolean archer = world.method_8409().method_43056();
        AbstractVillageGuardEntity entity = archer
                ? ModEntities.VILLAGE_GUARD_ARCHER.method_5883(world, class_3730.field_16467)
                : ModEntities.VILLAGE_GUARD_SWORDSMAN.method_5883(world, class_3730.field_16467);
        if (entity == null) return;
        // Offsets the spawn up to 4 blocks on each horizontal axis at the same y. The target block
        // is not checked for room.
        class_2338 pos = near.method_10069(world.method_8409().method_39332(-4, 4), 0,
                world.method_8409().method_39332(-4, 4));
        entity.method_5725(pos, 0.0F, 0.0F);
        world.method_8649(entity);
    }

    private static void spawnVillageChief(class_3218 world, class_2338 near) {
        VillageChiefEntity chief = ModEntities.VILLAGE_CHIEF.method_5883(world, class_3730.field_16467);
        if (chief == null) return;
        class_2338 pos = near.method_10069(world.method_8409().method_39332(-2, 2), 0,
                world.method_8409().method_39332(-2, 2));
        chief.method_5808(pos.method_10263() + 0.5, pos.method_10264(), pos.method_10260() + 0.5, 0.0F, 0.0F);
        chief.method_7195(chief.method_7231().method_16921(ModProfessions.chiefEntry(world.method_30349())));
        // Marks the chief persistent before spawning it.
        chief.method_5971();
        world.method_8649(chief);
        // Stored under the same marker key that hasLivingChief is given, because near is the
        // outpost marker passed in by the patrol logic.
        VILLAGE_CHIEFS.put(cooldownKey(world, near, "chief"), chief.method_5667());
    }

    private static void spawnPillagerGuard(class_3218 world, class_2338 near) {
        PillagerGuardEntity entity = ModEntities.PILLAGER_GUARD.method_5883(world, class_3730.field_16467);
        if (entity == null) return;
        class_2338 pos = near.method_10069(world.method_8409().method_39332(-4, 4), 0,
                world.method_8409().method_39332(-4, 4));
        entity.method_5725(pos, 0.0F, 0.0F);
        world.method_8649(entity);
    }

    private static void spawnInVillager(class_3218 world, class_2338 near) {
        InVillagerEntity entity = ModEntities.IN_VILLAGER.method_5883(world, class_3730.field_16467);
        if (entity == null) return;
        class_2338 pos = near;
        entity.method_5808(pos.method_10263() + 0.5, pos.method_10264(), pos.method_10260() + 0.5, 0.0F, 0.0F);
        world.method_8649(entity);
    }

    private static void spawnCorruptedRavager(class_3218 world, class_2338 near) {
        class_1584 ravager = class_1299.field_6134.method_5883(world, class_3730.field_16467);
        if (ravager == null) return;
        class_2338 pos = near.method_10069(world.method_8409().method_39332(-4, 4), 0,
                world.method_8409().method_39332(-4, 4));
        // Spawned one block above the target position, also marked persistent.
        ravager.method_5808(pos.method_10263() + 0.5, pos.method_10264() + 1D, pos.method_10260() + 0.5, 0.0F, 0.0F);
        ravager.method_5971();
        world.method_8649(ravager);
    }

    /**
     * Maps each cooldown key to the world time at which the cooldown ends. It is in memory only,
     * so all cooldowns start empty after a restart.
     */
    private static final Map<String, Long> STRUCTURE_SPAWN_COOLDOWNS = new HashMap<>();
    /** The last chief spawned for each village marker, keyed like the cooldowns. */
    private static final Map<String, UUID> VILLAGE_CHIEFS = new HashMap<>();
    /**
     * 1,800 ticks, three times CHECK_INTERVAL, so a marker that just spawned skips at least the
     * next two checks.
     */
    private static final int OUTPOST_COOLDOWN_TICKS = 1_800;
}
