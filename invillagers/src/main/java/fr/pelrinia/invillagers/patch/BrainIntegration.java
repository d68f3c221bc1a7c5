/*
 * Runs a per-world layer of agents on top of mobs whose faction() is VILLAGE or ILLAGER. Entity
 * load events fill a discovery queue, and the end-of-server-tick handler attaches agents from that
 * queue, then steps a rotating slice of them under one time budget. Each step runs perception, a
 * rolling block scan, a decision and blackboard sharing, each at intervals that depend on the
 * agent's tier. A decision writes destination and controlsMovement, which the BrainMovementGoal
 * installed on each mob reads to drive navigation. Per-world state is reached through runtime(),
 * whose TaskBoard holds position claims namespaced by each agent's scope string, and the public
 * static hooks let other systems consult agents or attach new ones.
 */
package fr.pelrinia.invillagers.patch;

import fr.pelrinia.invillagers.ai.BrainCore;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.WeakHashMap;

import net.fabricmc.api.ModInitializer;
import net.minecraft.class_11;
import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1352;
import net.minecraft.class_1588;
import net.minecraft.class_1646;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3763;
import net.minecraft.class_3852;
import net.minecraft.class_4140;
import net.minecraft.class_4142;
import net.minecraft.class_5134;
import net.minecraft.server.MinecraftServer;

/**
 * Registers the event handlers once at mod start; all other state is static and keyed by world, so
 * the class has no instance fields.
 */
public final class BrainIntegration implements ModInitializer {
    /**
     * One runtime per class_3218 world. The WeakHashMap lets a world that is no longer referenced
     * elsewhere be collected along with its runtime, and SERVER_STOPPED clears the map outright.
     */
    private static final Map<class_3218, WorldRuntime> WORLDS = new WeakHashMap<>();

    /**
     * Mutable state for one world, shared by tick(), attach() and the public hooks, each of which
     * reaches it through runtime() for that world.
     */
    private static final class WorldRuntime {
        /**
         * Attached agents by mob UUID; insertion order decides the order of the schedule snapshot
         * that is rebuilt every 20.
         */
        final Map<UUID, Agent> agents = new LinkedHashMap<>();
        /**
         * Every loaded class_1308 by UUID, with or without a faction, filled and emptied by the
         * load and unload events; loadedVillagers reads it.
         */
        final Map<UUID, class_1308> loaded = new LinkedHashMap<>();
        /**
         * Rotating queue: tick() takes each mob from the front and puts it back at the end while
         * it is still the loaded instance, so a mob that gains a faction later is still picked up.
         */
        final ArrayDeque<class_1308> discovery = new ArrayDeque<>();
        /**
         * Position claims shared by every agent of the world, namespaced by Memory.scope; release
         * is always called with an agent's uuid, so it works per agent, not per position.
         */
        final BrainCore.TaskBoard board = new BrainCore.TaskBoard();
        /**
         * Shared location notes keyed by scope string and then by "kind:position"; share() writes
         * and reads them, and tick() expires them every 20.
         */
        final Map<String, LinkedHashMap<String, BrainCore.Location>> blackboards = new HashMap<>();
        /**
         * Immutable snapshot taken every 20, so agents attached in between wait for the next
         * rebuild, and agents already removed can still appear until then, which is why the step
         * loop checks liveness again.
         */
        List<Agent> schedule = List.of();
        /**
         * Round-robin position in schedule. It only grows and is reduced with floorMod, so it
         * still gives a valid index after it wraps past Integer.MAX_VALUE.
         */
        int cursor;
    }

    /**
     * Brain state of one mob: its Memory, looked up from the store by UUID, plus short-lived
     * timers, perception results and the movement request that BrainMovementGoal reads. Faction
     * and policy are fixed when the Agent is built.
     */
    public static final class Agent {
        final class_1308 mob;
        final BrainCore.Memory memory;
        final BrainCore.StuckWatcher stuck = new BrainCore.StuckWatcher();
        final BrainCore.Faction faction;
        final BrainCore.FactionPolicy policy;
        /**
         * World times at which step() next reruns perceive, scan, decide and share; they start at
         * zero, so the first step runs all four.
         */
        long nextPerception;
        long nextDecision;
        long nextScan;
        long nextShare;
        /**
         * decide() holds a RETREAT task at least until this time, which is set to now + 60 each
         * time retreat is chosen.
         */
        long emergencyUntil;
        /**
         * Ever-growing cursor through the 1183 cells scanned around the mob; see scan().
         */
        int scanIndex;
        /**
         * Stuck recoveries since the last retreat ended: the first two try a detour through
         * chooseSafe, and later ones give up. The value also shifts the starting heading in
         * chooseSafe.
         */
        int routeAttempts;
        /**
         * Activity level set by step(): 2 is full rate, 1 reduced, 0 dormant. It starts at 1 and
         * is overwritten on every step.
         */
        int tier = 1;
        int craftCursor;
        /**
         * progressTarget and closestDistance track the best method_10262 value navigatePlan has
         * reached toward its current target; the MIN_VALUE sentinel makes the first call reset
         * both.
         */
        long progressTarget = Long.MIN_VALUE;
        double closestDistance = Double.MAX_VALUE;
        class_1309 threat;
        List<class_1309> allies = List.of();
        List<class_1309> enemies = List.of();
        class_2338 destination;
        /**
         * controlsMovement and destination together form the request that BrainMovementGoal
         * carries out; the goal runs only while both are set, and it clears controlsMovement when
         * it stops.
         */
        boolean controlsMovement;
        /**
         * Set while Migration0315 reports travel, so that decide() can give the agent a new home
         * once travel stops.
         */
        boolean wasTravelling;

        Agent(class_1308 mob, BrainCore.Memory memory) {
            this.mob = mob;
            this.memory = memory;
            faction = faction(mob);
            policy = BrainCore.policy(faction);
        }
    }

    /**
     * Initializes VillageIntelligence, then registers the server tick, entity load, entity unload
     * and server-stopped handlers through War0310.event. Any failure is rethrown as
     * IllegalStateException, so the mod fails at start instead of running without handlers.
     */
    @Override
    public void onInitialize() {
        try {
            VillageIntelligence.initialize();
            War0310.event("net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents", "END_SERVER_TICK", "EndTick", args -> { tick((MinecraftServer) args[0]); return null; });
            War0310.event("net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents", "ENTITY_LOAD", "Load", args -> {
                if (args[0] instanceof class_1308 mob) {
                    WorldRuntime world = runtime((class_3218) args[1]);
                    // put returns the previous mapping, and the mob is queued only when that was
                    // not this same instance, so repeated load events for one instance add no
                    // duplicates to the queue.
                    if (world.loaded.put(mob.method_5667(), mob) != mob) world.discovery.addLast(mob);
                }
                return null;
            });
            War0310.event("net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents", "ENTITY_UNLOAD", "Unload", args -> {
                // The two-argument remove drops the entry only while it still maps to this
                // instance, so a newer entity under the same UUID survives the old one's unload.
                // Agents are not removed here; the liveness purge that tick() runs every 20
                // handles them.
                if (args[0] instanceof class_1308 mob) runtime((class_3218) args[1]).loaded.remove(mob.method_5667(), mob);
                return null;
            });
            // Clearing on stop drops every runtime, agent and claim, so a later server start
            // begins from empty state.
            War0310.event("net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents", "SERVER_STOPPED", "ServerStopped", args -> { WORLDS.clear(); VillageIntelligence.clear(); return null; });
        } catch (Exception exception) {
            throw new IllegalStateException("Ivillager brain event registration failed", exception);
        }
    }

    /**
     * Classifies through IvillagerFamilySystem and checks the village branch first, so a mob that
     * matches both branches counts as VILLAGE.
     */
    public static BrainCore.Faction faction(class_1297 entity) {
        if (IvillagerFamilySystem.isVillageBranch(entity)) return BrainCore.Faction.VILLAGE;
        if (IvillagerFamilySystem.isIllagerBranch(entity)) return BrainCore.Faction.ILLAGER;
        return BrainCore.Faction.NONE;
    }

    /**
     * Order matters: both alliance checks run before any hostility check, so a mob of the same
     * faction stays ALLY even when it is this mob's method_5968 or method_6065.
     */
    public static BrainCore.Relation relation(class_1308 mob, class_1309 other) {
        if (mob == other || War0310.allied(mob, other)) return BrainCore.Relation.ALLY;
        BrainCore.Faction own = faction(mob), theirs = faction(other);
        if (own != BrainCore.Faction.NONE && own == theirs) return BrainCore.Relation.ALLY;
        if (War0310.enemies(mob, other)) return BrainCore.Relation.HOSTILE;
        // The mob's own method_5968 or method_6065 entity counts as hostile whatever its faction,
        // once the alliance checks have passed.
        if (mob.method_5968() == other || mob.method_6065() == other) return BrainCore.Relation.HOSTILE;
        // Last case: a class_1588 without a faction is hostile only when mob.method_18395 accepts
        // it. Anything else, including mobs of the other faction branch, is NEUTRAL unless one of
        // the earlier checks caught it.
        return other instanceof class_1588 && theirs == BrainCore.Faction.NONE && mob.method_18395(other) ? BrainCore.Relation.HOSTILE : BrainCore.Relation.NEUTRAL;
    }

    /**
     * Creates the runtime lazily, so every caller gets one even for a world that has no agents
     * yet.
     */
    private static WorldRuntime runtime(class_3218 world) { return WORLDS.computeIfAbsent(world, ignored -> new WorldRuntime()); }

    /**
     * Claims a packed block position for this agent within its scope and returns the TaskBoard's
     * answer.
     */
    static boolean claim(Agent agent, long position, long now) {
        return runtime((class_3218) agent.mob.method_37908()).board.claim(agent.memory.scope, position, agent.memory.uuid, now);
    }

    /**
     * Returns the agent for a mob and creates it on the first call; returns null for mobs outside
     * a class_3218 world or with faction NONE. Repeated calls with the same instance return the
     * same Agent.
     */
    public static Agent attach(class_1308 mob) {
        if (!(mob.method_37908() instanceof class_3218 world) || faction(mob) == BrainCore.Faction.NONE) return null;
        WorldRuntime runtime = runtime(world);
        Agent existing = runtime.agents.get(mob.method_5667());
        // An entry under this UUID that belongs to a different instance is dropped together with
        // its claims, so this instance gets a fresh Agent.
        if (existing != null && existing.mob != mob) {
            runtime.board.release(existing.memory.uuid);
            runtime.agents.remove(mob.method_5667());
        }
        // The lambda runs only when no agent exists, so the movement goal is added once per Agent.
        // The Memory is looked up by UUID in the per-world BrainMemoryStore rather than built
        // here.
        return runtime.agents.computeIfAbsent(mob.method_5667(), id -> {
            Agent agent = new Agent(mob, BrainMemoryStore.get(world).of(id));
            agent.memory.scope = scope(world, mob, agent.faction);
            // A mob with no stored home takes its current packed block position as home.
            if (!agent.memory.hasHome) { agent.memory.home = mob.method_24515().method_10063(); agent.memory.hasHome = true; }
            // Long.MAX_VALUE minus the current time is the largest span that can be added to now
            // without overflowing a long.
            agent.memory.remember(BrainCore.Kind.HOME, agent.memory.home, world.method_8510(), Long.MAX_VALUE - world.method_8510());
            // Adds BrainMovementGoal to the mob's goalSelector through War0310, passing 0 with it;
            // without this goal, destination and controlsMovement would have no effect.
            War0310.call(War0310.field(mob, War0310.name("goalSelector")), War0310.name("addGoal"), 0, new BrainMovementGoal(agent));
            // Rebuilds a saved profession routine for a villager that has none loaded; see
            // restoreRoutine.
            restoreRoutine(agent, world.method_8510());
            return agent;
        });
    }

    /**
     * Builds the key that groups agents for claims and blackboards from four parts: world key,
     * faction, War0310.side and a village part. Agents that differ in any part never see each
     * other's claims or notes.
     */
    private static String scope(class_3218 world, class_1308 mob, BrainCore.Faction faction) {
        // Takes the nearest recorded village whose center has a method_10262 value of at most 4096
        // and whose invillagerStyle matches side < 0. Otherwise it falls back to a cell made from
        // method_31477 and method_31479 floor-divided by 64; for example, 130 and -1 give
        // "local:2:-1".
        String village = VillagePersistentState.get(world).villages().stream()
                .filter(candidate -> candidate.center().method_10262(mob.method_24515()) <= 4096
                        && candidate.invillagerStyle() == (War0310.side(mob) < 0))
                .min(Comparator.comparingDouble(candidate -> candidate.center().method_10262(mob.method_24515())))
                .map(candidate -> candidate.villageId().toString())
                .orElse("local:" + Math.floorDiv(mob.method_31477(), 64) + ':' + Math.floorDiv(mob.method_31479(), 64));
        return world.method_27983() + "|" + faction + "|" + War0310.side(mob) + "|" + village;
    }

    /**
     * Collects the villagers among the loaded mobs that are not method_31481, attached or not,
     * into a new list on each call.
     */
    static List<class_1646> loadedVillagers(class_3218 world) {
        List<class_1646> villagers = new ArrayList<>();
        for (class_1308 mob : runtime(world).loaded.values())
            if (mob instanceof class_1646 villager && !mob.method_31481()) villagers.add(villager);
        return villagers;
    }

    /**
     * Profiling counters summed over all worlds: step count and time, the slowest single step, and
     * maintenance time per world per tick (discovery plus periodic housekeeping).
     */
    public static long totalSteps;
    public static long totalNanos;
    public static long maxStepNanos;
    public static long totalMaintenanceNanos;
    public static long maxMaintenanceNanos;

    /**
     * For each world, runs maintenance and then a slice of the schedule, all under one 2 ms budget
     * measured from the same start, so slow maintenance leaves less time for steps.
     */
    public static void tick(MinecraftServer server) {
        for (class_3218 world : server.method_3738()) {
            long started = System.nanoTime();
            WorldRuntime state = runtime(world);
            long now = world.method_8510();
            // At most 64 discovery entries per tick, a limit fixed before the loop, so entries put
            // back at the end are not visited twice in the same tick.
            for (int scanned = 0, limit = Math.min(64, state.discovery.size()); scanned < limit; scanned++) {
                class_1308 mob = state.discovery.removeFirst();
                // Entries whose UUID now maps to another instance, or that are method_31481, are
                // dropped for good by not being queued again.
                if (state.loaded.get(mob.method_5667()) != mob || mob.method_31481()) continue;
                // The mob is queued again before attaching, so changes to its faction or liveness
                // are checked on a later pass; attach simply returns an existing agent for the
                // same instance.
                state.discovery.addLast(mob);
                if (mob.method_5805() && faction(mob) != BrainCore.Faction.NONE) attach(mob);
                // Stopping early leaves the remaining entries in place for the next tick.
                if (System.nanoTime() - started > 2_000_000L) break;
            }
            // Every 100, the dark oak converter and the extra bed housing run for this world.
            if (now % 100 == 0) { IvillagerDarkOakConverter.tick(world); ExtraBedHousing.tick(world); }
            VillageIntelligence.tick(world, now);
            // Every 20: purge dead or removed agents, rebuild the schedule, and expire claims and
            // blackboard notes.
            if (now % 20 == 0) {
                // Each purged agent loses its claims. Its memory is forgotten only when
                // method_6032 is at most 0 or its method_35049 value reports method_31486;
                // otherwise the Memory stays in the store for a later attach.
                state.agents.values().removeIf(agent -> {
                    if (agent.mob.method_5805() && !agent.mob.method_31481()) return false;
                    state.board.release(agent.memory.uuid);
                    if (agent.mob.method_6032() <= 0 || agent.mob.method_35049() != null && agent.mob.method_35049().method_31486())
                        BrainMemoryStore.get(world).forgetDead(agent.mob.method_5667());
                    return true;
                });
                // The snapshot is rebuilt from the purged map. cursor is not reset, so the
                // rotation continues modulo the new size.
                state.schedule = List.copyOf(state.agents.values());
                state.board.expire(now);
                // Notes whose expires is at or before now are removed; share() can still see notes
                // that expired between purges.
                for (LinkedHashMap<String, BrainCore.Location> board : state.blackboards.values()) board.values().removeIf(location -> location.expires <= now);
            }
            long maintenance = System.nanoTime() - started;
            totalMaintenanceNanos += maintenance;
            maxMaintenanceNanos = Math.max(maxMaintenanceNanos, maintenance);
            int total = state.schedule.size();
            if (total == 0) continue;
            // Steps all agents when there are at most 8, at least 8 otherwise, and a tenth of them
            // rounded up once that is larger. For example, 5 agents give 5, 50 give 8 and 250 give
            // 25, so with 250 agents each one is stepped about every tenth call.
            int count = Math.min(total, Math.max(8, (total + 9) / 10));
            for (int processed = 0; processed < count; processed++) {
                Agent agent = state.schedule.get(Math.floorMod(state.cursor++, total));
                // Dead entries in the stale snapshot are skipped, but each still uses up one of
                // the count slots.
                if (!agent.mob.method_5805() || agent.mob.method_31481()) continue;
                step(agent, now, false);
                // The budget check comes after the step, so at least one step runs even when
                // maintenance has already used the 2 ms.
                if (System.nanoTime() - started > 2_000_000L) break;
            }
        }
    }

    /**
     * Steps one mob at once with urgent set, which forces tier 2; each phase still runs only when
     * its next time has come. Does nothing for mobs that attach rejects.
     */
    public static void testStep(class_1308 mob, long now) {
        Agent agent = attach(mob);
        if (agent != null) step(agent, now, true);
    }

    /**
     * Runs one brain update: pick a tier, run each phase whose time has come, deal with being
     * stuck, then persist. Phases run in a fixed order because decide and share read the allies,
     * enemies and threat that perceive has just set.
     */
    private static void step(Agent agent, long now, boolean urgent) {
        long started = System.nanoTime();
        class_3218 world = (class_3218) agent.mob.method_37908();
        // 2 = full rate, 1 = reduced rate near a distant player, 0 = dormant
        agent.tier = !urgent && agent.mob.method_5968() == null && !agent.mob.method_5809() && !agent.mob.method_5771() && agent.mob.method_5669() >= 80 && !emergency(agent.mob) && world.method_18460(agent.mob, 48) == null ? (world.method_18460(agent.mob, 96) != null ? 1 : 0) : 2;
        // Tier 2 applies when the step is urgent, or the mob has a method_5968 target, or
        // method_5809 or method_5771 holds, or method_5669 is below 80, or the agent is
        // retreating, or world.method_18460 finds someone within 48. Otherwise the tier is 1 if
        // someone is found within 96, else 0. A dormant agent gives up movement control and skips
        // everything below, including lastSeen and the routine snapshot.
        if (agent.tier == 0) {
            agent.controlsMovement = false;
            return;
        }
        // Tier 2 reruns perception every 10 and scan and decide every 20; tier 1 stretches these
        // fourfold to 40 and 80. Sharing runs every 100 at either tier.
        if (now >= agent.nextPerception) { perceive(agent, world, now); agent.nextPerception = now + (agent.tier == 2 ? 10 : 40); }
        if (now >= agent.nextScan) { scan(agent, world, now); agent.nextScan = now + (agent.tier == 2 ? 20 : 80); }
        if (now >= agent.nextDecision) { decide(agent, world, now); agent.nextDecision = now + (agent.tier == 2 ? 20 : 80); }
        if (now >= agent.nextShare) { share(agent, world, now); agent.nextShare = now + 100; }
        // StuckWatcher samples the position on each step, with the last argument being the negated
        // method_6357 of the navigation; a true result triggers recover().
        if (agent.stuck.sample(agent.mob.method_23317(), agent.mob.method_23318(), agent.mob.method_23321(), now, !agent.mob.method_5942().method_6357())) recover(agent, world, now);
        // Copies the villager's routine checkpoint into memory on every step so that
        // restoreRoutine can rebuild it after a reload.
        snapshotRoutine(agent);
        agent.memory.lastSeen = now;
        BrainMemoryStore.get(world).method_80();
        long spent = System.nanoTime() - started;
        totalSteps++;
        totalNanos += spent;
        maxStepNanos = Math.max(maxStepNanos, spent);
    }

    /**
     * Collects nearby living entities, sorts them into allies and enemies, picks one threat, and
     * keeps the mob's own target in line with those relations.
     */
    private static void perceive(Agent agent, class_3218 world, long now) {
        List<class_1309> allies = new ArrayList<>(), enemies = new ArrayList<>();
        for (class_1309 other : world.method_8390(class_1309.class, agent.mob.method_5829().method_1014(12), entity -> entity != agent.mob && entity.method_5805())) {
            // Keeps at most 32 allies plus enemies. Neutral entities and entities that fail the
            // check below don't count toward the cap, but the order of the entity query decides
            // which entities are cut off.
            if (allies.size() + enemies.size() >= 32) break;
            // Only entities that pass the mob's method_6057 check are classified.
            if (!agent.mob.method_6057(other)) continue;
            BrainCore.Relation relation = relation(agent.mob, other);
            if (relation == BrainCore.Relation.ALLY) allies.add(other);
            if (relation == BrainCore.Relation.HOSTILE) enemies.add(other);
        }
        // Enemies are sorted by ascending method_5858 from the mob, so enemies.get(0) has the
        // smallest value.
        enemies.sort(Comparator.comparingDouble(agent.mob::method_5858));
        agent.allies = List.copyOf(allies);
        agent.enemies = List.copyOf(enemies);
        // With no enemy of its own, the agent can take its threat from
        // VillageIntelligence.sharedThreat; decide() then adds that threat's power separately.
        agent.threat = enemies.isEmpty() ? VillageIntelligence.sharedThreat(agent, world, now) : enemies.get(0);
        VillageIntelligence.alarm(agent, world, now);
        // A target that is no longer method_5805 is cleared first, so the fallback below never
        // takes a dead target.
        if (agent.mob.method_5968() != null && !agent.mob.method_5968().method_5805()) agent.mob.method_5980(null);
        // Falls back to the mob's own target only when that target is hostile and passes
        // method_6057.
        if (agent.threat == null && agent.mob.method_5968() != null && relation(agent.mob, agent.mob.method_5968()) == BrainCore.Relation.HOSTILE && agent.mob.method_6057(agent.mob.method_5968()))
            agent.threat = agent.mob.method_5968();
        // The threat's position is remembered for 200 from now and refreshed on every perception
        // while the threat lasts.
        if (agent.threat != null) agent.memory.remember(BrainCore.Kind.ENEMY_POSITION, agent.threat.method_24515().method_10063(), now, 200);
        // Runs last so that a target now classed as ALLY is dropped, whenever it was set.
        if (agent.mob.method_5968() != null && relation(agent.mob, agent.mob.method_5968()) == BrainCore.Relation.ALLY) agent.mob.method_5980(null);
    }

    /**
     * Advances a rolling scan of a 13 by 13 by 7 box around the mob and remembers the classified
     * blocks it can see. It then refreshes memories that come from villager state, construction
     * sites and outposts.
     */
    private static void scan(Agent agent, class_3218 world, long now) {
        class_2338 origin = agent.mob.method_24515();
        // Cells per call: 48 at tier 2 and 12 otherwise; at 48 per call, one full sweep of the
        // 1183 cells takes 25 calls.
        int budget = agent.tier == 2 ? 48 : 12;
        for (int i = 0; i < budget; i++) {
            int index = Math.floorMod(agent.scanIndex++, 1183);
            // The offsets are index % 13 - 6, index / 169 - 3 and index / 13 % 13 - 6. For
            // example, index 200 gives -1, -2 and -4.
            class_2338 position = origin.method_10069(index % 13 - 6, index / 169 - 3, index / 13 % 13 - 6);
            // Unloaded cells are skipped before any block read, but they still use up budget.
            if (!world.method_22340(position)) continue;
            class_2680 state = world.method_8320(position);
            BrainCore.Kind kind = classify(state, world, position);
            if (kind == null || !visible(agent.mob, world, position)) continue;
            // Caps entrances made of the two listed blocks: once two MINE_ENTRANCE memories of any
            // kind lie within method_10262 36 of this cell, no new one is recorded here. Cells
            // matched only by the _ore suffix are not capped.
            if (kind == BrainCore.Kind.MINE_ENTRANCE && (state.method_27852(net.minecraft.class_2246.field_10340) || state.method_27852(net.minecraft.class_2246.field_28888))
                    && agent.memory.locations.stream().filter(location -> location.kind == BrainCore.Kind.MINE_ENTRANCE
                    && class_2338.method_10092(location.position).method_10262(position) < 36).count() >= 2) continue;
            // Dangerous zones are kept for 1,200 from now and every other kind for 12,000.
            BrainCore.Location memory = agent.memory.remember(kind, position.method_10063(), now, kind == BrainCore.Kind.DANGEROUS_ZONE ? 1_200 : 12_000);
            // Storage and workplaces score 4, mine entrances found through the _ore suffix score
            // 3, and everything else, including the two listed block types, scores 1.
            memory.valueScore = kind == BrainCore.Kind.RESOURCE_STORAGE || kind == BrainCore.Kind.WORKPLACE ? 4 : kind == BrainCore.Kind.MINE_ENTRANCE
                    && !state.method_27852(net.minecraft.class_2246.field_10340)
                    && !state.method_27852(net.minecraft.class_2246.field_28888) ? 3 : 1;
        }
        // Villagers also remember their bed, which also becomes home but only if it lies in this
        // world, and their profession work target, apart from the block scan.
        if (agent.mob instanceof class_1646 villager) {
            villager.method_18868().method_18904(class_4140.field_18438).filter(bed -> bed.comp_2207().equals(world.method_27983()))
                    .ifPresent(bed -> { agent.memory.home = bed.comp_2208().method_10063(); agent.memory.remember(BrainCore.Kind.BED, agent.memory.home, now, 24_000); });
            class_2338 work = ProfessionRoutineSystem.workTarget(villager);
            if (work != null) agent.memory.remember(BrainCore.Kind.WORKPLACE, work.method_10063(), now, 12_000);
        }
        // The heavier site and outpost passes run only when now % 100 is below 20.
        if (now % 100 < 20) {
            // Remembers, for 1,200, incomplete construction sites near the mob whose storage
            // VillageFaction assigns to this agent's home. A builder already on a BUILD task has
            // its progress and checkpoint set to the site's cursor.
            for (VillageConstructionSystem.Site site : VillageConstructionSystem.State.get(world).sites)
                if (!site.complete() && site.origin().method_10262(origin) < 4096
                        && VillageFaction.ownsStorage(world, class_2338.method_10092(agent.memory.home), site.origin())) {
                    agent.memory.remember(BrainCore.Kind.CONSTRUCTION_SITE, site.origin().method_10063(), now, 1_200);
                    if (agent.mob instanceof class_1646 builder && ProfessionRoutineSystem.isBuilder(builder)
                            && agent.memory.current != null && agent.memory.current.goal == BrainCore.Goal.BUILD)
                        agent.memory.current.checkpoint = agent.memory.current.progress = site.cursor();
                }
            // Active outposts of villages near home are remembered when their post is loaded and
            // within method_10262 4096 of the mob. Here == compares invillagerStyle with the
            // boolean side < 0, as in scope().
            for (VillagePersistentState.VillageRecord record : VillagePersistentState.get(world).villages())
                if (record.center().method_10262(class_2338.method_10092(agent.memory.home)) < 2304 && record.invillagerStyle() == War0310.side(agent.mob) < 0)
                    for (VillageOutpostState.OutpostRecord outpost : VillageOutpostState.get(world).forVillage(record.villageId()))
                        if (outpost.active()) {
                            // Outposts store only horizontal offsets, so each post sits at the
                            // height of the village center.
                            class_2338 post = record.center().method_10069(outpost.offsetX(), 0, outpost.offsetZ());
                            if (world.method_22340(post) && post.method_10262(origin) < 4096)
                                agent.memory.remember(BrainCore.Kind.FRIENDLY_OUTPOST, post.method_10063(), now, 12_000);
                        }
        }
        VillageIntelligence.checkHome(agent, world, now);
        agent.memory.trim(now);
    }

    /**
     * Maps a block state to the memory kind it stands for, or returns null. The first match wins,
     * in this order: danger, beds, class_2323 blocks, class_2302 blocks, storage, log or stem
     * names, mine blocks, water, then workplaces.
     */
    private static BrainCore.Kind classify(class_2680 state, class_3218 world, class_2338 position) {
        net.minecraft.class_2960 id = net.minecraft.class_7923.field_41175.method_10221(state.method_26204());
        String path = id.method_12832();
        if (state.method_26227().method_15767(net.minecraft.class_3486.field_15518) || state.method_27852(net.minecraft.class_2246.field_10036) || state.method_27852(net.minecraft.class_2246.field_10092))
            return BrainCore.Kind.DANGEROUS_ZONE;
        if (state.method_26204() instanceof net.minecraft.class_2244) return BrainCore.Kind.BED;
        if (state.method_26204() instanceof net.minecraft.class_2323) return BrainCore.Kind.SAFE_ROUTE;
        if (state.method_26204() instanceof net.minecraft.class_2302) return BrainCore.Kind.FARM;
        if (state.method_26204() instanceof net.minecraft.class_2281 || state.method_26204() instanceof net.minecraft.class_3708) return BrainCore.Kind.RESOURCE_STORAGE;
        // Name checks use only the path of the block's registry id, so blocks of any namespace
        // ending in _log, _stem or _ore match.
        if (path.endsWith("_log") || path.endsWith("_stem")) return BrainCore.Kind.FOREST;
        if (path.endsWith("_ore") || state.method_27852(net.minecraft.class_2246.field_10340) || state.method_27852(net.minecraft.class_2246.field_28888)) return BrainCore.Kind.MINE_ENTRANCE;
        if (state.method_26227().method_15767(net.minecraft.class_3486.field_15517)) return BrainCore.Kind.WATER_SOURCE;
        if (state.method_27852(net.minecraft.class_2246.field_9980) || state.method_27852(net.minecraft.class_2246.field_10181) || state.method_27852(net.minecraft.class_2246.field_16329)) return BrainCore.Kind.WORKPLACE;
        return null;
    }

    /**
     * The block counts as visible when the ray from the mob's method_33571 point to the block
     * center hits nothing, or when its first hit is that very block; the mob itself is excluded
     * from the ray.
     */
    private static boolean visible(class_1308 mob, class_3218 world, class_2338 position) {
        net.minecraft.class_3965 hit = world.method_17742(new net.minecraft.class_3959(mob.method_33571(), class_243.method_24953(position),
                net.minecraft.class_3959.class_3960.field_17558, net.minecraft.class_3959.class_242.field_1348, mob));
        return hit.method_17783() == net.minecraft.class_239.class_240.field_1333 || hit.method_17777().equals(position);
    }

    /**
     * Rough combat weight: method_6032 scaled up by method_6096 over 20, plus the
     * class_5134.field_23721 value, or 2 when that attribute is missing. For example, 20 and 10
     * with an attribute value of 3 give 20 × 1.5 + 3 = 33.
     */
    private static double power(class_1309 living) {
        return living.method_6032() * (1 + living.method_6096() / 20.0) + (living.method_5996(class_5134.field_23721) == null ? 2 : living.method_45325(class_5134.field_23721));
    }

    /**
     * True for mobs that War0310.fighter accepts and for any class_3763 instance.
     */
    private static boolean fighter(class_1308 mob) { return War0310.fighter(mob) || mob instanceof class_3763; }

    /**
     * Chooses what the agent does this round, in strict priority: retreat, holding a retreat,
     * combat, travel pause, night rest, the work systems, plans, then ambient patrol. The first
     * branch that acts returns.
     */
    private static void decide(Agent agent, class_3218 world, long now) {
        boolean fighter = fighter(agent.mob);
        // A threat taken from elsewhere that is not in enemies is added once, so it is never
        // counted twice.
        double enemyPower = agent.enemies.stream().mapToDouble(BrainIntegration::power).sum() + (agent.threat == null || agent.enemies.contains(agent.threat) ? 0 : power(agent.threat));
        // The agent's own power always counts, fighter or not, but among allies only fighters add
        // strength.
        double allyPower = power(agent.mob) + agent.allies.stream().filter(ally -> ally instanceof class_1308 warrior && fighter(warrior)).mapToDouble(BrainIntegration::power).sum();
        // An enemy class_1548 with a positive method_7007 within method_5858 36 forces a retreat
        // regardless of power.
        boolean avoidCreeper = agent.enemies.stream().anyMatch(enemy -> enemy instanceof net.minecraft.class_1548 creeper && creeper.method_7007() > 0 && agent.mob.method_5858(creeper) < 36);
        // method_5771, method_5809 or method_5669 below 80 also force a retreat. Otherwise the
        // faction policy weighs the ratio method_6032 / method_6063 against the two power sums.
        int shouldRetreat = agent.mob.method_5771() || agent.mob.method_5809() || agent.mob.method_5669() < 80 || avoidCreeper ||
                agent.policy.retreat(agent.mob.method_6032() / agent.mob.method_6063(), enemyPower, allyPower, fighter) ? 1 : 0;
        if (shouldRetreat != 0) {
            BrainCampaign.retreat(agent, now);
            // Extended on every retreat decision, so the agent holds RETREAT until 60 after the
            // last time retreat was chosen.
            agent.emergencyUntil = now + 60;
            // Interrupting only when not already retreating stops repeated decisions from pushing
            // a new RETREAT task each round; the combat location is likewise recorded once per
            // retreat.
            if (agent.memory.current == null || agent.memory.current.goal != BrainCore.Goal.RETREAT) {
                BrainCore.TaskManager.interrupt(agent.memory, new BrainCore.Task(BrainCore.Goal.RETREAT, agent.mob.method_24515().method_10063(), now));
                agent.memory.remember(BrainCore.Kind.LAST_COMBAT_LOCATION, agent.mob.method_24515().method_10063(), now, 12_000);
            }
            // The spot fled from becomes a dangerous zone with dangerScore 2 on every retreat
            // decision.
            agent.memory.remember(BrainCore.Kind.DANGEROUS_ZONE, agent.mob.method_24515().method_10063(), now, 1_200).dangerScore = 2;
            agent.mob.method_5980(null);
            agent.controlsMovement = true;
            // Tries the VillageIntelligence shelter first, then the best nearby spot scored away
            // from the threat. Either can be null, which leaves BrainMovementGoal idle.
            agent.destination = VillageIntelligence.shelter(agent, world, now);
            if (agent.destination == null)
                agent.destination = chooseSafe(agent, world, true, now);
            return;
        }
        // After a retreat, nothing else runs until emergencyUntil has passed. Then the task is
        // resumed, movement control and route attempts are reset, and an active raid switches to
        // REGROUP.
        if (agent.memory.current != null && agent.memory.current.goal == BrainCore.Goal.RETREAT) {
            if (now < agent.emergencyUntil) return;
            BrainCore.TaskManager.resume(agent.memory, now);
            agent.controlsMovement = false;
            agent.destination = null;
            agent.routeAttempts = 0;
            if (!agent.memory.raidPhase.isEmpty()) agent.memory.raidPhase = "REGROUP";
        }
        // Once the threat is gone, a task tagged combat is handed to TaskManager.resume.
        if (agent.threat == null && agent.memory.current != null && agent.memory.current.origin.equals("combat")) BrainCore.TaskManager.resume(agent.memory, now);
        // Non-fighters with a threat fall through to the peaceful branches below.
        if (agent.threat != null && fighter) {
            BrainCampaign.observeCombat(agent, world, now);
            boolean ranged = agent.mob.method_6047().method_31574(net.minecraft.class_1802.field_8102) || agent.mob.method_6047().method_31574(net.minecraft.class_1802.field_8399);
            // A FLANK raid role overrides the policy. Otherwise the policy chooses from whether
            // method_6047 matches either listed item and from a fixed per-mob value of 0 to 5
            // taken from the UUID hash; floorMod keeps negative hashes in that range.
            BrainCore.Goal action = agent.memory.raidRole.equals("FLANK") ? BrainCore.Goal.FLANK : agent.policy.combat(ranged, Math.floorMod(agent.mob.method_5667().hashCode(), 6));
            BrainCore.Task task = new BrainCore.Task(action, agent.threat.method_24515().method_10063(), now);
            // A current task that is missing, finished or already combat is replaced; any other
            // task is interrupted, to be resumed once the threat is gone.
            if (agent.memory.current == null || agent.memory.current.terminal() || agent.memory.current.origin.equals("combat")) BrainCore.TaskManager.start(agent.memory, task);
            else BrainCore.TaskManager.interrupt(agent.memory, task);
            agent.memory.current.origin = "combat";
            // The threat becomes the mob's target only if method_18395 accepts it.
            if (agent.mob.method_18395(agent.threat)) agent.mob.method_5980(agent.threat);
            // The brain steers only when flanking beyond method_5858 36, or when ranged and either
            // closer than 25 or an ally blocks the shot; otherwise movement is left to the mob's
            // other goals.
            agent.controlsMovement = action == BrainCore.Goal.FLANK && agent.mob.method_5858(agent.threat) > 36 || ranged && (agent.mob.method_5858(agent.threat) < 25 || allyInFireLine(agent));
            // Ranged mobs look for spots scored away from the threat, except when flanking at
            // range.
            agent.destination = agent.controlsMovement ? chooseSafe(agent, world, ranged && (action != BrainCore.Goal.FLANK || agent.mob.method_5858(agent.threat) < 25), now) : null;
            // When the threat is not among the visible enemies, a defense post more than
            // method_10262 4 away becomes the destination.
            if (agent.enemies.isEmpty()) {
                class_2338 post = VillageIntelligence.defensePost(agent, world, now);
                if (post != null && post.method_10262(agent.mob.method_24515()) > 4) { agent.destination = post; agent.controlsMovement = true; }
            }
            return;
        }
        // From here on the brain gives up movement unless a branch below sets it again.
        agent.controlsMovement = false;
        boolean travelling = Migration0315.travelling(agent.mob);
        // Travelling or contracted mobs are left alone; wasTravelling is set only by travel, never
        // by a contract.
        if (travelling || contracted(agent.mob)) { agent.wasTravelling |= travelling; return; }
        // On the first decision after travel ends, the agent recomputes its scope, takes its
        // current position as home, cancels farm work tied to the old place and drops all its
        // claims.
        if (agent.wasTravelling) {
            agent.wasTravelling = false;
            agent.memory.scope = scope(world, agent.mob, agent.faction);
            agent.memory.home = agent.mob.method_24515().method_10063();
            if (agent.memory.current != null && agent.memory.current.origin.equals("farm")) {
                agent.memory.current.status = BrainCore.Status.CANCELLED;
                agent.memory.queued.clear();
            }
            runtime(world).board.release(agent.memory.uuid);
        }
        // Non-fighting villagers rest at home while world.method_23886 holds; the REST task is
        // tagged night so that it can be resumed once that stops.
        if (agent.mob instanceof class_1646 resident && (!fighter && world.method_23886())) {
            if (agent.memory.current == null || agent.memory.current.goal != BrainCore.Goal.REST) {
                BrainCore.TaskManager.interrupt(agent.memory, new BrainCore.Task(BrainCore.Goal.REST, agent.memory.home, now));
                agent.memory.current.origin = "night";
            }
            return;
        }
        if (agent.memory.current != null && agent.memory.current.origin.equals("night")) BrainCore.TaskManager.resume(agent.memory, now);
        // The work systems run in priority order, and the first that reports acting ends the
        // decision. BrainWork.owns keeps the first farm branch and the forestry branch from
        // competing with a BrainWork assignment.
        if (BrainCampaign.tick(agent, world, now)) return;
        if (agent.mob instanceof class_1646 farmer && farmer.method_7231().comp_3521().method_40225(class_3852.field_17056) && !BrainWork.owns(agent) && farm(agent, world, farmer, now)) return;
        if (BrainWorkshop.tick(agent, world, now)) return;
        if (BrainConstruction.tick(agent, world, now)) return;
        if (!BrainWork.owns(agent) && BrainForestry.tick(agent, world, now)) return;
        if (BrainWork.tick(agent, world, now)) return;
        // Continues an existing DELIVER, RETURN_HOME, PATROL or SCOUT plan.
        if (executePlan(agent, world, now)) return;
        if (agent.mob instanceof class_1646 resident) {
            if (resident.method_7231().comp_3521().method_40225(class_3852.field_17056) && farm(agent, world, resident, now)) return;
            class_2338 work = ProfessionRoutineSystem.workTarget(resident);
            // A resident takes its profession work target only if it can claim it, starting BUILD
            // for builders and PROFESSION otherwise.
            if (work != null && runtime(world).board.claim(agent.memory.scope, work.method_10063(), agent.memory.uuid, now)) {
                BrainCore.TaskManager.start(agent.memory, new BrainCore.Task(ProfessionRoutineSystem.isBuilder(resident) ? BrainCore.Goal.BUILD : BrainCore.Goal.PROFESSION, work.method_10063(), now));
                return;
            }
        }
        // Ambient movement happens only when navigation reports method_6357 and the mob is neither
        // travelling nor contracted.
        if (!agent.mob.method_5942().method_6357() || Migration0315.travelling(agent.mob) || contracted(agent.mob)) return;
        BrainCore.Goal ambient = agent.policy.idle(fighter, false);
        // A new patrol or scout starts when there is no live task or the current one started more
        // than 200 ago.
        if ((ambient == BrainCore.Goal.PATROL || ambient == BrainCore.Goal.SCOUT) && (agent.memory.current == null || agent.memory.current.terminal() || now - agent.memory.current.startedAt > 200)) {
            // Prefers the nearest usable, unblocked friendly outpost whose method_10262 from the
            // mob lies between 16 and 1024, so neither the current spot nor a far post qualifies.
            agent.destination = agent.memory.locations.stream().filter(location -> location.kind == BrainCore.Kind.FRIENDLY_OUTPOST && location.usable(now) && !agent.memory.blocked(location.position, now))
                    .map(location -> class_2338.method_10092(location.position))
                    .filter(position -> position.method_10262(agent.mob.method_24515()) > 16 && position.method_10262(agent.mob.method_24515()) < 1024)
                    .min(Comparator.comparingDouble(position -> position.method_10262(agent.mob.method_24515()))).orElse(null);
            if (agent.destination == null) agent.destination = chooseSafe(agent, world, false, now);
            if (agent.destination != null) { BrainCore.GoalPlanner.patrol(agent.memory, ambient, agent.destination.method_10063(), now); agent.controlsMovement = true; }
        }
    }

    /**
     * Contract state is read from any entity tag that starts with this prefix.
     */
    private static boolean contracted(class_1308 mob) {
        return mob.method_5752().stream().anyMatch(tag -> tag.startsWith("invillagers.contract_builder0315."));
    }

    /**
     * True when an ally's bounding box, inflated by 0.4, crosses the segment between the mob's and
     * the threat's method_33571 points.
     */
    private static boolean allyInFireLine(Agent agent) {
        if (agent.threat == null) return false;
        class_243 from = agent.mob.method_33571(), to = agent.threat.method_33571();
        return agent.allies.stream().anyMatch(ally -> ally.method_5829().method_1014(.4).method_992(from, to).isPresent());
    }

    /**
     * Advances the current plan when it is one this class carries out itself; false tells the
     * caller to try something else.
     */
    private static boolean executePlan(Agent agent, class_3218 world, long now) {
        BrainCore.Task task = agent.memory.current;
        if (task == null || task.terminal()) return false;
        // Farm delivery: deposit on reaching the storage. If surplus remains, the storage is
        // marked failed and the queued return home is dropped; otherwise the task completes.
        if (task.goal == BrainCore.Goal.DELIVER && task.origin.equals("farm") && agent.mob instanceof class_1646 resident) {
            class_2338 storage = class_2338.method_10092(task.target);
            // An unloaded storage ends this attempt without failing the task, so it is tried again
            // later.
            if (!world.method_22340(storage)) return false;
            if (ProfessionFieldWorkSystem.isAtWork(resident, storage)) {
                BrainLogistics.deposit(resident, storage, class_2338.method_10092(agent.memory.home));
                if (BrainLogistics.hasFarmSurplus(resident)) { agent.memory.fail(task.target, now, "storage_full_or_unavailable"); task.status = BrainCore.Status.FAILED; agent.memory.queued.clear(); }
                else { agent.memory.success(task.target, now); BrainCore.TaskManager.complete(agent.memory, now); }
                return true;
            }
            return navigatePlan(agent, world, storage, now);
        }
        // Apart from farm DELIVER, only these three goals are handled here.
        if (task.goal != BrainCore.Goal.RETURN_HOME && task.goal != BrainCore.Goal.PATROL && task.goal != BrainCore.Goal.SCOUT) return false;
        class_2338 destination = class_2338.method_10092(task.target);
        // Arriving within method_10262 9 of the target counts as success.
        if (destination.method_10262(agent.mob.method_24515()) <= 9) { agent.memory.success(task.target, now); BrainCore.TaskManager.complete(agent.memory, now); return true; }
        // Travel or a contract cancels the plan and its queue.
        if (Migration0315.travelling(agent.mob) || contracted(agent.mob)) { task.status = BrainCore.Status.CANCELLED; agent.memory.queued.clear(); return false; }
        return navigatePlan(agent, world, destination, now);
    }

    /**
     * Moves toward a destination in steps and fails the current task when progress stalls or no
     * route exists. Requires memory.current to be non-null. Returns true while the plan is still
     * alive, even when this round gives up movement.
     */
    static boolean navigatePlan(Agent agent, class_3218 world, class_2338 destination, long now) {
        double distance = destination.method_10262(agent.mob.method_24515());
        // Progress counts only when method_10262 drops more than 1 below the best value seen, or
        // when the target changes.
        if (agent.progressTarget != destination.method_10063() || distance < agent.closestDistance - 1) { agent.progressTarget = destination.method_10063(); agent.closestDistance = distance; agent.memory.current.lastProgressAt = now; }
        // No progress for more than 400, or a destination that memory now blocks, fails the task
        // with plan_timeout.
        if (now - agent.memory.current.lastProgressAt > 400 || agent.memory.blocked(destination.method_10063(), now)) { agent.memory.fail(destination.method_10063(), now, "plan_timeout"); agent.memory.current.status = BrainCore.Status.FAILED; agent.memory.queued.clear(); return false; }
        class_2338 immediate = destination;
        // Destinations with method_10262 above 256, or unloaded ones, are approached through a
        // waypoint 12 out from the mob toward them.
        if (distance > 256 || !world.method_22340(destination)) {
            class_243 direction = class_243.method_24953(destination).method_1020(agent.mob.method_19538()).method_1029();
            class_2338 best = null; double score = Double.MAX_VALUE;
            // Eight headings fan out to either side of the direct one, widening up to a right
            // angle. For example, option 3 gives (3 / 2 + 1) × π / 8 × -1 = -π/4, and each heading
            // rotates the unit direction with the usual 2D rotation.
            for (int option = 0; option < 8; option++) {
                double angle = (option / 2 + 1) * Math.PI / 8 * (option % 2 == 0 ? 1 : -1); if (option == 0) angle = 0;
                double x = direction.field_1352 * Math.cos(angle) - direction.field_1350 * Math.sin(angle), z = direction.field_1352 * Math.sin(angle) + direction.field_1350 * Math.cos(angle);
                class_2338 ring = agent.mob.method_24515().method_10069((int) Math.round(x * 12), 0, (int) Math.round(z * 12));
                // At each heading, the only candidate is the highest of seven heights from +3 down
                // to -3 that is safe, unblocked and has a path for which method_21655 holds; the
                // break stops at it.
                for (int dy = 3; dy >= -3; dy--) {
                    class_2338 candidate = ring.method_10069(0, dy, 0);
                    if (!safe(world, candidate) || agent.memory.blocked(candidate.method_10063(), now)) continue;
                    class_11 candidatePath = agent.mob.method_5942().method_6348(candidate, 0);
                    if (candidatePath == null || !candidatePath.method_21655()) continue;
                    // Lower is better: the remaining method_10262 to the destination minus four
                    // times the memory's preference for the spot.
                    double candidateScore = candidate.method_10262(destination) - agent.memory.preference(candidate.method_10063(), now) * 4;
                    if (candidateScore < score) { best = candidate; score = candidateScore; }
                    break;
                }
            }
            if (best == null) {
                // Failure counting: replans becomes 1, then 2, each time releasing movement and
                // keeping the task; the third failure in a row fails the task. A path that
                // succeeds resets replans to 0.
                if (++agent.memory.current.replans < 3) { agent.controlsMovement = false; return true; }
                agent.memory.fail(destination.method_10063(), now, "no_loaded_waypoint"); agent.memory.current.status = BrainCore.Status.FAILED; return false;
            }
            immediate = best;
        }
        // Paths to any safe cell at the immediate target or beside it (each direction of
        // field_11062, one level up or down), so a target cell that is itself occupied can still
        // be reached.
        java.util.Set<class_2338> nodes = new java.util.HashSet<>();
        if (safe(world, immediate)) nodes.add(immediate);
        for (class_2350 direction : class_2350.class_2353.field_11062) for (int vertical = -1; vertical <= 1; vertical++) { class_2338 neighbor = immediate.method_10093(direction).method_10069(0, vertical, 0); if (safe(world, neighbor)) nodes.add(neighbor); }
        class_11 path = nodes.isEmpty() ? null : agent.mob.method_5942().method_29934(nodes, 0);
        if (path == null || !path.method_21655()) {
            if (++agent.memory.current.replans < 3) { agent.controlsMovement = false; return true; }
            agent.memory.fail(destination.method_10063(), now, "plan_unreachable"); agent.memory.current.status = BrainCore.Status.FAILED; agent.memory.queued.clear(); return false;
        }
        agent.memory.current.replans = 0;
        // destination is taken from the path's method_45 node when it exists, and is otherwise the
        // destination itself.
        agent.destination = path.method_45() == null ? destination : path.method_45().method_22879();
        agent.controlsMovement = true;
        // Villagers also get a class_4140.field_18445 memory at speed 0.8, and navigation is
        // started directly at the same speed.
        if (agent.mob instanceof class_1646 resident) resident.method_18868().method_18878(class_4140.field_18445, new class_4142(agent.destination, 0.8f, 0));
        agent.mob.method_5942().method_6334(path, 0.8);
        return true;
    }

    /**
     * Picks the best of up to eight nearby spots, or returns null when none is safe and reachable.
     * The retreat flag decides whether distance from the threat counts for a spot or against it.
     */
    private static class_2338 chooseSafe(Agent agent, class_3218 world, boolean retreat, long now) {
        class_2338 best = null; double score = -Double.MAX_VALUE;
        // The starting heading comes from the UUID hash plus routeAttempts. All eight headings are
        // always tried, but the strict > keeps the earliest of equal scores, so the offset only
        // breaks ties.
        int offset = Math.floorMod(agent.mob.method_5667().hashCode() + agent.routeAttempts, 8);
        for (int i = 0; i < 8; i++) {
            // Headings are 45° apart at radius 5, rounded to whole offsets. For example, heading
            // index 1 has cos and sin of about 0.707, giving offsets 4 and 4.
            double angle = (i + offset) * Math.PI / 4; class_2338 ring = agent.mob.method_24515().method_10069((int) Math.round(Math.cos(angle) * 5), 0, (int) Math.round(Math.sin(angle) * 5));
            for (int dy = 1; dy >= -2; dy--) {
                class_2338 candidate = ring.method_10069(0, dy, 0);
                if (!safe(world, candidate) || agent.memory.blocked(candidate.method_10063(), now)) continue;
                class_11 path = agent.mob.method_5942().method_6348(candidate, 0);
                if (path == null || !path.method_21655()) continue;
                // Base score is the preference minus 0.03 per unit of method_10262 from home,
                // which favors spots near home.
                double candidateScore = agent.memory.preference(candidate.method_10063(), now) - candidate.method_10262(class_2338.method_10092(agent.memory.home)) * 0.03;
                if (agent.threat != null) {
                    // Retreating adds the full method_5707 distance from the threat; otherwise a
                    // fifth of it is subtracted, which pulls toward the threat.
                    candidateScore += (retreat ? 1 : -.2) * agent.threat.method_5707(class_243.method_24953(candidate));
                    if (!retreat && agent.memory.current != null && agent.memory.current.goal == BrainCore.Goal.FLANK) {
                        class_243 threat = agent.threat.method_19538().method_1020(agent.mob.method_19538()).method_1029();
                        class_243 local = class_243.method_24953(candidate).method_1020(agent.mob.method_19538());
                        // Flanking adds three times the cross product of the threat direction and
                        // the spot offset, signed by the parity of the UUID hash, so each mob
                        // keeps to one side. For example, direction (1, 0) and offset (0, 5) give
                        // 5, which adds or subtracts 15.
                        candidateScore += ((agent.mob.method_5667().hashCode() & 1) == 0 ? 1 : -1) * (threat.field_1352 * local.field_1350 - threat.field_1350 * local.field_1352) * 3;
                    }
                }
                if (candidateScore > score) { score = candidateScore; best = candidate; }
                break;
            }
        }
        return best;
    }

    /**
     * Runs one farming round for a villager: deliver surplus when a storage is known, otherwise
     * work the first suitable farm cell it can claim. Returns true when it acted.
     */
    private static boolean farm(Agent agent, class_3218 world, class_1646 farmer, long now) {
        // Surplus is handled before harvesting; it goes to the closest usable storage owned by
        // home's faction, followed by a queued RETURN_HOME.
        if (BrainLogistics.hasFarmSurplus(farmer)) {
            Optional<BrainCore.Location> storage = agent.memory.locations.stream()
                    .filter(location -> location.kind == BrainCore.Kind.RESOURCE_STORAGE && location.usable(now) && !agent.memory.blocked(location.position, now))
                    .filter(location -> VillageFaction.ownsStorage(world, class_2338.method_10092(agent.memory.home), class_2338.method_10092(location.position)))
                    .min(Comparator.comparingDouble(location -> class_2338.method_10092(location.position).method_10262(farmer.method_24515())));
            if (storage.isPresent()) {
                BrainCore.TaskManager.start(agent.memory, new BrainCore.Task(BrainCore.Goal.DELIVER, storage.get().position, now));
                agent.memory.current.origin = "farm"; agent.memory.queued.clear(); agent.memory.queued.add(new BrainCore.Task(BrainCore.Goal.RETURN_HOME, agent.memory.home, now));
                // The plan is executed at once so the first move happens this round.
                return executePlan(agent, world, now);
            }
        }
        // Iterates a copy so that the loop is unaffected if calls inside change the memory list.
        for (BrainCore.Location location : List.copyOf(agent.memory.locations)) {
            if (location.kind != BrainCore.Kind.FARM || !location.usable(now) || agent.memory.blocked(location.position, now)) continue;
            class_2338 position = class_2338.method_10092(location.position);
            // Skips farms that are unloaded, beyond method_10262 1024 of home, or not owned by
            // home's faction.
            if (!world.method_22340(position) || position.method_10262(class_2338.method_10092(agent.memory.home)) > 1024 ||
                    !VillageFaction.ownsStorage(world, class_2338.method_10092(agent.memory.home), position)) continue;
            class_2680 state = world.method_8320(position);
            // Needs a class_2302 block for which method_9825 holds and a successful claim; the
            // claim is tried last, so cells that fail the block checks are never claimed.
            if (!(state.method_26204() instanceof net.minecraft.class_2302 crop) || !crop.method_9825(state) || !runtime(world).board.claim(agent.memory.scope, position.method_10063(), agent.memory.uuid, now)) continue;
            // Plans a harvest only when the current task is not already a farm task for this exact
            // cell, passing the storage nearest the cell, or null.
            if (agent.memory.current == null || agent.memory.current.terminal() || !agent.memory.current.origin.equals("farm") || agent.memory.current.target != position.method_10063()) {
                Long nearestStorage = agent.memory.locations.stream()
                        .filter(candidate -> candidate.kind == BrainCore.Kind.RESOURCE_STORAGE && candidate.usable(now) && !agent.memory.blocked(candidate.position, now))
                        .filter(candidate -> VillageFaction.ownsStorage(world, class_2338.method_10092(agent.memory.home), class_2338.method_10092(candidate.position)))
                        .min(Comparator.comparingDouble(candidate -> class_2338.method_10092(candidate.position).method_10262(position))).map(candidate -> candidate.position).orElse(null);
                BrainCore.GoalPlanner.harvest(agent.memory, position.method_10063(), nearestStorage, now);
            }
            // At the cell, the villager harvests: success completes the task, while failure marks
            // the cell, fails the task and clears the queue.
            if (ProfessionFieldWorkSystem.isAtWork(farmer, position)) {
                if (BrainFarming.harvest(farmer, position)) BrainCore.TaskManager.complete(agent.memory, now);
                else { agent.memory.fail(position.method_10063(), now, "harvest_no_seed_or_inventory_full"); agent.memory.current.status = BrainCore.Status.FAILED; agent.memory.queued.clear(); }
                return true;
            }
            // Otherwise the villager walks there, and BrainMovementGoal is pointed at the path's
            // method_45 node so that both follow the same route.
            if (ProfessionFieldWorkSystem.moveToWork(world, farmer, position, .8)) {
                class_11 path = farmer.method_5942().method_6345();
                if (path != null && path.method_45() != null) { agent.destination = path.method_45().method_22879(); agent.controlsMovement = true; return true; }
            }
            // An unreachable cell is failed and all of this agent's claims are released, then the
            // next farm memory is tried.
            agent.memory.fail(position.method_10063(), now, "farm_unreachable"); runtime(world).board.release(agent.memory.uuid);
        }
        return false;
    }

    /**
     * A spot counts as standable when it is loaded, the feet and head cells pass the method_1110
     * and method_15769 checks, the block below passes method_26206 facing field_11036, and none of
     * the four listed blocks is in the checked place. Unloaded spots return before any block is
     * read.
     */
    static boolean safe(class_3218 world, class_2338 position) {
        if (!world.method_22340(position)) return false;
        class_2680 feet = world.method_8320(position), head = world.method_8320(position.method_10084()), ground = world.method_8320(position.method_10074());
        return feet.method_26220(world, position).method_1110() && head.method_26220(world, position.method_10084()).method_1110()
                && feet.method_26227().method_15769() && head.method_26227().method_15769()
                && ground.method_26206(world, position.method_10074(), class_2350.field_11036)
                && !ground.method_27852(net.minecraft.class_2246.field_10092) && !feet.method_27852(net.minecraft.class_2246.field_10036)
                && !feet.method_27852(net.minecraft.class_2246.field_22089) && !ground.method_27852(net.minecraft.class_2246.field_17350);
    }

    /**
     * Handles a stuck report: blames the destination, or navigation's method_48 target, stops
     * navigation, and then either detours or gives up.
     */
    private static void recover(Agent agent, class_3218 world, long now) {
        class_2338 failed = agent.destination;
        if (failed == null && agent.mob.method_5942().method_6345() != null) failed = agent.mob.method_5942().method_6345().method_48();
        // With nothing to blame, nothing changes, including routeAttempts.
        if (failed == null) return;
        agent.memory.fail(failed.method_10063(), now, "navigation_stuck");
        agent.mob.method_5942().method_6340();
        // The task target is failed as well, so both the waypoint and the goal get a failure mark.
        if (agent.memory.current != null) agent.memory.fail(agent.memory.current.target, now, "task_route_stuck");
        if (agent.memory.current != null) agent.memory.current.replans++;
        // The first two stuck reports detour to a chooseSafe spot; the third and later ones give
        // up, release claims and fail the task. In this class, routeAttempts is reset only where a
        // retreat ends.
        if (++agent.routeAttempts <= 2) { agent.destination = chooseSafe(agent, world, agent.threat != null, now); agent.controlsMovement = agent.destination != null; }
        else { agent.controlsMovement = false; agent.destination = null; runtime(world).board.release(agent.memory.uuid); if (agent.memory.current != null) agent.memory.current.status = BrainCore.Status.FAILED; }
    }

    /**
     * Trades up to four notes each way with the scope's blackboard, but only while a same-faction
     * ally is within method_5858 64.
     */
    private static void share(Agent agent, class_3218 world, long now) {
        WorldRuntime state = runtime(world);
        if (!agent.allies.stream().anyMatch(ally -> ally.method_5858(agent.mob) < 64 && faction(ally) == agent.faction)) return;
        LinkedHashMap<String, BrainCore.Location> board = state.blackboards.computeIfAbsent(agent.memory.scope, ignored -> new LinkedHashMap<>());
        // Publishes unexpired notes that are confident (0.8 or more) or that are route blocks
        // still in force, newest lastSeen first.
        agent.memory.locations.stream().filter(location -> location.expires > now && (location.confidence >= .8 || location.kind == BrainCore.Kind.FAILED_ROUTE && location.blockedUntil > now))
                .sorted(Comparator.comparingLong((BrainCore.Location location) -> location.lastSeen).reversed()).limit(4).forEach(location -> {
                    BrainCore.Location copy = new BrainCore.Location();
                    copy.kind = location.kind;
                    copy.position = location.position;
                    copy.lastSeen = location.lastSeen;
                    copy.expires = location.expires;
                    // Published copies carry confidence 0.7, below the 0.8 publish threshold, so
                    // an agent does not republish a note it only received unless something raises
                    // its confidence.
                    copy.confidence = .7;
                    copy.dangerScore = location.dangerScore;
                    copy.blockedUntil = location.blockedUntil;
                    copy.failureCount = location.failureCount;
                    copy.successCount = location.successCount;
                    copy.valueScore = location.valueScore;
                    // Keys are kind plus packed position, so each spot of each kind has one entry,
                    // and putting a key again updates it without moving it in insertion order.
                    // After writing, the board is trimmed to 128 entries from the front of that
                    // order.
                    board.put(location.kind + ":" + location.position, copy);
                });
        while (board.size() > 128) board.remove(board.keySet().iterator().next());
        // Takes on the four newest board notes that the agent doesn't already know at least as
        // recently, keeping each note's expiry as its lifetime.
        for (BrainCore.Location location : board.values().stream().sorted(Comparator.comparingLong((BrainCore.Location value) -> value.lastSeen).reversed()).limit(4).toList()) {
            // A note counts as known when it has the same kind and position and both lastSeen and
            // blockedUntil are no older.
            boolean known = agent.memory.locations.stream().anyMatch(memory -> memory.kind == location.kind && memory.position == location.position
                    && memory.lastSeen >= location.lastSeen && memory.blockedUntil >= location.blockedUntil);
            if (known) continue;
            // Board notes can already be past expiry between purges; max(1, ...) gives them a
            // lifetime of 1 rather than zero or less. For example, expires = now - 5 gives 1.
            BrainCore.Location adopted = agent.memory.remember(location.kind, location.position, now, Math.max(1, location.expires - now));
            adopted.confidence = .7; adopted.dangerScore = location.dangerScore; adopted.blockedUntil = location.blockedUntil; adopted.failureCount = location.failureCount; adopted.successCount = location.successCount; adopted.valueScore = location.valueScore;
        }
    }

    /**
     * True only for an attached agent whose current task is RETREAT; it takes Object so that
     * candidate lists of any element type can be filtered.
     */
    public static boolean emergency(Object candidate) {
        if (!(candidate instanceof class_1308 mob) || !(mob.method_37908() instanceof class_3218 world)) return false;
        Agent agent = runtime(world).agents.get(mob.method_5667());
        return agent != null && agent.memory.current != null && agent.memory.current.goal == BrainCore.Goal.RETREAT;
    }

    /**
     * Check run before a villager targets a block; villagers without an agent are always allowed.
     */
    public static boolean allowTarget(class_1646 villager, class_2338 blockTarget) {
        Agent agent = attach(villager);
        if (agent == null) return true;
        class_3218 world = (class_3218) villager.method_37908();
        long now = world.method_8510();
        boolean remembered = agent.memory.locations.stream().anyMatch(location -> location.position == blockTarget.method_10063() && location.usable(now));
        // The claim is the last condition, so a claim is taken only when every other check passes.
        return !emergency(villager) && !agent.memory.blocked(blockTarget.method_10063(), now) &&
                (remembered || visible(villager, world, blockTarget)) &&
                runtime(world).board.claim(agent.memory.scope, blockTarget.method_10063(), agent.memory.uuid, now);
    }

    /**
     * Drops retreating mobs and agents owned by BrainWork, and lets every other candidate through;
     * agents are attached as a side effect.
     */
    public static List<?> available(List<?> candidates) {
        return candidates.stream().filter(candidate -> {
            if (emergency(candidate)) return false;
            if (!(candidate instanceof class_1308 mob)) return true;
            Agent agent = attach(mob);
            return agent == null || !BrainWork.owns(agent);
        }).toList();
    }

    /**
     * True when the villager's memory currently blocks that position.
     */
    public static boolean excluded(class_1646 villager, class_2338 blockTarget) {
        Agent agent = attach(villager);
        return agent != null && agent.memory.blocked(blockTarget.method_10063(), villager.method_37908().method_8510());
    }

    /**
     * Finds a field work target for a villager, using the memory of attached agents; returns null
     * when nothing is found on this call.
     */
    public static class_2338 findWork(class_3218 world, class_2338 center, class_1646 villager) {
        Agent agent = attach(villager);
        // Villagers without an agent use the search through Work0311.mod instead.
        if (agent == null) return (class_2338) Work0311.mod("ProfessionFieldWorkSystem", "findWorkTargetBeforeBrain", world, center, villager);
        if (Migration0315.travelling(villager) || contracted(villager)) return null;
        if (BrainWork.owns(agent)) return null;
        long now = world.method_8510();
        // Runs a scan right away, advancing scanIndex, so that fresh cells can be offered.
        scan(agent, world, now);
        int probes = 0;
        // Candidates are ranked by score minus 0.05 per unit of method_10262 from the villager,
        // highest first.
        for (BrainCore.Location location : agent.memory.locations.stream()
                .filter(candidate -> candidate.usable(now) && !agent.memory.blocked(candidate.position, now))
                .sorted(Comparator.comparingDouble((BrainCore.Location candidate) -> candidate.score(now) - class_2338.method_10092(candidate.position).method_10262(villager.method_24515()) * .05).reversed()).toList()) {
            class_2338 position = class_2338.method_10092(location.position);
            // Skips candidates beyond 784 from center, unloaded ones, ones that are not work
            // targets, and ones that allowTarget refuses; allowTarget also claims the ones it
            // accepts.
            if (position.method_10262(center) > 784 || !world.method_22340(position) || !ProfessionFieldWorkSystem.isWorkTarget(world, position, villager) || !allowTarget(villager, position)) continue;
            if (ProfessionFieldWorkSystem.isAtWork(villager, position)) return position;
            // probes counts only candidates that need walking; the fourth such candidate ends the
            // search, so at most three moveToWork attempts are made.
            if (++probes > 3) break;
            if (ProfessionFieldWorkSystem.moveToWork(world, villager, position, .95)) return position;
            // An unreachable candidate is failed in memory, and all of this agent's claims are
            // released.
            agent.memory.fail(position.method_10063(), now, "work_unreachable");
            runtime(world).board.release(agent.memory.uuid);
        }
        // With no work found, an idle villager wanders to a chooseSafe spot.
        if (villager.method_5942().method_6357() && !Migration0315.travelling(villager) && !emergency(villager)) {
            class_2338 patrol = chooseSafe(agent, world, false, now);
            if (patrol != null) { agent.destination = patrol; agent.controlsMovement = true; villager.method_5942().method_6337(patrol.method_10263() + .5, patrol.method_10264(), patrol.method_10260() + .5, .8); }
        }
        return null;
    }

    /**
     * The ProfessionRoutineSystem ROUTINES map, fetched through War0310.field and keyed by mob
     * UUID.
     */
    @SuppressWarnings("unchecked")
    private static Map<Object, Object> routines() {
        return (Map<Object, Object>) War0310.field(ProfessionRoutineSystem.class, "ROUTINES");
    }

    /**
     * Copies phase, target, workTicks and readyCycles from the live routine state into memory;
     * does nothing when no state exists or its workTarget is not a class_2338.
     */
    private static void snapshotRoutine(Agent agent) {
        if (!(agent.mob instanceof class_1646)) return;
        Object state = routines().get(agent.mob.method_5667());
        if (state == null) return;
        Object target = War0310.call(state, "workTarget");
        if (!(target instanceof class_2338 position)) return;
        agent.memory.routinePhase = String.valueOf(War0310.call(state, "phase"));
        agent.memory.routineTarget = position.method_10063();
        agent.memory.workTicks = (Integer) War0310.call(state, "workTicks");
        agent.memory.readyCycles = (Integer) War0310.call(state, "readyCycles");
    }

    /**
     * Recreates the routine state from memory for a villager that has a saved phase but no live
     * routine.
     */
    private static void restoreRoutine(Agent agent, long now) {
        if (!(agent.mob instanceof class_1646) || agent.memory.routinePhase == null || agent.memory.routinePhase.isEmpty()
                || routines().containsKey(agent.mob.method_5667())) return;
        try {
            Class<?> phaseType = Class.forName("fr.pelrinia.invillagers.patch.ProfessionRoutineSystem$RoutinePhase");
            // The phase is matched by comparing each constant's toString with the stored string;
            // an unknown name restores nothing.
            Object phase = java.util.Arrays.stream(phaseType.getEnumConstants()).filter(value -> value.toString().equals(agent.memory.routinePhase)).findFirst().orElse(null);
            if (phase == null) return;
            Class<?> stateType = Class.forName("fr.pelrinia.invillagers.patch.ProfessionRoutineSystem$RoutineState");
            routines().put(agent.mob.method_5667(), Work0311.make(stateType, phase, class_2338.method_10092(agent.memory.routineTarget),
                    agent.memory.workTicks, agent.memory.readyCycles, now));
        } catch (ClassNotFoundException exception) {
            throw new IllegalStateException("Missing profession checkpoint type", exception);
        }
    }

    /**
     * Stores String.valueOf(state) as the chief order on every attached mob in the list; all other
     * entries are ignored.
     */
    public static void chiefOrder(List<?> assignments, Object state) {
        for (Object value : assignments) if (value instanceof class_1308 mob) {
            Agent agent = attach(mob);
            if (agent != null) agent.memory.chiefOrder = String.valueOf(state);
        }
    }

    /**
     * Feedback from a harvest: success marks the cell, releases claims, and advances the current
     * task's progress and checkpoint. On failure, only the store call runs.
     */
    public static void harvested(boolean success, class_1646 farmer, class_2338 position) {
        Agent agent = attach(farmer);
        if (agent == null) return;
        long now = farmer.method_37908().method_8510();
        if (success) {
            agent.memory.success(position.method_10063(), now);
            runtime((class_3218) farmer.method_37908()).board.release(agent.memory.uuid);
            if (agent.memory.current != null) { agent.memory.current.progress++; agent.memory.current.checkpoint++; agent.memory.current.lastProgressAt = now; }
        }
        BrainMemoryStore.get((class_3218) farmer.method_37908()).method_80();
    }

    /**
     * Links the brain to the mob's goal system, taking over movement while the agent asks for it.
     */
    private static final class BrainMovementGoal extends class_1352 {
        final Agent agent;
        BrainMovementGoal(Agent agent) {
            this.agent = agent;
            // Registers the three listed control flags for this goal.
            method_6265(EnumSet.of(class_1352.class_4134.field_18405, class_1352.class_4134.field_18406, class_1352.class_4134.field_18407));
        }
        /**
         * Starts only while the agent asks for movement and has a destination.
         */
        @Override public boolean method_6264() { return agent.controlsMovement && agent.destination != null; }
        /**
         * Continues until the mob is within method_5707 2 of the destination's center.
         */
        @Override public boolean method_6266() { return method_6264() && agent.mob.method_5707(class_243.method_24953(agent.destination)) > 2; }
        /**
         * Villagers also get a walk-target memory at speed 1.1, and navigation heads for the
         * block's center on x and z.
         */
        @Override public void method_6269() {
            if (agent.mob instanceof class_1646 resident) resident.method_18868().method_18878(class_4140.field_18445, new class_4142(agent.destination, 1.1f, 0));
            agent.mob.method_5942().method_6337(agent.destination.method_10263() + .5, agent.destination.method_10264(), agent.destination.method_10260() + .5, 1.1);
        }
        /**
         * Issues the move again every tenth field_6012, so a changed destination is followed.
         */
        @Override public void method_6268() { if (agent.mob.field_6012 % 10 == 0) method_6269(); }
        /**
         * Clearing controlsMovement on stop means decide() or another setter has to ask for
         * movement again.
         */
        @Override public void method_6270() { agent.controlsMovement = false; }
    }
}
