/*
 * Coordinates per-world village construction and defence. At most once per 40 ticks it rebuilds a
 * Plan: it walks pending sites in priority order, spends materials from copied containers, and
 * records which steps may proceed, why each site stalls, which items are missing and how many
 * builders each village centre may use. allow, choose and workers read that plan and the per-site
 * crew reservations when builders pick or run work. Every 20 ticks tick expires timed entries and
 * scans one slice of a completed house, queuing a repair site at the front when remembered blocks
 * vanish. alarm, sharedThreat, shelter and defensePost share alarms keyed by memory scope.
 */
package fr.pelrinia.invillagers.patch;

import fr.pelrinia.invillagers.ai.BrainCore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.class_11;
import net.minecraft.class_1263;
import net.minecraft.class_1269;
import net.minecraft.class_1277;
import net.minecraft.class_1309;
import net.minecraft.class_1646;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2244;
import net.minecraft.class_2302;
import net.minecraft.class_2323;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2482;
import net.minecraft.class_2487;
import net.minecraft.class_2510;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_2742;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3341;
import net.minecraft.class_4140;
import net.minecraft.class_7923;

/**
 * All state lives in static per-world maps, and the private constructor stops instances.
 */
public final class VillageIntelligence {
    private VillageIntelligence() {}

    /**
     * One enemy sighting for a memory scope: the enemy's UUID, where it stood, and the tick after
     * which the alarm no longer counts.
     */
    private record Alarm(UUID enemy, class_2338 position, long until) {}

    /**
     * Snapshot built by plan(). The step-keyed collections use identity, so two equal but distinct
     * step objects are separate keys. guarded holds every step of each examined site, so a guarded
     * step with no verdict in allowed is refused by allow.
     */
    private static final class Plan {
        final Map<VillageConstructionSystem.Step, Boolean> allowed = new IdentityHashMap<>();
        final Set<VillageConstructionSystem.Step> guarded = Collections.newSetFromMap(new IdentityHashMap<>());
        /**
         * Keyed by site key; holds the reason computed for that site's cursor step.
         */
        final Map<String, String> reasons = new HashMap<>();
        /**
         * Per village centre, missing item counts in first-seen order, read by demand and explain.
         */
        final Map<class_2338, Map<class_1792, Integer>> needs = new HashMap<>();
        final Map<class_2338, Integer> crewLimits = new HashMap<>();
    }

    /**
     * Mutable per-world state that survives between plans; every timed map stores an expiry tick.
     */
    private static final class Runtime {
        Plan plan = new Plan();
        long nextPlan;
        /**
         * Keyed by agent memory scope; a new sighting for a scope replaces the older one.
         */
        final Map<String, Alarm> alarms = new HashMap<>();
        /**
         * damagedHomes are house site keys whose vanished blocks may be restored; retryHomes are
         * houses whose repair was deferred and must stay damaged for one more full scan.
         */
        final Set<String> damagedHomes = new HashSet<>();
        final Set<String> retryHomes = new HashSet<>();
        /**
         * Last structural block state seen at each position, cleared entirely once it exceeds
         * 32768 entries.
         */
        final Map<class_2338, class_2680> structure = new HashMap<>();
        /**
         * Positions a player broke, kept 1200 ticks so observeDamage neither restores nor
         * remembers them.
         */
        final Map<class_2338, Long> playerChanges = new HashMap<>();
        final Map<UUID, Long> nextMessage = new HashMap<>();
        /**
         * Consecutive failed home checks per villager; a passing check removes the entry.
         */
        final Map<UUID, Integer> badHomes = new HashMap<>();
        final Map<VillageConstructionSystem.Step, Long> blockedSteps = new IdentityHashMap<>();
        final Set<VillageConstructionSystem.Step> repairSteps = Collections.newSetFromMap(new IdentityHashMap<>());
        /**
         * Site key to worker UUID to reservation expiry tick.
         */
        final Map<String, Map<UUID, Long>> crews = new HashMap<>();
        /**
         * houseCursor picks the house to scan, blockCursor the next block index inside it, and
         * scannedHome tells when the house changed.
         */
        int houseCursor;
        int blockCursor;
        String scannedHome = "";
    }

    /**
     * Keys are held weakly, so a world that is no longer referenced elsewhere lets its Runtime be
     * dropped.
     */
    private static final Map<class_3218, Runtime> WORLDS = new WeakHashMap<>();

    private static Runtime runtime(class_3218 level) {
        // A fresh Runtime has nextPlan 0, which allow reads as no plan made yet.
        return WORLDS.computeIfAbsent(level, ignored -> new Runtime());
    }

    /**
     * Drops every world's state; the next call for a world starts from an empty Runtime.
     */
    public static void clear() {
        WORLDS.clear();
    }

    /**
     * Registers two callbacks by event name: one explains the village plan on an entity
     * interaction, the other reacts to a finished block break.
     */
    public static void initialize() throws Exception {
        IntelligenceEvents.register("net.fabricmc.fabric.api.event.player.UseEntityCallback", "EVENT",
                "net.fabricmc.fabric.api.event.player.UseEntityCallback", args -> {
            // Explains only when a player in this world uses a villager, passes the two player
            // checks and is not refused by Reputation0314.
            if (args[0] instanceof class_3222 player && args[1] instanceof class_3218 level
                    && args[3] instanceof class_1646 villager && player.method_5715()
                    && player.method_6047().method_7960() && !Reputation0314.refuses(villager, player)) {
                Runtime runtime = runtime(level);
                long now = level.method_8510();
                // Rate limit per player: after an explanation at tick 1000 the next is possible at
                // 1040; tick drops the entry once 1200 ticks past that.
                if (now >= runtime.nextMessage.getOrDefault(player.method_5667(), 0L)) {
                    runtime.nextMessage.put(player.method_5667(), now + 40L);
                    explain(level, villager, player);
                }
            }
            return class_1269.field_5811;
        });
        // Arguments 0 and 2 are the world and the broken position.
        War0310.event("net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents", "AFTER", "After",
                args -> {
            if (args[0] instanceof class_3218 level && args[2] instanceof class_2338 pos) {
                Runtime runtime = runtime(level);
                // The broken block stays out of automatic repair for 1200 ticks, and its
                // remembered state is dropped.
                runtime.playerChanges.put(pos.method_10062(), level.method_8510() + 1_200L);
                runtime.structure.remove(pos);
                VillageConstructionSystem.State state = VillageConstructionSystem.State.get(level);
                // A pending repair site is removed when one of its steps from the cursor on
                // targets the broken position; steps before the cursor do not count. The state's
                // method_80 runs only when something was removed.
                if (state.sites.removeIf(site -> !site.complete()
                        && site.key().contains(":intelligence_repair:")
                        && site.steps().subList(site.cursor(), site.steps().size()).stream()
                        .anyMatch(step -> step.pos().equals(pos)))) {
                    state.method_80();
                }
            }
            return null;
        });
    }

    /**
     * The first call plans at once because nextPlan starts at 0; later calls replan once now
     * reaches the stored tick.
     */
    static void tick(class_3218 level, long now) {
        Runtime runtime = runtime(level);
        if (now >= runtime.nextPlan) {
            runtime.nextPlan = now + 40L;
            runtime.plan = plan(level);
        }
        // Housekeeping every 20 ticks. Alarms and player changes expire only after their tick has
        // passed, blocked steps and crew entries once it is reached, and message limits 1200 ticks
        // later. One damage-scan slice follows.
        if (now % 20L == 0L) {
            runtime.alarms.values().removeIf(alarm -> alarm.until < now);
            runtime.playerChanges.values().removeIf(until -> until < now);
            runtime.nextMessage.values().removeIf(until -> until + 1_200L < now);
            runtime.blockedSteps.values().removeIf(until -> until <= now);
            runtime.crews.values().forEach(map -> map.values().removeIf(until -> until <= now));
            runtime.crews.values().removeIf(Map::isEmpty);
            observeDamage(level, runtime, now);
        }
    }

    /**
     * A village is hungry when its stock holds less food than the larger of 8 and its population:
     * population 5 with food 7 gives 7 < 8, hungry; population 12 with food 10 is also hungry. No
     * village record at exactly this centre, or no stock, gives false.
     */
    static boolean hungry(class_3218 level, class_2338 center) {
        var village = VillagePersistentState.get(level).villages().stream()
                .filter(record -> record.center().equals(center)).findFirst();
        return village.isPresent() && VillageEconomyState.get(level).find(village.get().villageId())
                .map(stock -> stock.food() < Math.max(8, village.get().population())).orElse(false);
    }

    /**
     * Feeds key-derived flags to VillageDecisionRules; a lower number sorts first. The hunger
     * lookup runs only for farm or food sites.
     */
    static int priority(class_3218 level, VillageConstructionSystem.Site site) {
        String key = site.key();
        boolean food = key.contains("farm") || key.contains("food");
        return VillageDecisionRules.priority(key.contains(":intelligence_repair:"),
                key.contains(":extra_bed:"), key.endsWith("village_house") || key.endsWith("invillager_house"),
                food, food && hungry(level, site.center()));
    }

    /**
     * Incomplete sites with steps left, in ascending priority. The sort is stable and recomputes
     * priority, including hunger lookups, on each comparison.
     */
    private static List<VillageConstructionSystem.Site> sites(class_3218 level) {
        return VillageConstructionSystem.State.get(level).sites.stream()
                .filter(site -> !site.complete() && site.cursor() < site.steps().size())
                .sorted(Comparator.comparingInt(site -> priority(level, site))).toList();
    }

    /**
     * Each plan starts empty, but the simulated containers are shared across all sites in the
     * loop. Materials taken by a higher-priority site are then missing for later ones.
     */
    private static Plan plan(class_3218 level) {
        Plan plan = new Plan();
        Map<class_1263, class_1277> simulation = new IdentityHashMap<>();
        int built = 0;
        List<VillageConstructionSystem.Site> sites = sites(level);
        // repairSteps is rebuilt from the current sites on every plan.
        runtime(level).repairSteps.clear();
        Set<String> activeRepairs = new HashSet<>();
        for (var active : sites) {
            activeRepairs.add(active.key());
        }
        // Crew reservations survive only for sites still pending.
        runtime(level).crews.keySet().retainAll(activeRepairs);
        // Every step of each repair site, including those already placed, becomes subject to
        // allow's repair check.
        for (var repair : sites) {
            if (!repair.key().contains(":intelligence_repair:")) {
                continue;
            }
            runtime(level).repairSteps.addAll(repair.steps());
        }
        for (var site : sites) {
            // At most 64 steps are accepted in one plan. Because a refused step exits the inner
            // loop before the increment, only allowed steps use up this budget.
            if (built >= 64) {
                break;
            }
            // An unloaded or contract site never has its steps guarded, so allow lets them through
            // by default, apart from the repair check.
            if (!level.method_22340(site.origin())) {
                plan.reasons.put(site.key(), "unloaded");
                continue;
            }
            if (site.key().contains(":contract:")) {
                continue;
            }
            // Guarding the whole site means steps outside the evaluated window are refused until a
            // later plan reaches them.
            plan.guarded.addAll(site.steps());
            // Migration0315 selects, from the storage near the site, the nodes used for the cursor
            // step.
            var selectedStorage = Migration0315.materials(level,
                    FortifiedVillageLogisticsSystem.findStorageNodes(level, site.center(),
                    site.origin()), site.steps().get(site.cursor()));
            // Materials are consumed from copies so planning leaves the real containers untouched.
            List<FortifiedVillageLogisticsSystem.StorageNode> storage = new ArrayList<>();
            // seenContainers keeps a container listed twice for this site from appearing twice in
            // storage.
            Set<class_1263> seenContainers = Collections.newSetFromMap(new IdentityHashMap<>());
            for (var node : selectedStorage) {
                if (!seenContainers.add(node.inventory())) {
                    continue;
                }
                var copy = simulation.computeIfAbsent(node.inventory(), source -> {
                    var fresh = new class_1277(source.method_5439());
                    for (int slot = 0; slot < source.method_5439(); slot++) {
                        fresh.method_5447(slot, source.method_5438(slot).method_7972());
                    }
                    return fresh;
                });
                storage.add(new FortifiedVillageLogisticsSystem.StorageNode(node.pos(), copy, node.category()));
            }
            boolean firstStep = true;
            // Up to 16 steps from the cursor, while the budget lasts. For cursor 10 on a 40-step
            // site, steps 10 to 25 are tried, stopping at the first refused one.
            for (int cursor = site.cursor(); cursor < Math.min(site.steps().size(),
                    site.cursor() + 16) && built < 64; cursor++, built++) {
                var step = site.steps().get(cursor);
                String reason = "ready";
                boolean allow = false;
                if (site.key().contains(":intelligence_repair:")) {
                    runtime(level).repairSteps.add(step);
                }
                // Checks run in this order: an access block, an unloaded position, an
                // ExtraBedHousing refusal, then whether placing is needed.
                if (runtime(level).blockedSteps.getOrDefault(step, 0L) > level.method_8510()) {
                    reason = "access";
                } else if (!level.method_22340(step.pos())) {
                    reason = "unloaded";
                } else if (!ExtraBedHousing.allowStep(level, site, step)) {
                    reason = "occupied";
                } else if (!level.method_8320(step.pos()).equals(step.state()) && !step.state().method_26215()) {
                    // Materials are spent from the copies when Terrain0312 allows the work or the
                    // real storage could not supply the block anyway. Only the case where terrain
                    // refuses but materials exist yields "occupied".
                    if (Terrain0312.canWork(level, selectedStorage, step)
                            || !VillageConstructionMaterials.canConsume(level, selectedStorage,
                            step.state())) {
                        allow = VillageConstructionMaterials.consume(level, storage, step.state());
                        if (!allow) {
                            // Each shortage adds one unit of the block's item to its centre's
                            // needs, except for the one excluded item constant. Since the loop
                            // then stops, each site adds at most one unit per plan.
                            reason = "materials";
                            var item = step.state().method_26204().method_8389();
                            if (item != class_1802.field_8162) {
                                plan.needs.computeIfAbsent(site.center(),
                                        ignored -> new LinkedHashMap<>())
                                        .merge(item, 1, Integer::sum);
                            }
                        }
                    } else {
                        reason = "occupied";
                    }
                } else {
                    allow = true;
                }
                plan.allowed.put(step, allow);
                // Only the first evaluated step, the cursor step, sets the site's reason.
                if (firstStep) {
                    plan.reasons.put(site.key(), reason);
                    firstStep = false;
                }
                if (!allow) {
                    break;
                }
            }
        }
        // Each centre's limit is computed once. It combines the count of loaded builders of that
        // village's faction that pass the two villager checks with the number of its pending sites
        // whose cursor step was allowed. Unevaluated cursor steps count as not allowed.
        var builders = BrainIntegration.loadedVillagers(level);
        for (var site : sites) {
            plan.crewLimits.computeIfAbsent(site.center(), center -> {
                int crew = (int) builders.stream().filter(villager -> villager.method_5805()
                        && !villager.method_6109() && ProfessionRoutineSystem.isBuilder(villager)
                        && VillageFaction.matches(level, center, villager)).count();
                int work = (int) sites.stream().filter(candidate -> candidate.center().equals(center)
                        && plan.allowed.getOrDefault(candidate.steps().get(candidate.cursor()), false)).count();
                return VillageDecisionRules.crewLimit(crew, work);
            });
        }
        return plan;
    }

    /**
     * Takes plain Objects and returns true for anything that is not a world and a step.
     */
    public static boolean allow(Object levelObject, Object stepObject) {
        if (!(levelObject instanceof class_3218 level)
                || !(stepObject instanceof VillageConstructionSystem.Step step)) {
            return true;
        }
        Runtime runtime = runtime(level);
        // Before the first plan, repair steps are gathered here so the repair check applies at
        // once.
        if (runtime.nextPlan == 0L) {
            for (var site : VillageConstructionSystem.State.get(level).sites) {
                if (!site.complete() && site.key().contains(":intelligence_repair:")) {
                    runtime.repairSteps.addAll(site.steps());
                }
            }
        }
        if (runtime.blockedSteps.getOrDefault(step, 0L) > level.method_8510()) {
            return false;
        }
        // A repair step is refused unless its position is loaded and the block there passes
        // method_26215 or already equals the target. A repair never replaces a different block.
        if (runtime.repairSteps.contains(step) && (!level.method_22340(step.pos())
                || !level.method_8320(step.pos()).method_26215()
                && !level.method_8320(step.pos()).equals(step.state()))) {
            return false;
        }
        // No verdict falls back to allowing only steps that no plan guarded.
        return runtime.plan.allowed.getOrDefault(step, !runtime.plan.guarded.contains(step));
    }

    /**
     * Refuses the cursor step for 200 ticks: a failure at 5000 blocks it until 5200, and the plan
     * shows "access" until replanned.
     */
    static void failedAccess(class_3218 level, VillageConstructionSystem.Site site, long now) {
        if (site.cursor() < site.steps().size()) {
            runtime(level).blockedSteps.put(site.steps().get(site.cursor()), now + 200L);
        }
        runtime(level).plan.reasons.put(site.key(), "access");
    }

    static VillageConstructionSystem.Site choose(BrainIntegration.Agent agent, class_3218 level,
            long now) {
        // Candidates have their origin within 64 blocks (4096 is 64 squared), the villager's
        // faction, an allowed cursor step not blocked in the agent's memory, and room in the crew.
        List<VillageConstructionSystem.Site> sites = sites(level).stream()
                .filter(site -> site.origin().method_10262(agent.mob.method_24515()) < 4_096D
                        && VillageFaction.matches(level, site.center(), (class_1646) agent.mob)
                        && allow(level, site.steps().get(site.cursor()))
                        && !agent.memory.blocked(site.steps().get(site.cursor()).pos().method_10063(), now)
                        && room(level, site, agent.mob.method_5667(), now)).toList();
        if (sites.isEmpty()) {
            return null;
        }
        BrainCore.Task current = agent.memory.current;
        // An unfinished construction task is kept when its target is still some candidate's cursor
        // position and keepTask agrees. The last flag is true when the best candidate has a
        // strictly lower priority than this one.
        if (current != null && !current.terminal() && current.origin.equals("construction")) {
            for (var site : sites) {
                if (site.steps().get(site.cursor()).pos().method_10063() == current.target
                        && VillageDecisionRules.keepTask(now, current.lastProgressAt, true,
                        priority(level, sites.getFirst()) < priority(level, site))) {
                    assign(level, site, agent.mob.method_5667(), now);
                    return site;
                }
            }
        }
        // Otherwise the lowest priority wins, ties going to the nearest origin. The winner is
        // reserved for the agent.
        var chosen = sites.stream().min(Comparator
                .comparingInt((VillageConstructionSystem.Site site) -> priority(level, site))
                .thenComparingDouble(site -> site.origin().method_10262(agent.mob.method_24515())))
                .orElse(null);
        if (chosen != null) {
            assign(level, chosen, agent.mob.method_5667(), now);
        }
        return chosen;
    }

    private static int crewLimit(class_3218 level, VillageConstructionSystem.Site site) {
        // Centres missing from the plan allow one builder.
        return runtime(level).plan.crewLimits.getOrDefault(site.center(), 1);
    }

    private static boolean room(class_3218 level, VillageConstructionSystem.Site site, UUID worker,
            long now) {
        Map<UUID, Long> crew = runtime(level).crews.getOrDefault(site.key(), Map.of());
        // A worker holding a live reservation here always has room. Otherwise live reservations
        // must be fewer than the limit: with limit 2 and two other live entries there is no room.
        return crew.getOrDefault(worker, 0L) > now || crew.values().stream()
                .filter(until -> until > now).count() < crewLimit(level, site);
    }

    private static void assign(class_3218 level, VillageConstructionSystem.Site site, UUID worker,
            long now) {
        Runtime runtime = runtime(level);
        // Removing the worker from every other site first leaves it with at most one reservation.
        // Each call renews this one for 100 ticks.
        runtime.crews.forEach((key, crew) -> {
            if (!key.equals(site.key())) {
                crew.remove(worker);
            }
        });
        runtime.crews.computeIfAbsent(site.key(), ignored -> new HashMap<>())
                .put(worker, now + 100L);
    }

    /**
     * Narrows a builder list for a site. The input is returned unchanged for contract sites,
     * non-site objects, an empty list, or a first element that is not a villager in a server
     * world; that first element supplies the world.
     */
    public static List<?> workers(List<?> builders, Object siteObject) {
        if (!(siteObject instanceof VillageConstructionSystem.Site site)
                || site.key().contains(":contract:") || builders.isEmpty()) {
            return builders;
        }
        if (!(builders.getFirst() instanceof class_1646 reference)
                || !(reference.method_37908() instanceof class_3218 level)) {
            return builders;
        }
        Runtime runtime = runtime(level);
        long now = level.method_8510();
        // A finished site or a refused cursor step releases its whole crew and yields no workers.
        if (site.cursor() >= site.steps().size() || !allow(level, site.steps().get(site.cursor()))) {
            runtime.crews.remove(site.key());
            return List.of();
        }
        List<class_1646> result = new ArrayList<>();
        int limit = crewLimit(level, site);
        for (Object value : builders) {
            if (!(value instanceof class_1646 worker)) {
                continue;
            }
            var agent = BrainIntegration.attach(worker);
            // A worker in an emergency or facing a shared threat loses all reservations and is
            // skipped.
            if (BrainIntegration.emergency(worker) || agent != null
                    && sharedThreat(agent, level, now) != null) {
                runtime.crews.values().forEach(crew -> crew.remove(worker.method_5667()));
                continue;
            }
            // Workers still reserved on another site, or without room here, are skipped.
            if (runtime.crews.entrySet().stream().anyMatch(entry -> !entry.getKey().equals(site.key())
                    && entry.getValue().getOrDefault(worker.method_5667(), 0L) > now)
                    || !room(level, site, worker.method_5667(), now)) {
                continue;
            }
            assign(level, site, worker.method_5667(), now);
            result.add(worker);
            // Workers are taken in list order: with limit 2 and five eligible builders, the first
            // two are returned.
            if (result.size() >= limit) {
                break;
            }
        }
        return result;
    }

    /**
     * Sums the needs at this centre whose item id matches the kind by substring. "wood", "iron"
     * and "stone" are recognised; any other kind gives 0. For example, an id containing "plank"
     * counts as wood and one containing "brick" as stone.
     */
    static int demand(class_3218 level, class_2338 center, String kind) {
        int total = 0;
        for (var entry : runtime(level).plan.needs.entrySet()) {
            if (!entry.getKey().equals(center)) {
                continue;
            }
            for (var need : entry.getValue().entrySet()) {
                String itemId = class_7923.field_41178.method_10221(need.getKey()).method_12832();
                boolean matches = (kind.equals("wood") && (itemId.contains("plank")
                        || itemId.endsWith("_log") || itemId.contains("wood")
                        || itemId.contains("oak") || itemId.contains("spruce")
                        || itemId.contains("birch"))) || (kind.equals("iron")
                        && itemId.contains("iron")) || (kind.equals("stone")
                        && (itemId.contains("stone") || itemId.contains("brick")
                        || itemId.contains("cobble")));
                if (matches) {
                    total += need.getValue();
                }
            }
        }
        return total;
    }

    /**
     * Raises an alarm on the agent's first listed enemy that lasts 100 ticks.
     */
    static void alarm(BrainIntegration.Agent agent, class_3218 level, long now) {
        if (agent.enemies.isEmpty()) {
            return;
        }
        var enemy = agent.enemies.getFirst();
        Runtime runtime = runtime(level);
        var previous = runtime.alarms.put(agent.memory.scope, new Alarm(enemy.method_5667(),
                enemy.method_24515(), now + 100L));
        // Only a new or already-expired alarm marks houses. The village prefix is the text after
        // the scope's last '|' plus ':', so a scope ending "|v7" marks completed reserved house
        // sites whose keys start with "v7:".
        if (previous == null || previous.until < now) {
            String village = agent.memory.scope.substring(agent.memory.scope.lastIndexOf('|') + 1) + ":";
            for (var site : VillageConstructionSystem.State.get(level).sites) {
                if (site.complete() && site.reservePlot() && site.key().startsWith(village)
                        && site.key().contains("house")) {
                    runtime.damagedHomes.add(site.key());
                }
            }
        }
    }

    static class_1309 sharedThreat(BrainIntegration.Agent agent, class_3218 level, long now) {
        var alarm = runtime(level).alarms.get(agent.memory.scope);
        // The alarm must be live and raised within 48 blocks of the agent (2304 is 48 squared).
        // The entity must then still exist, be a class_1309, pass method_5805 and be hostile to
        // the agent.
        if (alarm == null || alarm.until < now || alarm.position.method_10262(agent.mob.method_24515()) > 2_304D) {
            return null;
        }
        return level.method_14190(alarm.enemy) instanceof class_1309 mob && mob.method_5805()
                && BrainIntegration.relation(agent.mob, mob) == BrainCore.Relation.HOSTILE ? mob : null;
    }

    /**
     * Looks for a roofed spot beside a remembered home or bed that is usable and not blocked. It
     * uses neighbours in directions whose axis passes method_10179, that pass
     * BrainIntegration.safe, and that lie more than 5 blocks from the threat (25 is 5 squared).
     */
    static class_2338 shelter(BrainIntegration.Agent agent, class_3218 level, long now) {
        return agent.memory.locations.stream()
                .filter(location -> (location.kind == BrainCore.Kind.HOME
                        || location.kind == BrainCore.Kind.BED) && location.usable(now)
                        && !agent.memory.blocked(location.position, now))
                .map(location -> class_2338.method_10092(location.position))
                .filter(level::method_22340)
                .flatMap(center -> Arrays.stream(class_2350.values())
                        .filter(direction -> direction.method_10166().method_10179())
                        .map(center::method_10093))
                .filter(position -> BrainIntegration.safe(level, position) && roof(level, position))
                .filter(position -> agent.threat == null || position.method_10262(agent.threat
                        .method_24515()) > 25D)
                .sorted(Comparator.comparingDouble(position -> position.method_10262(
                        agent.mob.method_24515())))
                .limit(8L)
                .filter(position -> {
                    // Paths are computed lazily from the nearest candidate outward, at most eight
                    // times; the first complete path wins.
                    class_11 path = agent.mob.method_5942().method_6348(position, 0);
                    return path != null && path.method_21655();
                })
                .findFirst().orElse(null);
    }

    /**
     * Looks for a post beside a remembered route block of class_2323 within 32 blocks of home
     * (1024 is 32 squared). The post must pass BrainIntegration.safe, not be blocked, and be
     * reachable by a path.
     */
    static class_2338 defensePost(BrainIntegration.Agent agent, class_3218 level, long now) {
        return agent.memory.locations.stream()
                .filter(location -> location.kind == BrainCore.Kind.SAFE_ROUTE && location.usable(now))
                .map(location -> class_2338.method_10092(location.position))
                .filter(level::method_22340)
                .filter(center -> level.method_8320(center).method_26204() instanceof class_2323)
                .filter(center -> center.method_10262(class_2338.method_10092(agent.memory.home)) < 1_024D)
                .flatMap(center -> Arrays.stream(class_2350.values())
                        .filter(direction -> direction.method_10166().method_10179())
                        .map(center::method_10093))
                .filter(position -> BrainIntegration.safe(level, position)
                        && !agent.memory.blocked(position.method_10063(), now))
                .sorted(Comparator.comparingDouble(position -> position.method_10262(
                        agent.mob.method_24515())))
                .limit(8L)
                .filter(position -> {
                    class_11 path = agent.mob.method_5942().method_6348(position, 0);
                    return path != null && path.method_21655();
                })
                .filter(position -> BrainIntegration.claim(agent, position.method_10063(), now))
                .findFirst().orElse(null);
    }

    /**
     * Any block from 2 to 5 above that fails method_26215 counts as a roof: for y 64 the blocks at
     * 66 through 69 are checked.
     */
    private static boolean roof(class_3218 level, class_2338 position) {
        for (int height = 2; height <= 5; height++) {
            if (!level.method_8320(position.method_10086(height)).method_26215()) {
                return true;
            }
        }
        return false;
    }

    static void checkHome(BrainIntegration.Agent agent, class_3218 level, long now) {
        // Runs only in the first 20 ticks of each 200-tick window, for example 400 to 419, and not
        // while the villager is in method_6113 or an emergency.
        if (!(agent.mob instanceof class_1646 villager) || now % 200L >= 20L
                || villager.method_6113() || BrainIntegration.emergency(villager)) {
            return;
        }
        // Only a home memory in this same dimension is checked, and an unloaded home is skipped
        // without counting.
        villager.method_18868().method_18904(class_4140.field_18438)
                .filter(home -> home.comp_2207().equals(level.method_27983())).ifPresent(home -> {
                    if (!level.method_22340(home.comp_2208())) {
                        return;
                    }
                    class_2680 state = level.method_8320(home.comp_2208());
                    boolean valid = state.method_26204() instanceof class_2244;
                    if (valid) {
                        // The other half of the bed lies along its facing or opposite to it,
                        // depending on this half's part. It must be the same block with the other
                        // part and the same facing.
                        var head = state.method_11654(class_2244.field_9967)
                                == class_2742.field_12560
                                ? state.method_11654(class_2244.field_11177).method_10153()
                                : state.method_11654(class_2244.field_11177);
                        class_2338 footPosition = home.comp_2208().method_10093(head);
                        if (!level.method_22340(footPosition)) {
                            return;
                        }
                        class_2680 foot = level.method_8320(footPosition);
                        valid = foot.method_27852(state.method_26204())
                                && foot.method_11654(class_2244.field_9967)
                                != state.method_11654(class_2244.field_9967)
                                && foot.method_11654(class_2244.field_11177)
                                == state.method_11654(class_2244.field_11177);
                    }
                    // Reachability is tested only within 64 blocks; a farther intact bed counts as
                    // valid.
                    if (valid && home.comp_2208().method_10262(villager.method_24515()) < 4_096D) {
                        class_11 path = villager.method_5942().method_6348(home.comp_2208(), 1);
                        valid = path != null && path.method_21655();
                    }
                    Runtime runtime = runtime(level);
                    if (valid) {
                        runtime.badHomes.remove(villager.method_5667());
                        return;
                    }
                    // Three failures in a row make the villager forget the home. The memory
                    // records "home_unreachable" and the count restarts.
                    int failures = runtime.badHomes.merge(villager.method_5667(), 1, Integer::sum);
                    if (failures >= 3) {
                        villager.method_19176(class_4140.field_18438);
                        villager.method_18868().method_18875(class_4140.field_18438);
                        runtime.badHomes.remove(villager.method_5667());
                        agent.memory.fail(home.comp_2208().method_10063(), now, "home_unreachable");
                    }
        });
    }

    /**
     * A remembered block must fail method_26215 and method_31709, have a fluid state passing
     * method_15769, yield an item other than the excluded constant, and not be a class_2244,
     * class_2323 or class_2302. It must also pass method_26206 on its upward face or be a
     * class_2510 or class_2482.
     */
    private static boolean structural(class_3218 level, class_2338 position, class_2680 state) {
        return !state.method_26215() && !state.method_31709()
                && state.method_26227().method_15769()
                && !(state.method_26204() instanceof class_2244)
                && !(state.method_26204() instanceof class_2323)
                && !(state.method_26204() instanceof class_2302)
                && state.method_26204().method_8389() != class_1802.field_8162
                && (state.method_26206(level, position, class_2350.field_11036)
                || state.method_26204() instanceof class_2510
                || state.method_26204() instanceof class_2482);
    }

    /**
     * Houses over 32 blocks in any dimension are skipped, and floorMod keeps the index in range as
     * the house list changes.
     */
    private static void observeDamage(class_3218 level, Runtime runtime, long now) {
        List<VillageConstructionSystem.Site> homes = VillageConstructionSystem.State.get(level).sites
                .stream().filter(site -> site.complete() && site.reservePlot()
                        && site.key().contains("house")).toList();
        if (homes.isEmpty()) {
            return;
        }
        var home = homes.get(Math.floorMod(runtime.houseCursor, homes.size()));
        class_3341 bounds = home.bounds();
        // A different house at the cursor restarts the block scan from index 0.
        if (!home.key().equals(runtime.scannedHome)) {
            runtime.scannedHome = home.key();
            runtime.blockCursor = 0;
        }
        int width = bounds.method_35414();
        int height = bounds.method_14660();
        int depth = bounds.method_14663();
        if (width > 32 || height > 32 || depth > 32) {
            runtime.houseCursor++;
            return;
        }
        // Damage flags of houses that no longer exist are dropped.
        runtime.damagedHomes.removeIf(key -> homes.stream()
                .noneMatch(site -> site.key().equals(key)));
        boolean damaged = runtime.damagedHomes.contains(home.key());
        List<VillageConstructionSystem.Step> restored = new ArrayList<>();
        // Scans up to 64 blocks of the current house per call, then moves on to the next house.
        for (int visited = 0; visited < 64; visited++) {
            int index = runtime.blockCursor++;
            // A finished house resets the scan and advances to the next house. Its damage flag
            // clears unless a deferred retry is consumed or a live alarm remains for its village.
            if (index >= width * height * depth) {
                runtime.blockCursor = 0;
                runtime.houseCursor++;
                String village = home.key().split(":", 2)[0];
                if (!runtime.retryHomes.remove(home.key())
                        && runtime.alarms.entrySet().stream().noneMatch(alarm -> alarm.getKey()
                                .endsWith("|" + village) && alarm.getValue().until >= now)) {
                    runtime.damagedHomes.remove(home.key());
                }
                break;
            }
            // The index maps x fastest, then y, then z. With width 5 and height 4, index 23 gives
            // x 3, y 0 and z 1.
            class_2338 position = new class_2338(bounds.method_35415() + index % width,
                    bounds.method_35416() + index / width % height,
                    bounds.method_35417() + index / (width * height));
            if (!level.method_22340(position)) {
                continue;
            }
            class_2680 current = level.method_8320(position);
            class_2680 expected = runtime.structure.get(position);
            // A remembered block is restored only in a damaged house, when its spot now passes
            // method_26215, no player broke it recently, and no pending site targets it.
            if (damaged && expected != null && current.method_26215()
                    && !runtime.playerChanges.containsKey(position) && !reserved(level, position)) {
                restored.add(new VillageConstructionSystem.Step(position, expected,
                        new class_2487()));
            }
            // Damaged houses keep memories of missing blocks so they can be restored;
            // player-broken spots are forgotten either way.
            if (structural(level, position, current)) {
                runtime.structure.put(position, current);
            } else if (!damaged || runtime.playerChanges.containsKey(position)) {
                runtime.structure.remove(position);
            }
        }
        if (runtime.structure.size() > 32_768) {
            runtime.structure.clear();
        }
        if (restored.isEmpty()) {
            return;
        }
        VillageConstructionSystem.State state = VillageConstructionSystem.State.get(level);
        // With two pending repair sites at this centre already, the house is flagged to retry on a
        // later pass instead of queuing a third.
        if (state.sites.stream().filter(site -> !site.complete()
                && site.key().contains(":intelligence_repair:")
                && site.center().equals(home.center())).count() >= 2L) {
            runtime.retryHomes.add(home.key());
            runtime.damagedHomes.add(home.key());
            return;
        }
        runtime.repairSteps.addAll(restored);
        class_2338 anchor = restored.getFirst().pos();
        // The repair goes first in the site list with a random-suffixed key, cursor 0 and both
        // flags false; its first restored position is the origin.
        state.sites.add(0, new VillageConstructionSystem.Site(
                home.key() + ":intelligence_repair:" + UUID.randomUUID(), home.center(), anchor,
                bounds, List.copyOf(restored), 0, false, false));
        state.method_80();
    }

    /**
     * True when any step of any incomplete site targets the position, scanning every step.
     */
    private static boolean reserved(class_3218 level, class_2338 position) {
        return VillageConstructionSystem.State.get(level).sites.stream()
                .filter(site -> !site.complete())
                .anyMatch(site -> site.steps().stream()
                        .anyMatch(step -> step.pos().equals(position)));
    }

    private static void explain(class_3218 level, class_1646 villager, class_3222 player) {
        var agent = BrainIntegration.attach(villager);
        if (agent == null) {
            return;
        }
        // "nearest" is the first matching site in priority order within 64 blocks, not the
        // closest.
        var nearest = sites(level).stream()
                .filter(site -> VillageFaction.matches(level, site.center(), villager)
                        && site.center().method_10262(villager.method_24515()) < 4_096D)
                .findFirst();
        String reason = nearest.isEmpty() ? "idle" : runtime(level).plan.reasons
                .getOrDefault(nearest.get().key(), "ready");
        // A current task with a non-empty reason always reports "access", overriding the plan.
        if (agent.memory.current != null && !agent.memory.current.reason.isEmpty()) {
            reason = "access";
        }
        player.method_43502(class_2561.method_43471("message.invillagers.intelligence." + reason), false);
        // Lists up to three missing items for that site's centre, in the order they were first
        // recorded.
        nearest.ifPresent(site -> runtime(level).plan.needs.getOrDefault(site.center(), Map.of())
                .entrySet().stream().limit(3).forEach(need -> player.method_43502(
                        class_2561.method_43469("message.invillagers.intelligence.need",
                                need.getValue(), new class_1799(need.getKey()).method_7964()), false)));
    }
}
