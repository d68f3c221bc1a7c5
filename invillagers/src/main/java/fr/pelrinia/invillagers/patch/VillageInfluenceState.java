/*
 * Stores one influence record per village in world saved data, each holding three radii and a
 * status string. update derives the radii from the village level and outpost, route and convoy
 * summaries, picks a status, then replaces the village's record or appends a new one. Any change
 * marks the state dirty so it gets saved. find reads a record back by village id, and the codec
 * saves and loads the whole list under "influences".
 */
package fr.pelrinia.invillagers.patch;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_4284;
import net.minecraft.class_18;
import net.minecraft.class_10741;

final class VillageInfluenceState extends class_18 {
    /**
     * A missing "influences" field decodes as an empty list; saving writes a copy of the current
     * list.
     */
    private static final Codec<VillageInfluenceState> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.list(InfluenceRecord.CODEC)
                    .optionalFieldOf("influences", List.of())
                    .forGetter(state -> List.copyOf(state.influences))
    ).apply(instance, VillageInfluenceState::new));

    /**
     * Pairs the saved-data id with the empty constructor and the codec; get() uses it to load or
     * create the state for a world.
     */
    static final class_10741<VillageInfluenceState> TYPE = new class_10741<>(
            class_2960.parse("invillagers_village_influence"),
            VillageInfluenceState::new,
            CODEC,
            class_4284.LEVEL
    );

    private final List<InfluenceRecord> influences;

    VillageInfluenceState() {
        // List.of() is immutable, so the other constructor copies it into an ArrayList that store
        // can change.
        this(List.of());
    }

    VillageInfluenceState(List<InfluenceRecord> influences) {
        this.influences = new ArrayList<>(influences);
    }

    static VillageInfluenceState get(class_3218 world) {
        return world.method_17983().method_17924(TYPE);
    }

    /**
     * Example: level 2 with 1 active outpost gives core 24+16+4=44. Adding 2 active routes and 1
     * active convoy gives frontier 44+18+12+2=76. With 1 contested outpost and 1 cut route,
     * contested is 8+10=18, below the 24 threshold.
     */
    InfluenceRecord update(
            UUID villageId,
            int level,
            int security,
            int morale,
            int reputation,
            VillageOutpostState.Summary outposts,
            VillageRouteState.Summary routes,
            VillageConvoyState.Summary convoys
    ) {
        // The max keeps the core at 24 or more even if the level or outpost count is negative.
        int coreRadius = Math.max(24, 24 + level * 8 + outposts.active() * 4);
        int frontierRadius = coreRadius + 18 + routes.active() * 6 + convoys.active() * 2;
        int contestedRadius = Math.max(0, outposts.contested() * 8 + routes.cut() * 10 + convoys.lost() * 6);
        String status = statusFor(security, morale, reputation, contestedRadius);
        InfluenceRecord updated = new InfluenceRecord(villageId.toString(), coreRadius, frontierRadius, contestedRadius, status);
        store(updated);
        return updated;
    }

    /**
     * Matches on the UUID's string form, the same form update stores; store keeps at most one
     * record per id, so the first match is the only one.
     */
    Optional<InfluenceRecord> find(UUID villageId) {
        return influences.stream().filter(record -> record.villageId().equals(villageId.toString())).findFirst();
    }

    /**
     * Replacing in place keeps record order; both paths call setDirty so the change gets saved.
     */
    private void store(InfluenceRecord updated) {
        for (int index = 0; index < influences.size(); index++) {
            if (influences.get(index).villageId().equals(updated.villageId())) {
                influences.set(index, updated);
                setDirty();
                return;
            }
        }

        influences.add(updated);
        setDirty();
    }

    /**
     * Checks run in order, so contested wins over everything: security 28 is contested whatever
     * the morale. Security 50 with morale 25 falls through to fragile.
     */
    private static String statusFor(int security, int morale, int reputation, int contestedRadius) {
        if (contestedRadius >= 24 || security <= 28) {
            return "contested";
        }
        if (security >= 70 && morale >= 60 && reputation >= 10) {
            return "dominant";
        }
        if (morale <= 30 || reputation <= -20) {
            return "fragile";
        }
        return "stable";
    }

    record InfluenceRecord(
            String villageId,
            int coreRadius,
            int frontierRadius,
            int contestedRadius,
            String status
    ) {
        /**
         * village_id is required; the other fields fall back to defaults, where 42 is the frontier
         * for a 24 core with no active routes or convoys.
         */
        static final Codec<InfluenceRecord> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.STRING.fieldOf("village_id").forGetter(InfluenceRecord::villageId),
                Codec.INT.optionalFieldOf("core_radius", 24).forGetter(InfluenceRecord::coreRadius),
                Codec.INT.optionalFieldOf("frontier_radius", 42).forGetter(InfluenceRecord::frontierRadius),
                Codec.INT.optionalFieldOf("contested_radius", 0).forGetter(InfluenceRecord::contestedRadius),
                Codec.STRING.optionalFieldOf("status", "stable").forGetter(InfluenceRecord::status)
        ).apply(instance, InfluenceRecord::new));
    }
}
