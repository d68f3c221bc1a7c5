/*
 * Keeps a per-world list of village records, matching freshly scanned village snapshots to stored
 * records by style and distance and otherwise creating new ones. getOrCreate and update replace or
 * append entries in the mutable list and call setDirty after each change, while villages,
 * findByCenter and findById only read. Each VillageRecord is immutable: its with* methods return
 * copies with selected fields replaced, and the whole list is serialized through CODEC as a list
 * of pipe-delimited strings under the "villages" key. get(world) returns the instance tied to a
 * world through TYPE.
 */
package fr.pelrinia.invillagers.patch;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.class_2338;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_4284;
import net.minecraft.class_18;
import net.minecraft.class_10741;

final class VillagePersistentState extends class_18 {
    /**
     * A missing "villages" key decodes as an empty list, and the getter hands out an immutable
     * copy, so encoding works on a fixed view rather than the live list.
     */
    private static final Codec<VillagePersistentState> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.list(VillageRecord.CODEC).optionalFieldOf("villages", List.of()).forGetter(state -> List.copyOf(state.villages))
    ).apply(instance, VillagePersistentState::new));
    /**
     * TYPE groups the string id, the no-argument constructor for a world with nothing stored,
     * CODEC and class_4284.LEVEL, so get resolves loading and creation through one descriptor.
     */
    static final class_10741<VillagePersistentState> TYPE = new class_10741<>(
            class_2960.parse("invillagers_village_manager"),
            VillagePersistentState::new,
            CODEC,
            class_4284.LEVEL
    );

    /**
     * Order is insertion order, and it matters: getOrCreate and findByCenter both take the first
     * matching record.
     */
    private final List<VillageRecord> villages;

    VillagePersistentState() {
        this(List.of());
    }

    VillagePersistentState(List<VillageRecord> villages) {
        // Copied into an ArrayList because the input may be immutable (List.of() from the
        // no-argument constructor is), while getOrCreate and update call set and add on it.
        this.villages = new ArrayList<>(villages);
    }

    static VillagePersistentState get(class_3218 world) {
        // Resolves the instance registered under TYPE from the world's method_17983 result; the
        // same world yields the state bound to TYPE instead of a separately constructed copy.
        return world.method_17983().method_17924(TYPE);
    }

    List<VillageRecord> villages() {
        // Returns a copy so callers cannot change the list except through getOrCreate or update,
        // which keeps every change paired with a setDirty call.
        return List.copyOf(this.villages);
    }

    /**
     * Scans in list order for the first same-style record whose center is within a squared
     * distance of 2304; with a stored center at (0,64,0), a snapshot at (30,64,30) gives
     * 900+900=1800 and refreshes that record, while (40,64,40) gives 3200, so a new record is
     * created.
     */
    VillageRecord getOrCreate(VillageSiteScanner.VillageSnapshot snapshot, long now) {
        for (int i = 0; i < this.villages.size(); i++) {
            VillageRecord existing = this.villages.get(i);
            // Style must match exactly, so a styled and an unstyled village at the same spot stay
            // as separate records.
            if (existing.invillagerStyle() != snapshot.invillagerStyle()) {
                continue;
            }
            // A known village of the same style within 48 blocks is treated as the same village.
            if (existing.center().distSqr(snapshot.center()) <= 48.0 * 48.0) {
                // The match keeps its id and all simulation and leadership fields but takes the
                // snapshot's center, population, guards and artisans, so later lookups measure
                // from the newest scanned center; both load and visibility times become now.
                VillageRecord updated = existing
                        .withCenter(snapshot.center())
                        .withPopulation(snapshot.population())
                        .withGuards(snapshot.guards())
                        .withArtisans(snapshot.artisans())
                        .withLastLoadedAt(now)
                        .withLastVisibleAt(now);
                // Replaces in place at index i, so the record keeps its position and therefore its
                // priority in later first-match lookups.
                this.villages.set(i, updated);
                setDirty();
                return updated;
            }
        }

        // No record matched, so a new one with a random id is appended at the end of the list.
        VillageRecord created = VillageRecord.create(snapshot, now);
        this.villages.add(created);
        setDirty();
        return created;
    }

    /**
     * Acts as an upsert keyed by villageId: only the first record with that id is replaced, and an
     * id not yet present is appended.
     */
    void update(VillageRecord record) {
        for (int i = 0; i < this.villages.size(); i++) {
            if (this.villages.get(i).villageId().equals(record.villageId())) {
                this.villages.set(i, record);
                setDirty();
                return;
            }
        }

        this.villages.add(record);
        setDirty();
    }

    /**
     * Applies the same style and 48-block radius test as getOrCreate but changes nothing,
     * returning the earliest match in list order or empty.
     */
    Optional<VillageRecord> findByCenter(class_2338 center, boolean invillagerStyle) {
        return this.villages.stream()
                .filter(record -> record.invillagerStyle() == invillagerStyle)
                .filter(record -> record.center().distSqr(center) <= 48.0 * 48.0)
                .findFirst();
    }

    /**
     * Returns the first record with an equal id, or empty when none matches.
     */
    Optional<VillageRecord> findById(UUID villageId) {
        return this.villages.stream()
                .filter(record -> record.villageId().equals(villageId))
                .findFirst();
    }

    /**
     * Coordinates are stored as three ints rather than a position so they encode as plain numbers,
     * and center() rebuilds the class_2338 on demand. The component order is the order encode
     * writes and decode reads, so adding or moving a component means changing both, plus every
     * with* method's argument list.
     */
    record VillageRecord(
            UUID villageId,
            int x,
            int y,
            int z,
            boolean invillagerStyle,
            int level,
            int stage,
            int security,
            int morale,
            int reserves,
            int threat,
            int population,
            int guards,
            int artisans,
            int reputation,
            String leaderStatus,
            String leaderType,
            String successionPhase,
            long successionStartTime,
            long newLeaderUntil,
            long discoveredAt,
            long lastSimulatedAt,
            long lastLoadedAt,
            long lastVisibleAt,
            long nextSupplyTick,
            String activeProject,
            String activeEvent,
            String visualVariantId,
            String titleState,
            boolean regentActive
    ) {
        // Each record is persisted as a single pipe-delimited string.
        static final Codec<VillageRecord> CODEC = Codec.STRING.xmap(VillageRecord::decode, VillageRecord::encode);

        /**
         * New villages start at security 40, morale 55, reserves 32 and threat 20, with level,
         * stage and reputation 0. All four timestamps are set to now, and nextSupplyTick lies 6000
         * later (now=12000 gives 18000). The leader starts as an ESTABLISHED PROTECTOR, and the
         * visual variant id joins type id and status id with "_", the same way withLeadership
         * derives it.
         */
        static VillageRecord create(VillageSiteScanner.VillageSnapshot snapshot, long now) {
            return new VillageRecord(
                    UUID.randomUUID(),
                    snapshot.center().getX(),
                    snapshot.center().getY(),
                    snapshot.center().getZ(),
                    snapshot.invillagerStyle(),
                    0,
                    0,
                    40,
                    55,
                    32,
                    20,
                    snapshot.population(),
                    snapshot.guards(),
                    snapshot.artisans(),
                    0,
                    VillageLeaderStatus.ESTABLISHED.id(),
                    VillageLeaderType.PROTECTOR.id(),
                    "stable",
                    0L,
                    0L,
                    now,
                    now,
                    now,
                    now,
                    now + 6000L,
                    "stabilise",
                    "none",
                    VillageLeaderType.PROTECTOR.id() + "_" + VillageLeaderStatus.ESTABLISHED.id(),
                    VillageLeaderStatus.ESTABLISHED.titleState(),
                    false
            );
        }

        /**
         * Builds a new position from x, y and z on each call; getOrCreate and findByCenter use it
         * for their distance checks.
         */
        class_2338 center() {
            return new class_2338(this.x, this.y, this.z);
        }

        /**
         * Leader status and type are held as string ids so encode can write them directly; these
         * accessors convert them back through byId.
         */
        VillageLeaderStatus leaderStatusEnum() {
            return VillageLeaderStatus.byId(this.leaderStatus);
        }

        VillageLeaderType leaderTypeEnum() {
            return VillageLeaderType.byId(this.leaderType);
        }

        /**
         * Joins all 30 components with "|" in declaration order. String components are written
         * unescaped, so they must not contain "|" for decode to read the same values back.
         */
        private String encode() {
            return String.join("|",
                    this.villageId.toString(),
                    Integer.toString(this.x),
                    Integer.toString(this.y),
                    Integer.toString(this.z),
                    Boolean.toString(this.invillagerStyle),
                    Integer.toString(this.level),
                    Integer.toString(this.stage),
                    Integer.toString(this.security),
                    Integer.toString(this.morale),
                    Integer.toString(this.reserves),
                    Integer.toString(this.threat),
                    Integer.toString(this.population),
                    Integer.toString(this.guards),
                    Integer.toString(this.artisans),
                    Integer.toString(this.reputation),
                    this.leaderStatus,
                    this.leaderType,
                    this.successionPhase,
                    Long.toString(this.successionStartTime),
                    Long.toString(this.newLeaderUntil),
                    Long.toString(this.discoveredAt),
                    Long.toString(this.lastSimulatedAt),
                    Long.toString(this.lastLoadedAt),
                    Long.toString(this.lastVisibleAt),
                    Long.toString(this.nextSupplyTick),
                    this.activeProject,
                    this.activeEvent,
                    this.visualVariantId,
                    this.titleState,
                    Boolean.toString(this.regentActive)
            );
        }

        private static VillageRecord decode(String encoded) {
            // The -1 limit keeps empty fields, trailing ones included, so an empty string
            // component still takes its slot and the indices below line up.
            String[] parts = encoded.split("\\|", -1);
            // Fewer than 30 parts throws. Extra parts beyond index 29 are ignored, and unparsable
            // numbers or ids throw from parseInt, parseLong or UUID.fromString.
            if (parts.length < 30) {
                throw new IllegalArgumentException("Invalid village record: " + encoded);
            }

            // Indices mirror encode's order. Boolean.parseBoolean yields false for any text other
            // than "true" (ignoring case) instead of throwing.
            return new VillageRecord(
                    UUID.fromString(parts[0]),
                    Integer.parseInt(parts[1]),
                    Integer.parseInt(parts[2]),
                    Integer.parseInt(parts[3]),
                    Boolean.parseBoolean(parts[4]),
                    Integer.parseInt(parts[5]),
                    Integer.parseInt(parts[6]),
                    Integer.parseInt(parts[7]),
                    Integer.parseInt(parts[8]),
                    Integer.parseInt(parts[9]),
                    Integer.parseInt(parts[10]),
                    Integer.parseInt(parts[11]),
                    Integer.parseInt(parts[12]),
                    Integer.parseInt(parts[13]),
                    Integer.parseInt(parts[14]),
                    parts[15],
                    parts[16],
                    parts[17],
                    Long.parseLong(parts[18]),
                    Long.parseLong(parts[19]),
                    Long.parseLong(parts[20]),
                    Long.parseLong(parts[21]),
                    Long.parseLong(parts[22]),
                    Long.parseLong(parts[23]),
                    Long.parseLong(parts[24]),
                    parts[25],
                    parts[26],
                    parts[27],
                    parts[28],
                    Boolean.parseBoolean(parts[29])
            );
        }

        /**
         * Copies every component except the three coordinates, which come from center.
         */
        VillageRecord withCenter(class_2338 center) {
            return new VillageRecord(
                    this.villageId,
                    center.getX(),
                    center.getY(),
                    center.getZ(),
                    this.invillagerStyle,
                    this.level,
                    this.stage,
                    this.security,
                    this.morale,
                    this.reserves,
                    this.threat,
                    this.population,
                    this.guards,
                    this.artisans,
                    this.reputation,
                    this.leaderStatus,
                    this.leaderType,
                    this.successionPhase,
                    this.successionStartTime,
                    this.newLeaderUntil,
                    this.discoveredAt,
                    this.lastSimulatedAt,
                    this.lastLoadedAt,
                    this.lastVisibleAt,
                    this.nextSupplyTick,
                    this.activeProject,
                    this.activeEvent,
                    this.visualVariantId,
                    this.titleState,
                    this.regentActive
            );
        }

        /**
         * Each one-field copy must pass all 30 arguments in order; a value in the wrong position
         * compiles whenever the types agree, silently swapping fields.
         */
        VillageRecord withPopulation(int value) {
            return new VillageRecord(this.villageId, this.x, this.y, this.z, this.invillagerStyle, this.level, this.stage, this.security, this.morale, this.reserves, this.threat, value, this.guards, this.artisans, this.reputation, this.leaderStatus, this.leaderType, this.successionPhase, this.successionStartTime, this.newLeaderUntil, this.discoveredAt, this.lastSimulatedAt, this.lastLoadedAt, this.lastVisibleAt, this.nextSupplyTick, this.activeProject, this.activeEvent, this.visualVariantId, this.titleState, this.regentActive);
        }

        VillageRecord withGuards(int value) {
            return new VillageRecord(this.villageId, this.x, this.y, this.z, this.invillagerStyle, this.level, this.stage, this.security, this.morale, this.reserves, this.threat, this.population, value, this.artisans, this.reputation, this.leaderStatus, this.leaderType, this.successionPhase, this.successionStartTime, this.newLeaderUntil, this.discoveredAt, this.lastSimulatedAt, this.lastLoadedAt, this.lastVisibleAt, this.nextSupplyTick, this.activeProject, this.activeEvent, this.visualVariantId, this.titleState, this.regentActive);
        }

        VillageRecord withArtisans(int value) {
            return new VillageRecord(this.villageId, this.x, this.y, this.z, this.invillagerStyle, this.level, this.stage, this.security, this.morale, this.reserves, this.threat, this.population, this.guards, value, this.reputation, this.leaderStatus, this.leaderType, this.successionPhase, this.successionStartTime, this.newLeaderUntil, this.discoveredAt, this.lastSimulatedAt, this.lastLoadedAt, this.lastVisibleAt, this.nextSupplyTick, this.activeProject, this.activeEvent, this.visualVariantId, this.titleState, this.regentActive);
        }

        VillageRecord withLastLoadedAt(long value) {
            return new VillageRecord(this.villageId, this.x, this.y, this.z, this.invillagerStyle, this.level, this.stage, this.security, this.morale, this.reserves, this.threat, this.population, this.guards, this.artisans, this.reputation, this.leaderStatus, this.leaderType, this.successionPhase, this.successionStartTime, this.newLeaderUntil, this.discoveredAt, this.lastSimulatedAt, value, this.lastVisibleAt, this.nextSupplyTick, this.activeProject, this.activeEvent, this.visualVariantId, this.titleState, this.regentActive);
        }

        VillageRecord withLastVisibleAt(long value) {
            return new VillageRecord(this.villageId, this.x, this.y, this.z, this.invillagerStyle, this.level, this.stage, this.security, this.morale, this.reserves, this.threat, this.population, this.guards, this.artisans, this.reputation, this.leaderStatus, this.leaderType, this.successionPhase, this.successionStartTime, this.newLeaderUntil, this.discoveredAt, this.lastSimulatedAt, this.lastLoadedAt, value, this.nextSupplyTick, this.activeProject, this.activeEvent, this.visualVariantId, this.titleState, this.regentActive);
        }

        /**
         * Replaces level through threat, the project, the event, lastSimulatedAt and
         * nextSupplyTick in one copy, leaving population, leadership and the other timestamps as
         * they were.
         */
        VillageRecord withSimulation(int level, int stage, int security, int morale, int reserves, int threat, String activeProject, String activeEvent, long lastSimulatedAt, long nextSupplyTick) {
            return new VillageRecord(this.villageId, this.x, this.y, this.z, this.invillagerStyle, level, stage, security, morale, reserves, threat, this.population, this.guards, this.artisans, this.reputation, this.leaderStatus, this.leaderType, this.successionPhase, this.successionStartTime, this.newLeaderUntil, this.discoveredAt, lastSimulatedAt, this.lastLoadedAt, this.lastVisibleAt, nextSupplyTick, activeProject, activeEvent, this.visualVariantId, this.titleState, this.regentActive);
        }

        VillageRecord withReputation(int value) {
            return new VillageRecord(this.villageId, this.x, this.y, this.z, this.invillagerStyle, this.level, this.stage, this.security, this.morale, this.reserves, this.threat, this.population, this.guards, this.artisans, value, this.leaderStatus, this.leaderType, this.successionPhase, this.successionStartTime, this.newLeaderUntil, this.discoveredAt, this.lastSimulatedAt, this.lastLoadedAt, this.lastVisibleAt, this.nextSupplyTick, this.activeProject, this.activeEvent, this.visualVariantId, this.titleState, this.regentActive);
        }

        /**
         * Stores status and type as their ids and recomputes visualVariantId and titleState from
         * them, so the derived fields stay in step with the leader (type id T and status id S give
         * the variant "T_S"). activeEvent is replaced here, while activeProject is kept.
         */
        VillageRecord withLeadership(
                VillageLeaderStatus status,
                VillageLeaderType type,
                String successionPhase,
                long successionStartTime,
                long newLeaderUntil,
                String activeEvent,
                boolean regentActive
        ) {
            return new VillageRecord(
                    this.villageId,
                    this.x,
                    this.y,
                    this.z,
                    this.invillagerStyle,
                    this.level,
                    this.stage,
                    this.security,
                    this.morale,
                    this.reserves,
                    this.threat,
                    this.population,
                    this.guards,
                    this.artisans,
                    this.reputation,
                    status.id(),
                    type.id(),
                    successionPhase,
                    successionStartTime,
                    newLeaderUntil,
                    this.discoveredAt,
                    this.lastSimulatedAt,
                    this.lastLoadedAt,
                    this.lastVisibleAt,
                    this.nextSupplyTick,
                    this.activeProject,
                    activeEvent,
                    type.id() + "_" + status.id(),
                    status.titleState(),
                    regentActive
            );
        }
    }
}
