/*
 * Registers an end-of-world-tick hook that, every 1200 ticks of a world with players, gives each
 * player a small chance to have a settlement built a few chunks away. A candidate site must pass
 * canGenerateSettlement, which rejects low or non-solid spots, areas that already hold settlement
 * marker blocks or villagers, and heavily built-up ground. Only then does generateCorruptedVillage
 * run a fixed sequence: flatten the terrain, carve roads, place buildings, the wall, gates, towers
 * and lamps, and finally spawn the inhabitants. The only shared state is the per-world tick
 * counter. tickCorruptedVillageAggro is a separate public entry point and is not driven by the
 * tick hook.
 */
package fr.pelrinia.invillagers.world;

import fr.pelrinia.invillagers.entity.InVillagerEntity;
import fr.pelrinia.invillagers.entity.PillagerGuardEntity;
import fr.pelrinia.invillagers.patch.Mc26Compat;
import fr.pelrinia.invillagers.registry.ModBlocks;
import fr.pelrinia.invillagers.registry.ModEntities;
import fr.pelrinia.invillagers.registry.ModProfessions;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.class_1299;
import net.minecraft.class_1584;
import net.minecraft.class_1588;
import net.minecraft.class_1646;
import net.minecraft.class_2244;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_2742;
import net.minecraft.class_2902;
import net.minecraft.class_3218;
import net.minecraft.class_3730;

/**
 * Occasionally builds a corrupted village near players, populated with
 * In-Villagers, pillager guards, builders and ravagers.
 */
public final class InVillagerSettlementManager {
    /**
     * Ticks between site checks, counted per world; the modulo test in onWorldTick fires on counts
     * 1200, 2400 and so on.
     */
    private static final int CHECK_INTERVAL = 1200;
    /**
     * Per-world tick counters keyed by the world object; as a WeakHashMap it drops a world's entry
     * once that world is no longer strongly referenced elsewhere.
     */
    private static final Map<class_3218, Integer> ticker = new WeakHashMap<>();

    private InVillagerSettlementManager() {
    }

    /**
     * Must be called once during setup; each call adds another listener, so calling it twice would
     * advance every counter twice per tick.
     */
    public static void register() {
        ServerTickEvents.END_WORLD_TICK.register(InVillagerSettlementManager::onWorldTick);
    }

    private static void onWorldTick(class_3218 world) {
        // Each world counts its own ticks; a world without players is skipped even when the count
        // matches.
        if (ticker.merge(world, 1, Integer::sum) % CHECK_INTERVAL != 0 || world.method_18456().isEmpty()) {
            return;
        }

        // Every player in a due world gets an independent roll, so two players can each trigger a
        // separate settlement in the same check.
        world.method_18456().forEach(player -> {
            // Rolls above 0.05 skip the player, so only low rolls go on to pick a site.
            if (world.method_8409().method_43057() > 0.05f) {
                return;
            }
            // Shifting the block coordinates right by 4 turns them into chunk coordinates: a
            // player at x = 100 is in chunk 6, and x = -1 gives chunk -1 because the shift rounds
            // toward negative infinity.
            int chunkX = player.method_31477() >> 4;
            int chunkZ = player.method_31479() >> 4;
            int xOffset = world.method_8409().method_39332(-12, 12);
            int zOffset = world.method_8409().method_39332(-12, 12);
            // Offsets of -1, 0 or 1 on both axes would put the site on or next to the player's
            // chunk; adding 3 to each moves it to 2 to 4 chunks away, e.g. (1, -1) becomes (4, 2).
            if (Math.abs(xOffset) < 2 && Math.abs(zOffset) < 2) {
                xOffset += 3;
                zOffset += 3;
            }
            // Converts back to block coordinates at the chunk's corner: chunk 6 plus offset 4
            // gives chunk 10 and block x = 160.
            int worldX = (chunkX + xOffset) << 4;
            int worldZ = (chunkZ + zOffset) << 4;

            class_2338 center = new class_2338(worldX, 0, worldZ);
            // The y of 0 is only a placeholder; the heightmap lookup replaces it with the surface
            // height of that column, and method_10074 then lowers the result by one step, which is
            // where the village floor level ends up.
            center = world.method_8598(class_2902.class_2903.field_13203, center).method_10074();
            if (canGenerateSettlement(world, center)) {
                generateCorruptedVillage(world, center);
            }
        });
    }

    /**
     * Runs the checks cheapest first: the height and solidity tests, then three large block scans
     * and two entity searches, combined with && so later work is skipped once a check fails.
     */
    private static boolean canGenerateSettlement(class_3218 world, class_2338 center) {
        // Sites fewer than five blocks above the world's minimum height are refused, leaving room
        // for the flatten step, which reaches three blocks below center.
        if (center.method_10264() < world.method_31607() + 5) {
            return false;
        }
        // Uses the same method_26212 test that carveRoadTile uses to find solid blocks, so a site
        // whose surface block fails it is refused.
        if (!world.method_8320(center).method_26212(world, center)) {
            return false;
        }
        // The first block searched for is the one buildMeetingPoint places at every settlement's
        // centre, so this keeps new villages more than 160 blocks horizontally from an existing
        // one. Each 160-radius scan visits 321 × 321 × 21 = 2,163,861 positions.
        if (countBlocks(world, center, class_2246.field_22422, 160) > 0
            || countBlocks(world, center, class_2246.field_16332, 160) > 0) {
            return false;
        }

        // One box built around the block centre of the site, 192 by 48 by 192 in size, shared by
        // both villager searches below.
        class_238 nearby = class_238.method_30048(Mc26Compat.blockPosCenter(center), 192, 48, 192);
        boolean noInVillagers = world.method_8390(InVillagerEntity.class, nearby, entity -> true).isEmpty();
        boolean noVanillaVillagers = world.method_8390(class_1646.class, nearby, entity -> true).isEmpty();
        // The last scan (193 × 193 × 21 = 782,229 positions) counts the block that flatten and the
        // houses use as fill, so ground with 64 or more of it nearby counts as already built up.
        // It runs only when both villager searches come back empty.
        return noInVillagers
            && noVanillaVillagers
            && countBlocks(world, center, class_2246.field_10075, 96) < 64;
    }

    /**
     * Brute-force count over an inclusive box reaching radius blocks each way horizontally, 8
     * blocks down and 12 up; cost grows with the square of radius.
     */
    private static int countBlocks(class_3218 world, class_2338 center, class_2248 block, int radius) {
        int count = 0;
        // method_10097 yields every position between the two corners inclusive, i.e. 21 layers
        // from -8 to +12.
        for (class_2338 scan : class_2338.method_10097(center.method_10069(-radius, -8, -radius), center.method_10069(radius, 12, radius))) {
            if (Mc26Compat.blockStateIs(world.method_8320(scan), block)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Order matters: flatten first so later pieces sit on level ground, roads next so buildings
     * overwrite road tiles where they overlap, then walls and gates, with entities spawned last
     * onto the finished layout.
     */
    private static void generateCorruptedVillage(class_3218 world, class_2338 center) {
        // Radius 28 clears a 57 × 57 square, wider than the radius 24 wall, so the wall and corner
        // towers stand on flattened ground.
        flatten(world, center, 28);
        buildRoadLine(world, center.method_10069(-20, 0, 0), center.method_10069(20, 0, 0));
        buildRoadLine(world, center.method_10069(0, 0, -20), center.method_10069(0, 0, 20));
        buildRoadLine(world, center.method_10069(-16, 0, -16), center.method_10069(16, 0, 16));
        buildRoadLine(world, center.method_10069(-16, 0, 16), center.method_10069(16, 0, -16));
        // Roads all cross at center, and the meeting point is placed afterwards so it replaces the
        // road tile there.
        buildMeetingPoint(world, center);

        // Each house occupies a 9 × 9 area including its roof overhang, starting one block before
        // these origin offsets.
        buildDarkOakHouse(world, center.method_10069(10, 0, 2));
        buildDarkOakHouse(world, center.method_10069(-12, 0, 2));
        buildDarkOakHouse(world, center.method_10069(3, 0, 12));
        buildDarkOakHouse(world, center.method_10069(-14, 0, -9));
        buildDarkOakHouse(world, center.method_10069(16, 0, -4));
        buildDarkOakHouse(world, center.method_10069(-6, 0, 18));
        buildBuilderHall(world, center.method_10069(12, 0, -12));
        buildSmithy(world, center.method_10069(-4, 0, -16));
        buildFarm(world, center.method_10069(-16, 0, 10));
        buildRavagerPen(world, center.method_10069(15, 0, 14));
        // The wall's radius of 24 matches the ±24 gate offsets below, so each gate is placed onto
        // the wall line and overwrites the wall columns there.
        buildPerimeterWall(world, center, 24);
        // Each gate is given the direction it faces away from center.
        buildGate(world, center.method_10069(0, 0, -24), class_2350.field_11043);
        buildGate(world, center.method_10069(0, 0, 24), class_2350.field_11035);
        buildGate(world, center.method_10069(-24, 0, 0), class_2350.field_11039);
        buildGate(world, center.method_10069(24, 0, 0), class_2350.field_11034);
        buildCornerTower(world, center.method_10069(-22, 0, -22));
        buildCornerTower(world, center.method_10069(22, 0, -22));
        buildCornerTower(world, center.method_10069(-22, 0, 22));
        buildCornerTower(world, center.method_10069(22, 0, 22));
        buildDarkOakLamp(world, center.method_10069(0, 0, -9));
        buildDarkOakLamp(world, center.method_10069(9, 0, 0));
        buildDarkOakLamp(world, center.method_10069(-9, 0, 0));
        buildDarkOakLamp(world, center.method_10069(0, 0, 9));
        buildDarkOakLamp(world, center.method_10069(14, 0, -8));
        buildDarkOakLamp(world, center.method_10069(-14, 0, 8));
        buildDarkOakLamp(world, center.method_10069(18, 0, 18));
        buildDarkOakLamp(world, center.method_10069(-18, 0, -18));

        // Spawning happens after all building, so the y + 1 spawn height lands above the final
        // ground level.
        spawnInVillagers(world, center);
        spawnPillagerGuards(world, center);
        spawnBuilders(world, center);
        // The first ravager goes on the pen's origin; spawnRavager skips either one if a
        // class_1584 is already close by.
        spawnRavager(world, center.method_10069(15, 0, 14));
        spawnRavager(world, center.method_10069(-18, 0, 0));
    }

    /**
     * Rebuilds every column in a square of side 2 × radius + 1 with six layers: three below floor
     * level, the floor itself, and two layers above it.
     */
    private static void flatten(class_3218 world, class_2338 center, int radius) {
        int baseY = center.method_10264();
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                // Marks a three-wide band along both axes and both diagonals, matching the road
                // lines. For example dx = 5, dz = 4 gives |5 - 4| = 1, so it is street, while dx =
                // 5, dz = 2 gives 3 and is not.
                boolean street = Math.abs(dx) <= 1 || Math.abs(dz) <= 1 || Math.abs(Math.abs(dx) - Math.abs(dz)) <= 1;
                for (int dy = -3; dy <= 2; dy++) {
                    class_2338 pos = new class_2338(center.method_10263() + dx, baseY + dy, center.method_10260() + dz);
                    // Street columns get a different block below the surface and the road-tile
                    // block on the surface; everything else gets the same fill block in both
                    // places.
                    if (dy < 0) {
                        world.method_8652(pos, (street ? class_2246.field_10445 : class_2246.field_10075).method_9564(), 3);
                    } else if (dy == 0) {
                        world.method_8652(pos, (street ? class_2246.field_10194 : class_2246.field_10075).method_9564(), 3);
                    } else {
                        // Only two layers are cleared above the floor, so terrain more than two
                        // blocks higher around the site is left standing.
                        world.method_8652(pos, class_2246.field_10124.method_9564(), 3);
                    }
                }
            }
        }
    }

    /**
     * Walks from start to end one block per step, moving on x and z in the same step until each
     * matches, so a diagonal from (-16, -16) to (16, 16) takes 32 steps. Precondition: start and
     * end must share the same y, because only x and z are stepped and the loop needs the full
     * position to match.
     */
    private static void buildRoadLine(class_3218 world, class_2338 start, class_2338 end) {
        int xStep = Integer.compare(end.method_10263(), start.method_10263());
        int zStep = Integer.compare(end.method_10260(), start.method_10260());
        class_2338.class_2339 cursor = start.method_25503();
        // The loop stops before carving the end position, so the call after it carves the final
        // tile; a 40-block line gives 41 tiles.
        while (!cursor.equals(end)) {
            carveRoadTile(world, cursor.method_10062());
            if (cursor.method_10263() != end.method_10263()) {
                cursor.method_10100(xStep, 0, 0);
            }
            if (cursor.method_10260() != end.method_10260()) {
                cursor.method_10100(0, 0, zStep);
            }
        }
        carveRoadTile(world, end);
    }

    private static void carveRoadTile(class_3218 world, class_2338 center) {
        // Paves a 3x3 tile and clears solid blocks sitting on top of it.
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                class_2338 pos = center.method_10069(dx, 0, dz);
                world.method_8652(pos, class_2246.field_10194.method_9564(), 3);
                if (world.method_8320(pos.method_10084()).method_26212(world, pos.method_10084())) {
                    world.method_8652(pos.method_10084(), class_2246.field_10124.method_9564(), 3);
                }
            }
        }
    }

    /**
     * Three stacked blocks; the bottom one is the marker block that canGenerateSettlement scans
     * for to keep settlements apart.
     */
    private static void buildMeetingPoint(class_3218 world, class_2338 center) {
        world.method_8652(center, class_2246.field_22422.method_9564(), 3);
        world.method_8652(center.method_10084(), class_2246.field_10132.method_9564(), 3);
        world.method_8652(center.method_10086(2), class_2246.field_22092.method_9564(), 3);
    }

    /**
     * Builds a 7 × 7 box from origin o: a floor at y = 0, walls from y = 1 to 4 with corner
     * columns in a separate block, an emptied interior, and a roof at y = 5.
     */
    private static void buildDarkOakHouse(class_3218 world, class_2338 o) {
        int width = 7;
        int depth = 7;
        int height = 4;
        for (int x = 0; x < width; x++) {
            for (int z = 0; z < depth; z++) {
                world.method_8652(o.method_10069(x, 0, z), class_2246.field_10075.method_9564(), 3);
                for (int y = 1; y <= height; y++) {
                    class_2338 pos = o.method_10069(x, y, z);
                    boolean edge = x == 0 || x == width - 1 || z == 0 || z == depth - 1;
                    // The doorway is two blocks high at x = width / 2 = 3 on the z = 0 wall; this
                    // test comes before the edge test so it takes priority.
                    if (y <= 2 && z == 0 && x == width / 2) {
                        world.method_8652(pos, class_2246.field_10124.method_9564(), 3);
                    } else if (edge) {
                        world.method_8652(pos, (x == 0 || x == width - 1) && (z == 0 || z == depth - 1)
                            ? class_2246.field_10010.method_9564()
                            : class_2246.field_10075.method_9564(), 3);
                    } else {
                        world.method_8652(pos, class_2246.field_10124.method_9564(), 3);
                    }
                }
            }
        }
        // The roof runs from -1 to width inclusive, a 9 × 9 slab overhanging the walls by one
        // block on every side.
        for (int x = -1; x <= width; x++) {
            for (int z = -1; z <= depth; z++) {
                world.method_8652(o.method_10069(x, height + 1, z), class_2246.field_10500.method_9564(), 3);
            }
        }
        // The furnishing offsets in placeBedsAndTables (up to 5) fit inside the interior, which
        // runs from 1 to 5.
        placeBedsAndTables(world, o, class_2246.field_10069, class_2246.field_22092);
    }

    /**
     * Same structure as a house but 10 × 8 and five high, with a two-wide doorway three blocks
     * tall at x = 4 and 5, and a 12 × 10 roof at y = 6.
     */
    private static void buildBuilderHall(class_3218 world, class_2338 o) {
        int width = 10;
        int depth = 8;
        int height = 5;
        for (int x = 0; x < width; x++) {
            for (int z = 0; z < depth; z++) {
                world.method_8652(o.method_10069(x, 0, z), class_2246.field_28900.method_9564(), 3);
                for (int y = 1; y <= height; y++) {
                    class_2338 pos = o.method_10069(x, y, z);
                    boolean edge = x == 0 || x == width - 1 || z == 0 || z == depth - 1;
                    if (y <= 3 && z == 0 && (x == 4 || x == 5)) {
                        world.method_8652(pos, class_2246.field_10124.method_9564(), 3);
                    } else if (edge) {
                        world.method_8652(pos, (x == 0 || x == width - 1) && (z == 0 || z == depth - 1)
                            ? class_2246.field_10010.method_9564()
                            : class_2246.field_10075.method_9564(), 3);
                    } else {
                        world.method_8652(pos, class_2246.field_10124.method_9564(), 3);
                    }
                }
            }
        }
        for (int x = -1; x <= width; x++) {
            for (int z = -1; z <= depth; z++) {
                world.method_8652(o.method_10069(x, height + 1, z), class_2246.field_10500.method_9564(), 3);
            }
        }
        world.method_8652(o.method_10069(2, 1, 2), ModBlocks.BUILDER_TABLE.method_9564(), 3);
        world.method_8652(o.method_10069(7, 1, 2), ModBlocks.BUILDER_TABLE.method_9564(), 3);
        world.method_8652(o.method_10069(2, 1, 5), ModBlocks.BUILDER_TABLE.method_9564(), 3);
        world.method_8652(o.method_10069(7, 1, 5), ModBlocks.BUILDER_TABLE.method_9564(), 3);
        world.method_8652(o.method_10069(6, 1, 3), class_2246.field_9980.method_9564(), 3);
        world.method_8652(o.method_10069(5, 1, 3), class_2246.field_16328.method_9564(), 3);
        // Shifted by (1, 0, 1), so the beds land at x 3 to 4, rows z 3 and 5, and the two extra
        // tables at (2, 1, 6) and (6, 1, 6), none of which overlaps the blocks placed above.
        placeBedsAndTables(world, o.method_10069(1, 0, 1), class_2246.field_10069, class_2246.field_22092);
    }

    /**
     * Must call buildDarkOakHouse first: the two lower-corner placements overwrite the tables that
     * placeBedsAndTables put at (1, 1, 5) and (5, 1, 5).
     */
    private static void buildSmithy(class_3218 world, class_2338 o) {
        buildDarkOakHouse(world, o);
        world.method_8652(o.method_10069(1, 1, 1), class_2246.field_16333.method_9564(), 3);
        world.method_8652(o.method_10069(5, 1, 1), class_2246.field_16329.method_9564(), 3);
        // These two positions match the table spots placed by placeBedsAndTables, so the table
        // blocks are replaced here.
        world.method_8652(o.method_10069(1, 1, 5), class_2246.field_10535.method_9564(), 3);
        world.method_8652(o.method_10069(5, 1, 5), class_2246.field_16328.method_9564(), 3);
    }

    /**
     * Places two two-part beds, two tables and one block at (1, 2, 1), all offsets from o. The
     * last block uses the sign parameter.
     */
    private static void placeBedsAndTables(class_3218 world, class_2338 o, class_2248 bed, class_2248 sign) {
        // Each bed is two positions along x with the same class_2244.field_11177 value; the halves
        // differ only in their class_2244.field_9967 value.
        world.method_8652(o.method_10069(2, 1, 2), bed.method_9564().method_11657(class_2244.field_11177, class_2350.field_11034).method_11657(class_2244.field_9967, class_2742.field_12557), 3);
        world.method_8652(o.method_10069(3, 1, 2), bed.method_9564().method_11657(class_2244.field_11177, class_2350.field_11034).method_11657(class_2244.field_9967, class_2742.field_12560), 3);
        world.method_8652(o.method_10069(2, 1, 4), bed.method_9564().method_11657(class_2244.field_11177, class_2350.field_11034).method_11657(class_2244.field_9967, class_2742.field_12557), 3);
        world.method_8652(o.method_10069(3, 1, 4), bed.method_9564().method_11657(class_2244.field_11177, class_2350.field_11034).method_11657(class_2244.field_9967, class_2742.field_12560), 3);
        world.method_8652(o.method_10069(1, 1, 5), ModBlocks.BUILDER_TABLE.method_9564(), 3);
        world.method_8652(o.method_10069(5, 1, 5), ModBlocks.BUILDER_TABLE.method_9564(), 3);
        world.method_8652(o.method_10069(1, 2, 1), sign.method_9564(), 3);
    }

    /**
     * Lays a 9 × 9 plot with one different column at x = 4 and, on the other eight columns, a
     * ground block plus a block on top.
     */
    private static void buildFarm(class_3218 world, class_2338 o) {
        for (int x = 0; x < 9; x++) {
            for (int z = 0; z < 9; z++) {
                class_2338 soil = o.method_10069(x, 0, z);
                if (x == 4) {
                    world.method_8652(soil, class_2246.field_10382.method_9564(), 3);
                } else {
                    world.method_8652(soil, class_2246.field_10362.method_9564(), 3);
                    world.method_8652(soil.method_10084(), class_2246.field_10293.method_9564(), 3);
                }
            }
        }
        // Placed after the loop, so these two blocks replace the layer-one blocks the loop set at
        // (0, 1, 0) and (8, 1, 8).
        world.method_8652(o.method_10069(0, 1, 0), class_2246.field_17563.method_9564(), 3);
        world.method_8652(o.method_10069(8, 1, 8), class_2246.field_16328.method_9564(), 3);
    }

    /**
     * An 8 × 8 floor fenced at y = 1 around its edge using the same post block as the wall and
     * lamps.
     */
    private static void buildRavagerPen(class_3218 world, class_2338 o) {
        for (int x = 0; x < 8; x++) {
            for (int z = 0; z < 8; z++) {
                class_2338 pos = o.method_10069(x, 0, z);
                world.method_8652(pos, class_2246.field_10253.method_9564(), 3);
                if (x == 0 || z == 0 || x == 7 || z == 7) {
                    world.method_8652(pos.method_10084(), class_2246.field_10132.method_9564(), 3);
                }
            }
        }
        // Clears a two-block opening in the z = 0 side of the fence.
        world.method_8652(o.method_10069(3, 1, 0), class_2246.field_10124.method_9564(), 3);
        world.method_8652(o.method_10069(4, 1, 0), class_2246.field_10124.method_9564(), 3);
        // Places the settlement marker block into the far side of the fence, so the pen also
        // counts as a marker for canGenerateSettlement.
        world.method_8652(o.method_10069(3, 1, 7), class_2246.field_22422.method_9564(), 3);
    }

    /**
     * Places wall columns along all four sides of a square; the four corners are visited twice, so
     * radius 24 makes 196 calls for 192 distinct columns.
     */
    private static void buildPerimeterWall(class_3218 world, class_2338 center, int radius) {
        for (int x = -radius; x <= radius; x++) {
            buildWallColumn(world, center.method_10069(x, 0, -radius));
            buildWallColumn(world, center.method_10069(x, 0, radius));
        }
        for (int z = -radius; z <= radius; z++) {
            buildWallColumn(world, center.method_10069(-radius, 0, z));
            buildWallColumn(world, center.method_10069(radius, 0, z));
        }
    }

    /**
     * A column three blocks tall, from base to base + 2.
     */
    private static void buildWallColumn(class_3218 world, class_2338 base) {
        world.method_8652(base, class_2246.field_28900.method_9564(), 3);
        world.method_8652(base.method_10084(), class_2246.field_10132.method_9564(), 3);
        world.method_8652(base.method_10086(2), class_2246.field_10132.method_9564(), 3);
    }

    /**
     * Cuts a three-wide opening centred on base along the direction method_10170 gives for
     * outward. Each of its three columns keeps its base block, has two blocks cleared above it,
     * and gets a lintel at height 3, one above the wall's top.
     */
    private static void buildGate(class_3218 world, class_2338 base, class_2350 outward) {
        class_2350 side = outward.method_10170();
        for (int i = -1; i <= 1; i++) {
            class_2338 column = base.method_10079(side, i);
            world.method_8652(column, class_2246.field_28900.method_9564(), 3);
            world.method_8652(column.method_10084(), class_2246.field_10124.method_9564(), 3);
            world.method_8652(column.method_10086(2), class_2246.field_10124.method_9564(), 3);
            world.method_8652(column.method_10086(3), class_2246.field_10500.method_9564(), 3);
        }
        // The blocks two steps to each side, one up, replace the wall column's lower post block.
        world.method_8652(base.method_10079(side, -2).method_10084(), class_2246.field_22092.method_9564(), 3);
        world.method_8652(base.method_10079(side, 2).method_10084(), class_2246.field_22092.method_9564(), 3);
    }

    /**
     * A 3 × 3 tower six blocks tall from origin o, hollow through its middle column from y = 0 to
     * 4, with a different block in the two lowest layers, and one more block on top at y = 6.
     */
    private static void buildCornerTower(class_3218 world, class_2338 o) {
        for (int x = 0; x < 3; x++) {
            for (int z = 0; z < 3; z++) {
                for (int y = 0; y < 6; y++) {
                    class_2338 pos = o.method_10069(x, y, z);
                    // Only the centre column is emptied, and only up to y = 4, so the block at (1,
                    // 5, 1) caps the shaft.
                    if (x == 1 && z == 1 && y < 5) {
                        world.method_8652(pos, class_2246.field_10124.method_9564(), 3);
                    } else {
                        world.method_8652(pos, y < 2 ? class_2246.field_28900.method_9564() : class_2246.field_10010.method_9564(), 3);
                    }
                }
            }
        }
        world.method_8652(o.method_10069(1, 6, 1), class_2246.field_23860.method_9564(), 3);
    }

    /**
     * A four-block lamp post: a base block, a two-block post and a light on top.
     */
    private static void buildDarkOakLamp(class_3218 world, class_2338 o) {
        // The base uses the same block flatten lays under street surfaces, with two post blocks
        // and a top block above it.
        world.method_8652(o, class_2246.field_10445.method_9564(), 3);
        world.method_8652(o.method_10084(), class_2246.field_10132.method_9564(), 3);
        world.method_8652(o.method_10086(2), class_2246.field_10132.method_9564(), 3);
        world.method_8652(o.method_10086(3), class_2246.field_22092.method_9564(), 3);
    }

    /**
     * Six attempts; a null result from method_5883 skips that one, so fewer than six may appear.
     */
    private static void spawnInVillagers(class_3218 world, class_2338 center) {
        for (int i = 0; i < 6; i++) {
            InVillagerEntity entity = ModEntities.IN_VILLAGER.method_5883(world, class_3730.field_16467);
            if (entity != null) {
                // Random x and z within ±10 of center at one block above it, then centred on the
                // block with +0.5 and given a random yaw of 0 to 360 degrees.
                class_2338 pos = center.method_10069(world.method_8409().method_39332(-10, 10), 1, world.method_8409().method_39332(-10, 10));
                entity.method_5808(pos.method_10263() + 0.5, pos.method_10264(), pos.method_10260() + 0.5, world.method_8409().method_43057() * 360.0f, 0.0f);
                world.method_8649(entity);
            }
        }
    }

    /**
     * Two In-Villagers placed within ±4 of center, each given the ModProfessions builder entry
     * before being added to the world.
     */
    private static void spawnBuilders(class_3218 world, class_2338 center) {
        for (int i = 0; i < 2; i++) {
            InVillagerEntity entity = ModEntities.IN_VILLAGER.method_5883(world, class_3730.field_16467);
            if (entity != null) {
                class_2338 pos = center.method_10069(world.method_8409().method_39332(-4, 4), 1, world.method_8409().method_39332(-4, 4));
                entity.method_5808(pos.method_10263() + 0.5, pos.method_10264(), pos.method_10260() + 0.5, world.method_8409().method_43057() * 360.0f, 0.0f);
                // Passes the builder entry, looked up through the world's method_30349 value, to
                // method_16921 on the entity's current method_7231 value, and stores the result
                // with method_7195 before the entity is added.
                entity.method_7195(entity.method_7231().method_16921(ModProfessions.builderEntry(world.method_30349())));
                world.method_8649(entity);
            }
        }
    }

    /**
     * Five guards within ±12 of center; like ravagers, each gets method_5971 before being added,
     * which the villagers do not.
     */
    private static void spawnPillagerGuards(class_3218 world, class_2338 center) {
        for (int i = 0; i < 5; i++) {
            PillagerGuardEntity guard = ModEntities.PILLAGER_GUARD.method_5883(world, class_3730.field_16467);
            if (guard != null) {
                class_2338 pos = center.method_10069(world.method_8409().method_39332(-12, 12), 1, world.method_8409().method_39332(-12, 12));
                guard.method_5808(pos.method_10263() + 0.5, pos.method_10264(), pos.method_10260() + 0.5, world.method_8409().method_43057() * 360.0f, 0.0f);
                guard.method_5971();
                world.method_8649(guard);
            }
        }
    }

    /**
     * Skips spawning when any class_1584 is already in a 32 × 16 × 32 box around near, so repeated
     * calls for one spot add at most one.
     */
    private static void spawnRavager(class_3218 world, class_2338 near) {
        class_238 nearby = class_238.method_30048(Mc26Compat.blockPosCenter(near), 32, 16, 32);
        if (!world.method_8390(class_1584.class, nearby, entity -> true).isEmpty()) {
            return;
        }
        class_1584 ravager = class_1299.field_6134.method_5883(world, class_3730.field_16467);
        if (ravager == null) {
            return;
        }
        // Placed at the block centre one block above near, with fixed zero angles.
        ravager.method_5808(near.method_10263() + 0.5, near.method_10264() + 1.0, near.method_10260() + 0.5, 0.0f, 0.0f);
        ravager.method_5971();
        world.method_8649(ravager);
    }

    /**
     * Does nothing unless the 40 × 16 × 40 box around center holds at least one In-Villager or
     * guard. It sets targets only on entities that have none, so existing targets are never
     * changed.
     */
    public static void tickCorruptedVillageAggro(class_3218 world, class_2338 center) {
        class_238 nearby = class_238.method_30048(Mc26Compat.blockPosCenter(center), 40, 16, 40);
        List<InVillagerEntity> inVillagers = world.method_8390(InVillagerEntity.class, nearby, entity -> true);
        List<PillagerGuardEntity> guards = world.method_8390(PillagerGuardEntity.class, nearby, entity -> true);
        if (inVillagers.isEmpty() && guards.isEmpty()) {
            return;
        }

        // Every class_1588 in the box except guards; with no In-Villagers present the loop below
        // assigns nothing.
        List<class_1588> mobs = world.method_8390(class_1588.class, nearby, entity -> !(entity instanceof PillagerGuardEntity));
        for (class_1588 mob : mobs) {
            // Each untargeted mob picks its own random In-Villager, so several mobs may share one
            // target.
            if (mob.method_5968() == null && !inVillagers.isEmpty()) {
                mob.method_5980(inVillagers.get(world.method_8409().method_43048(inVillagers.size())));
            }
        }
        for (PillagerGuardEntity guard : guards) {
            if (guard.method_5968() == null) {
                // Each guard searches its own box of ±12 horizontally and ±6 vertically around its
                // position, not the village box, for class_1588 entities that pass method_5805 and
                // are not guards.
                List<class_1588> hostiles = world.method_8390(
                    class_1588.class,
                    new class_238(guard.method_23317() - 12, guard.method_23318() - 6, guard.method_23321() - 12, guard.method_23317() + 12, guard.method_23318() + 6, guard.method_23321() + 12),
                    hostile -> hostile.method_5805() && !(hostile instanceof PillagerGuardEntity)
                );
                if (!hostiles.isEmpty()) {
                    guard.method_5980(hostiles.get(world.method_8409().method_43048(hostiles.size())));
                }
            }
        }
    }
}
