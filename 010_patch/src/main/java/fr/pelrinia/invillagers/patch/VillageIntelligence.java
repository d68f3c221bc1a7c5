/*
 * Plans and gates village construction work for each world. A planner walks pending construction
 * sites in priority order, tests each step against copied storage inventories, and records which
 * steps may go ahead, why each site stalls, which items are missing and how many builders each
 * village center may use. Hooks such as allow, choose and workers read that cached plan together
 * with per-world runtime state (crews, blocked steps, alarms) to filter steps and builders. tick
 * rebuilds the plan every 40 ticks, and every 20 ticks it prunes expired entries and scans part of
 * one completed house, queuing a repair site when remembered blocks have gone while that home is
 * flagged damaged. Player events come in through the callbacks registered in initialize, and
 * alarm, sharedThreat, shelter and defensePost let villagers share a threat and find cover.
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
import net.minecraft.class_4140;
import net.minecraft.class_7923;

public final class VillageIntelligence {
    private VillageIntelligence() {}

    /**
     * A shared threat sighting, stored per agent memory scope; until is the game tick after which
     * sharedThreat and the tick pruning treat it as expired.
     */
    private record Alarm(UUID enemy, class_2338 position, long until) {}
    /**
     * Result of one plan pass, replaced as a whole every 40 ticks. The step-keyed collections use
     * identity, so only the exact Step objects held by the sites match; an equal but separate Step
     * finds nothing and falls through to allow's default.
     */
    private static final class Plan {
        final Map<VillageConstructionSystem.Step, Boolean> allowed = new IdentityHashMap<>();
        final Set<VillageConstructionSystem.Step> guarded = Collections.newSetFromMap(new IdentityHashMap<>());
        final Map<String, String> reasons = new HashMap<>();
        /**
         * Per site center, the item-to-count tally of steps that failed for lack of that item;
         * LinkedHashMap keeps first-failure order, which explain shows.
         */
        final Map<class_2338, Map<class_1792, Integer>> needs = new HashMap<>();
        final Map<class_2338, Integer> crewLimits = new HashMap<>();
    }
    /**
     * Mutable per-world state that lives across plan passes and ticks.
     */
    private static final class Runtime {
        Plan plan = new Plan();
        /**
         * Stays 0 until the first plan pass, which allow uses to detect that repairSteps has not
         * been filled yet.
         */
        long nextPlan;
        final Map<String, Alarm> alarms = new HashMap<>();
        final Set<String> damagedHomes = new HashSet<>();
        final Set<String> retryHomes = new HashSet<>();
        /**
         * Last structural block state seen at each scanned house position; the damage scan uses it
         * as the template for repair steps.
         */
        final Map<class_2338, class_2680> structure = new HashMap<>();
        /**
         * Positions a player broke, each mapped to the tick until which the damage scan will not
         * rebuild them.
         */
        final Map<class_2338, Long> playerChanges = new HashMap<>();
        final Map<UUID, Long> nextMessage = new HashMap<>();
        final Map<UUID, Integer> badHomes = new HashMap<>();
        /**
         * Steps denied until the mapped tick, set by failedAccess for 200 ticks.
         */
        final Map<VillageConstructionSystem.Step, Long> blockedSteps = new IdentityHashMap<>();
        final Set<VillageConstructionSystem.Step> repairSteps = java.util.Collections.newSetFromMap(new IdentityHashMap<>());
        /**
         * Site key to a map of villager UUID to crew lease expiry tick.
         */
        final Map<String, Map<UUID, Long>> crews = new HashMap<>();
        /**
         * houseCursor, blockCursor and scannedHome are the resume point of the incremental damage
         * scan in observeDamage.
         */
        int houseCursor;
        int blockCursor;
        String scannedHome = "";
    }
    /**
     * Weak keys let a world's runtime state go once the world object is no longer referenced
     * elsewhere.
     */
    private static final Map<class_3218, Runtime> WORLDS = new WeakHashMap<>();

    private static Runtime runtime(class_3218 world) {
        return WORLDS.computeIfAbsent(world, ignored -> new Runtime());
    }

    /**
     * Drops runtime state for every world; the next call to runtime starts from an empty Runtime
     * whose nextPlan is 0.
     */
    public static void clear() {
        WORLDS.clear();
    }

    /**
     * Registers two callbacks: a villager-interaction hook that explains construction status, and
     * a block-break hook that keeps the damage scan and repair queue from rebuilding what a player
     * removed.
     */
    public static void initialize() throws Exception {
        IntelligenceEvents.register(
            "net.fabricmc.fabric.api.event.player.UseEntityCallback",
            "EVENT",
            "net.fabricmc.fabric.api.event.player.UseEntityCallback",
            args -> {
                // Argument 0 is the player, 1 the world and 3 the entity; it acts only for a
                // villager that passes both player checks and does not refuse this player per
                // Reputation0314.
                if (args[0] instanceof class_3222 player && args[1] instanceof class_3218 world && args[3] instanceof class_1646 villager
                    && player.method_5715() && player.method_6047().method_7960() && !Reputation0314.refuses(villager, player)) {
                    var runtime = runtime(world);
                    long now = world.method_75260();
                    // Per-player cooldown of 40 ticks: a message sent at tick 1000 blocks further
                    // messages to that player until tick 1040.
                    if (now >= runtime.nextMessage.getOrDefault(player.method_5667(), 0L)) {
                        runtime.nextMessage.put(player.method_5667(), now + 40L);
                        explain(world, villager, player);
                    }
                }
                // The same result constant is returned whether or not a message was sent.
                return class_1269.field_5811;
            }
        );
        War0310.event(
            "net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents", "AFTER", "After",
            args -> {
                if (args[0] instanceof class_3218 world && args[2] instanceof class_2338 pos) {
                    var runtime = runtime(world);
                    // Shields the position from repair for 1200 ticks and forgets its snapshot so
                    // the scanner has no template to rebuild it from.
                    runtime.playerChanges.put(pos.method_10062(), world.method_75260() + 1_200L);
                    runtime.structure.remove(pos);
                    var state = VillageConstructionSystem.State.get(world);
                    // Drops unfinished repair sites whose remaining steps (from the cursor on)
                    // target the broken position; state.method_80 is called only when something
                    // was removed.
                    if (state.sites.removeIf(site -> !site.complete() && site.key().contains(":intelligence_repair:") && site.steps().subList(site.cursor(), site.steps().size()).stream().anyMatch(step -> step.pos().equals(pos)))) {
                        state.method_80();
                    }
                }
                return null;
            }
        );
    }

    static void tick(class_3218 world, long now) {
        var runtime = runtime(world);
        // The plan is rebuilt at most once per 40 ticks and also on the first tick, since nextPlan
        // starts at 0.
        if (now >= runtime.nextPlan) {
            runtime.nextPlan = now + 40L;
            runtime.plan = plan(world);
        }
        // Housekeeping runs on ticks divisible by 20, so entries can outlive their expiry by up to
        // 19 ticks.
        if (now % 20L == 0L) {
            runtime.alarms.values().removeIf(alarm -> alarm.until < now);
            runtime.playerChanges.values().removeIf(until -> until < now);
            // Cooldown entries stay 1200 ticks past expiry before being dropped.
            runtime.nextMessage.values().removeIf(until -> until + 1_200L < now);
            // Uses <= so it agrees with the strict > test in allow and plan: a step is free again
            // at exactly its expiry tick.
            runtime.blockedSteps.values().removeIf(until -> until <= now);
            runtime.crews.values().forEach(crew -> crew.values().removeIf(until -> until <= now));
            // Emptied crews are removed after their expired leases are pruned, so no empty crew
            // maps build up.
            runtime.crews.values().removeIf(Map::isEmpty);
            observeDamage(world, runtime, now);
        }
    }

    /**
     * True when the village whose center equals pos has food stocks below max(8, population):
     * population 5 gives threshold 8, so food 7 is hungry. No matching village or no stocks record
     * gives false.
     */
    static boolean hungry(class_3218 world, class_2338 pos) {
        var village = VillagePersistentState.get(world).villages().stream().filter(value -> value.center().equals(pos)).findFirst();
        return village.isPresent() && VillageEconomyState.get(world).find(village.get().villageId()).map(stocks -> stocks.food() < Math.max(8, village.get().population())).orElse(false);
    }

    /**
     * Lower numbers are served first (sites sorts ascending, choose takes the minimum); the flags
     * passed to VillageDecisionRules come only from substrings of the site key plus hunger for
     * farm sites.
     */
    static int priority(class_3218 world, VillageConstructionSystem.Site site) {
        String key = site.key();
        boolean farm = key.contains("farm") || key.contains("food");
        return VillageDecisionRules.priority(
            key.contains(":intelligence_repair:"),
            key.contains(":extra_bed:"),
            key.endsWith("village_house") || key.endsWith("invillager_house"),
            farm, farm && hungry(world, site.center())
        );
    }

    /**
     * Only incomplete sites with steps left past the cursor, so callers may read
     * steps().get(cursor()) safely; hungry is re-evaluated inside the comparator.
     */
    private static List<VillageConstructionSystem.Site> sites(class_3218 world) {
        return VillageConstructionSystem.State.get(world).sites.stream()
            .filter(site -> !site.complete() && site.cursor() < site.steps().size())
            .sorted(Comparator.comparingInt(site -> priority(world, site)))
            .toList();
    }

    private static Plan plan(class_3218 world) {
        Plan result = new Plan();
        // One mirror inventory per real inventory for the whole pass, so materials taken by steps
        // of earlier, higher-priority sites leave less for later sites, while the nodes in stock
        // keep the original inventories.
        Map<class_1263, class_1277> droughtCache = new IdentityHashMap<>();
        // Global limit of 64 steps examined per pass across all sites; once it runs out, later
        // non-contract sites are only guarded, so allow denies their steps.
        int scarce = 64;
        var ordered = sites(world);
        var runtime = runtime(world);
        // Repair steps are rebuilt from scratch each pass from the incomplete repair sites.
        runtime.repairSteps.clear();
        Set<String> active = new HashSet<>();
        ordered.forEach(site -> active.add(site.key()));
        // Crew entries for sites that are no longer active are dropped here.
        runtime.crews.keySet().retainAll(active);
        ordered.stream().filter(site -> site.key().contains(":intelligence_repair:")).forEach(site -> runtime.repairSteps.addAll(site.steps()));
        for (var site : ordered) {
            if (scarce <= 0) { if (!site.key().contains(":contract:")) result.guarded.addAll(site.steps()); continue; }
            // A site whose origin is not loaded gets the reason "unloaded" but is not guarded, so
            // allow lets its steps through unless the repair-step check denies them.
            if (!world.method_22340(site.origin())) {
                result.reasons.put(site.key(), "unloaded");
                continue;
            }
            // Contract sites are neither evaluated nor guarded here, so allow lets their steps
            // through.
            if (site.key().contains(":contract:")) continue;
            result.guarded.addAll(site.steps());
            List<FortifiedVillageLogisticsSystem.StorageNode> stock = Migration0315.materials(
                world,
                FortifiedVillageLogisticsSystem.findStorageNodes(world, site.center(), site.origin()),
                site.steps().get(site.cursor())
            );
            List<FortifiedVillageLogisticsSystem.StorageNode> budget = new ArrayList<>();
            Set<class_1263> budgeted = Collections.newSetFromMap(new IdentityHashMap<>());
            for (var node : stock) {
                // Several nodes can share one inventory; it is budgeted once per site so the same
                // stock is not counted twice.
                if (!budgeted.add(node.inventory())) continue;
                class_1277 copy = droughtCache.computeIfAbsent(node.inventory(), source -> {
                    class_1277 mirror = new class_1277(source.method_5439());
                    for (int slot = 0; slot < source.method_5439(); slot++) {
                        mirror.method_5447(slot, source.method_5438(slot).method_7972());
                    }
                    return mirror;
                });
                budget.add(new FortifiedVillageLogisticsSystem.StorageNode(node.pos(), copy, node.category()));
            }
            boolean firstReason = true;
            // Checks at most 16 steps from the cursor, each costing one unit of scarce, and stops
            // at the first step that cannot go ahead: cursor 3 of 40 steps checks indices 3 to 18
            // at most.
            for (int cursor = site.cursor(); cursor < Math.min(site.steps().size(), site.cursor() + 16) && scarce > 0; cursor++, scarce--) {
                var step = site.steps().get(cursor);
                String reason = "ready";
                boolean current = false;
                if (site.key().contains(":intelligence_repair:")) runtime.repairSteps.add(step);
                // The order of this chain sets which reason wins: access block first, then
                // unloaded, occupied by extra-bed rules, already placed, terrain, and materials
                // last.
                if (runtime.blockedSteps.getOrDefault(step, 0L) > world.method_75260()) reason = "access";
                else if (!world.method_22340(step.pos())) reason = "unloaded";
                else if (!ExtraBedHousing.allowStep(world, site, step)) reason = "occupied";
                else if (world.method_8320(step.pos()).equals(step.state()) || step.state().method_26215()) current = true;
                else if (!Terrain0312.canWork(world, stock, step) && VillageConstructionMaterials.canConsume(world, stock, step.state())) reason = "occupied";
                else {
                    current = VillageConstructionMaterials.consume(world, budget, step.state());
                    if (!current) {
                        reason = "materials";
                        var requested = step.state().method_26204().method_8389();
                        if (requested != class_1802.field_8162) {
                            // The loop stops after the first failure, so each site adds at most
                            // one count per pass; a tally of 3 means three sites at that center
                            // are stuck on that item.
                            result.needs.computeIfAbsent(site.center(), ignored -> new LinkedHashMap<>()).merge(requested, 1, Integer::sum);
                        }
                    }
                }
                // The failing step is recorded too, with false, so allow denies it instead of
                // falling back to the guarded default.
                result.allowed.put(step, current);
                // Only the first examined step's outcome becomes the site reason, so a site whose
                // first step is ready but whose third lacks materials still reports "ready".
                if (firstReason) {
                    result.reasons.put(site.key(), reason);
                    firstReason = false;
                }
                if (!current) break;
            }
        }
        var villagers = BrainIntegration.loadedVillagers(world);
        for (var site : ordered) {
            // computeIfAbsent works out the limit once per center, even when several sites share
            // it.
            result.crewLimits.computeIfAbsent(site.center(), center -> {
                int builders = (int) villagers.stream().filter(villager -> villager.method_5805() && !villager.method_6109() && ProfessionRoutineSystem.isBuilder(villager) && VillageFaction.matches(world, center, villager)).count();
                // Counts sites at this center whose current step the pass allowed; steps not
                // evaluated count as closed.
                int open = (int) ordered.stream().filter(other -> other.center().equals(center) && result.allowed.getOrDefault(other.steps().get(other.cursor()), false)).count();
                return VillageDecisionRules.crewLimit(builders, open);
            });
        }
        return result;
    }

    /**
     * Gate for a single construction step; arguments that are not a world and a Step are let
     * through.
     */
    public static boolean allow(Object rawWorld, Object rawStep) {
        if (!(rawWorld instanceof class_3218 world) || !(rawStep instanceof VillageConstructionSystem.Step step)) return true;
        var runtime = runtime(world);
        // Before the first plan pass, repair steps are gathered straight from the saved sites so
        // the repair check below still works.
        if (runtime.nextPlan == 0L) {
            VillageConstructionSystem.State.get(world).sites.stream().filter(site -> !site.complete() && site.key().contains(":intelligence_repair:")).forEach(site -> runtime.repairSteps.addAll(site.steps()));
        }
        if (runtime.blockedSteps.getOrDefault(step, 0L) > world.method_75260()) return false;
        // A repair step is denied while its position is unloaded or holds a block that fails
        // method_26215 and differs from the target, so a repair never overwrites something placed
        // meanwhile.
        if (runtime.repairSteps.contains(step) && (!world.method_22340(step.pos())
            || (!world.method_8320(step.pos()).method_26215() && !world.method_8320(step.pos()).equals(step.state())))) return false;
        // Steps the plan evaluated use its verdict; others are denied only if guarded, otherwise
        // allowed.
        return runtime.plan.allowed.getOrDefault(step, !runtime.plan.guarded.contains(step));
    }

    /**
     * Blocks the site's current step for 200 ticks and sets its reason to "access" until the next
     * plan pass replaces the plan.
     */
    static void failedAccess(class_3218 world, VillageConstructionSystem.Site site, long now) {
        if (site.cursor() < site.steps().size()) {
            var step = site.steps().get(site.cursor());
            runtime(world).blockedSteps.put(step, now + 200L);
        }
        runtime(world).plan.reasons.put(site.key(), "access");
    }

    static VillageConstructionSystem.Site choose(BrainIntegration.Agent agent, class_3218 world, long now) {
        // Keeps sites within a squared distance of 4096 from the villager, of its faction, with an
        // allowed current step the agent has not blocked, and with crew room.
        var available = sites(world).stream()
            .filter(site -> site.origin().method_10262(agent.mob.method_24515()) < 4096.0)
            .filter(site -> VillageFaction.matches(world, site.center(), (class_1646) agent.mob))
            .filter(site -> allow(world, site.steps().get(site.cursor())))
            .filter(site -> !agent.memory.blocked(site.steps().get(site.cursor()).pos().method_10063(), now))
            .filter(site -> room(world, site, agent.mob.method_5667(), now))
            .toList();
        if (available.isEmpty()) return null;
        BrainCore.Task current = agent.memory.current;
        // A running construction task keeps its site if that site is still available and keepTask
        // agrees; the last flag is true when the top-ranked available site has a lower priority
        // number than the current one.
        if (current != null && !current.terminal() && current.origin.equals("construction")) {
            for (var site : available) {
                if (site.steps().get(site.cursor()).pos().method_10063() == current.target
                    && VillageDecisionRules.keepTask(now, current.lastProgressAt, true, priority(world, available.getFirst()) < priority(world, site))) {
                    assign(world, site, agent.mob.method_5667(), now);
                    return site;
                }
            }
        }
        // Otherwise takes the lowest priority number, breaking ties by squared distance to the
        // site origin.
        var chosen = available.stream()
            .min(Comparator.<VillageConstructionSystem.Site>comparingInt(site -> priority(world, site))
                .thenComparingDouble(site -> site.origin().method_10262(agent.mob.method_24515())))
            .orElse(null);
        if (chosen != null) assign(world, chosen, agent.mob.method_5667(), now);
        return chosen;
    }

    private static int crewLimit(class_3218 world, VillageConstructionSystem.Site site) {
        // Centers missing from the plan get a limit of 1.
        return runtime(world).plan.crewLimits.getOrDefault(site.center(), 1);
    }

    /**
     * True if this villager already holds an unexpired lease here, or if fewer unexpired leases
     * exist than the limit: with limit 2 and two other active leases, a newcomer is refused.
     */
    private static boolean room(class_3218 world, VillageConstructionSystem.Site site, UUID uuid, long now) {
        var crew = runtime(world).crews.getOrDefault(site.key(), Map.of());
        return crew.getOrDefault(uuid, 0L) > now || crew.values().stream().filter(expiry -> expiry > now).count() < crewLimit(world, site);
    }

    /**
     * A villager belongs to one crew at a time: it is removed from every other crew, and its lease
     * here is renewed for 100 ticks.
     */
    private static void assign(class_3218 world, VillageConstructionSystem.Site site, UUID uuid, long now) {
        var runtime = runtime(world);
        runtime.crews.forEach((key, crew) -> { if (!key.equals(site.key())) crew.remove(uuid); });
        runtime.crews.computeIfAbsent(site.key(), ignored -> new HashMap<>()).put(uuid, now + 100L);
    }

    /**
     * Filters builder candidates for a site; contract sites, empty lists and non-villager or
     * non-server-world first candidates are returned unchanged.
     */
    public static List<?> workers(List<?> candidates, Object rawSite) {
        if (!(rawSite instanceof VillageConstructionSystem.Site site) || site.key().contains(":contract:") || candidates.isEmpty()) return candidates;
        if (!(candidates.getFirst() instanceof class_1646 first) || !(first.method_73183() instanceof class_3218 world)) return candidates;
        var runtime = runtime(world);
        long now = world.method_75260();
        // When the site has no step left or its current step is denied, the whole crew is dropped
        // and nobody works.
        if (site.cursor() >= site.steps().size() || !allow(world, site.steps().get(site.cursor()))) {
            runtime.crews.remove(site.key());
            return List.of();
        }
        List<class_1646> result = new ArrayList<>();
        int limit = crewLimit(world, site);
        for (Object candidate : candidates) {
            if (!(candidate instanceof class_1646 villager)) continue;
            var agent = BrainIntegration.attach(villager);
            // Villagers in an emergency or facing a shared threat leave every crew and are
            // skipped.
            if (BrainIntegration.emergency(villager) || agent != null && sharedThreat(agent, world, now) != null) {
                runtime.crews.values().forEach(crew -> crew.remove(villager.method_5667()));
                continue;
            }
            // A villager with an unexpired lease on another site is skipped rather than moved,
            // since assign would otherwise remove it from that crew.
            if (runtime.crews.entrySet().stream().anyMatch(entry -> !entry.getKey().equals(site.key()) && entry.getValue().getOrDefault(villager.method_5667(), 0L) > now)) continue;
            if (!room(world, site, villager.method_5667(), now)) continue;
            assign(world, site, villager.method_5667(), now);
            result.add(villager);
            // Stops at the plan's crew limit, so at most limit villagers are returned.
            if (result.size() >= limit) break;
        }
        return result;
    }

    /**
     * Sums the plan's missing-item counts for the center at pos whose registry path fits kind by
     * substring: needs of 2 oak_planks and 1 iron_bars give 2 for "wood" and 1 for "iron"; any
     * other kind gives 0.
     */
    static int demand(class_3218 world, class_2338 pos, String kind) {
        int amount = 0;
        for (var entry : runtime(world).plan.needs.entrySet()) {
            if (!entry.getKey().equals(pos)) continue;
            for (var item : entry.getValue().entrySet()) {
                String id = class_7923.field_41178.method_10221(item.getKey()).method_12832();
                boolean wood = kind.equals("wood") && (id.contains("plank") || id.endsWith("_log") || id.contains("wood") || id.contains("oak") || id.contains("spruce") || id.contains("birch"));
                boolean iron = kind.equals("iron") && id.contains("iron");
                boolean stone = kind.equals("stone") && (id.contains("stone") || id.contains("brick") || id.contains("cobble"));
                if (wood || iron || stone) amount += item.getValue();
            }
        }
        return amount;
    }

    /**
     * Shares the agent's first enemy with its scope for 100 ticks; only a fresh alarm (none
     * before, or the previous one expired) flags the scope's completed house sites as damaged.
     */
    static void alarm(BrainIntegration.Agent agent, class_3218 world, long now) {
        if (agent.enemies.isEmpty()) return;
        var enemy = agent.enemies.getFirst();
        var runtime = runtime(world);
        var previous = runtime.alarms.put(agent.memory.scope, new Alarm(enemy.method_5667(), enemy.method_24515(), now + 100L));
        if (previous == null || previous.until < now) {
            // The home id is the text after the last '|' in the scope plus ':', matched as a
            // site-key prefix: scope "x|v1" matches keys starting "v1:".
            String home = agent.memory.scope.substring(agent.memory.scope.lastIndexOf('|') + 1) + ":";
            for (var site : VillageConstructionSystem.State.get(world).sites) {
                if (site.complete() && site.reservePlot() && site.key().startsWith(home) && site.key().contains("house")) {
                    runtime.damagedHomes.add(site.key());
                }
            }
        }
    }

    /**
     * Returns the alarmed enemy only while the alarm is live, the agent is within 48 blocks of the
     * alarm position, and the entity found by UUID passes method_5805 and is HOSTILE to the agent.
     */
    static class_1309 sharedThreat(BrainIntegration.Agent agent, class_3218 world, long now) {
        var alarm = runtime(world).alarms.get(agent.memory.scope);
        if (alarm == null || alarm.until < now || alarm.position.method_10262(agent.mob.method_24515()) > 48.0 * 48.0) return null;
        return world.method_66347(alarm.enemy) instanceof class_1309 enemy && enemy.method_5805() && BrainIntegration.relation(agent.mob, enemy) == BrainCore.Relation.HOSTILE ? enemy : null;
    }

    /**
     * Picks a spot next to a remembered usable HOME or BED location that is safe, has a block two
     * to five above, and lies more than 5 blocks from the current threat; only the 8 nearest
     * candidates get a path check.
     */
    static class_2338 shelter(BrainIntegration.Agent agent, class_3218 world, long now) {
        return agent.memory.locations.stream()
            .filter(location -> (location.kind == BrainCore.Kind.HOME || location.kind == BrainCore.Kind.BED) && location.usable(now) && !agent.memory.blocked(location.position, now))
            .map(location -> class_2338.method_10092(location.position))
            .filter(world::method_22340)
            .flatMap(base -> Arrays.stream(class_2350.values())
                .filter(direction -> direction.method_10166().method_10179())
                .map(base::method_10093))
            .filter(pos -> BrainIntegration.safe(world, pos) && roof(world, pos))
            .filter(pos -> agent.threat == null || pos.method_10262(agent.threat.method_24515()) > 25.0)
            .sorted(Comparator.comparingDouble(pos -> pos.method_10262(agent.mob.method_24515())))
            .limit(8L)
            .filter(pos -> { var path = agent.mob.method_5942().method_6348(pos, 0); return path != null && path.method_21655(); })
            .findFirst().orElse(null);
    }

    /**
     * Picks a safe spot next to a remembered SAFE_ROUTE whose block is a class_2323 and that lies
     * within 32 blocks of home. Because the stream is lazy, claim is tried on pathable candidates
     * in distance order and stops at the first success.
     */
    static class_2338 defensePost(BrainIntegration.Agent agent, class_3218 world, long now) {
        return agent.memory.locations.stream()
            .filter(location -> location.kind == BrainCore.Kind.SAFE_ROUTE && location.usable(now))
            .map(location -> class_2338.method_10092(location.position))
            .filter(world::method_22340)
            .filter(pos -> world.method_8320(pos).method_26204() instanceof class_2323)
            .filter(pos -> pos.method_10262(class_2338.method_10092(agent.memory.home)) < 32.0 * 32.0)
            .flatMap(base -> Arrays.stream(class_2350.values())
                .filter(direction -> direction.method_10166().method_10179()).map(base::method_10093))
            .filter(pos -> BrainIntegration.safe(world, pos) && !agent.memory.blocked(pos.method_10063(), now))
            .sorted(Comparator.comparingDouble(pos -> pos.method_10262(agent.mob.method_24515())))
            .limit(8L)
            .filter(pos -> { var path = agent.mob.method_5942().method_6348(pos, 0); return path != null && path.method_21655(); })
            .filter(pos -> BrainIntegration.claim(agent, pos.method_10063(), now))
            .findFirst().orElse(null);
    }

    private static boolean roof(class_3218 world, class_2338 pos) {
        // Any block from two to five above that fails method_26215 counts as a roof.
        for (int y = 2; y <= 5; y++) if (!world.method_8320(pos.method_10086(y)).method_26215()) return true;
        return false;
    }

    /**
     * Checks the villager's home memory only when now % 200 is below 20, and not while method_6113
     * holds or in an emergency; an unloaded home position is left unjudged.
     */
    static void checkHome(BrainIntegration.Agent agent, class_3218 world, long now) {
        if (!(agent.mob instanceof class_1646 villager) || now % 200L >= 20L || villager.method_6113() || BrainIntegration.emergency(villager)) return;
        villager.method_18868().method_18904(class_4140.field_18438)
            .filter(home -> home.comp_2207().equals(world.method_27983()))
            .ifPresent(home -> {
                if (!world.method_22340(home.comp_2208())) return;
                var first = world.method_8320(home.comp_2208());
                boolean valid = first.method_26204() instanceof class_2244;
                if (valid) {
                    // Finds the other bed half from the part and facing; a valid bed needs that
                    // neighbour to be the same block with the other part and the same facing.
                    var direction = first.method_11654(class_2244.field_9967) == class_2742.field_12560
                        ? ((class_2350) first.method_11654(class_2244.field_11177)).method_10153()
                        : (class_2350) first.method_11654(class_2244.field_11177);
                    var otherPos = home.comp_2208().method_10093(direction);
                    if (!world.method_22340(otherPos)) return;
                    var second = world.method_8320(otherPos);
                    valid = second.method_27852(first.method_26204()) && second.method_11654(class_2244.field_9967) != first.method_11654(class_2244.field_9967)
                        && second.method_11654(class_2244.field_11177) == first.method_11654(class_2244.field_11177);
                }
                // The path check runs only within 64 blocks; a farther bed of valid shape still
                // counts as valid.
                if (valid && home.comp_2208().method_10262(villager.method_24515()) < 64.0 * 64.0) {
                    var path = villager.method_5942().method_6348(home.comp_2208(), 1);
                    valid = path != null && path.method_21655();
                }
                var runtime = runtime(world);
                if (valid) {
                    runtime.badHomes.remove(villager.method_5667());
                    return;
                }
                // Three checks in a row that fail drop the home memory and record a
                // "home_unreachable" failure; one valid check resets the count.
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
     * Only solid, collidable-looking blocks are snapshotted: not method_26215, no method_31709,
     * empty fluid, not a bed, class_2323 or class_2302, with a real item, and either passing
     * method_26206 upward or a class_2510 or class_2482.
     */
    private static boolean structural(class_3218 world, class_2338 pos, class_2680 state) {
        return !state.method_26215() && !state.method_31709() && state.method_26227().method_15769()
            && !(state.method_26204() instanceof class_2244) && !(state.method_26204() instanceof class_2323)
            && !(state.method_26204() instanceof class_2302) && state.method_26204().method_8389() != class_1802.field_8162
            && (state.method_26206(world, pos, class_2350.field_11036)
                || state.method_26204() instanceof class_2510 || state.method_26204() instanceof class_2482);
    }

    /**
     * Scans up to 64 positions of one completed house per call, resuming from blockCursor, and
     * queues a repair site from remembered states that have turned empty.
     */
    private static void observeDamage(class_3218 world, Runtime runtime, long now) {
        var homes = VillageConstructionSystem.State.get(world).sites.stream().filter(site -> site.complete() && site.reservePlot() && site.key().contains("house")).toList();
        if (homes.isEmpty()) return;
        // floorMod keeps the index in range even if houseCursor goes negative by overflow or the
        // house list shrinks.
        var site = homes.get(Math.floorMod(runtime.houseCursor, homes.size()));
        var bounds = site.bounds();
        if (!site.key().equals(runtime.scannedHome)) {
            runtime.scannedHome = site.key();
            runtime.blockCursor = 0;
        }
        // Houses wider than 32 on any axis are skipped.
        if (bounds.method_35414() > 32 || bounds.method_14660() > 32 || bounds.method_14663() > 32) {
            runtime.houseCursor++;
            return;
        }
        // Damage flags for homes that are no longer completed houses are dropped.
        runtime.damagedHomes.removeIf(key -> homes.stream().noneMatch(current -> current.key().equals(key)));
        boolean repairMode = runtime.damagedHomes.contains(site.key());
        List<VillageConstructionSystem.Step> repairs = new ArrayList<>();
        for (int scanned = 0; scanned < 64; scanned++) {
            int index = runtime.blockCursor++;
            // At the end of the volume the scan moves to the next house and clears the damage
            // flag, unless a retry is pending or an alarm for that home is still live.
            if (index >= bounds.method_35414() * bounds.method_14660() * bounds.method_14663()) {
                runtime.blockCursor = 0;
                runtime.houseCursor++;
                String home = site.key().split(":", 2)[0];
                boolean urgent = runtime.alarms.entrySet().stream().anyMatch(entry -> entry.getKey().endsWith("|" + home) && entry.getValue().until >= now);
                if (!runtime.retryHomes.remove(site.key()) && !urgent) runtime.damagedHomes.remove(site.key());
                break;
            }
            int width = bounds.method_35414();
            int depth = bounds.method_14660();
            // x runs fastest, then y, then z: with width 5 and depth 4, index 23 gives offsets
            // x+3, y+0, z+1.
            var pos = new class_2338(bounds.method_35415() + (index % width), bounds.method_35416() + ((index / width) % depth), bounds.method_35417() + (index / (width * depth)));
            if (world.method_22340(pos)) {
                var current = world.method_8320(pos);
                var previous = runtime.structure.get(pos);
                // A repair is queued only in repair mode, where a snapshot exists, the block is
                // now empty, no player broke it, and no pending site already targets it.
                if (repairMode && previous != null && current.method_26215() && !runtime.playerChanges.containsKey(pos) && !reserved(world, pos)) {
                    repairs.add(new VillageConstructionSystem.Step(pos, previous, new class_2487()));
                }
                // Outside repair mode non-structural blocks are forgotten; in repair mode the old
                // state is kept as a template unless a player changed the position.
                if (structural(world, pos, current)) runtime.structure.put(pos, current);
                else if (!repairMode || runtime.playerChanges.containsKey(pos)) runtime.structure.remove(pos);
            }
        }
        // Past 32768 entries the whole snapshot is cleared, so memory stays bounded at the cost of
        // rescanning.
        if (runtime.structure.size() > 32_768) runtime.structure.clear();
        if (repairs.isEmpty()) return;
        var state = VillageConstructionSystem.State.get(world);
        long repairQueue = state.sites.stream().filter(other -> !other.complete() && other.key().contains(":intelligence_repair:") && other.center().equals(site.center())).count();
        // At most two pending repair sites per center; otherwise the home is flagged for a retry
        // on a later scan.
        if (repairQueue >= 2) {
            runtime.retryHomes.add(site.key());
            runtime.damagedHomes.add(site.key());
            return;
        }
        runtime.repairSteps.addAll(repairs);
        // The repair site goes to the front of the list with a random key suffix, starting at its
        // first repair position with cursor 0.
        state.sites.add(0, new VillageConstructionSystem.Site(site.key() + ":intelligence_repair:" + UUID.randomUUID(), site.center(), repairs.getFirst().pos(), bounds, List.copyOf(repairs), 0, false, false));
        state.method_80();
    }

    /**
     * True when any incomplete site has a step at pos, so the scanner does not duplicate queued
     * work.
     */
    private static boolean reserved(class_3218 world, class_2338 pos) {
        return VillageConstructionSystem.State.get(world).sites.stream()
            .filter(site -> !site.complete())
            .anyMatch(site -> site.steps().stream().anyMatch(step -> step.pos().equals(pos)));
    }

    /**
     * Tells the player the status of the first ranked site of the villager's faction within 4096
     * squared distance of its center, or "idle" if none; an agent task with a non-empty reason
     * overrides this to "access", and up to three missing items follow.
     */
    private static void explain(class_3218 world, class_1646 villager, class_3222 player) {
        var agent = BrainIntegration.attach(villager);
        if (agent == null) return;
        var site = sites(world).stream().filter(candidate -> VillageFaction.matches(world, candidate.center(), villager)).filter(candidate -> candidate.center().method_10262(villager.method_24515()) < 4096.0).findFirst().orElse(null);
        String reason = site == null ? "idle" : runtime(world).plan.reasons.getOrDefault(site.key(), "ready");
        if (agent.memory.current != null && !agent.memory.current.reason.isEmpty()) reason = "access";
        player.method_43502(class_2561.method_43471("message.invillagers.intelligence." + reason), false);
        if (site != null) runtime(world).plan.needs.getOrDefault(site.center(), Map.of()).entrySet().stream().limit(3).forEach(need -> player.method_43502(class_2561.method_43469("message.invillagers.intelligence.need", need.getValue(), new class_1799(need.getKey()).method_7964()), false));
    }
}
