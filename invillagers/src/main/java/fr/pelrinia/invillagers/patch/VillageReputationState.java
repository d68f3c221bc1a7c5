/*
 * Tracks a reputation score for each player in each village, keyed by UUIDs in memory and by UUID
 * strings when encoded. add clamps each score to the range -100..100 and creates a village's inner
 * map on first use. get reads a single score, and average rounds the mean of one village's scores.
 * CODEC converts between the nested string map and the UUID map through fromCodec and toCodec.
 */
package fr.pelrinia.invillagers.patch;

import com.mojang.serialization.Codec;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_4284;
import net.minecraft.class_18;
import net.minecraft.class_10741;
import net.minecraft.class_26;

final class VillageReputationState extends class_18 {
    private static final Codec<Map<String, Map<String, Integer>>> RAW_CODEC = Codec.unboundedMap(
            Codec.STRING,
            Codec.unboundedMap(Codec.STRING, Codec.INT)
    );
    private static final Codec<VillageReputationState> CODEC = RAW_CODEC.xmap(
            VillageReputationState::fromCodec,
            VillageReputationState::toCodec
    );
    static final class_10741<VillageReputationState> TYPE = new class_10741<>(
            class_2960.parse("invillagers_village_reputation"),
            VillageReputationState::new,
            CODEC,
            class_4284.SAVED_DATA_MAP_DATA
    );

    /**
     * Village UUID to a map of player UUID to score; both levels are HashMaps, so add can write
     * into them.
     */
    private final Map<UUID, Map<UUID, Integer>> villageReputation;

    VillageReputationState() {
        this(new HashMap<>());
    }

    private VillageReputationState(Map<UUID, Map<UUID, Integer>> villageReputation) {
        this.villageReputation = villageReputation;
    }

    static VillageReputationState get(class_3218 world) {
        class_26 manager = world.method_17983();
        return manager.method_17924(TYPE);
    }

    int get(UUID villageId, UUID playerId) {
        // Both an unknown village and an unknown player read as 0, without creating any entry.
        return villageReputation.getOrDefault(villageId, Map.of()).getOrDefault(playerId, 0);
    }

    int add(UUID villageId, UUID playerId, int delta) {
        Map<UUID, Integer> playerMap = villageReputation.computeIfAbsent(villageId, ignored -> new HashMap<>());
        // Clamped after adding: a score of 95 plus 10 is stored as 100, and -98 minus 5 as -100.
        int next = Math.max(-100, Math.min(100, playerMap.getOrDefault(playerId, 0) + delta));
        playerMap.put(playerId, next);
        setDirty();
        return next;
    }

    int average(UUID villageId) {
        Map<UUID, Integer> playerMap = villageReputation.get(villageId);
        // A missing or empty village averages to 0, which covers a village whose player keys were
        // all dropped during decoding.
        if (playerMap == null || playerMap.isEmpty()) {
            return 0;
        }
        int total = 0;
        for (int value : playerMap.values()) {
            total += value;
        }
        // The mean is rounded with Math.round, so scores 1 and 2 give 2, and -1 and -2 give -1,
        // since halves round upward.
        return Math.round((float) total / playerMap.size());
    }

    // Entries whose keys are not valid UUIDs are skipped.
    private static VillageReputationState fromCodec(Map<String, Map<String, Integer>> raw) {
        HashMap<UUID, Map<UUID, Integer>> decoded = new HashMap<>();
        for (Map.Entry<String, Map<String, Integer>> villageEntry : raw.entrySet()) {
            try {
                // A village key that is not a UUID drops the whole village with all its players; a
                // bad player key drops only that player.
                UUID villageId = UUID.fromString(villageEntry.getKey());
                // Built as a HashMap so add can later put into a decoded village's map.
                HashMap<UUID, Integer> playerMap = new HashMap<>();
                for (Map.Entry<String, Integer> playerEntry : villageEntry.getValue().entrySet()) {
                    try {
                        playerMap.put(UUID.fromString(playerEntry.getKey()), playerEntry.getValue());
                    } catch (IllegalArgumentException ignored) {
                    }
                }
                // Kept even when all its player keys were skipped, leaving an empty map.
                decoded.put(villageId, playerMap);
            } catch (IllegalArgumentException ignored) {
            }
        }
        return new VillageReputationState(decoded);
    }

    private Map<String, Map<String, Integer>> toCodec() {
        // Builds fresh string-keyed maps on each encode and leaves the live UUID maps as they are.
        HashMap<String, Map<String, Integer>> raw = new HashMap<>();
        for (Map.Entry<UUID, Map<UUID, Integer>> villageEntry : villageReputation.entrySet()) {
            HashMap<String, Integer> players = new HashMap<>();
            for (Map.Entry<UUID, Integer> playerEntry : villageEntry.getValue().entrySet()) {
                players.put(playerEntry.getKey().toString(), playerEntry.getValue());
            }
            raw.put(villageEntry.getKey().toString(), players);
        }
        return raw;
    }
}
