/*
 * Stores the trade route records of all villages as saved state and recomputes one village's
 * routes on each sync. `syncForVillage` walks three fixed blueprint slots and reuses the village's
 * record for each slot or creates one. It advances the first `desired` slots through `progress`
 * and retires the rest. Each result is stored with `method_80` called after it. Counts of the
 * outcome come back as a `Summary`.
 */
package fr.pelrinia.invillagers.patch;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_10741;
import net.minecraft.class_18;
import net.minecraft.class_3218;
import net.minecraft.class_4284;

final class VillageRouteState extends class_18 {
    /**
     * Encodes a copy of the list under "routes". Data with no such field decodes to an empty
     * state.
     */
    private static final Codec<VillageRouteState> CODEC = RecordCodecBuilder.create(instance -> instance.group(
        Codec.list(RouteRecord.CODEC).optionalFieldOf("routes", List.of()).forGetter(state -> List.copyOf(state.routes))
    ).apply(instance, VillageRouteState::new));

    static final class_10741<VillageRouteState> TYPE = new class_10741<>(
        "invillagers_village_routes", VillageRouteState::new, CODEC, class_4284.field_19212);

    /**
     * Array order decides activation: "main_trade" is the first slot to become active and
     * "regional_link" the last.
     */
    private static final RouteBlueprint[] BLUEPRINTS = new RouteBlueprint[] {
        new RouteBlueprint("main_trade", 40, 0, 1),
        new RouteBlueprint("supply_line", 0, 40, 2),
        new RouteBlueprint("regional_link", -40, 0, 3)
    };

    private final List<RouteRecord> routes;

    VillageRouteState() {
        this(List.of());
    }

    /**
     * Copies into an `ArrayList` because `store` adds and replaces entries, and the no-argument
     * constructor passes the unmodifiable `List.of()`.
     */
    VillageRouteState(List<RouteRecord> routes) {
        this.routes = new ArrayList<>(routes);
    }

    static VillageRouteState get(class_3218 world) {
        return world.method_17983().method_17924(TYPE);
    }

    Summary syncForVillage(VillagePersistentState.VillageRecord village,
                           VillageOutpostState.Summary outposts,
                           VillageRegionalThreatState.ThreatRecord threat,
                           VillageEconomyState.Stocks stocks,
                           long now) {
        // `existing` is a snapshot taken before the loop. Matching therefore uses records as they
        // were at the start of this sync.
        int desired = desiredRoutes(village.level(), outposts.active());
        List<RouteRecord> existing = forVillage(village.villageId());
        int active = 0;
        int cut = 0;
        int strained = 0;

        for (int index = 0; index < BLUEPRINTS.length; index++) {
            RouteBlueprint blueprint = BLUEPRINTS[index];
            // A newly created record starts at stability 52 and "stable", and is advanced or
            // retired in this same pass.
            RouteRecord current = existing.stream()
                .filter(record -> record.slot() == blueprint.slot())
                .findFirst()
                .orElseGet(() -> create(village, blueprint, now));
            // Retiring keeps the stability but sets status "retired", so retired routes count
            // neither as active nor as cut.
            RouteRecord updated = index < desired
                ? progress(current, village, threat, stocks, now)
                : current.retired(now);
            store(updated);
            if (updated.active()) {
                active++;
                if ("strained".equals(updated.status())) {
                    strained++;
                }
            } else if ("cut".equals(updated.status())) {
                cut++;
            }
        }

        // With 2 active routes and 1 cut, convoys = 2 * 2 - 1 = 3 and the radius is 2 * 10 + 3 * 2
        // = 26. The per-record `activeConvoys` values are not used here.
        int convoys = Math.max(0, active * 2 - cut);
        int influenceRadius = active * 10 + Math.max(0, convoys * 2);
        return new Summary(active, cut, strained, convoys, influenceRadius);
    }

    List<RouteRecord> forVillage(UUID villageId) {
        String id = villageId.toString();
        return routes.stream().filter(record -> record.villageId().equals(id)).toList();
    }

    /**
     * Replaces the entry with the same `routeId`, or appends one if none matches.
     */
    private void store(RouteRecord updated) {
        for (int index = 0; index < routes.size(); index++) {
            if (routes.get(index).routeId().equals(updated.routeId())) {
                routes.set(index, updated);
                method_80();
                return;
            }
        }
        routes.add(updated);
        method_80();
    }

    /**
     * Level 3 or below gives 0 routes and level 4 gives 1. Level 5 or above gives 1 plus the
     * active outposts, capped at 3.
     */
    private static int desiredRoutes(int level, int activeOutposts) {
        if (level >= 5) {
            return Math.min(3, 1 + activeOutposts);
        }
        if (level >= 4) {
            return 1;
        }
        return 0;
    }

    private static RouteRecord create(VillagePersistentState.VillageRecord village,
                                      RouteBlueprint blueprint,
                                      long now) {
        return new RouteRecord(
            UUID.randomUUID().toString(),
            village.villageId().toString(),
            blueprint.type(),
            blueprint.anchorX(),
            blueprint.anchorZ(),
            blueprint.slot(),
            52,
            "stable",
            true,
            1,
            now
        );
    }

    /**
     * Example: 4 artisans, 32 tools, route pressure 30, status "high", food 10. The delta is 1 + 2
     * + 2 = 5, then minus 2 (30 / 12), minus 2 and minus 2, giving -1. Stability 52 falls to 51,
     * which `statusFor` rates "stable", with max(1, 51 / 30) = 1 convoy.
     */
    private static RouteRecord progress(RouteRecord current,
                                        VillagePersistentState.VillageRecord village,
                                        VillageRegionalThreatState.ThreatRecord threat,
                                        VillageEconomyState.Stocks stocks,
                                        long now) {
        int delta = 1 + Math.max(0, village.artisans() / 2) + Math.max(0, stocks.tools() / 16);
        delta -= threat.routePressure() / 12;
        delta -= "critical".equals(threat.status()) ? 5 : "high".equals(threat.status()) ? 2 : 0;
        delta -= stocks.food() < 14 ? 2 : 0;
        int stability = clamp(current.stability() + delta, 0, 100);
        String status = statusFor(stability, threat.routePressure());
        boolean active = !"cut".equals(status);
        int convoys = active ? Math.max(1, stability / 30) : 0;
        return new RouteRecord(
            current.routeId(),
            current.villageId(),
            current.type(),
            current.anchorX(),
            current.anchorZ(),
            current.slot(),
            stability,
            status,
            active,
            convoys,
            now
        );
    }

    /**
     * Route pressure alone can cut or strain a route: pressure 75 cuts it even at stability 100.
     */
    private static String statusFor(int stability, int routePressure) {
        if (stability <= 16 || routePressure >= 75) {
            return "cut";
        }
        if (stability <= 42 || routePressure >= 45) {
            return "strained";
        }
        return "stable";
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    private record RouteBlueprint(String type, int anchorX, int anchorZ, int slot) {
    }

    record RouteRecord(
        String routeId,
        String villageId,
        String type,
        int anchorX,
        int anchorZ,
        int slot,
        int stability,
        String status,
        boolean active,
        int activeConvoys,
        long lastUpdatedAt
    ) {
        /**
         * Only "route_id" and "village_id" are required. Every other field falls back to the
         * default given here when absent.
         */
        static final Codec<RouteRecord> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.STRING.fieldOf("route_id").forGetter(RouteRecord::routeId),
            Codec.STRING.fieldOf("village_id").forGetter(RouteRecord::villageId),
            Codec.STRING.optionalFieldOf("type", "main_trade").forGetter(RouteRecord::type),
            Codec.INT.optionalFieldOf("anchor_x", 0).forGetter(RouteRecord::anchorX),
            Codec.INT.optionalFieldOf("anchor_z", 0).forGetter(RouteRecord::anchorZ),
            Codec.INT.optionalFieldOf("slot", 0).forGetter(RouteRecord::slot),
            Codec.INT.optionalFieldOf("stability", 0).forGetter(RouteRecord::stability),
            Codec.STRING.optionalFieldOf("status", "stable").forGetter(RouteRecord::status),
            Codec.BOOL.optionalFieldOf("active", true).forGetter(RouteRecord::active),
            Codec.INT.optionalFieldOf("active_convoys", 0).forGetter(RouteRecord::activeConvoys),
            Codec.LONG.optionalFieldOf("last_updated_at", 0L).forGetter(RouteRecord::lastUpdatedAt)
        ).apply(instance, RouteRecord::new));

        /**
         * Keeps identity, anchors and stability, sets status "retired" and inactive, and drops
         * convoys to 0.
         */
        RouteRecord retired(long now) {
            return new RouteRecord(routeId, villageId, type, anchorX, anchorZ, slot, stability, "retired", false, 0, now);
        }
    }

    /**
     * The sync result for one village: active and strained counts include only active routes, and
     * `cut` counts inactive routes whose status is "cut".
     */
    record Summary(int active, int cut, int strained, int convoys, int influenceRadius) {
    }
}
