/*
 * Plans, for each world, which construction steps villagers may place, gates builder crews with
 * that plan, and turns block losses in finished homes into repair sites. Each world has its own
 * Runtime in a weak map. tick rebuilds the Plan every 40 ticks, and every 20 ticks it expires
 * timed entries and scans part of one home for damage. allow, choose and workers read the latest
 * Plan and crew table to decide which steps are placed and who builds them. The two event handlers
 * explain a site's status to a player and keep player-broken blocks from being rebuilt.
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
import java.util.Optional;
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

/** Dynamic construction logistics, needs and damage repair. */
public final class VillageIntelligence {
    private VillageIntelligence() {
    }

    /**
     * One shared sighting of an enemy for a memory scope. It counts as expired once until is below
     * the current tick.
     */
    private record Alarm(UUID enemy, class_2338 position, long until) {
    }

    /**
     * Snapshot rebuilt by plan. Steps are keyed by identity, so two equal steps from different
     * sites stay separate. A guarded step with no entry in allowed is refused by allow. A step
     * that is not guarded is permitted by default.
     */
    private static final class Plan {
        final Map<VillageConstructionSystem.Step, Boolean> allowed = new IdentityHashMap<>();
        final Set<VillageConstructionSystem.Step> guarded = Collections.newSetFromMap(new IdentityHashMap<>());
        /**
         * Site key to the status of that site's cursor step. explain shows this status.
         */
        final Map<String, String> reasons = new HashMap<>();
        /**
         * Village centre to missing item counts. LinkedHashMap keeps insertion order, so explain
         * lists the first-recorded needs.
         */
        final Map<class_2338, Map<class_1792, Integer>> needs = new HashMap<>();
        final Map<class_2338, Integer> crewLimits = new HashMap<>();
    }

    /**
     * Mutable state for one world. Every entry that holds a tick value is pruned by tick once that
     * value passes.
     */
    private static final class Runtime {
        Plan plan = new Plan();
        /**
         * Tick of the next plan rebuild. It stays 0 until the first rebuild, and allow checks for
         * that 0.
         */
        long nextPlan;
        final Map<String, Alarm> alarms = new HashMap<>();
        /**
         * Keys of finished home sites whose scan may queue repairs.
         */
        final Set<String> damagedHomes = new HashSet<>();
        /**
         * Homes whose repair was deferred because two repair sites were already pending. Such a
         * home keeps its damaged mark through one more full scan.
         */
        final Set<String> retryHomes = new HashSet<>();
        /**
         * Last structural block state seen at each scanned position. A repair step uses it as the
         * expected block.
         */
        final Map<class_2338, class_2680> structure = new HashMap<>();
        /**
         * Position to the tick until which player-made changes exclude it from repair. The handler
         * sets this 1200 ticks ahead.
         */
        final Map<class_2338, Long> playerChanges = new HashMap<>();
        final Map<UUID, Long> nextMessage = new HashMap<>();
        final Map<UUID, Integer> badHomes = new HashMap<>();
        /**
         * Step to the tick until which it is refused. failedAccess sets this 200 ticks ahead.
         */
        final Map<VillageConstructionSystem.Step, Long> blockedSteps = new IdentityHashMap<>();
        final Set<VillageConstructionSystem.Step> repairSteps = Collections.newSetFromMap(new IdentityHashMap<>());
        /**
         * Site key to worker UUID to the tick their slot expires. assign sets slots 100 ticks
         * ahead.
         */
        final Map<String, Map<UUID, Long>> crews = new HashMap<>();
        /**
         * Index into the home list. observeDamage applies floorMod to it, so it stays valid when
         * the list shrinks.
         */
        int houseCursor;
        int blockCursor;
        /**
         * Home that blockCursor belongs to. blockCursor restarts at 0 whenever a different home
         * comes up.
         */
        String scannedHome = "";
    }

    /**
     * Weak keys let a world's Runtime go once nothing else holds the world. runtime creates the
     * entry on first use.
     */
    private static final Map<class_3218, Runtime> WORLDS = new WeakHashMap<>();
    private static Runtime runtime(class_3218 world) {
        return WORLDS.computeIfAbsent(world, ignored -> new Runtime());
    }

    public static void clear() { WORLDS.clear(); }

    /**
     * Registers both handlers by class and member name. Each handler receives the raw event
     * arguments as an Object array.
     */
    public static void initialize() throws Exception {
        IntelligenceEvents.register("net.fabricmc.fabric.api.event.player.UseEntityCallback", "EVENT",
                "net.fabricmc.fabric.api.event.player.UseEntityCallback",
                args -> {
                    // Reads the player at index 0, the world at index 1 and the villager at index
                    // 3. Only acts when Reputation0314 does not refuse this player.
                    if (args[0] instanceof class_3222 player && args[1] instanceof class_3218 world
                            && args[3] instanceof class_1646 villager
                            && player.method_5715() && player.method_6047().method_7960()
                            && !Reputation0314.refuses(villager, player)) {
                        Runtime current = runtime(world);
                        long now = world.method_8510();
                        // Throttles explanations to one per player every 40 ticks. A player with
                        // no entry defaults to 0, so their first interaction is answered.
                        if (now >= current.nextMessage.getOrDefault(player.method_5667(), 0L)) {
                            current.nextMessage.put(player.method_5667(), now + 40L);
                            explain(world, villager, player);
                        }
                    }
                    // Returns the same field_5811 value whether or not a message was sent.
                    return class_1269.field_5811;
                });
        War0310.event("net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents", "AFTER", "After",
                args -> {
                    if (args[0] instanceof class_3218 world && args[2] instanceof class_2338 position) {
                        Runtime current = runtime(world);
                        // Excludes the broken position from repair for 1200 ticks. Dropping its
                        // remembered structure state also means a later scan cannot treat the
                        // position as missing.
                        current.playerChanges.put(position.method_10062(), world.method_8510() + 1200L);
                        current.structure.remove(position);
                        VillageConstructionSystem.State state = VillageConstructionSystem.State.get(world);
                        // Discards every unfinished repair site whose remaining steps, from cursor
                        // to the end, include the broken position. Steps already placed are not
                        // compared. method_80 runs only when at least one site was removed.
                        if (state.sites.removeIf(site -> !site.complete()
                                && site.key().contains(":intelligence_repair:")
                                && site.steps().subList(site.cursor(), site.steps().size()).stream()
                                .anyMatch(step -> step.pos().equals(position)))) {
                            state.method_80();
                        }
                    }
                    return null;
                });
    }

    /**
     * Called with the current tick. The first call always plans, because nextPlan starts at 0.
     */
    static void tick(class_3218 world, long now) {
        Runtime current = runtime(world);
        if (now >= current.nextPlan) {
            current.nextPlan = now + 40L;
            current.plan = plan(world);
        }
        // Housekeeping and the damage scan run only on ticks that are multiples of 20.
        if (now % 20L == 0L) {
            current.alarms.values().removeIf(alarm -> alarm.until < now);
            current.playerChanges.values().removeIf(time -> time < now);
            // Keeps a throttle entry for 1200 ticks past its time before dropping it.
            current.nextMessage.values().removeIf(time -> time + 1200L < now);
            current.blockedSteps.values().removeIf(time -> time <= now);
            current.crews.values().forEach(crew -> crew.values().removeIf(time -> time <= now));
            // Crews left empty after pruning are removed so the map doesn't grow with finished
            // sites.
            current.crews.values().removeIf(Map::isEmpty);
            observeDamage(world, current, now);
        }
    }

    /**
     * Finds the village whose centre equals this exact position. It is hungry when stored food is
     * below max(8, population). Population 5 with food 7 compares against 8, so it is hungry.
     * Population 20 with food 15 is also hungry. A missing village or missing stocks gives false.
     */
    static boolean hungry(class_3218 world, class_2338 center) {
        Optional<VillagePersistentState.VillageRecord> village = VillagePersistentState.get(world)
                .villages().stream().filter(record -> record.center().equals(center)).findFirst();
        return village.isPresent() && VillageEconomyState.get(world).find(village.get().villageId())
                .map(stocks -> stocks.food() < Math.max(8, village.get().population())).orElse(false);
    }

    /**
     * Builds flags from substrings of the site key and lets VillageDecisionRules rank them. A
     * lower value is more urgent. hungry is evaluated only for food sites.
     */
    static int priority(class_3218 world, VillageConstructionSystem.Site site) {
        String key = site.key();
        boolean foodSite = key.contains("farm") || key.contains("food");
        return VillageDecisionRules.priority(key.contains(":intelligence_repair:"), key.contains(":extra_bed:"),
                key.endsWith("village_house") || key.endsWith("invillager_house"), foodSite,
                foodSite && hungry(world, site.center()));
    }

    /**
     * Unfinished sites that still have steps, sorted by ascending priority. The sort is stable, so
     * ties keep state order, where repair sites sit at the front.
     */
    private static List<VillageConstructionSystem.Site> sites(class_3218 world) {
        return VillageConstructionSystem.State.get(world).sites.stream()
                .filter(site -> !site.complete() && site.cursor() < site.steps().size())
                .sorted(Comparator.comparingInt(site -> priority(world, site))).toList();
    }

    /**
     * Simulates placement against copies of nearby storage. At most 64 steps are examined across
     * all sites, and each site gets a window of up to 16 steps from its cursor.
     */
    private static Plan plan(class_3218 world) {
        Plan result = new Plan();
        // One copy per real inventory, shared by every site in this pass. Items reserved for one
        // site are therefore not counted again for another site reading the same container.
        Map<class_1263, class_1277> copies = new IdentityHashMap<>();
        int reservations = 64;
        List<VillageConstructionSystem.Site> located = sites(world);
        // Repair steps are rebuilt from scratch on every plan. Crews are trimmed to keys of sites
        // still pending.
        runtime(world).repairSteps.clear();
        Set<String> allKeys = new HashSet<>();
        for (VillageConstructionSystem.Site site : located) allKeys.add(site.key());
        runtime(world).crews.keySet().retainAll(allKeys);
        // Collects every repair site's steps, even for sites the 64-step budget never reaches.
        for (VillageConstructionSystem.Site site : located)
            if (site.key().contains(":intelligence_repair:")) runtime(world).repairSteps.addAll(site.steps());
        for (VillageConstructionSystem.Site site : located) {
            if (reservations <= 0) break;
            if (!world.method_22340(site.origin())) { result.reasons.put(site.key(), "unloaded"); continue; }
            // Contract sites are neither guarded nor evaluated, so allow permits their steps by
            // default.
            if (site.key().contains(":contract:")) continue;
            // Guards every step of the site, including those past the 16-step window. Those later
            // steps, having no allowed entry, are refused until a later plan reaches them.
            result.guarded.addAll(site.steps());
            List<FortifiedVillageLogisticsSystem.StorageNode> nodes = Migration0315.materials(world,
                    FortifiedVillageLogisticsSystem.findStorageNodes(world, site.center(), site.origin()),
                    site.steps().get(site.cursor()));
            List<FortifiedVillageLogisticsSystem.StorageNode> working = new ArrayList<>();
            // Several nodes may share one inventory. Only the first such node is kept, so the same
            // contents are not offered twice.
            Set<class_1263> seen = Collections.newSetFromMap(new IdentityHashMap<>());
            for (FortifiedVillageLogisticsSystem.StorageNode node : nodes) {
                if (!seen.add(node.inventory())) continue;
                // Copies each slot's stack with method_7972 when an inventory is first met.
                // consume then works only on the copies and never touches real containers.
                class_1277 copy = copies.computeIfAbsent(node.inventory(), inventory -> {
                    class_1277 created = new class_1277(inventory.method_5439());
                    for (int slot = 0; slot < inventory.method_5439(); slot++) created.method_5447(slot, inventory.method_5438(slot).method_7972());
                    return created;
                });
                working.add(new FortifiedVillageLogisticsSystem.StorageNode(node.pos(), copy, node.category()));
            }
            boolean first = true;
            // Every examined step uses one reservation, whether ready or not. Example: cursor 10
            // on a 30-step site examines steps 10 through 25 while budget lasts.
            for (int offset = site.cursor(); offset < Math.min(site.steps().size(), site.cursor() + 16)
                    && reservations > 0; offset++, reservations--) {
                VillageConstructionSystem.Step step = site.steps().get(offset);
                boolean ready = false;
                String reason = "ready";
                if (site.key().contains(":intelligence_repair:")) runtime(world).repairSteps.add(step);
                // Checks run in this order: blocked access, method_22340, then ExtraBedHousing. A
                // step already matching its target, or whose target state is method_26215, counts
                // as ready without using materials.
                if (runtime(world).blockedSteps.getOrDefault(step, 0L) > world.method_8510()) reason = "access";
                else if (!world.method_22340(step.pos())) reason = "unloaded";
                else if (!ExtraBedHousing.allowStep(world, site, step)) reason = "occupied";
                else if (!world.method_8320(step.pos()).equals(step.state()) && !step.state().method_26215()) {
                    // If Terrain0312.canWork refuses while the real storage could supply the
                    // block, the step is reported as occupied rather than short of materials.
                    if (!Terrain0312.canWork(world, nodes, step)
                            && VillageConstructionMaterials.canConsume(world, nodes, step.state())) reason = "occupied";
                    else {
                    // Consuming from the copies lowers the simulated stock seen by later steps and
                    // sites.
                    ready = VillageConstructionMaterials.consume(world, working, step.state());
                    if (!ready) {
                        reason = "materials";
                        class_1792 item = step.state().method_26204().method_8389();
                        // Records one unit of the block's item per failing step. Because the
                        // window stops at the first step that isn't ready, each site adds at most
                        // one need per plan. field_8162 items are not recorded.
                        if (item != class_1802.field_8162) result.needs.computeIfAbsent(site.center(),
                                ignored -> new LinkedHashMap<>()).merge(item, 1, Integer::sum);
                    }
                    }
                } else ready = true;
                // Steps after the first unready one get no entry, but they are guarded, so allow
                // refuses them.
                result.allowed.put(step, ready);
                // A site's reason always describes its cursor step, which is the first one
                // examined.
                if (first) { result.reasons.put(site.key(), reason); first = false; }
                // Steps are taken in order, so one unready step ends the site's window.
                if (!ready) break;
            }
        }
        // Works out one crew limit per village centre. pool counts builder villagers of that
        // faction that pass method_5805 and not method_6109. needed counts sites at the centre
        // whose cursor step was planned ready.
        List<class_1646> villagers = BrainIntegration.loadedVillagers(world);
        for (VillageConstructionSystem.Site site : located) {
            result.crewLimits.computeIfAbsent(site.center(), center -> {
                int pool = (int) villagers.stream().filter(villager -> villager.method_5805() && !villager.method_6109()
                        && ProfessionRoutineSystem.isBuilder(villager)
                        && VillageFaction.matches(world, center, villager)).count();
                int needed = (int) located.stream().filter(candidate -> candidate.center().equals(center)
                        && result.allowed.getOrDefault(candidate.steps().get(candidate.cursor()), false)).count();
                return VillageDecisionRules.crewLimit(pool, needed);
            });
        }
        return result;
    }

    /**
     * Takes Objects so callers need not share these types. Any other argument type is allowed.
     */
    public static boolean allow(Object worldObject, Object stepObject) {
        if (!(worldObject instanceof class_3218 world) || !(stepObject instanceof VillageConstructionSystem.Step step))
            return true;
        Runtime current = runtime(world);
        // Before the first plan exists, pending repair sites are collected here. This lets repair
        // steps be checked from the very first tick.
        if (current.nextPlan == 0L)
            for (VillageConstructionSystem.Site pending : VillageConstructionSystem.State.get(world).sites)
                if (!pending.complete() && pending.key().contains(":intelligence_repair:"))
                    current.repairSteps.addAll(pending.steps());
        if (current.blockedSteps.getOrDefault(step, 0L) > world.method_8510()) return false;
        // A repair step is refused when its position fails method_22340, or when the block there
        // is neither method_26215 nor already the target. A repair therefore never replaces
        // something placed there since.
        if (current.repairSteps.contains(step) && (!world.method_22340(step.pos())
                || !world.method_8320(step.pos()).method_26215()
                && !world.method_8320(step.pos()).equals(step.state()))) return false;
        // Unplanned steps of a guarded site are refused, and steps of unguarded sites pass.
        return current.plan.allowed.getOrDefault(step, !current.plan.guarded.contains(step));
    }

    /**
     * Blocks the site's cursor step for 200 ticks. The site shows access until the next plan
     * rewrites its reason.
     */
    static void failedAccess(class_3218 world, VillageConstructionSystem.Site site, long now) {
        if (site.cursor() < site.steps().size())
            runtime(world).blockedSteps.put(site.steps().get(site.cursor()), now + 200L);
        runtime(world).plan.reasons.put(site.key(), "access");
    }

    /**
     * Candidates must be within squared distance 4096 (64 blocks), match the villager's faction,
     * have an allowed and unblocked cursor step, and have crew room.
     */
    static VillageConstructionSystem.Site choose(BrainIntegration.Agent agent, class_3218 world, long now) {
        List<VillageConstructionSystem.Site> available = sites(world).stream()
                .filter(site -> site.origin().method_10262(agent.mob.method_24515()) < 4096.0)
                .filter(site -> VillageFaction.matches(world, site.center(), (class_1646) agent.mob))
                .filter(site -> allow(world, site.steps().get(site.cursor())))
                .filter(site -> !agent.memory.blocked(site.steps().get(site.cursor()).pos().method_10063(), now))
                .filter(site -> room(world, site, agent.mob.method_5667(), now)).toList();
        if (available.isEmpty()) return null;
        BrainCore.Task current = agent.memory.current;
        // A worker's unfinished construction task is kept when its target is a candidate's cursor
        // step and keepTask agrees. The last argument to keepTask says whether the most urgent
        // candidate strictly outranks that site.
        if (current != null && !current.terminal() && current.origin.equals("construction"))
            for (VillageConstructionSystem.Site site : available) {
                boolean current_target = site.steps().get(site.cursor()).pos().method_10063() == current.target;
                if (current_target && VillageDecisionRules.keepTask(now, current.lastProgressAt, true,
                        priority(world, available.getFirst()) < priority(world, site))) {
                    assign(world, site, agent.mob.method_5667(), now);
                    return site;
                }
            }
        // Otherwise it picks the lowest priority and breaks ties by squared distance. The chosen
        // site's crew slot is then claimed or renewed.
        VillageConstructionSystem.Site chosen = available.stream().min(Comparator
                .comparingInt((VillageConstructionSystem.Site site) -> priority(world, site))
                .thenComparingDouble(site -> site.origin().method_10262(agent.mob.method_24515()))).orElse(null);
        if (chosen != null) assign(world, chosen, agent.mob.method_5667(), now);
        return chosen;
    }

    private static int crewLimit(class_3218 world, VillageConstructionSystem.Site site) {
        // One builder per centre when the plan has no limit for it.
        return runtime(world).plan.crewLimits.getOrDefault(site.center(), 1);
    }

    /**
     * A worker who still holds a live slot on this site always has room, so their slot can be
     * renewed. Others fit only while live slots are fewer than the limit. With limit 2 and two
     * other live slots, nobody new joins.
     */
    private static boolean room(class_3218 world, VillageConstructionSystem.Site site, UUID worker, long now) {
        Map<UUID, Long> crew = runtime(world).crews.getOrDefault(site.key(), Map.of());
        if (crew.getOrDefault(worker, 0L) > now) return true;
        return crew.values().stream().filter(until -> until > now).count() < crewLimit(world, site);
    }

    /**
     * Removes the worker from every other crew, so a worker holds slots in at most one site. The
     * slot lasts 100 ticks unless renewed.
     */
    private static void assign(class_3218 world, VillageConstructionSystem.Site site, UUID worker, long now) {
        Runtime current = runtime(world);
        current.crews.forEach((key, members) -> { if (!key.equals(site.key())) members.remove(worker); });
        current.crews.computeIfAbsent(site.key(), ignored -> new HashMap<>()).put(worker, now + 100L);
    }

    /**
     * Narrows the candidate builders for a site to its allowed crew. Contract sites and empty
     * lists are returned unchanged. The world is taken from the first worker.
     */
    public static List<?> workers(List<?> localWorkers, Object siteValue) {
        if (!(siteValue instanceof VillageConstructionSystem.Site site) || site.key().contains(":contract:")
                || localWorkers.isEmpty()) return localWorkers;
        if (!(localWorkers.getFirst() instanceof class_1646 first)
                || !(first.method_73183() instanceof class_3218 world)) return localWorkers;
        Runtime current = runtime(world);
        long now = world.method_8510();
        // A finished or refused cursor step dissolves the site's crew and yields nobody.
        if (site.cursor() >= site.steps().size() || !allow(world, site.steps().get(site.cursor()))) {
            current.crews.remove(site.key());
            return List.of();
        }
        List<class_1646> crew = new ArrayList<>();
        int limit = crewLimit(world, site);
        for (Object value : localWorkers) {
            if (!(value instanceof class_1646 villager)) continue;
            BrainIntegration.Agent agent = BrainIntegration.attach(villager);
            // A villager in an emergency, or facing a shared threat, is dropped from every crew
            // and skipped.
            if (BrainIntegration.emergency(villager) || agent != null && sharedThreat(agent, world, now) != null) {
                current.crews.values().forEach(members -> members.remove(villager.method_5667())); continue;
            }
            // Skips villagers holding a live slot on another site, or when this site is full.
            if (current.crews.entrySet().stream().anyMatch(entry -> !entry.getKey().equals(site.key())
                    && entry.getValue().getOrDefault(villager.method_5667(), 0L) > now)
                    || !room(world, site, villager.method_5667(), now)) continue;
            assign(world, site, villager.method_5667(), now);
            crew.add(villager);
            // Candidates are taken in list order until the limit is reached.
            if (crew.size() >= limit) break;
        }
        return crew;
    }

    /**
     * Sums planned needs at this centre whose item id path matches the family by substring. Needs
     * of oak_planks 1 and cobblestone 1 give 1 for wood and 1 for stone. An unknown family gives
     * 0.
     */
    static int demand(class_3218 world, class_2338 center, String family) {
        int total = 0;
        for (Map.Entry<class_2338, Map<class_1792, Integer>> entry : runtime(world).plan.needs.entrySet()) {
            if (!entry.getKey().equals(center)) continue;
            for (Map.Entry<class_1792, Integer> need : entry.getValue().entrySet()) {
                String path = class_7923.field_41178.method_10221(need.getKey()).method_12832();
                boolean matches = family.equals("wood") && (path.contains("plank") || path.endsWith("_log")
                        || path.contains("wood") || path.contains("oak") || path.contains("spruce")
                        || path.contains("birch"))
                        || family.equals("iron") && path.contains("iron")
                        || family.equals("stone") && (path.contains("stone") || path.contains("brick")
                        || path.contains("cobble"));
                if (matches) total += need.getValue();
            }
        }
        return total;
    }

    /**
     * Records the first enemy for 100 ticks, replacing the scope's earlier alarm.
     */
    static void alarm(BrainIntegration.Agent agent, class_3218 world, long now) {
        if (agent.enemies.isEmpty()) return;
        class_1309 enemy = agent.enemies.getFirst();
        Runtime current = runtime(world);
        Alarm previous = current.alarms.put(agent.memory.scope, new Alarm(enemy.method_5667(),
                enemy.method_24515(), now + 100L));
        // Only a new or expired alarm marks homes. The home prefix is the scope text after the
        // last bar plus a colon, so scope a|v1 marks finished reserved house sites whose keys
        // start with v1:.
        if (previous == null || previous.until < now) {
            String home = agent.memory.scope.substring(agent.memory.scope.lastIndexOf('|') + 1) + ":";
            for (VillageConstructionSystem.Site site : VillageConstructionSystem.State.get(world).sites)
                if (site.complete() && site.reservePlot() && site.key().startsWith(home) && site.key().contains("house"))
                    current.damagedHomes.add(site.key());
        }
    }

    /**
     * Returns the alarm's enemy only if the alarm is live, lies within squared distance 2304 (48
     * blocks), still resolves to a class_1309 passing method_5805, and is hostile to this agent.
     */
    static class_1309 sharedThreat(BrainIntegration.Agent agent, class_3218 world, long now) {
        Alarm alarm = runtime(world).alarms.get(agent.memory.scope);
        if (alarm == null || alarm.until < now || alarm.position.method_10262(agent.mob.method_24515()) > 2304.0)
            return null;
        if (!(world.method_66347(alarm.enemy) instanceof class_1309 enemy) || !enemy.method_5805()) return null;
        return BrainIntegration.relation(agent.mob, enemy) == BrainCore.Relation.HOSTILE ? enemy : null;
    }

    /**
     * Looks at the neighbours of remembered homes and beds along directions whose axis passes
     * method_10179. Candidates must be safe and roofed, and more than 5 blocks from the threat
     * when there is one. The nearest 8 are tried in order and the first with a path passing
     * method_21655 is returned. Because the stream is lazy, paths are computed only until one
     * succeeds.
     */
    static class_2338 shelter(BrainIntegration.Agent agent, class_3218 world, long now) {
        return agent.memory.locations.stream()
                .filter(place -> place.kind == BrainCore.Kind.HOME || place.kind == BrainCore.Kind.BED)
                .filter(place -> place.usable(now) && !agent.memory.blocked(place.position, now))
                .map(place -> class_2338.method_10092(place.position))
                .filter(world::method_22340)
                .flatMap(pos -> Arrays.stream(class_2350.values())
                        .filter(direction -> direction.method_10166().method_10179())
                        .map(pos::method_10093))
                .filter(pos -> BrainIntegration.safe(world, pos) && roof(world, pos))
                .filter(pos -> agent.threat == null
                        || pos.method_10262(agent.threat.method_24515()) > 25.0)
                .sorted(Comparator.comparingDouble(pos -> pos.method_10262(agent.mob.method_24515())))
                .limit(8L)
                .filter(pos -> {
                    class_11 path =
                            agent.mob.method_5942().method_6348(pos, 0);
                    return path != null && path.method_21655();
                })
                .findFirst().orElse(null);
    }

    /**
     * Uses neighbours of remembered safe-route points that are class_2323 blocks within 32 blocks
     * of home, in nearest-first order, at most 8. claim is attempted only after a path check
     * passes, and the first successful claim wins.
     */
    static class_2338 defensePost(BrainIntegration.Agent agent, class_3218 world, long now) {
        return agent.memory.locations.stream()
                .filter(place -> place.kind == BrainCore.Kind.SAFE_ROUTE && place.usable(now))
                .map(place -> class_2338.method_10092(place.position))
                .filter(world::method_22340)
                .filter(pos -> world.method_8320(pos).method_26204() instanceof class_2323)
                .filter(pos -> pos.method_10262(class_2338.method_10092(agent.memory.home)) < 1024.0)
                .flatMap(pos -> Arrays.stream(class_2350.values())
                        .filter(direction -> direction.method_10166().method_10179())
                        .map(pos::method_10093))
                .filter(pos -> BrainIntegration.safe(world, pos)
                        && !agent.memory.blocked(pos.method_10063(), now))
                .sorted(Comparator.comparingDouble(pos ->
                        pos.method_10262(agent.mob.method_24515())))
                .limit(8L)
                .filter(pos -> {
                    class_11 path =
                            agent.mob.method_5942().method_6348(pos, 0);
                    return path != null && path.method_21655();
                })
                .filter(pos -> BrainIntegration.claim(agent, pos.method_10063(), now))
                .findFirst().orElse(null);
    }

    /**
     * Any state other than method_26215 from two to five blocks above counts as a roof.
     */
    private static boolean roof(class_3218 world, class_2338 above) {
        for (int height = 2; height <= 5; height++)
            if (!world.method_8320(above.method_10086(height)).method_26215()) return true;
        return false;
    }

    /**
     * Runs only in the first 20 ticks of every 200-tick cycle, and not while the villager passes
     * method_6113 or is in an emergency. Only home memories in the villager's current dimension
     * are checked.
     */
    static void checkHome(BrainIntegration.Agent agent, class_3218 world, long now) {
        if (!(agent.mob instanceof class_1646 villager) || now % 200L >= 20L
                || villager.method_6113() || BrainIntegration.emergency(villager)) return;
        villager.method_18868().method_18904(class_4140.field_18438)
                .filter(home -> home.comp_2207().equals(world.method_27983()))
                .ifPresent(home -> {
                    // Gives no verdict while the bed's position fails method_22340.
                    if (!world.method_22340(home.comp_2208())) return;
                    class_2680 bed = world.method_8320(home.comp_2208());
                    boolean valid = bed.method_26204() instanceof class_2244;
                    if (valid) {
                        // Locate the other half of the bed.
                        class_2338 foot = home.comp_2208().method_10093(bed.method_11654(class_2244.field_9967) == class_2742.field_12560
                                ? bed.method_11654(class_2244.field_11177).method_10153() : bed.method_11654(class_2244.field_11177));
                        if (!world.method_22340(foot)) return;
                        class_2680 other = world.method_8320(foot);
                        valid = other.method_26204() == bed.method_26204()
                                && other.method_11654(class_2244.field_9967) != bed.method_11654(class_2244.field_9967)
                                && other.method_11654(class_2244.field_11177) == bed.method_11654(class_2244.field_11177);
                    }
                    // The path check applies only within 64 blocks. Farther away, an intact bed is
                    // accepted without a path.
                    if (valid && home.comp_2208().method_10262(villager.method_24515()) < 4096.0) {
                        class_11 path = villager.method_5942().method_6348(home.comp_2208(), 1);
                        valid = path != null && path.method_21655();
                    }
                    Runtime current = runtime(world);
                    if (valid) {
                        current.badHomes.remove(villager.method_5667());
                        return;
                    }
                    // Failures are counted per villager and reset by any valid check. Three
                    // failures clear the home memory and record home_unreachable against the bed
                    // position.
                    int failures = current.badHomes.merge(villager.method_5667(), 1, Integer::sum);
                    if (failures >= 3) {
                        villager.method_19176(class_4140.field_18438);
                        villager.method_18868().method_18875(class_4140.field_18438);
                        current.badHomes.remove(villager.method_5667());
                        agent.memory.fail(home.comp_2208().method_10063(), now, "home_unreachable");
                    }
                });
    }

    /**
     * Blocks worth remembering for repair. They fail method_26215 and method_31709, their fluid
     * passes method_15769, they are not class_2244, class_2323 or class_2302, and they have an
     * item. They must also pass method_26206 on the up face, or be a class_2510 or class_2482.
     */
    private static boolean structural(class_3218 world, class_2338 pos, class_2680 state) {
        return !state.method_26215() && !state.method_31709() && state.method_26227().method_15769()
                && !(state.method_26204() instanceof class_2244) && !(state.method_26204() instanceof class_2323)
                && !(state.method_26204() instanceof class_2302) && state.method_26204().method_8389() != class_1802.field_8162
                && (state.method_26206(world, pos, class_2350.field_11036) || state.method_26204() instanceof class_2510
                || state.method_26204() instanceof class_2482);
    }

    /**
     * Scans at most 64 positions of one finished reserved house per call, resuming through the two
     * cursors. Homes larger than 32 on any axis are skipped.
     */
    private static void observeDamage(class_3218 world, Runtime current, long now) {
        List<VillageConstructionSystem.Site> homes = VillageConstructionSystem.State.get(world).sites.stream()
                .filter(site -> site.complete() && site.reservePlot() && site.key().contains("house")).toList();
        if (homes.isEmpty()) return;
        VillageConstructionSystem.Site site = homes.get(Math.floorMod(current.houseCursor, homes.size()));
        class_3341 box = site.bounds();
        if (!site.key().equals(current.scannedHome)) {
            current.scannedHome = site.key();
            current.blockCursor = 0;
        }
        int width = box.method_35414();
        int height = box.method_14660();
        int length = box.method_14663();
        if (width > 32 || height > 32 || length > 32) {
            current.houseCursor++;
            return;
        }
        // Damage marks for sites that are no longer homes are dropped.
        current.damagedHomes.removeIf(key -> homes.stream().noneMatch(known -> known.key().equals(key)));
        boolean damaged = current.damagedHomes.contains(site.key());
        List<VillageConstructionSystem.Step> repair = new ArrayList<>();
        for (int touched = 0; touched < 64; touched++) {
            int index = current.blockCursor++;
            if (index >= width * height * length) {
                // Scan of this home is finished; move on to the next one.
                current.blockCursor = 0;
                current.houseCursor++;
                // The home name is the key text before the first colon. Any live alarm whose scope
                // ends in a bar plus that name keeps the damage mark. Otherwise the mark is
                // cleared unless the home was in retryHomes, whose entry is used up here.
                String home = site.key().split(":", 2)[0];
                if (!current.retryHomes.remove(site.key()) && current.alarms.entrySet().stream()
                        .noneMatch(entry -> entry.getKey().endsWith("|" + home) && entry.getValue().until >= now))
                    current.damagedHomes.remove(site.key());
                break;
            }
            // Decodes the linear index with x first, then y, then z. With width 5 and height 4,
            // index 27 gives x 2, y 27/5=5 mod 4=1, z 27/20=1.
            class_2338 pos = new class_2338(box.method_35415() + index % width,
                    box.method_35416() + index / width % height,
                    box.method_35417() + index / (width * height));
            if (!world.method_22340(pos)) continue;
            class_2680 current_state = world.method_8320(pos);
            class_2680 expected = current.structure.get(pos);
            // Queues a rebuild only for a damaged home, and only where a remembered state is now
            // method_26215. The position must not have been recently changed by a player and must
            // not be targeted by any unfinished site.
            if (damaged && expected != null && current_state.method_26215()
                    && !current.playerChanges.containsKey(pos) && !reserved(world, pos))
                repair.add(new VillageConstructionSystem.Step(pos, expected, new class_2487()));
            // Runs after the repair check so the old expectation is read first. A damaged home
            // keeps expectations for blocks it has lost, so later passes can still queue them.
            if (structural(world, pos, current_state)) current.structure.put(pos, current_state);
            else if (!damaged || current.playerChanges.containsKey(pos))
                current.structure.remove(pos);
        }
        // Bounds memory by discarding every remembered state once more than 32768 are held.
        if (current.structure.size() > 32768) current.structure.clear();
        if (repair.isEmpty()) return;
        VillageConstructionSystem.State state = VillageConstructionSystem.State.get(world);
        // No more than two pending repair sites per home centre. Beyond that, the home is marked
        // for another full pass.
        long attempts_at_home = state.sites.stream().filter(pending -> !pending.complete()
                && pending.key().contains(":intelligence_repair:")
                && pending.center().equals(site.center())).count();
        if (attempts_at_home >= 2L) {
            current.retryHomes.add(site.key());
            current.damagedHomes.add(site.key());
            return;
        }
        current.repairSteps.addAll(repair);
        class_2338 origin = repair.getFirst().pos();
        // The repair site goes to the front of the list, and a random suffix makes its key unique.
        // It starts at cursor 0 from the first missing block, with each step given an empty
        // class_2487.
        state.sites.add(0, new VillageConstructionSystem.Site(site.key() + ":intelligence_repair:"
                + UUID.randomUUID(), site.center(), origin, box, List.copyOf(repair), 0, false, false));
        state.method_80();
    }

    /**
     * Counts every step of unfinished sites, including steps before the cursor.
     */
    private static boolean reserved(class_3218 world, class_2338 pos) {
        return VillageConstructionSystem.State.get(world).sites.stream().filter(site -> !site.complete())
                .anyMatch(site -> site.steps().stream().anyMatch(step -> step.pos().equals(pos)));
    }

    /**
     * Shows the first faction-matching site within 64 blocks of the villager, in priority order. A
     * site missing from the plan reads ready, and no site reads idle. A non-empty reason on the
     * current task overrides the status to access. Up to three needs follow in recorded order.
     */
    private static void explain(class_3218 world, class_1646 villager, class_3222 player) {
        BrainIntegration.Agent agent = BrainIntegration.attach(villager);
        if (agent == null) return;
        VillageConstructionSystem.Site site = sites(world).stream()
                .filter(candidate -> VillageFaction.matches(world, candidate.center(), villager))
                .filter(candidate -> candidate.center().method_10262(villager.method_24515()) < 4096.0)
                .findFirst().orElse(null);
        String status = site == null ? "idle" : runtime(world).plan.reasons.getOrDefault(site.key(), "ready");
        if (agent.memory.current != null && !agent.memory.current.reason.isEmpty()) status = "access";
        player.method_43502(class_2561.method_43471("message.invillagers.intelligence." + status), false);
        if (site != null) runtime(world).plan.needs.getOrDefault(site.center(), Map.of()).entrySet().stream()
                .limit(3L).forEach(need -> player.method_43502(class_2561.method_43469(
                        "message.invillagers.intelligence.need", need.getValue(), new class_1799(need.getKey()).method_7964()), false));
    }
}
