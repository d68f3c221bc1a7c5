/*
 * Coordinates village building and emergencies for each world. Every 40 ticks tick rebuilds a
 * Plan: it walks unfinished sites in priority order, uses copied storage inventories to simulate
 * which upcoming steps can get their materials, and records per-center demand and a builder crew
 * limit. allow, choose and workers read that plan, along with short crew reservations and blocked
 * steps, to decide which villager may claim which step. Alarms are shared by memory scope. A slow
 * scan of completed houses remembers structural blocks and queues a repair site when a remembered
 * block disappears from a house flagged as damaged.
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

/**
 * Shares emergency and construction reservations across villagers and creates coherent material
 * and demand plans before construction steps are claimed.
 */
public final class VillageIntelligence {
  /**
   * Static holder only; every member works on the per-world Runtime.
   */
  private VillageIntelligence() {}

  /**
   * One shared enemy sighting: the enemy's id, where it was seen, and the tick after which the
   * sighting is ignored.
   */
  private record Alarm(UUID enemy, class_2338 position, long until) {}

  /**
   * Snapshot rebuilt by plan(). Steps in guarded that have no verdict in allowed are refused by
   * allow. Steps found in neither are allowed by default.
   */
  private static final class Plan {
    /**
     * Identity-keyed, so only the exact Step instances taken from a site's list match, never an
     * equal copy.
     */
    final Map<VillageConstructionSystem.Step, Boolean> allowed = new IdentityHashMap<>();
    final Set<VillageConstructionSystem.Step> guarded =
        Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Site key to the reason for its first evaluated step ("ready", "access", "unloaded",
     * "occupied" or "materials"). explain appends this to a translation key.
     */
    final Map<String, String> reasons = new HashMap<>();
    /**
     * Village center to item to count of failed steps. LinkedHashMap keeps first-failure order,
     * which explain relies on when it shows the first three.
     */
    final Map<class_2338, Map<class_1792, Integer>> needs = new HashMap<>();
    /**
     * Per village center; crewLimit falls back to 1 when a center has no entry.
     */
    final Map<class_2338, Integer> crewLimits = new HashMap<>();
  }

  /**
   * All mutable state for one world. It lives only in memory and starts empty again after clear().
   */
  private static final class Runtime {
    Plan plan = new Plan();
    /**
     * Tick at which the plan is next rebuilt. It stays 0 until the first rebuild, and allow uses
     * that to seed repairSteps itself.
     */
    long nextPlan;
    /**
     * Keyed by agent memory scope, so every agent sharing a scope sees the same alarm.
     */
    final Map<String, Alarm> alarms = new HashMap<>();
    /**
     * Keys of completed house sites that are scanned in damage mode, where vanished remembered
     * blocks become repair steps.
     */
    final Set<String> damagedHomes = new HashSet<>();
    /**
     * Houses whose repair was deferred because two repairs were already active. Membership keeps
     * the house flagged through one more full scan.
     */
    final Set<String> retryHomes = new HashSet<>();
    /**
     * Last known structural block state by position, filled by observeDamage and capped at 32,768
     * entries.
     */
    final Map<class_2338, class_2680> structure = new HashMap<>();
    /**
     * Positions broken by players, mapped to the tick until which they are excluded from repair.
     */
    final Map<class_2338, Long> playerChanges = new HashMap<>();
    /**
     * Per-player cooldown tick for the explanation message.
     */
    final Map<UUID, Long> nextMessage = new HashMap<>();
    /**
     * Consecutive failed checkHome results per villager; reset on any valid check.
     */
    final Map<UUID, Integer> badHomes = new HashMap<>();
    /**
     * Steps whose access failed, mapped to the tick until which allow refuses them.
     */
    final Map<VillageConstructionSystem.Step, Long> blockedSteps = new IdentityHashMap<>();
    /**
     * Steps belonging to repair sites. allow refuses these while their position is unloaded or
     * holds some other non-air block.
     */
    final Set<VillageConstructionSystem.Step> repairSteps =
        Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Site key to worker id to the tick at which that worker's reservation lapses.
     */
    final Map<String, Map<UUID, Long>> crews = new HashMap<>();
    /**
     * houseCursor picks the scanned house modulo the current house count. blockCursor is a linear
     * index inside that house's bounds.
     */
    int houseCursor;
    int blockCursor;
    /**
     * Tracks which house blockCursor belongs to, so the cursor restarts at 0 when the selected
     * house changes.
     */
    String scannedHome = "";
  }

  /**
   * Weak keys let a world's Runtime go away once the world itself is no longer referenced.
   */
  private static final Map<class_3218, Runtime> WORLDS = new WeakHashMap<>();

  private static Runtime runtime(class_3218 world) {
    return WORLDS.computeIfAbsent(world, ignored -> new Runtime());
  }

  /**
   * Drops every runtime; the next access creates a fresh one with nextPlan 0, so allow seeds
   * repair steps again.
   */
  public static void clear() {
    WORLDS.clear();
  }

  /**
   * Hooks two Fabric events. A UseEntityCallback lets a player ask a villager why building is
   * stalled. A PlayerBlockBreakEvents AFTER listener records player edits so the damage scan and
   * repair sites leave them alone.
   */
  public static void initialize() throws Exception {
    IntelligenceEvents.register(
        "net.fabricmc.fabric.api.event.player.UseEntityCallback",
        "EVENT",
        "net.fabricmc.fabric.api.event.player.UseEntityCallback",
        arguments -> {
          // UseEntityCallback passes player, world, hand, entity and hit result, so index 3 is the
          // clicked entity. Only a villager that Reputation0314 does not refuse gets an
          // explanation.
          if (arguments[0] instanceof class_3222 player
              && arguments[1] instanceof class_3218 world
              && arguments[3] instanceof class_1646 villager
              && player.method_5715()
              && player.method_6047().method_7960()
              && !Reputation0314.refuses(villager, player)) {
            Runtime runtime = runtime(world);
            long now = world.method_8510();
            // A missing entry means tick 0, so a player's first request is always answered. Later
            // requests wait 40 ticks.
            if (now
                >= runtime.nextMessage.getOrDefault(player.method_5667(), 0L)) {
              runtime.nextMessage.put(player.method_5667(), now + 40L);
              explain(world, villager, player);
            }
          }
          // The same result is returned on every path, whether or not a message was sent.
          return class_1269.field_5811;
        });
    War0310.event(
        "net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents",
        "AFTER",
        "After",
        arguments -> {
          // PlayerBlockBreakEvents AFTER passes world, player, position, state and block entity,
          // so index 2 is the broken position.
          if (arguments[0] instanceof class_3218 world
              && arguments[2] instanceof class_2338 position) {
            Runtime runtime = runtime(world);
            // The position is exempt for 20*60 = 1200 ticks. Its remembered structure is dropped,
            // so the scan will not rebuild it from old memory.
            runtime.playerChanges.put(position.method_10062(), world.method_8510() + 20L * 60L);
            runtime.structure.remove(position);
            VillageConstructionSystem.State state =
                VillageConstructionSystem.State.get(world);
            // Only steps from the cursor onward are checked, so a repair site is dropped only if
            // it still had to place a block at the broken position. method_80 runs only when
            // something was removed.
            if (state.sites.removeIf(
                site ->
                    !site.complete()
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
   * The plan rebuilds every 40 ticks and housekeeping runs on ticks divisible by 20. At now = 40
   * both run, and plan uses the updated nextPlan. The boundaries differ: an alarm whose until
   * equals now survives the sweep, but a blocked step or crew reservation ending at now is
   * dropped.
   */
  static void tick(class_3218 world, long now) {
    Runtime runtime = runtime(world);
    if (now >= runtime.nextPlan) {
      runtime.nextPlan = now + 40L;
      runtime.plan = plan(world);
    }
    if (now % 20L == 0L) {
      runtime.alarms.values().removeIf(alarm -> alarm.until < now);
      runtime.playerChanges.values().removeIf(until -> until < now);
      // Cooldowns are kept for 1200 ticks past expiry before being pruned.
      runtime.nextMessage.values().removeIf(until -> until + 20L * 60L < now);
      runtime.blockedSteps.values().removeIf(until -> until <= now);
      runtime.crews.values().forEach(row -> row.values().removeIf(until -> until <= now));
      // Rows emptied by the previous line are removed so the crews map does not keep keys for
      // finished reservations.
      runtime.crews.values().removeIf(Map::isEmpty);
      observeDamage(world, runtime, now);
    }
  }

  /**
   * True only when a village record has exactly this center and its economy stocks hold less food
   * than max(8, population). With population 5 the threshold is 8, so food 7 counts as hungry.
   * With population 20, food 15 does. A missing record or missing stocks gives false.
   */
  static boolean hungry(class_3218 world, class_2338 center) {
    Optional<VillagePersistentState.VillageRecord> record =
        VillagePersistentState.get(world).villages().stream()
            .filter(entry -> entry.center().equals(center))
            .findFirst();
    return record.isPresent()
        && VillageEconomyState.get(world)
            .find(record.get().villageId())
            .map(stocks -> stocks.food() < Math.max(8, record.get().population()))
            .orElse(false);
  }

  /**
   * Classifies a site by substrings of its key and lets VillageDecisionRules rank it. Lower values
   * come first in sites() and choose(). hungry is only evaluated for food sites, because of the &&
   * short circuit.
   */
  static int priority(class_3218 world, VillageConstructionSystem.Site site) {
    String key = site.key();
    boolean bed = key.contains(":extra_bed:");
    boolean home = key.endsWith("village_house") || key.endsWith("invillager_house");
    boolean food = key.contains("farm") || key.contains("food");
    return VillageDecisionRules.priority(
        key.contains(":intelligence_repair:"), bed, home, food, food && hungry(world, site.center()));
  }

  /**
   * Unfinished sites that still have a step at their cursor, in ascending priority. The sort is
   * stable, so equal priorities keep their order in the state's list. priority is recomputed per
   * comparison, hungry lookups included.
   */
  private static List<VillageConstructionSystem.Site> sites(class_3218 world) {
    return VillageConstructionSystem.State.get(world).sites.stream()
        .filter(site -> !site.complete() && site.cursor() < site.steps().size())
        .sorted(Comparator.comparingInt(site -> priority(world, site)))
        .toList();
  }

  /**
   * Builds a fresh Plan. budget caps the total steps evaluated across all sites at 64. copies maps
   * each real inventory to one simulated copy shared by every site in this pass, so materials
   * taken by a higher-priority site are gone for later ones.
   */
  private static Plan plan(class_3218 world) {
    Plan plan = new Plan();
    Map<class_1263, class_1277> copies = new IdentityHashMap<>();
    int budget = 64;
    List<VillageConstructionSystem.Site> orderedSites = sites(world);
    // Repair steps are rebuilt from scratch each pass, and crew rows for sites no longer listed
    // are dropped.
    runtime(world).repairSteps.clear();
    Set<String> sitesInPlan = new HashSet<>();
    for (VillageConstructionSystem.Site planned : orderedSites) {
      sitesInPlan.add(planned.key());
    }
    runtime(world).crews.keySet().retainAll(sitesInPlan);
    for (VillageConstructionSystem.Site repair : orderedSites) {
      if (repair.key().contains(":intelligence_repair:")) {
        runtime(world).repairSteps.addAll(repair.steps());
      }
    }
    for (VillageConstructionSystem.Site site : orderedSites) {
      // After the budget runs out, non-contract sites are only guarded: their steps get no
      // verdict, so allow refuses them until a later rebuild reaches them.
      if (budget <= 0) { if (!site.key().contains(":contract:")) plan.guarded.addAll(site.steps()); continue; }
      // An unloaded site is neither guarded nor judged, so allow lets its steps through by
      // default.
      if (!world.method_22340(site.origin())) {
        plan.reasons.put(site.key(), "unloaded");
        continue;
      }
      // Contract sites are skipped before guarding, so their steps are always allowed by the plan.
      if (site.key().contains(":contract:")) continue;
      plan.guarded.addAll(site.steps());
      // Storage nodes near the site are passed through Migration0315.materials together with the
      // current step. The result feeds both the real-inventory checks and the simulation.
      List<FortifiedVillageLogisticsSystem.StorageNode> nodes =
          Migration0315.materials(
              world,
              FortifiedVillageLogisticsSystem.findStorageNodes(world, site.center(), site.origin()),
              site.steps().get(site.cursor()));
      List<FortifiedVillageLogisticsSystem.StorageNode> simulated = new ArrayList<>();
      // Keeps each inventory at most once in simulated, even when several nodes share it.
      Set<class_1263> inventories = Collections.newSetFromMap(new IdentityHashMap<>());
      for (FortifiedVillageLogisticsSystem.StorageNode node : nodes) {
        if (!inventories.add(node.inventory())) continue;
        class_1277 copy =
            copies.computeIfAbsent(
                node.inventory(),
                source -> {
                  // A class_1277 of the same size gets each slot's stack through method_7972.
                  // simulated holds only these copies, so the consume call below never gets
                  // node.inventory() itself.
                  class_1277 result = new class_1277(source.method_5439());
                  for (int slot = 0; slot < source.method_5439(); slot++) {
                    result.method_5447(slot, source.method_5438(slot).method_7972());
                  }
                  return result;
                });
        simulated.add(
            new FortifiedVillageLogisticsSystem.StorageNode(node.pos(), copy, node.category()));
      }
      boolean first = true;
      // At most 16 steps per site, starting at the cursor, and each costs one unit of budget.
      // Three sites with 16 ready steps each use 48, a fourth gets the last 16, and any later
      // non-contract site is only guarded.
      for (int index = site.cursor();
          index < Math.min(site.steps().size(), site.cursor() + 16) && budget > 0;
          index++, budget--) {
        VillageConstructionSystem.Step step = site.steps().get(index);
        String reason = "ready";
        boolean allowed = false;
        if (site.key().contains(":intelligence_repair:")) {
          runtime(world).repairSteps.add(step);
        }
        // Checks run in order: a recent access failure, an unloaded position, ExtraBedHousing,
        // then materials. The materials branch runs only when the block differs from the target
        // and the target fails method_26215. Any other step is allowed without spending anything.
        if (runtime(world).blockedSteps.getOrDefault(step, 0L) > world.method_8510()) {
          reason = "access";
        } else if (!world.method_22340(step.pos())) reason = "unloaded";
        else if (!ExtraBedHousing.allowStep(world, site, step)) reason = "occupied";
        else if (!world.method_8320(step.pos()).equals(step.state())
            && !step.state().method_26215()) {
          // When Terrain0312 says the spot cannot be worked although the real nodes could supply
          // the block, the step is reported as occupied rather than short of materials.
          if (!Terrain0312.canWork(world, nodes, step)
              && VillageConstructionMaterials.canConsume(world, nodes, step.state())) {
            reason = "occupied";
          } else {
          // Consumption hits the simulated copies, so each success lowers what later steps and
          // sites can use.
          allowed = VillageConstructionMaterials.consume(world, simulated, step.state());
          if (!allowed) {
            reason = "materials";
            // The needed item comes from the target block. Nothing is recorded when it equals
            // class_1802.field_8162.
            class_1792 needed = step.state().method_26204().method_8389();
            if (needed
                != class_1802.field_8162) {
              // The loop breaks on the first refusal, so each site adds at most one count to needs
              // per rebuild.
              plan.needs
                  .computeIfAbsent(site.center(), ignored -> new LinkedHashMap<>())
                  .merge(needed, 1, Integer::sum);
            }
          }
          }
        } else allowed = true;
        plan.allowed.put(step, allowed);
        // Only the first evaluated step sets the site's reason, and that step is the one at the
        // cursor.
        if (first) {
          plan.reasons.put(site.key(), reason);
          first = false;
        }
        // Steps after a refusal stay guarded without a verdict, which keeps builders from skipping
        // ahead.
        if (!allowed) break;
      }
    }
    // computeIfAbsent means each center's limit is computed once, from the first site with that
    // center. It counts loaded builders of that faction that pass method_5805 and fail
    // method_6109, and the sites at that center whose cursor step got a true verdict.
    List<class_1646> villagers = BrainIntegration.loadedVillagers(world);
    for (VillageConstructionSystem.Site site : orderedSites) {
      plan.crewLimits.computeIfAbsent(site.center(), center -> {
        int availableBuilders = (int) villagers.stream().filter(entity -> entity.method_5805() && !entity.method_6109() && ProfessionRoutineSystem.isBuilder(entity) && VillageFaction.matches(world, center, entity)).count();
        int readySteps = (int) orderedSites.stream().filter(candidate -> candidate.center().equals(center) && plan.allowed.getOrDefault(candidate.steps().get(candidate.cursor()), false)).count();
        return VillageDecisionRules.crewLimit(availableBuilders, readySteps);
      });
    }
    return plan;
  }

  /**
   * Arguments of other types yield true, so callers outside this system are never blocked. Blocked
   * steps are refused first. Repair steps on unloaded positions, or on positions holding a
   * different non-air block, come next. After that the plan decides, defaulting to allowed unless
   * the step is guarded.
   */
  public static boolean allow(Object worldObject, Object stepObject) {
    if (!(worldObject instanceof class_3218 world)
        || !(stepObject instanceof VillageConstructionSystem.Step step)) return true;
    Runtime runtime = runtime(world);
    // Before the first rebuild no plan exists, so repair steps are seeded straight from the
    // construction state. Without this, repairs could be claimed onto occupied positions.
    if (runtime.nextPlan == 0L) {
      for (VillageConstructionSystem.Site repair : VillageConstructionSystem.State.get(world).sites) {
        if (!repair.complete() && repair.key().contains(":intelligence_repair:")) {
          runtime.repairSteps.addAll(repair.steps());
        }
      }
    }
    if (runtime.blockedSteps.getOrDefault(step, 0L) > world.method_8510()) return false;
    if (runtime.repairSteps.contains(step)
        && (!world.method_22340(step.pos())
            || (!world.method_8320(step.pos()).method_26215()
                && !world.method_8320(step.pos()).equals(step.state())))) return false;
    return runtime.plan.allowed.getOrDefault(step, !runtime.plan.guarded.contains(step));
  }

  /**
   * Blocks the current step for 200 ticks. The "access" reason lasts only until the next rebuild
   * overwrites it.
   */
  static void failedAccess(
      class_3218 world, VillageConstructionSystem.Site site, long now) {
    if (site.cursor() < site.steps().size()) {
      runtime(world).blockedSteps.put(site.steps().get(site.cursor()), now + 200L);
    }
    runtime(world).plan.reasons.put(site.key(), "access");
  }

  /**
   * Candidate sites must have an origin within 64 blocks (squared distance under 4096), match the
   * villager's faction, pass allow, not be blocked in the agent's memory, and have crew room.
   * Whichever site is returned is reserved for this villager.
   */
  static VillageConstructionSystem.Site choose(
      BrainIntegration.Agent agent, class_3218 world, long now) {
    List<VillageConstructionSystem.Site> available =
        sites(world).stream()
            .filter(site ->
                site.origin()
                    .method_10262(
                        agent.mob.method_24515())
                       < 64.0 * 64.0)
            .filter(site -> VillageFaction.matches(world, site.center(), (class_1646) agent.mob))
            .filter(site -> allow(world, site.steps().get(site.cursor())))
            .filter(
                site ->
                    !agent.memory.blocked(
                        site
                            .steps()
                            .get(site.cursor())
                            .pos()
                            .method_10063(),
                        now))
            .filter(site -> room(world, site, agent.mob.method_5667(), now))
            .toList();
    if (available.isEmpty()) return null;
    BrainCore.Task current = agent.memory.current;
    // A current construction task stays on its site while its target still equals that site's
    // cursor position and keepTask agrees. The last argument says whether a more urgent site
    // exists.
    if (current != null && !current.terminal() && current.origin.equals("construction")) {
      for (VillageConstructionSystem.Site site : available) {
        if (site.steps().get(site.cursor()).pos().method_10063() == current.target
            && VillageDecisionRules.keepTask(
                now,
                current.lastProgressAt,
                true,
                priority(world, available.getFirst())
                    < priority(world, site))) {
          assign(world, site, agent.mob.method_5667(), now);
          return site;
        }
      }
    }
    // Otherwise the lowest priority value wins, with ties going to the nearest origin.
    VillageConstructionSystem.Site chosen =
        available.stream()
            .min(
                Comparator.comparingInt(
                        (VillageConstructionSystem.Site site) ->
                            priority(world, site))
                    .thenComparingDouble(
                        site ->
                            site
                                .origin()
                                .method_10262(
                                    agent.mob
                                        .method_24515())))
            .orElse(null);
    if (chosen != null) {
      assign(world, chosen, agent.mob.method_5667(), now);
    }
    return chosen;
  }

  private static int crewLimit(class_3218 world, VillageConstructionSystem.Site site) {
    return runtime(world).plan.crewLimits.getOrDefault(site.center(), 1);
  }

  /**
   * True when the worker already holds a live reservation here, or when fewer live reservations
   * exist than the limit. With a limit of 2 and two other live workers, a newcomer gets false.
   */
  private static boolean room(
      class_3218 world, VillageConstructionSystem.Site site, UUID worker, long now) {
    Map<UUID, Long> crew = runtime(world).crews.getOrDefault(site.key(), Map.of());
    return crew.getOrDefault(worker, 0L) > now
        || crew.values().stream().filter(until -> until > now).count()
            < crewLimit(world, site);
  }

  /**
   * Removing the worker from every other row keeps at most one reservation per worker. Each call
   * renews it for 100 ticks.
   */
  private static void assign(class_3218 world, VillageConstructionSystem.Site site, UUID worker, long now) {
    Runtime runtime = runtime(world);
    runtime.crews.forEach((key, row) -> { if (!key.equals(site.key())) row.remove(worker); });
    runtime.crews.computeIfAbsent(site.key(), ignored -> new HashMap<>()).put(worker, now + 100L);
  }

  /**
   * Filters a caller's candidate list down to villagers allowed to work the site. Non-Site
   * objects, contract sites, empty lists, and lists whose first element is not a class_1646 in a
   * class_3218 are returned unchanged.
   */
  public static List<?> workers(List<?> entities, Object siteObject) {
    if (!(siteObject instanceof VillageConstructionSystem.Site site)
        || site.key().contains(":contract:")
        || entities.isEmpty()) return entities;
    if (!(entities.getFirst() instanceof class_1646 sample)
        || !(sample.method_37908() instanceof class_3218 world)) return entities;
    Runtime runtime = runtime(world);
    long now = world.method_8510();
    // With no step left, or a refused step, the crew is disbanded and nobody is returned.
    if (site.cursor() >= site.steps().size()
        || !allow(world, site.steps().get(site.cursor()))) {
      runtime.crews.remove(site.key());
      return List.of();
    }
    List<class_1646> assigned = new ArrayList<>();
    int limit = crewLimit(world, site);
    for (Object candidate : entities) {
      if (!(candidate instanceof class_1646 worker)) continue;
      BrainIntegration.Agent agent = BrainIntegration.attach(worker);
      // Villagers facing an emergency or a shared threat lose every reservation and are skipped.
      if (BrainIntegration.emergency(worker)
          || (agent != null && sharedThreat(agent, world, now) != null)) {
        runtime.crews.values().forEach(row -> row.remove(worker.method_5667()));
        continue;
      }
      // A worker holding a live reservation on another site is skipped and keeps that reservation.
      boolean occupied =
          runtime.crews.entrySet().stream()
              .anyMatch(
                  entry ->
                      !entry.getKey().equals(site.key())
                          && entry.getValue().getOrDefault(worker.method_5667(), 0L) > now);
      if (occupied || !room(world, site, worker.method_5667(), now)) continue;
      assign(world, site, worker.method_5667(), now);
      assigned.add(worker);
      // Stops once the plan's crew limit for this site's center is reached.
      if (assigned.size() >= limit) break;
    }
    return assigned;
  }

  /**
   * Sums the plan's needs for this center whose item name, taken from
   * method_10221(...).method_12832(), matches the kind. With needs {oak_planks: 2, cobblestone:
   * 1}, "wood" gives 2 and "stone" gives 1. An item matching several substrings still counts once,
   * and any other kind gives 0.
   */
  static int demand(class_3218 world, class_2338 center, String kind) {
    int total = 0;
    for (Map.Entry<class_2338, Map<class_1792, Integer>> entry :
            runtime(world).plan.needs.entrySet()) {
      if (!entry.getKey().equals(center)) continue;
      for (Map.Entry<class_1792, Integer> need : entry.getValue().entrySet()) {
        String key =
            class_7923.field_41178.method_10221(need.getKey()).method_12832();
        boolean matches =
            kind.equals("wood")
                && (key.contains("plank")
                    || key.endsWith("_log")
                    || key.contains("wood")
                    || key.contains("oak")
                    || key.contains("spruce")
                    || key.contains("birch"))
                || kind.equals("iron") && key.contains("iron")
                || kind.equals("stone")
                    && (key.contains("stone")
                        || key.contains("brick")
                        || key.contains("cobble"));
        if (matches) total += need.getValue();
      }
    }
    return total;
  }

  /**
   * The first enemy becomes the scope's alarm for 100 ticks, and each call refreshes it. A new or
   * expired alarm flags every completed reserve-plot house of the settlement as damaged.
   */
  static void alarm(BrainIntegration.Agent agent, class_3218 world, long now) {
    if (agent.enemies.isEmpty()) return;
    class_1309 enemy = agent.enemies.getFirst();
    Runtime runtime = runtime(world);
    Alarm previous =
        runtime.alarms.put(
            agent.memory.scope,
            new Alarm(
                enemy.method_5667(),
                enemy.method_24515(),
                now + 100L));
    if (previous == null || previous.until < now) {
      // The settlement is the text after the last '|' in the scope, so scope "a|v1" gives prefix
      // "v1:". A scope without '|' uses the whole scope.
      String settlement = agent.memory.scope.substring(agent.memory.scope.lastIndexOf('|') + 1) + ":";
      for (VillageConstructionSystem.Site site : VillageConstructionSystem.State.get(world).sites) {
        if (site.complete() && site.reservePlot() && site.key().startsWith(settlement) && site.key().contains("house")) runtime.damagedHomes.add(site.key());
      }
    }
  }

  /**
   * Null when there is no alarm, when it has expired, or when the sighting is more than 48 blocks
   * from this villager (squared distance over 2304).
   */
  static class_1309 sharedThreat(
      BrainIntegration.Agent agent, class_3218 world, long now) {
    Alarm alarm = runtime(world).alarms.get(agent.memory.scope);
    if (alarm == null
        || alarm.until < now
        || alarm.position.method_10262(agent.mob.method_24515()) > 48.0 * 48.0) {
      return null;
    }
    // The alarmed enemy must still exist, be alive and be hostile to this villager.
    return world.method_66347(alarm.enemy) instanceof class_1309 enemy
            && enemy.method_5805()
            && BrainIntegration.relation(agent.mob, enemy)
                == BrainCore.Relation.HOSTILE
        ? enemy
        : null;
  }

  /**
   * Candidate cells neighbour remembered HOME or BED locations, in directions whose axis passes
   * method_10179. A cell must be safe, have a roof, and lie more than 5 blocks from any threat.
   * Only the 8 nearest get a path computed, and the first reachable one wins.
   */
  static class_2338 shelter(
      BrainIntegration.Agent agent, class_3218 world, long now) {
    return agent.memory.locations.stream()
        .filter(
            location ->
                (location.kind == BrainCore.Kind.HOME
                        || location.kind
                            == BrainCore.Kind.BED)
                    && location.usable(now)
                    && !agent.memory.blocked(location.position, now))
        .map(location -> class_2338.method_10092(location.position))
        .filter(world::method_22340)
        .flatMap(
            base ->
                Arrays.stream(class_2350.values())
                    .filter(direction -> direction.method_10166().method_10179())
                    .map(base::method_10093))
        .filter(position -> BrainIntegration.safe(world, position) && roof(world, position))
        .filter(
            position ->
                agent.threat == null
                    || position.method_10262(agent.threat.method_24515()) > 25.0)
        .sorted(
            Comparator.comparingDouble(
                position -> position.method_10262(agent.mob.method_24515())))
        .limit(8L)
        .filter(position -> {
          class_11 path = agent.mob.method_5942().method_6348(position, 0);
          return path != null && path.method_21655();
        })
        .findFirst()
        .orElse(null);
  }

  /**
   * Like shelter, but it starts from usable SAFE_ROUTE locations whose block is a class_2323
   * within 32 blocks of home. The stream is lazy, so claim runs on candidates in order and stops
   * at the first one it accepts.
   */
  static class_2338 defensePost(
      BrainIntegration.Agent agent, class_3218 world, long now) {
    return agent.memory.locations.stream()
        .filter(
            location ->
                location.kind == BrainCore.Kind.SAFE_ROUTE
                    && location.usable(now))
        .map(location -> class_2338.method_10092(location.position))
        .filter(world::method_22340)
        .filter(
            position ->
                world.method_8320(position).method_26204()
                    instanceof class_2323)
        .filter(
            position ->
                position.method_10262(
                        class_2338.method_10092(agent.memory.home))
                    < 32.0 * 32.0)
        .flatMap(
            base ->
                Arrays.stream(class_2350.values())
                    .filter(direction -> direction.method_10166().method_10179())
                    .map(base::method_10093))
        .filter(
            position ->
                BrainIntegration.safe(world, position)
                    && !agent.memory.blocked(
                        position.method_10063(), now))
        .sorted(
            Comparator.comparingDouble(
                position -> position.method_10262(agent.mob.method_24515())))
        .limit(8L)
        .filter(position -> {
          class_11 path = agent.mob.method_5942().method_6348(position, 0);
          return path != null && path.method_21655();
        })
        .filter(
            position ->
                BrainIntegration.claim(
                    agent, position.method_10063(), now))
        .findFirst()
        .orElse(null);
  }

  /**
   * Any block above that fails method_26215, two to five blocks up, counts as a roof. For y = 64
   * the checked heights are 66 to 69.
   */
  private static boolean roof(class_3218 world, class_2338 position) {
    for (int step = 2; step <= 5; step++) {
      if (!world.method_8320(position.method_10086(step)).method_26215()) {
        return true;
      }
    }
    return false;
  }

  /**
   * Runs only in the first 20 ticks of each 200-tick window, and not while method_6113 holds or
   * during an emergency. Three consecutive failures erase the remembered home and record it in the
   * agent's memory as unreachable.
   */
  static void checkHome(
      BrainIntegration.Agent agent, class_3218 world, long now) {
    if (!(agent.mob instanceof class_1646 villager)
        || now % 200L >= 20L
        || villager.method_6113()
        || BrainIntegration.emergency(villager)) {
      return;
    }
    villager
        .method_18868()
        .method_18904(class_4140.field_18438)
        .filter(
            global ->
                global.comp_2207()
                    .equals(world.method_27983()))
        .ifPresent(
            global -> {
          // An unloaded home is neither counted as a failure nor cleared.
          if (!world.method_22340(global.comp_2208())) return;
          class_2680 first = world.method_8320(global.comp_2208());
          boolean valid =
              first.method_26204() instanceof class_2244;
          if (valid) {
            // The partner half lies along the bed's facing, reversed when the part equals
            // class_2742.field_12560. A valid pair has the same block, opposite parts and the same
            // facing.
            class_2338 foot =
                global.comp_2208()
                    .method_10093(
                        first.method_11654(class_2244.field_9967)
                                == class_2742.field_12560
                            ? ((class_2350)
                                    first.method_11654(
                                        class_2244.field_11177))
                                .method_10153()
                            : ((class_2350)
                                    first.method_11654(
                                        class_2244.field_11177)));
            if (!world.method_22340(foot)) return;
            class_2680 second = world.method_8320(foot);
            valid =
                second.method_27852(first.method_26204())
                    && second.method_11654(class_2244.field_9967)
                        != first.method_11654(class_2244.field_9967)
                    && second.method_11654(class_2244.field_11177)
                        == first.method_11654(class_2244.field_11177);
          }
          // Only homes within 64 blocks get a path check. Farther beds count as valid if the pair
          // is intact.
          if (valid
              && global.comp_2208()
                      .method_10262(villager.method_24515())
                  < 64.0 * 64.0) {
            class_11 path =
                villager.method_5942().method_6348(
                    global.comp_2208(), 1);
            valid = path != null && path.method_21655();
          }
          Runtime runtime = runtime(world);
          if (valid) {
            runtime.badHomes.remove(villager.method_5667());
            return;
          }
          int failures =
              runtime.badHomes.merge(villager.method_5667(), 1, Integer::sum);
          if (failures >= 3) {
            villager
                .method_19176(class_4140.field_18438);
            villager
                .method_18868()
                .method_18875(class_4140.field_18438);
            runtime.badHomes.remove(villager.method_5667());
            agent.memory.fail(
                global.comp_2208().method_10063(),
                now,
                "home_unreachable");
          }
        });
  }

  /**
   * Counts only blocks the damage scan should remember. The block must fail method_26215 and
   * method_31709, its fluid must pass method_15769, it must not be a bed, door-like or class_2302
   * block, and it must have an item. It also needs a face passing method_26206 on field_11036, or
   * be a class_2510 or class_2482.
   */
  private static boolean structural(class_3218 world, class_2338 position, class_2680 state) {
    return !state.method_26215() && !state.method_31709() && state.method_26227().method_15769()
      && !(state.method_26204() instanceof class_2244)
      && !(state.method_26204() instanceof class_2323)
      && !(state.method_26204() instanceof class_2302)
      && state.method_26204().method_8389() != class_1802.field_8162
      && (state.method_26206(world, position, class_2350.field_11036)
          || state.method_26204() instanceof class_2510
          || state.method_26204() instanceof class_2482);
  }

  /**
   * Each call scans 64 positions of one completed house, then advances to the next house when the
   * bounds are exhausted. A house larger than 32 on any axis is skipped entirely.
   */
  private static void observeDamage(class_3218 world, Runtime runtime, long now) {
    List<VillageConstructionSystem.Site> homes =
        VillageConstructionSystem.State.get(world).sites.stream()
            .filter(site -> site.complete() && site.reservePlot() && site.key().contains("house"))
            .toList();
    if (homes.isEmpty()) return;
    VillageConstructionSystem.Site home =
        homes.get(Math.floorMod(runtime.houseCursor, homes.size()));
    class_3341 box = home.bounds();
    if (!home.key().equals(runtime.scannedHome)) {
      runtime.scannedHome = home.key();
      runtime.blockCursor = 0;
    }
    int width = box.method_35414();
    int height = box.method_14660();
    int depth = box.method_14663();
    if (width > 32 || height > 32 || depth > 32) {
      runtime.houseCursor++;
      return;
    }
    // Damage flags for houses that are no longer listed are dropped here.
    runtime.damagedHomes.removeIf(key -> homes.stream().noneMatch(site -> site.key().equals(key)));
    boolean knownDamaged = runtime.damagedHomes.contains(home.key());
    List<VillageConstructionSystem.Step> restored = new ArrayList<>();
    for (int checked = 0; checked < 64; checked++) {
      int index = runtime.blockCursor++;
      // The end of a house clears its damage flag, unless it was waiting in retryHomes or an
      // unexpired alarm exists for a scope ending in "|" plus the village key, which is the key
      // text before the first ':'.
      if (index >= width * height * depth) {
        runtime.blockCursor = 0;
        runtime.houseCursor++;
        String villageKey = home.key().split(":", 2)[0];
        if (!runtime.retryHomes.remove(home.key())
            && runtime.alarms.entrySet().stream()
            .noneMatch(entry -> entry.getKey().endsWith("|" + villageKey) && entry.getValue().until >= now)) {
          runtime.damagedHomes.remove(home.key());
        }
        break;
      }
      // The linear index unpacks x-fastest. With width 5 and height 4, index 27 gives x+2, y+1,
      // z+1.
      class_2338 position =
          new class_2338(
              box.method_35415() + (index % width),
              box.method_35416() + ((index / width) % height),
              box.method_35417() + (index / (width * height)));
      if (!world.method_22340(position)) continue;
      class_2680 state = world.method_8320(position);
      class_2680 previous = runtime.structure.get(position);
      // A remembered block that has turned to air, was not broken by a player, and is not already
      // a step of an unfinished site becomes a restoration step with its old state.
      if (knownDamaged
          && previous != null
          && state.method_26215()
          && !runtime.playerChanges.containsKey(position)
          && !reserved(world, position)) {
        restored.add(
            new VillageConstructionSystem.Step(position, previous, new class_2487()));
      }
      if (structural(world, position, state)) {
        runtime.structure.put(position, state);
      } else if (!knownDamaged || runtime.playerChanges.containsKey(position)) {
        runtime.structure.remove(position);
      }
    }
    // Past the cap, all memory is dropped rather than evicted piece by piece.
    if (runtime.structure.size() > 32_768) runtime.structure.clear();
    if (restored.isEmpty()) return;
    VillageConstructionSystem.State state =
        VillageConstructionSystem.State.get(world);
    long activeRepairs =
        state.sites.stream()
            .filter(site -> !site.complete())
            .filter(site -> site.key().contains(":intelligence_repair:"))
            .filter(site -> site.center().equals(home.center()))
            .count();
    // At most two unfinished repair sites per village center. Extra damage is deferred, and the
    // house keeps its flag for another pass.
    if (activeRepairs >= 2L) {
      runtime.retryHomes.add(home.key());
      runtime.damagedHomes.add(home.key());
      return;
    }
    runtime.repairSteps.addAll(restored);
    class_2338 first = restored.getFirst().pos();
    // Inserted at index 0 with a random suffix so every repair key is distinct. Its origin is the
    // first restored position, it uses the house bounds, and its cursor is 0.
    state.sites.add(
        0,
        new VillageConstructionSystem.Site(
            home.key() + ":intelligence_repair:" + UUID.randomUUID(),
            home.center(),
            first,
            box,
            List.copyOf(restored),
            0,
            false,
            false));
    state.method_80();
  }

  /**
   * Checks every step of every unfinished site, including steps before the cursor.
   */
  private static boolean reserved(class_3218 world, class_2338 position) {
    return VillageConstructionSystem.State.get(world).sites.stream()
        .filter(site -> !site.complete())
        .anyMatch(site -> site.steps().stream().anyMatch(step -> step.pos().equals(position)));
  }

  /**
   * Picks the highest-priority site of the villager's faction whose center is within 64 blocks. It
   * reports that site's plan reason, "idle" when there is none, or "access" when the current task
   * carries a non-empty reason. Then it lists up to three material needs in first-failure order.
   */
  private static void explain(
      class_3218 world, class_1646 villager, class_3222 player) {
    BrainIntegration.Agent agent = BrainIntegration.attach(villager);
    if (agent == null) {
      return;
    }
    VillageConstructionSystem.Site site =
        sites(world).stream()
            .filter(
                candidate ->
                    VillageFaction.matches(world, candidate.center(), villager)
                        && candidate
                                .center()
                                .method_10262(
                                    villager.method_24515())
                            < 64.0 * 64.0)
            .findFirst()
            .orElse(null);
    String reason =
        site == null
            ? "idle"
            : runtime(world).plan.reasons.getOrDefault(
                site.key(), "ready");
    if (agent.memory.current != null
        && !agent.memory.current.reason.isEmpty()) reason = "access";
    player.method_43502(class_2561.method_43471("message.invillagers.intelligence." + reason), false);
    if (site != null) {
      runtime(world).plan.needs.getOrDefault(site.center(), Map.of())
          .entrySet().stream()
          .limit(3)
          .forEach(
              need ->
                  player.method_43502(class_2561.method_43469("message.invillagers.intelligence.need", need.getValue(), new class_1799(need.getKey()).method_7964()), false));
    }
  }
}
