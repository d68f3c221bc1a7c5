/*
 * Keeps per-world planning state that decides which village construction steps may run, which
 * villagers build them, and when damaged homes get repair sites. A plan is rebuilt every 40 game
 * ticks, and a cleanup and damage-scan pass runs every 20, both from tick. The plan walks
 * incomplete sites in priority order and tests each next step against copies of nearby storage, so
 * earlier sites reserve materials before later ones. The public allow and workers hooks then read
 * that plan and the per-site crew slots, while the alarms raised by alarm feed both sharedThreat
 * and the home-damage scan.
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

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

public final class VillageIntelligence {
    private VillageIntelligence() {}

    /**
     * An enemy sighting shared across one memory scope; until is the game tick after which it no
     * longer counts.
     */
    private record Alarm(UUID enemy, BlockPos position, long until) {}
    /**
     * Mutable state for one ServerLevel; every map here is read and pruned only through the static
     * methods below.
     */
    private static final class Runtime {
        Plan plan = new Plan(); long nextPlan;
        /**
         * Keyed by the agent memory scope; alarm stores into it and sharedThreat reads it back.
         */
        final Map<String, Alarm> alarms = new HashMap<>();
        /**
         * Both sets hold home site keys: damagedHomes marks homes the scan should compare against
         * remembered blocks, and retryHomes keeps that mark for one more full pass after a repair
         * was refused.
         */
        final Set<String> damagedHomes = new HashSet<>(), retryHomes = new HashSet<>();
        /**
         * Last structural block state seen at each scanned position, used as the target when that
         * position later reads as air.
         */
        final Map<BlockPos, BlockState> structure = new HashMap<>();
        /**
         * Positions a player broke, mapped to the tick until which they are never repaired (1200
         * ticks after the break).
         */
        final Map<BlockPos, Long> playerChanges = new HashMap<>();
        final Map<UUID, Long> nextMessage = new HashMap<>();
        final Map<UUID, Integer> badHomes = new HashMap<>();
        /**
         * Identity-keyed because Step equality is not what matters here; a step is blocked until
         * the stored tick after a failed access.
         */
        final Map<VillageConstructionSystem.Step, Long> blockedSteps = new IdentityHashMap<>();
        final Set<VillageConstructionSystem.Step> repairSteps =
                Collections.newSetFromMap(new IdentityHashMap<>());
        /**
         * Site key to worker UUID to slot expiry tick; a worker holds a slot on a site only while
         * its expiry is in the future.
         */
        final Map<String, Map<UUID, Long>> crews = new HashMap<>();
        /**
         * houseCursor picks which home is scanned and blockCursor is the linear block index inside
         * it; scannedHome detects when the home under the cursor changed.
         */
        int houseCursor, blockCursor; String scannedHome = "";
    }
    /**
     * Weak keys let the state of a level go away once that level object is no longer referenced
     * elsewhere.
     */
    private static final Map<ServerLevel, Runtime> WORLDS =
            new WeakHashMap<>();
    private static Runtime runtime(ServerLevel level) { return WORLDS.computeIfAbsent(level, ignored -> new Runtime()); }
    public static void clear() { WORLDS.clear(); }
    /**
     * Hooks two player events by their class names: sneak-using a villager with an empty hand asks
     * for a status message, and breaking a block records a player change.
     */
    public static void initialize() throws Exception {
        IntelligenceEvents.register("net.fabricmc.fabric.api.event.player.UseEntityCallback", "EVENT",
                "net.fabricmc.fabric.api.event.player.UseEntityCallback", args -> {
            // Index 0 is the player, 1 the level and 3 the entity that was used.
            if (args[0] instanceof ServerPlayer player && args[1] instanceof ServerLevel level && args[3] instanceof Villager villager) {
                if (player.isShiftKeyDown() && player.getMainHandItem().isEmpty()
                        && !Reputation0314.refuses(villager, player)) {
                    Runtime state = runtime(level); long now = level.getGameTime();
                    if (now >= state.nextMessage.getOrDefault(player.getUUID(), 0L)) {
                        state.nextMessage.put(player.getUUID(), now + 40L); explain(level, villager, player);
                    }
                }
            }
            return InteractionResult.PASS;
        });
        War0310.event("net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents", "AFTER", "After", args -> {
            if (args[0] instanceof ServerLevel level && args[2] instanceof BlockPos pos) {
                Runtime state = runtime(level);
                // Player edits are remembered for 1200 ticks so the damage scan neither repairs
                // nor relearns them in that time, and the remembered structure there is dropped at
                // once.
                state.playerChanges.put(pos.immutable(), level.getGameTime() + 1200L);
                state.structure.remove(pos);
                VillageConstructionSystem.State construction = VillageConstructionSystem.State.get(level);
                // A pending repair site that still has the broken position among its unfinished
                // steps is removed, so villagers do not rebuild what a player just took out.
                if (construction.sites.removeIf(site -> !site.complete()
                        && site.key().contains(":intelligence_repair:")
                        && site.steps().subList(site.cursor(), site.steps().size()).stream()
                                .anyMatch(step -> step.pos().equals(pos)))) construction.setDirty();
            }
            return null;
        });
    }
    /**
     * Called every game tick with the level time; the plan refresh and the 20-tick maintenance are
     * independent schedules.
     */
    static void tick(ServerLevel level, long now) {
        Runtime state = runtime(level);
        // Replanning every 40 ticks bounds the cost, since plan probes storage and blocks for up
        // to 64 steps.
        if (now >= state.nextPlan) {
            state.nextPlan = now + 40L;
            state.plan = plan(level);
        }
        if (now % 20L == 0L) {
            state.alarms.values().removeIf(alarm -> alarm.until < now);
            state.playerChanges.values().removeIf(until -> until < now);
            // Per-player cooldown entries are kept for 1200 ticks past their expiry before
            // pruning.
            state.nextMessage.values().removeIf(until -> until + 1200L < now);
            state.blockedSteps.values().removeIf(until -> until <= now);
            state.crews.values().forEach(steps -> steps.values().removeIf(until -> until <= now));
            // Crew maps left empty after expiry are removed entirely.
            state.crews.values().removeIf(Map::isEmpty);
            observeDamage(level, state, now);
        }
    }
    /**
     * Finds the village whose recorded center equals the given position exactly; with no such
     * record, or no economy entry for it, the answer is false.
     */
    static boolean hungry(ServerLevel level, BlockPos center) {
        Optional<VillagePersistentState.VillageRecord> village =
                VillagePersistentState.get(level).villages().stream().filter(item -> item.center().equals(center)).findFirst();
        // Food counts as short below the larger of 8 and the population, so a village of 12 needs
        // at least 12 food and a village of 3 needs 8.
        return village.isPresent() && VillageEconomyState.get(level).find(village.get().villageId())
                .map(stock -> stock.food() < Math.max(8, village.get().population())).orElse(false);
    }
    /**
     * Flags are derived from substrings of the site key; a "farm" or "food" site also reports
     * whether its village is hungry.
     */
    static int priority(ServerLevel level, VillageConstructionSystem.Site site) {
        String key = site.key();
        boolean crops = key.contains("farm") || key.contains("food");
        return VillageDecisionRules.priority(key.contains(":intelligence_repair:"), key.contains(":extra_bed:"),
                key.endsWith("village_house") || key.endsWith("invillager_house"), crops, crops && hungry(level, site.center()));
    }
    /**
     * Only incomplete sites with a step left at the cursor, ordered so the lowest priority value
     * comes first.
     */
    private static List<VillageConstructionSystem.Site> sites(ServerLevel level) {
        return VillageConstructionSystem.State.get(level).sites.stream()
                .filter(site -> !site.complete() && site.cursor() < site.steps().size())
                .sorted(Comparator.comparingInt(site -> priority(level, site))).toList();
    }
    /**
     * Builds a fresh Plan without touching real inventories, walking sites in priority order until
     * 64 steps in total have been examined.
     */
    private static Plan plan(ServerLevel level) {
        // reserved maps each real container to one simulated copy shared by all sites in this
        // pass, so materials used by a higher-priority site are gone for the ones after it.
        Plan plan = new Plan(); Map<Container, SimpleContainer> reserved = new IdentityHashMap<>();
        int scanned = 0; List<VillageConstructionSystem.Site> active = sites(level);
        // Repair steps and crew entries are rebuilt from the current active sites, so finished or
        // removed sites lose their crews here.
        runtime(level).repairSteps.clear(); Set<String> active_keys = new HashSet<>();
        for (var site : active) active_keys.add(site.key());
        runtime(level).crews.keySet().retainAll(active_keys);
        for (var site : active) if (site.key().contains(":intelligence_repair:"))
            runtime(level).repairSteps.addAll(site.steps());
        for (var site : active) {
            if (scanned >= 64) break;
            // An unloaded origin gives the site the reason "unloaded" and none of its steps become
            // guarded.
            if (!level.hasChunkAt(site.origin())) { plan.reasons.put(site.key(), "unloaded"); continue; }
            // Contract sites get no plan entries, so allow falls back to true for their steps.
            if (site.key().contains(":contract:")) continue;
            // Every step of a scanned site is guarded, so any step not given a verdict below is
            // refused by allow rather than allowed.
            plan.guarded.addAll(site.steps());
            var nodes = Migration0315.materials(level, FortifiedVillageLogisticsSystem.findStorageNodes(
                    level, site.center(), site.origin()), site.steps().get(site.cursor()));
            // Material checks run against copies so the real storage is left untouched.
            List<FortifiedVillageLogisticsSystem.StorageNode> simulation = new ArrayList<>();
            // Identity set so two storage nodes sharing one inventory add only one simulated copy
            // within this site.
            var clones = Collections.newSetFromMap(new IdentityHashMap<Container, Boolean>());
            for (var node : nodes) if (clones.add(node.inventory())) {
                SimpleContainer copy = reserved.computeIfAbsent(node.inventory(), source -> {
                    SimpleContainer container = new SimpleContainer(source.getContainerSize());
                    for (int slot = 0; slot < source.getContainerSize(); slot++)
                        container.setItem(slot, source.getItem(slot).copy());
                    return container;
                });
                simulation.add(new FortifiedVillageLogisticsSystem.StorageNode(node.pos(), copy, node.category()));
            }
            boolean first = true;
            // At most 16 steps per site from its cursor, and the shared counter stops the whole
            // pass at 64.
            for (int index = site.cursor(); index < Math.min(site.steps().size(), site.cursor() + 16)
                    && scanned < 64; index++, scanned++) {
                var step = site.steps().get(index); String reason = "ready"; boolean allowed = false;
                if (site.key().contains(":intelligence_repair:")) runtime(level).repairSteps.add(step);
                // Checks run in a fixed order and the first hit sets the reason: blocked access,
                // unloaded chunk, bed occupancy, then the block placement test.
                if (runtime(level).blockedSteps.getOrDefault(step, 0L) > level.getGameTime()) reason = "access";
                else if (!level.hasChunkAt(step.pos())) reason = "unloaded";
                else if (!ExtraBedHousing.allowStep(level, site, step)) reason = "occupied";
                else if (!level.getBlockState(step.pos()).equals(step.state()) && !step.state().isAir()) {
                    // If the terrain cannot be worked even though materials are there in the real
                    // storage, the step counts as occupied; otherwise the simulated copies are
                    // consumed and a shortfall is booked as one needed item for the village
                    // center.
                    if (!Terrain0312.canWork(level, nodes, step)
                            && VillageConstructionMaterials.canConsume(level, nodes, step.state())) reason = "occupied";
                    else { allowed = VillageConstructionMaterials.consume(level, simulation, step.state());
                        if (!allowed) {
                            reason = "materials"; var item = step.state().getBlock().asItem();
                            if (item != Items.AIR) plan.needs.computeIfAbsent(site.center(), ignored -> new LinkedHashMap<>())
                                    .merge(item, 1, Integer::sum);
                    } }
                } else allowed = true;
                // The site reason comes only from its first scanned step, and scanning stops at
                // the first refused step because later steps cannot run before it.
                plan.allowed.put(step, allowed); if (first) { plan.reasons.put(site.key(), reason); first = false; }
                if (!allowed) break;
            }
        }
        List<Villager> workforce = BrainIntegration.loadedVillagers(level);
        // One crew limit per village center, computed from loaded live adult builders of that
        // faction and the number of active sites at that center whose current step was allowed.
        for (var site : active) plan.crewLimits.computeIfAbsent(site.center(), center -> VillageDecisionRules.crewLimit(
                (int) workforce.stream().filter(candidate -> candidate.isAlive() && !candidate.isBaby()
                        && ProfessionRoutineSystem.isBuilder(candidate)
                        && VillageFaction.matches(level, center, candidate)).count(),
                (int) active.stream().filter(other -> other.center().equals(center)
                        && plan.allowed.getOrDefault(other.steps().get(other.cursor()), false)).count()));
        return plan;
    }
    /**
     * Public hook that accepts untyped arguments; anything that is not a server level and a step
     * is allowed.
     */
    public static boolean allow(Object levelObject, Object stepObject) {
        if (!(levelObject instanceof ServerLevel level) || !(stepObject instanceof VillageConstructionSystem.Step step))
            return true;
        Runtime state = runtime(level);
        // Before the first plan exists, the repair steps are taken straight from the stored sites
        // so the repair check below already applies.
        if (state.nextPlan == 0L) for (var site : VillageConstructionSystem.State.get(level).sites)
            if (!site.complete() && site.key().contains(":intelligence_repair:")) state.repairSteps.addAll(site.steps());
        if (state.blockedSteps.getOrDefault(step, 0L) > level.getGameTime()) return false;
        // A repair step is refused if its chunk is not loaded, or if the block there is no longer
        // air and not yet the target, meaning something else now fills that spot.
        if (state.repairSteps.contains(step) && (!level.hasChunkAt(step.pos())
                || !level.getBlockState(step.pos()).isAir() && !level.getBlockState(step.pos()).equals(step.state())))
            return false;
        // Steps the plan judged use that verdict; unknown steps are allowed unless their site was
        // guarded, which covers guarded steps past the scan window.
        return state.plan.allowed.getOrDefault(step, !state.plan.guarded.contains(step));
    }
    /**
     * Blocks the site's current step for 200 ticks and marks the site reason as "access" until the
     * next plan replaces it.
     */
    static void failedAccess(ServerLevel level, VillageConstructionSystem.Site site, long now) {
        if (site.cursor() < site.steps().size()) runtime(level).blockedSteps
                .put(site.steps().get(site.cursor()), now + 200L);
        runtime(level).plan.reasons.put(site.key(), "access");
    }
    /**
     * Picks a site for one villager among those within 64 blocks of its origin, of its faction,
     * with an allowed current step it has not failed, and with a free crew slot.
     */
    static VillageConstructionSystem.Site choose(BrainIntegration.Agent agent, ServerLevel level, long now) {
        var candidates = sites(level).stream().filter(site -> site.origin().distSqr(agent.mob.blockPosition()) < 4096.0
                && VillageFaction.matches(level, site.center(), (Villager) agent.mob)
                && allow(level, site.steps().get(site.cursor()))
                && !agent.memory.blocked(site.steps().get(site.cursor()).pos().asLong(), now)
                && room(level, site, agent.mob.getUUID(), now)).toList();
        if (candidates.isEmpty()) return null;
        var current = agent.memory.current;
        // An ongoing construction task on a candidate's current step may be kept; keepTask
        // receives whether the best candidate has a strictly lower priority value than that site.
        if (current != null && !current.terminal() && current.origin.equals("construction")) for (var site : candidates)
            if (site.steps().get(site.cursor()).pos().asLong() == current.target && VillageDecisionRules.keepTask(
                    now, current.lastProgressAt,
                    true, priority(level, candidates.getFirst()) < priority(level, site))) {
                assign(level, site, agent.mob.getUUID(), now);
                return site;
            }
        // Otherwise the lowest priority value wins and ties go to the nearest origin; the choice
        // reserves a crew slot.
        var chosen = candidates.stream().min(Comparator.comparingInt((VillageConstructionSystem.Site site)
                        -> priority(level, site)).thenComparingDouble(site -> site.origin()
                .distSqr(agent.mob.blockPosition()))).orElse(null);
        if (chosen != null) assign(level, chosen, agent.mob.getUUID(), now);
        return chosen;
    }
    /**
     * With no limit computed for the center the crew size is 1.
     */
    private static int crewLimit(ServerLevel level, VillageConstructionSystem.Site site) {
        return runtime(level).plan.crewLimits.getOrDefault(site.center(), 1);
    }
    /**
     * A worker who already holds an unexpired slot always has room; anyone else needs fewer live
     * slots than the limit, so with limit 2 and two live slots a third worker is refused.
     */
    private static boolean room(ServerLevel level, VillageConstructionSystem.Site site, UUID worker, long now) {
        var steps = runtime(level).crews.getOrDefault(site.key(), Map.of());
        return steps.getOrDefault(worker, 0L) > now || steps.values().stream().filter(until -> until > now).count()
                < crewLimit(level, site);
    }
    /**
     * A worker holds at most one site: it is removed from every other crew, and its slot here
     * lasts 100 ticks unless assigned again.
     */
    private static void assign(ServerLevel level, VillageConstructionSystem.Site site, UUID worker, long now) {
        Runtime state = runtime(level); state.crews.forEach((key, steps) -> { if (!key.equals(site.key())) steps.remove(worker); });
        state.crews.computeIfAbsent(site.key(), ignored -> new HashMap<>()).put(worker, now + 100L);
    }
    /**
     * Filters a candidate worker list for a site, returning the list unchanged when no filtering
     * applies and an empty list when the current step may not run.
     */
    public static List<?> workers(List<?> candidates, Object siteObject) {
        if (!(siteObject instanceof VillageConstructionSystem.Site site)
                || site.key().contains(":contract:") || candidates.isEmpty()) return candidates;
        // The level is read from the first candidate, so a list led by a non-villager is returned
        // as is.
        if (!(candidates.getFirst() instanceof Villager first) || !(first.level() instanceof ServerLevel level)) return candidates;
        Runtime state = runtime(level); long now = level.getGameTime();
        if (site.cursor() >= site.steps().size() || !allow(level, site.steps().get(site.cursor()))) {
            state.crews.remove(site.key()); return List.of();
        }
        List<Villager> selected = new ArrayList<>(); int limit = crewLimit(level, site);
        for (Object value : candidates) {
            if (!(value instanceof Villager worker)) continue;
            var brain = BrainIntegration.attach(worker);
            // Villagers in an emergency or facing a shared threat lose every crew slot and are
            // skipped.
            if (BrainIntegration.emergency(worker) || (brain != null && sharedThreat(brain, level, now) != null)) {
                state.crews.values().forEach(steps -> steps.remove(worker.getUUID())); continue;
            }
            // Skips workers with a live slot on another site, so a worker is never pulled off one
            // site by another site's list.
            if (state.crews.entrySet().stream().anyMatch(entry -> !entry.getKey().equals(site.key())
                    && entry.getValue().getOrDefault(worker.getUUID(), 0L) > now)) continue;
            if (!room(level, site, worker.getUUID(), now)) continue;
            assign(level, site, worker.getUUID(), now); selected.add(worker);
            // Stops once the crew limit is reached; each selected worker also takes a 100-tick
            // slot.
            if (selected.size() >= limit) break;
        }
        return selected;
    }
    /**
     * Sums the planned shortfall at one center for a category by matching item path substrings.
     */
    static int demand(ServerLevel level, BlockPos center, String category) {
        int total = 0;
        for (var entry : runtime(level).plan.needs.entrySet())
            if (entry.getKey().equals(center)) for (var need : entry.getValue().entrySet()) {
                String id = BuiltInRegistries.ITEM.getKey(need.getKey()).getPath();
                // Item paths are tested by substring, so with needs of 3 oak_planks and 2
                // cobblestone, "wood" gives 3 and "stone" gives 2, and any path containing "wood"
                // or "oak" also counts as wood.
                if (category.equals("wood") && (id.contains("plank") || id.endsWith("_log") || id.contains("wood")
                        || id.contains("oak") || id.contains("spruce") || id.contains("birch"))
                        || category.equals("iron") && id.contains("iron")
                        || category.equals("stone") && (id.contains("stone") || id.contains("brick")
                        || id.contains("cobble"))) total += need.getValue();
            }
        return total;
    }
    /**
     * Stores the first listed enemy as this scope's alarm for 100 ticks, replacing any older one.
     */
    static void alarm(BrainIntegration.Agent agent, ServerLevel level, long now) {
        if (agent.enemies.isEmpty()) return; var enemy = agent.enemies.getFirst();
        Runtime state = runtime(level);
        var previous = state.alarms.put(agent.memory.scope,
                new Alarm(enemy.getUUID(), enemy.blockPosition(), now + 100L));
        // Only a fresh alarm marks homes as damaged, so an ongoing fight does not re-mark them
        // every call.
        if (previous == null || previous.until < now) {
            // The village prefix is the scope text after its last "|" plus ":", which matches home
            // site keys that start with that village key.
            String prefix = agent.memory.scope.substring(agent.memory.scope.lastIndexOf('|') + 1) + ":";
            for (var site : VillageConstructionSystem.State.get(level).sites)
                if (site.complete() && site.reservePlot() && site.key().startsWith(prefix) && site.key().contains("house"))
                    state.damagedHomes.add(site.key());
        }
    }
    /**
     * Gives the alarm enemy only while the alarm is live, was raised within 48 blocks of this mob,
     * and the entity is still alive and hostile to it.
     */
    static LivingEntity sharedThreat(BrainIntegration.Agent agent, ServerLevel level, long now) {
        var alarm = runtime(level).alarms.get(agent.memory.scope);
        if (alarm == null || alarm.until < now
                || alarm.position.distSqr(agent.mob.blockPosition()) > 2304.0) return null;
        return !(level.getEntity(alarm.enemy) instanceof LivingEntity enemy) || !enemy.isAlive()
                || BrainIntegration.relation(agent.mob, enemy) != BrainCore.Relation.HOSTILE ? null : enemy;
    }
    /**
     * Searches the four horizontal neighbours of usable known homes and beds for a safe, roofed
     * spot more than 5 blocks from the current threat, tries the 8 nearest, and returns the first
     * one reachable.
     */
    static BlockPos shelter(BrainIntegration.Agent agent, ServerLevel level, long now) {
        return agent.memory.locations.stream().filter(location -> (location.kind == BrainCore.Kind.HOME
                        || location.kind == BrainCore.Kind.BED) && location.usable(now)
                        && !agent.memory.blocked(location.position, now)).map(location -> BlockPos.of(location.position))
                .filter(level::hasChunkAt).flatMap(pos -> Arrays.stream(Direction.values())
                        .filter(direction -> direction.getAxis().isHorizontal()).map(pos::relative))
                .filter(pos -> BrainIntegration.safe(level, pos) && roof(level, pos))
                .filter(pos -> agent.threat == null || pos.distSqr(agent.threat.blockPosition()) > 25.0)
                .sorted(Comparator.comparingDouble(pos -> pos.distSqr(agent.mob.blockPosition())))
                .limit(8).filter(pos -> { var path = agent.mob.getNavigation().createPath(pos, 0);
                    return path != null && path.canReach(); }).findFirst().orElse(null);
    }
    /**
     * Uses doors on known safe routes within 32 blocks of home, tries the 8 nearest safe side
     * positions, and claims only the first reachable one that can be claimed, since the stream
     * stops at findFirst.
     */
    static BlockPos defensePost(BrainIntegration.Agent agent, ServerLevel level, long now) {
        return agent.memory.locations.stream()
                .filter(location -> location.kind == BrainCore.Kind.SAFE_ROUTE && location.usable(now))
                .map(location -> BlockPos.of(location.position)).filter(level::hasChunkAt)
                .filter(pos -> level.getBlockState(pos).getBlock() instanceof DoorBlock)
                .filter(pos -> pos.distSqr(BlockPos.of(agent.memory.home)) < 1024.0)
                .flatMap(pos -> Arrays.stream(Direction.values())
                        .filter(direction -> direction.getAxis().isHorizontal()).map(pos::relative))
                .filter(pos -> BrainIntegration.safe(level, pos) && !agent.memory.blocked(pos.asLong(), now))
                .sorted(Comparator.comparingDouble(pos -> pos.distSqr(agent.mob.blockPosition())))
                .limit(8).filter(pos -> { var path = agent.mob.getNavigation().createPath(pos, 0);
                    return path != null && path.canReach(); })
                .filter(pos -> BrainIntegration.claim(agent, pos.asLong(), now))
                .findFirst().orElse(null);
    }
    /**
     * A floor counts as roofed if any block 2 to 5 above it is not air.
     */
    private static boolean roof(ServerLevel level, BlockPos floor) {
        for (int height = 2; height <= 5; height++) if (!level.getBlockState(floor.above(height)).isAir()) return true;
        return false;
    }
    /**
     * Tests a villager's home bed and, after three failures in a row, drops that home and records
     * the failure in agent memory.
     */
    static void checkHome(BrainIntegration.Agent agent, ServerLevel level, long now) {
        if (!(agent.mob instanceof Villager villager)) return;
        // Runs only during the first 20 ticks of each 200-tick window and never while sleeping or
        // in an emergency.
        if (now % 200L >= 20L || villager.isSleeping() || BrainIntegration.emergency(villager)) return;
        villager.getBrain().getMemory(MemoryModuleType.HOME)
                .filter(home -> home.dimension().equals(level.dimension())).ifPresent(home -> {
                    if (!level.hasChunkAt(home.pos())) return;
                    var state = level.getBlockState(home.pos()); boolean ok = state.getBlock() instanceof BedBlock;
                    if (ok) {
                        // The other bed half lies opposite the facing from the head part and along
                        // the facing from the foot part; it must be the same block with the other
                        // part and the same facing.
                        BlockPos headOrFoot = home.pos().relative(state.getValue(BedBlock.PART) == BedPart.HEAD
                                ? state.getValue(BedBlock.FACING).getOpposite() : state.getValue(BedBlock.FACING));
                        if (!level.hasChunkAt(headOrFoot)) return;
                        var other = level.getBlockState(headOrFoot); ok = other.is(state.getBlock())
                                && other.getValue(BedBlock.PART) != state.getValue(BedBlock.PART)
                                && other.getValue(BedBlock.FACING) == state.getValue(BedBlock.FACING);
                    }
                    // Reachability is only checked within 64 blocks; a farther home with an intact
                    // bed still counts as good.
                    if (ok && home.pos().distSqr(villager.blockPosition()) < 4096.0) {
                        var path = villager.getNavigation().createPath(home.pos(), 1);
                        ok = path != null && path.canReach();
                    }
                    Runtime state_runtime = runtime(level);
                    if (ok) state_runtime.badHomes.remove(villager.getUUID());
                    else if (state_runtime.badHomes.merge(villager.getUUID(), 1, Integer::sum) >= 3) {
                        // On the third failure the home point is released and forgotten, and the
                        // counter is reset for a new home.
                        villager.releasePoi(MemoryModuleType.HOME);
                        villager.getBrain().eraseMemory(MemoryModuleType.HOME);
                        state_runtime.badHomes.remove(villager.getUUID());
                        agent.memory.fail(home.pos().asLong(), now, "home_unreachable");
                    }
                });
    }
    /**
     * A state is remembered as structure only if it is solid building material: no block entity,
     * fluid, bed, door or crop, it has an item, and it has a sturdy top face or is a stair or
     * slab.
     */
    private static boolean structural(ServerLevel level, BlockPos pos, BlockState state) {
        return !state.isAir() && !state.hasBlockEntity() && state.getFluidState().isEmpty()
                && !(state.getBlock() instanceof BedBlock) && !(state.getBlock() instanceof DoorBlock)
                && !(state.getBlock() instanceof CropBlock) && state.getBlock().asItem() != Items.AIR
                && (state.isFaceSturdy(level, pos, Direction.UP)
                || state.getBlock() instanceof StairBlock || state.getBlock() instanceof SlabBlock);
    }
    /**
     * Scans 64 blocks of one completed home per call, learning its structural blocks and, while
     * the home is marked damaged, turning remembered blocks that are now air into one repair site.
     */
    private static void observeDamage(ServerLevel level, Runtime state, long now) {
        var construction = VillageConstructionSystem.State.get(level);
        var homes = construction.sites.stream().filter(site -> site.complete() && site.reservePlot()
                && site.key().contains("house")).toList();
        if (homes.isEmpty()) return;
        // floorMod keeps the cursor valid as the home list grows or shrinks.
        var site = homes.get(Math.floorMod(state.houseCursor, homes.size()));
        BoundingBox box = site.bounds();
        // A new home starts its scan from block index 0.
        if (!site.key().equals(state.scannedHome)) { state.scannedHome = site.key(); state.blockCursor = 0; }
        int xSize = box.getXSpan(), ySize = box.getYSpan(), zSize = box.getZSpan();
        // Homes larger than 32 blocks on any axis are skipped rather than scanned.
        if (xSize > 32 || ySize > 32 || zSize > 32) { state.houseCursor++; return; }
        // Damage marks for sites that are no longer completed homes are dropped.
        state.damagedHomes.removeIf(key -> homes.stream().noneMatch(home -> home.key().equals(key)));
        boolean damaged = state.damagedHomes.contains(site.key());
        List<VillageConstructionSystem.Step> repairs = new ArrayList<>();
        for (int i = 0; i < 64; i++) {
            int index = state.blockCursor++;
            // After the last block the scan moves on to the next home, and the damage mark is
            // cleared unless a retry was pending or an alarm for this village is still live.
            if (index >= xSize * ySize * zSize) { state.blockCursor = 0; state.houseCursor++;
                String villageKey = site.key().split(":", 2)[0];
                if (!state.retryHomes.remove(site.key()) && state.alarms.entrySet().stream()
                        .noneMatch(alarm -> alarm.getKey().endsWith("|" + villageKey)
                                && alarm.getValue().until >= now)) state.damagedHomes.remove(site.key()); break; }
            // x varies fastest, then y, then z; in a 5 by 4 footprint index 23 is x 3, y 0, z 1
            // from the box minimum.
            BlockPos pos = new BlockPos(box.minX() + index % xSize,
                    box.minY() + index / xSize % ySize, box.minZ() + index / (xSize * ySize));
            if (!level.hasChunkAt(pos)) continue;
            var current = level.getBlockState(pos); var expected = state.structure.get(pos);
            // Positions a player changed or that some unfinished site already builds are not
            // repaired.
            if (damaged && expected != null && current.isAir() && !state.playerChanges.containsKey(pos) && !reserved(level, pos))
                repairs.add(new VillageConstructionSystem.Step(pos, expected, new CompoundTag()));
            // While damaged, a remembered state survives a non-structural reading so later passes
            // can still repair it; otherwise it is forgotten.
            if (structural(level, pos, current)) state.structure.put(pos, current);
            else if (!damaged || state.playerChanges.containsKey(pos)) state.structure.remove(pos);
        }
        // The whole memory is cleared once it exceeds 32768 positions.
        if (state.structure.size() > 32768) state.structure.clear();
        if (repairs.isEmpty()) return;
        var construction_state = VillageConstructionSystem.State.get(level);
        // At most two unfinished repair sites per center; beyond that the home is kept marked so a
        // later pass retries.
        long attempts = construction_state.sites.stream().filter(existing -> !existing.complete()
                && existing.key().contains(":intelligence_repair:") && existing.center().equals(site.center())).count();
        if (attempts >= 2L) { state.retryHomes.add(site.key()); state.damagedHomes.add(site.key()); return; }
        state.repairSteps.addAll(repairs);
        BlockPos initialTarget = repairs.getFirst().pos();
        // The repair site goes to the front of the site list with a random suffix in its key and
        // the removed blocks as its steps, starting at cursor 0.
        construction_state.sites.add(0, new VillageConstructionSystem.Site(site.key() + ":intelligence_repair:"
                + UUID.randomUUID(), site.center(), initialTarget, box, List.copyOf(repairs), 0, false, false));
        construction_state.setDirty();
    }
    /**
     * True when any unfinished site has a step at this exact position.
     */
    private static boolean reserved(ServerLevel level, BlockPos pos) {
        return VillageConstructionSystem.State.get(level).sites.stream().filter(site -> !site.complete())
                .anyMatch(site -> site.steps().stream().anyMatch(step -> step.pos().equals(pos)));
    }
    /**
     * Picks the first prioritized site of the villager's faction whose center is within 64 blocks
     * and sends its plan reason, "idle" when there is none.
     */
    private static void explain(ServerLevel level, Villager villager, ServerPlayer player) {
        var brain = BrainIntegration.attach(villager); if (brain == null) return;
        VillageConstructionSystem.Site site = sites(level).stream().filter(candidate
                -> VillageFaction.matches(level, candidate.center(), villager)
                && candidate.center().distSqr(villager.blockPosition()) < 4096.0).findFirst().orElse(null);
        String reason = site == null ? "idle" : runtime(level).plan.reasons.getOrDefault(site.key(), "ready");
        // A current task carrying any reason overrides the plan reason with "access".
        if (brain.memory.current != null && !brain.memory.current.reason.isEmpty()) reason = "access";
        player.sendSystemMessage(Component.translatable("message.invillagers.intelligence." + reason), false);
        // Lists up to three needed items in the order they were first recorded for that center.
        if (site != null) runtime(level).plan.needs.getOrDefault(site.center(), Map.of()).entrySet().stream()
                .limit(3).forEach(need -> player.sendSystemMessage(Component.translatable(
                        "message.invillagers.intelligence.need", need.getValue(), new ItemStack(need.getKey()).getHoverName()), false));
    }
    /**
     * Snapshot produced by plan and read until the next replan; steps are keyed by identity, so
     * only the exact Step objects held by the sites match.
     */
    private static final class Plan {
        final Map<VillageConstructionSystem.Step, Boolean> allowed = new IdentityHashMap<>();
        final Set<VillageConstructionSystem.Step> guarded = Collections.newSetFromMap(new IdentityHashMap<>());
        final Map<String, String> reasons = new HashMap<>();
        /**
         * Needed item counts per village center; LinkedHashMap keeps the order in which shortfalls
         * were found.
         */
        final Map<BlockPos, Map<Item, Integer>> needs = new HashMap<>();
        final Map<BlockPos, Integer> crewLimits = new HashMap<>();
    }
}
