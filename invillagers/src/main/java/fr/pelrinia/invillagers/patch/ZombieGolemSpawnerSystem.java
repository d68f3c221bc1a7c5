/*
 * Every minute of world time, tries to put a zombie-golem spawner in a random open spot near each
 * online player of a server world, below the player and never too close to another spawner.
 * initialize registers a world-tick listener that purges expired chunk cooldowns and then runs
 * tryPlaceSpawnerNear for each player. That method samples random positions and tests each with
 * canPlaceSpawner. It places the first one that passes with placeSpawner and puts its chunk on
 * cooldown. The one static cooldown map, keyed by chunkKey, is shared by every world the listener
 * runs for.
 */
package fr.pelrinia.invillagers.patch;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2586;
import net.minecraft.class_2636;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

final class ZombieGolemSpawnerSystem {

    /**
     * 1200 ticks, one minute at 20 ticks per second; the listener acts only on ticks where world
     * time is an exact multiple of this.
     */
    private static final long CHECK_INTERVAL = 20L * 60L;
    /**
     * 72000 ticks, one hour, during which a chunk that just received a spawner is refused again.
     */
    private static final long CHUNK_COOLDOWN = 20L * 60L * 60L;
    private static final int SEARCH_RADIUS = 96;
    private static final int EXISTING_SPAWNER_RADIUS = 48;
    private static final int MAX_ATTEMPTS_PER_PLAYER = 24;
    /**
     * Maps a chunkKey to the world time at which that chunk's cooldown ends; entries are removed
     * once that time is reached.
     */
    private static final Map<Long, Long> CHUNK_COOLDOWNS = new HashMap<>();
    private static boolean initialized;

    private ZombieGolemSpawnerSystem() {
    }

    static void initialize() {
        // A repeat call returns here, so the listener is registered only once.
        if (initialized) {
            return;
        }
        initialized = true;
        ServerTickEvents.END_WORLD_TICK.register(world -> {
            if (world.method_18456().isEmpty() || world.method_8510() % CHECK_INTERVAL != 0) {
                return;
            }
            cleanupCooldowns(world.method_8510());
            for (class_3222 player : world.method_18456()) {
                tryPlaceSpawnerNear(world, player);
            }
        });
    }

    private static void cleanupCooldowns(long now) {
        // Uses the same boundary as canPlaceSpawner: an entry whose end time equals now no longer
        // blocks and is dropped.
        CHUNK_COOLDOWNS.entrySet().removeIf(entry -> entry.getValue() <= now);
    }

    private static void tryPlaceSpawnerNear(class_3218 world, class_3222 player) {
        // Only a one-in-ten chance per player on each check
        if (!player.method_5805() || player.method_7325() || world.method_8409().method_43048(10) != 0) {
            return;
        }
        // Example: a bottom Y of -64 gives minY -56, and a player standing at Y 40 caps maxY at 32
        // or lower; when the band is empty, no attempt is made.
        int minY = world.method_31607() + 8;
        int maxY = Math.min(world.method_8615() - 10, player.method_24515().method_10264() - 8);
        if (maxY <= minY) {
            return;
        }
        for (int attempt = 0; attempt < MAX_ATTEMPTS_PER_PLAYER; attempt++) {
            // The vertical offset range is shifted by the player's Y so the candidate's absolute Y
            // always falls in [minY, maxY], while X and Z land up to 96 blocks either way.
            class_2338 candidate = player.method_24515().method_10069(
                    world.method_8409().method_39332(-SEARCH_RADIUS, SEARCH_RADIUS),
                    world.method_8409().method_39332(minY - player.method_24515().method_10264(), maxY - player.method_24515().method_10264()),
                    world.method_8409().method_39332(-SEARCH_RADIUS, SEARCH_RADIUS));
            if (canPlaceSpawner(world, candidate)) {
                placeSpawner(world, candidate);
                CHUNK_COOLDOWNS.put(chunkKey(candidate), world.method_8510() + CHUNK_COOLDOWN);
                return;
            }
        }
    }

    private static boolean canPlaceSpawner(class_3218 world, class_2338 pos) {
        long chunkKey = chunkKey(pos);
        // The cooldown lookup comes first, so a chunk on cooldown is rejected without any block
        // reads.
        if (CHUNK_COOLDOWNS.getOrDefault(chunkKey, 0L) > world.method_8510()) {
            return false;
        }
        class_2680 state = world.method_8320(pos);
        class_2680 above = world.method_8320(pos.method_10084());
        class_2680 below = world.method_8320(pos.method_10074());
        // The spot and the block above must be air and the block below solid and not that one
        // excluded block; the costly spawner scan runs last.
        if (!state.method_26215() || !above.method_26215() || !below.method_51366() || Mc26Compat.blockStateIs(below, class_2246.field_10194) || hasNearbySpawner(world, pos, EXISTING_SPAWNER_RADIUS)) {
            return false;
        }
        int openSides = 0;
        for (class_2338 side : new class_2338[] {pos.method_10095(), pos.method_10072(), pos.method_10078(), pos.method_10067()}) {
            if (world.method_8320(side).method_26215()) {
                openSides++;
            }
        }
        // At least two of the four horizontal neighbours must be air.
        return openSides >= 2;
    }

    private static boolean hasNearbySpawner(class_3218 world, class_2338 center, int radius) {
        // Scans r blocks horizontally and 12 vertically each way; with r = 48 that is 97 × 25 × 97
        // positions for each candidate tested.
        for (class_2338 pos : class_2338.method_10097(center.method_10069(-radius, -12, -radius), center.method_10069(radius, 12, radius))) {
            if (Mc26Compat.blockStateIs(world.method_8320(pos), class_2246.field_10260)) {
                return true;
            }
        }
        return false;
    }

    private static void placeSpawner(class_3218 world, class_2338 pos) {
        // Flag 3 is the standard block-update flag combination that notifies neighbours and sends
        // the change to clients.
        world.method_8652(pos, class_2246.field_10260.method_9564(), 3);
        class_2586 blockEntity = world.method_8321(pos);
        // If the block entity here is not a spawner, the block stays placed but no mob type is
        // set.
        if (blockEntity instanceof class_2636 spawner) {
            spawner.method_46408(PatchGolemEntities.ZOMBIE_GOLEM, world.method_8409());
            spawner.method_5431();
        }
    }

    // Packs chunk X into the high 32 bits and chunk Z into the low 32 bits
    private static long chunkKey(class_2338 pos) {
        // Example: X -17 gives chunk -2 and Z 33 gives chunk 2; the mask stops a negative Z from
        // sign-extending over the X half, and the shift is applied before the XOR.
        return ((long) (pos.method_10263() >> 4)) << 32 ^ ((pos.method_10260() >> 4) & 0xFFFFFFFFL);
    }
}
