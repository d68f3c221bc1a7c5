/*
 * Holds one threat record per village in a world-level list. getOrCreate supplies a starting
 * record the first time a village is seen. update rebuilds a village's record from new figures,
 * clamping them and deriving a status label from a weighted score. store replaces the record with
 * the same village id or appends, and each change calls setDirty; the list round-trips through
 * CODEC under the key "threats".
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

final class VillageRegionalThreatState extends class_18 {
    private static final Codec<VillageRegionalThreatState> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.list(ThreatRecord.CODEC).optionalFieldOf("threats", List.of()).forGetter(state -> List.copyOf(((VillageRegionalThreatState) state).threats))
    ).apply(instance, VillageRegionalThreatState::new));

    static final class_10741<VillageRegionalThreatState> TYPE = new class_10741<>(
            class_2960.parse("invillagers_regional_threat"),
            VillageRegionalThreatState::new,
            CODEC,
            class_4284.LEVEL
    );

    private final List<ThreatRecord> threats;

    VillageRegionalThreatState() {
        this(List.of());
    }

    VillageRegionalThreatState(List<ThreatRecord> threats) {
        // Copied into an ArrayList so getOrCreate and store can add to it even when given the
        // immutable List.of().
        this.threats = new ArrayList<>(threats);
    }

    static VillageRegionalThreatState get(class_3218 world) {
        return world.method_17983().method_17924(TYPE);
    }

    ThreatRecord getOrCreate(UUID villageId) {
        return find(villageId).orElseGet(() -> {
            // A new village starts at hostile pressure 20 with status "stable", which matches
            // statusFor since a score of 20 is under 45. Appending directly still leaves one
            // record per village, because find just came back empty.
            ThreatRecord created = new ThreatRecord(villageId.toString(), 20, 0, 0, 0, "stable");
            threats.add(created);
            setDirty();
            return created;
        });
    }

    Optional<ThreatRecord> find(UUID villageId) {
        return threats.stream().filter(record -> record.villageId().equals(villageId.toString())).findFirst();
    }

    ThreatRecord update(UUID villageId, int hostilePressure, int attacks, int routePressure, int outpostLosses) {
        // The status is scored from the arguments as passed, before clamping. Hostile pressure 150
        // is stored as 100 but counts as 150 toward the score.
        ThreatRecord updated = new ThreatRecord(villageId.toString(), clamp(hostilePressure), Math.max(0, attacks), clamp(routePressure), Math.max(0, outpostLosses), statusFor(hostilePressure, attacks, routePressure, outpostLosses));
        store(updated);
        return updated;
    }

    private void store(ThreatRecord updated) {
        // Matching on village id keeps a single record per village, replacing it rather than
        // adding a second.
        for (int index = 0; index < threats.size(); index++) {
            if (threats.get(index).villageId().equals(updated.villageId())) {
                threats.set(index, updated);
                setDirty();
                return;
            }
        }
        threats.add(updated);
        setDirty();
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(100, value));
    }

    private static String statusFor(int hostilePressure, int attacks, int routePressure, int outpostLosses) {
        // Attacks weigh 10 each, outpost losses 12 each and route pressure half (integer
        // division). For example, 40 + 2 attacks (20) + route 30 (15) + 1 loss (12) = 87, which
        // gives "high".
        int score = hostilePressure + attacks * 10 + (routePressure / 2) + outpostLosses * 12;
        if (score >= 110) {
            return "critical";
        }
        if (score >= 75) {
            return "high";
        }
        if (score >= 45) {
            return "strained";
        }
        return "stable";
    }

    record ThreatRecord(
            String villageId,
            int hostilePressure,
            int attacks,
            int routePressure,
            int outpostLosses,
            String status
    ) {
        /**
         * Only village_id is required; a decoded record missing hostile_pressure gets 0, not the
         * 20 that getOrCreate starts with.
         */
        static final Codec<ThreatRecord> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.STRING.fieldOf("village_id").forGetter(ThreatRecord::villageId),
                Codec.INT.optionalFieldOf("hostile_pressure", 0).forGetter(ThreatRecord::hostilePressure),
                Codec.INT.optionalFieldOf("attacks", 0).forGetter(ThreatRecord::attacks),
                Codec.INT.optionalFieldOf("route_pressure", 0).forGetter(ThreatRecord::routePressure),
                Codec.INT.optionalFieldOf("outpost_losses", 0).forGetter(ThreatRecord::outpostLosses),
                Codec.STRING.optionalFieldOf("status", "stable").forGetter(ThreatRecord::status)
        ).apply(instance, ThreatRecord::new));
    }
}
