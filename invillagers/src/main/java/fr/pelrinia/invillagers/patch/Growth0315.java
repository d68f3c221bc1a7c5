/*
 * Fabric entry point that ties traders to villages through entity tags. A tag of HOME plus a
 * village UUID marks the home village, and a tag of LINEAGE plus the entity's UUID follows a
 * merchant through conversions. Curing a zombie trader rewards the curing player in the nearest
 * same-faction villages. A one-block construction site keyed CURED plus the lineage tag records
 * that the reward for that lineage was paid. onInitialize connects entity load, conversion, death
 * and world tick events to these helpers and to the migration, contract and supply code.
 */
package fr.pelrinia.invillagers.patch;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.api.ModInitializer;

public final class Growth0315 implements ModInitializer {
    static final String P = "fr.pelrinia.invillagers.patch.";
    static final String HOME = "invillagers.home0315.";
    static final String LINEAGE = "invillagers.lineage0315.";
    static final String CURED = "invillagers:cured0315:";

    /**
     * `c` and `n` are plain aliases of `invoke` and `mapped`.
     */
    static Object invoke(Object target, String name, Object... args) { return Work0311.call(target, name, args); }
    static Object mod(String type, String name, Object... args) { return invoke(Faction037.type(P + type), name, args); }
    static String mapped(String fabric, String runtime) { return Protection0313.n(fabric, runtime); }
    static Object c(Object target, String name, Object... args) { return invoke(target, name, args); }
    static String n(String fabric, String runtime) { return mapped(fabric, runtime); }
    static Set<String> tags(Object entity) { return (Set<String>) invoke(entity, War0310.name("tags")); }
    static List<?> villages(Object world) { return (List<?>) invoke(mod("VillagePersistentState", "get", world), "villages"); }
    static UUID id(Object village) { return (UUID) invoke(village, "villageId"); }
    /**
     * Squared horizontal distance over coordinate indexes 0 and 2, in long so squaring cannot
     * overflow int; points 3 and 4 apart on those axes give 25.
     */
    static long distance(Object first, Object second) {
        long x = (long) Work0311.coord(first, 0) - Work0311.coord(second, 0);
        long z = (long) Work0311.coord(first, 2) - Work0311.coord(second, 2);
        return x * x + z * z;
    }

    public static Optional<?> home(Object world, Object trader) {
        // The first HOME tag whose suffix parses as a UUID decides the result, even when its
        // village is gone or hostile; malformed suffixes are skipped.
        for (String tag : tags(trader)) {
            if (!tag.startsWith(HOME)) continue;
            try {
                UUID value = UUID.fromString(tag.substring(HOME.length()));
                return villages(world).stream().filter(village -> id(village).equals(value)
                    && Reputation0314.friendly(trader, village)).findFirst();
            } catch (IllegalArgumentException ignored) {
            }
        }
        return Optional.empty();
    }

    public static void assign(Object trader, Object village) {
        // The village must be friendly to the trader; old HOME tags are removed first so at most
        // one remains.
        if (!Reputation0314.friendly(trader, village)) throw new IllegalArgumentException("Cannot assign an enemy village");
        tags(trader).removeIf(tag -> tag.startsWith(HOME));
        invoke(trader, War0310.name("addTag"), HOME + id(village));
    }

    public static boolean contains(Object world, Object village, Object position) {
        Object center = invoke(village, "center");
        // A position within 64 blocks of the center belongs to the village; 64L * 64L compares
        // squared distances.
        if (distance(center, position) <= 64L * 64L) return true;
        for (Object site : Work0311.sites(world)) {
            String key = invoke(site, "key").toString();
            // Otherwise plot-reserving sites count, except player and migration sites and sites
            // whose center is further than 48 blocks away (squared 2304); the position may lie up
            // to 16 blocks outside a site's box on X and Z.
            if (!(boolean) invoke(site, "reservePlot") || key.startsWith("invillagers:player_")
                || key.startsWith("invillagers:migration0315:") || distance(invoke(site, "center"), center) > 3L * 24L * 32L) continue;
            Object bounds = invoke(site, "bounds");
            int x = Work0311.coord(position, 0), z = Work0311.coord(position, 2);
            if (x >= Work0311.bound(bounds, 0) - 16 && x <= Work0311.bound(bounds, 3) + 16
                && z >= Work0311.bound(bounds, 2) - 16 && z <= Work0311.bound(bounds, 5) + 16) return true;
        }
        return false;
    }

    public static Optional<?> village(Object world, Object position, int side) {
        return villages(world).stream()
            .filter(village -> side == 0 || Reputation0314.dark(village) == side < 0)
            .filter(village -> contains(world, village, position))
            .min(Comparator.comparingLong(village -> distance(invoke(village, "center"), position)));
    }

    public static Optional<?> merchantVillage(Object world, Object trader) {
        Optional<?> assigned = home(world, trader);
        return assigned.isPresent() ? assigned : village(world, invoke(trader, Work0311.name("blockPos")), War0310.side(trader));
    }

    public static void residency(Object trader) {
        Object world = Reputation0314.world(trader);
        // Only server worlds are handled, and travelling traders keep their current home.
        if (!Work0311.type("server").isInstance(world) || Migration0315.travelling(trader)) return;
        if (home(world, trader).isEmpty()) village(world, invoke(trader, Work0311.name("blockPos")), War0310.side(trader))
            .ifPresent(village -> assign(trader, village));
        mod("Reputation0314", "residency0315", trader);
    }

    public static void inherit(Object world, Object previous, Object current) {
        // Both villages must be on the same side. The previous reputation map is copied into a new
        // HashMap, so later edits to one village do not affect the other.
        if (Reputation0314.dark(previous) != Reputation0314.dark(current)) throw new IllegalArgumentException("Cross-faction inheritance");
        Object state = mod("VillageReputationState", "get", world);
        Map<UUID, Map<UUID, Integer>> map = (Map<UUID, Map<UUID, Integer>>) War0310.field(state, "villageReputation");
        map.put(id(current), new HashMap<>(map.getOrDefault(id(previous), Map.of())));
        invoke(state, Work0311.name("dirty"));
    }

    public static void copyLineage(Object replacement, Object original) {
        // Iterating over a copy keeps the loop valid when replacement and original are the same
        // entity.
        for (String tag : new ArrayList<>(tags(original))) {
            if (!tag.startsWith(HOME) && !tag.startsWith(LINEAGE)) continue;
            invoke(replacement, War0310.name("addTag"), tag);
        }
    }

    static String lineage(Object merchant) {
        // Reuses an existing lineage tag, or creates one from the entity's UUID and stores it.
        return tags(merchant).stream().filter(tag -> tag.startsWith(LINEAGE)).findFirst().orElseGet(() -> {
            String tag = LINEAGE + invoke(merchant, Work0311.name("uuid"));
            invoke(merchant, War0310.name("addTag"), tag);
            return tag;
        });
    }

    /**
     * Returns how many villages were credited. A null player or an existing guard site gives 0.
     * Otherwise the three nearest villages of the matching side each gain 50 for the player; with
     * five dark villages, three are credited and 3 is returned.
     */
    public static int reward(Object world, UUID player, boolean dark, Object position, String merchant) {
        if (player == null) return 0;
        String guard = CURED + merchant;
        if (Work0311.sites(world).stream().anyMatch(site -> invoke(site, "key").equals(guard))) return 0;
        List<?> targets = villages(world).stream().filter(village -> Reputation0314.dark(village) == dark)
            .sorted(Comparator.comparingLong(village -> distance(invoke(village, "center"), position))).limit(3).toList();
        if (targets.isEmpty()) return 0;
        Object state = mod("VillageReputationState", "get", world);
        for (Object village : targets) invoke(state, "add", id(village), player, 50);
        Object bounds = Work0311.box(Work0311.coord(position, 0), Work0311.coord(position, 1),
            Work0311.coord(position, 2), Work0311.coord(position, 0), Work0311.coord(position, 1), Work0311.coord(position, 2));
        // The guard site uses a one-block box at the position, so the same lineage is never
        // rewarded twice.
        Work0311.sites(world).add(Work0311.make(Faction037.type(P + "VillageConstructionSystem$Site"),
            guard, position, position, bounds, List.of(), 0, true, false));
        Terrain0312.dirty(world);
        return targets.size();
    }

    public static void converted(Object source, Object converted) {
        boolean zombie = false;
        // A zombie is detected by a simple or runtime class name anywhere in the superclass chain.
        for (Class<?> type = source.getClass(); type != null && !zombie; type = type.getSuperclass())
            zombie |= type.getSimpleName().equals("ZombieVillager") || type.getName().equals("net.minecraft.class_1641");
        if (!zombie && !Reputation0314.trader(source)) return;
        // Ensures the source has a lineage tag before copyLineage, so the converted entity
        // inherits it.
        lineage(source);
        copyLineage(converted, source);
        if (Reputation0314.trader(source)) Migration0315.converted(source, converted);
        // Only a zombie turning into a trader is rewarded, and the player is read from the
        // conversion starter field.
        if (zombie && Reputation0314.trader(converted)) reward(Reputation0314.world(source),
            (UUID) War0310.field(source, mapped("conversionStarter", "field_7421")),
            (boolean) mod("VillageChiefZombieSystem", "isInVillagerStyle", source),
            invoke(source, Work0311.name("blockPos")), lineage(source));
    }

    public static List<?> snapshots(List<?> source, Object world) {
        // The LinkedHashMap keeps first-seen order. Snapshots inside one known village collapse
        // under its id, the last one winning, with residents counted from non-travelling members.
        // Unknown ones are keyed by center and side.
        Map<String, Object> output = new LinkedHashMap<>();
        for (Object snapshot : source) {
            boolean dark = (boolean) invoke(snapshot, "invillagerStyle");
            Object village = village(world, invoke(snapshot, "center"), dark ? -1 : 1).orElse(null);
            if (village == null) output.put(invoke(snapshot, "center") + ":" + dark, snapshot);
            else {
                int residents = Migration0315.residents(world, village).stream()
                    .filter(entity -> !Migration0315.travelling(entity))
                    .toList().size();
                Object proof = Work0311.make(Faction037.type(P + "VillageSiteScanner$VillageSnapshot"),
                    invoke(village, "center"), dark, residents, invoke(snapshot, "guards"),
                    invoke(snapshot, "artisans"), invoke(snapshot, "chiefPresent"));
                output.put(id(village).toString(), proof);
            }
        }
        return List.copyOf(output.values());
    }

    @Override public void onInitialize() {
        try {
            // Each handler receives the event arguments as an array and returns null.
            War0310.event("net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents", "ENTITY_LOAD", "Load", args -> {
                if (Reputation0314.trader(args[0])) Migration0315.loadedEntity(args[0], args[1]);
                return null;
            });
            War0310.event("net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents", "MOB_CONVERSION", "MobConversion", args -> {
                converted(args[0], args[1]);
                return null;
            });
            War0310.event("net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents", "AFTER_DEATH", "AfterDeath", args -> {
                if (Reputation0314.trader(args[0])) {
                    Object world = Reputation0314.world(args[0]);
                    Migration0315.died(args[0], world);
                    Contracts0315.died(world, args[0]);
                    Supplies0315.drop(world, args[0]);
                }
                return null;
            });
            String type = "net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents";
            String field = "END_WORLD_TICK", method = "EndWorldTick";
            // Newer Fabric API versions name the world tick event after "level".
            try { Faction037.type(type).getField(field); } catch (NoSuchFieldException ignored) { field = "END_LEVEL_TICK"; method = "EndLevelTick"; }
            War0310.event(type, field, method, args -> { Migration0315.tick(args[0]); return null; });
        } catch (Exception e) { throw new IllegalStateException("Village growth events", e); }
    }
}
