/*
 * Drives a villager's supply missions. It picks a resource and a quota from the stocks and demand
 * of the nearest matching village, keeps a usable tool in hand or fetches one from owned storage,
 * gathers matching blocks nearby, and delivers the haul back into owned storage while crediting
 * the village economy. tick is a state machine run once per call over the agent's memory (current
 * task, resource, quota, delivered count, deadlines). start replaces the current task and tags it
 * with origin supply, which is how owns recognises these missions. harvest and tick share the tool
 * and storage helpers, and harvest hands the block break to the field work system.
 */
package fr.pelrinia.invillagers.patch;

import fr.pelrinia.invillagers.ai.BrainCore;
import fr.pelrinia.invillagers.inventory.VillagerInventoryCarrier;
import fr.pelrinia.invillagers.logic.VillagerLogistics;

import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_11;
import net.minecraft.class_1263;
import net.minecraft.class_1304;
import net.minecraft.class_1646;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_7923;

/**
 * Real work missions: acquire a valid tool, acquire materials, navigate, harvest and deliver through
 * the village faction rules.
 */
public final class BrainWork {
    private BrainWork() {}

    /** True when the current autonomous mission owns resource/tool logistics and must not be overwritten. */
    static boolean owns(BrainIntegration.Agent agent) {
        // A terminal task no longer counts as owned, so a new mission can be chosen. The only code
        // here that sets origin to supply is start.
        return agent.memory.current != null
            && !agent.memory.current.terminal()
            && agent.memory.current.origin.equals("supply");
    }

    /** Matches a stack against a resource kind; unknown kinds never match. */
    static boolean matches(class_1799 stack, String kind) {
        // && binds tighter than ||, so each kind's test applies only when kind equals that string.
        // Wood is matched on the item id suffix, while stone and iron are compared against fixed
        // item constants. An empty kind matches nothing.
        String id = class_7923.field_41178.method_10221(stack.method_7909()).method_12832();
        return kind.equals("wood") && (id.endsWith("_log") || id.endsWith("_stem"))
            || kind.equals("stone") && (stack.method_31574(class_1802.field_20412) || stack.method_31574(class_1802.field_29025)
                || stack.method_31574(class_1802.field_20391))
            || kind.equals("iron") && (stack.method_31574(class_1802.field_33400) || stack.method_31574(class_1802.field_8620));
    }

    /**
     * Sums the counts of every matching slot; for example, matching slots of 10 and 6 give 16. The
     * result is 0 for an empty inventory or an empty resource.
     */
    static int count(class_1263 inventory, String resource) {
        int total = 0;
        for (int i = 0; i < inventory.method_5439(); i++) if (matches(inventory.method_5438(i), resource)) total += inventory.method_5438(i).method_7947();
        return total;
    }

    // Iron missions only accept a tool that can mine iron ore.
    static boolean usableTool(class_1799 stack, class_1646 villager) {
        // The required item id suffix follows the profession path: miner needs _pickaxe,
        // lumberjack needs _axe, and every other profession falls back to _shovel.
        String suffix = class_7923.field_41195.method_10221(villager.method_7231().method_16924())
            .method_12832().equals("miner") ? "_pickaxe"
            : class_7923.field_41195.method_10221(villager.method_7231().method_16924())
                .method_12832().equals("lumberjack") ? "_axe" : "_shovel";
        // An empty stack never qualifies. Outside a server world, or when the stored memory
        // resource is anything but iron, the suffix check alone decides.
        return !stack.method_7960() && class_7923.field_41178.method_10221(stack.method_7909()).method_12832().endsWith(suffix)
            && (!(villager.method_37908() instanceof class_3218 world)
                || !BrainMemoryStore.get(world).of(villager.method_5667()).resource.equals("iron")
                || stack.method_7951(class_2246.field_10212.method_9564()));
    }

    public static class_1799 equippedTool(class_1646 villager) {
        // Callers test the result with method_7960 rather than for null.
        return usableTool(villager.method_6047(), villager) ? villager.method_6047() : class_1799.field_8037;
    }

    /**
     * Returns true at once when the hand already holds a usable tool. Otherwise it takes the first
     * usable slot, and returns false if no slot qualifies or the current hand item cannot be
     * stored.
     */
    static boolean equipFrom(class_1646 villager, class_1263 inventory) {
        if (!equippedTool(villager).method_7960()) return true;
        for (int i = 0; i < inventory.method_5439(); i++) if (usableTool(inventory.method_5438(i), villager)) {
            class_1799 previous = villager.method_6047();
            if (!previous.method_7960()) {
                // The previous hand item must fit entirely into the villager's own carried
                // inventory, or the swap is refused so nothing is lost; a non-carrier villager
                // with a full hand can never swap.
                if (!(villager instanceof VillagerInventoryCarrier carrier)
                    || !VillagerLogistics.canInsertAll(List.of(carrier.invillagers$getInventory()), List.of(previous)))
                    return false;
                // A copy is inserted because the original stays in the hand until method_5673
                // overwrites it on the next step.
                VillagerLogistics.insertIntoInventory(carrier.invillagers$getInventory(), previous.method_7972());
            }
            // method_5434(i, 1) takes a single item, so a slot holding several tools keeps the
            // rest. The source is then flagged with method_5431, as after every inventory change
            // in this class.
            villager.method_5673(class_1304.field_6173, inventory.method_5434(i, 1));
            inventory.method_5431();
            return true;
        }
        return false;
    }

    /**
     * Returns the nearest usable, unblocked resource storage location that passes method_22340, is
     * owned under the faction rules for this home, and whose block entity is an inventory. With
     * requiresTool it must also hold a usable tool or crafting materials. Returns null when none
     * qualifies, which callers treat as failure.
     */
    static class_2338 storage(BrainIntegration.Agent agent, class_3218 world, boolean requiresTool) {
        return agent.memory.locations.stream()
            .filter(l -> l.kind == BrainCore.Kind.RESOURCE_STORAGE
                && l.usable(world.method_8510()) && !agent.memory.blocked(l.position, world.method_8510()))
            .map(l -> class_2338.method_10092(l.position))
            .filter(world::method_22340)
            .filter(p -> VillageFaction.ownsStorage(world, class_2338.method_10092(agent.memory.home), p))
            .filter(p -> world.method_8321(p) instanceof class_1263 inventory
                && (!requiresTool || hasTool(inventory, (class_1646) agent.mob)))
            .min(Comparator.comparingDouble(p -> p.method_10262(agent.mob.method_24515())))
            .orElse(null);
    }

    /**
     * Falling back to BrainCraft.materials lets a storage holding only crafting materials count as
     * a tool source; tick then crafts there.
     */
    private static boolean hasTool(class_1263 inventory, class_1646 villager) {
        for (int i = 0; i < inventory.method_5439(); i++) if (usableTool(inventory.method_5438(i), villager)) return true;
        return BrainCraft.materials(inventory);
    }

    /**
     * Because every task started here carries the supply origin, it stays owned until it turns
     * terminal.
     */
    static void start(BrainIntegration.Agent agent, BrainCore.Goal goal, class_2338 target, long now) {
        BrainCore.TaskManager.start(agent.memory, new BrainCore.Task(goal, target.method_10063(), now));
        agent.memory.current.origin = "supply";
    }

    static boolean tick(BrainIntegration.Agent agent, class_3218 world, long now) {
        // Returns false unless the mob is a carrier villager for which method_6109 is false and
        // which passes isFieldWorker.
        if (!(agent.mob instanceof class_1646 villager) || !(villager instanceof VillagerInventoryCarrier carrier)
            || villager.method_6109() || !ProfessionFieldWorkSystem.isFieldWorker(villager)) return false;
        class_1263 inventory = carrier.invillagers$getInventory();
        BrainCore.Memory memory = agent.memory;
        // Each call first tries to equip from the carried inventory, then to craft from it. The
        // craft result is ignored here.
        if (!equipFrom(villager, inventory)) BrainCraft.craft(villager, inventory);
        if (!owns(agent)) {
            // Without an owned mission, selection is attempted at most once every 100 units of
            // now.
            if (now < memory.nextMission) return false;
            memory.nextMission = now + 100L;
            // With no usable tool, a RESUPPLY task targets the nearest storage holding a tool or
            // materials. If there is none but the carried inventory has materials, it targets the
            // nearest usable workplace whose block is field_9980 instead.
            if (equippedTool(villager).method_7960()) {
                class_2338 target = storage(agent, world, true);
                if (target == null && BrainCraft.materials(inventory)) target = memory.locations.stream()
                    .filter(l -> l.kind == BrainCore.Kind.WORKPLACE && l.usable(now) && !memory.blocked(l.position, now))
                    .map(l -> class_2338.method_10092(l.position)).filter(world::method_22340)
                    .filter(p -> world.method_8320(p).method_27852(class_2246.field_9980))
                    .min(Comparator.comparingDouble(p -> p.method_10262(villager.method_24515()))).orElse(null);
                if (target == null) return false;
                // An empty resource marks this RESUPPLY as the tool-only kind handled by the next
                // branch.
                memory.resource = ""; memory.quota = 0; memory.queued.clear();
                start(agent, BrainCore.Goal.RESUPPLY, target, now);
            }
        }
        // Tool-only resupply: walks to the target, then uses the storage inventory there, or the
        // carried inventory at a field_9980 workplace, and either equips, crafts or records
        // tool_unavailable.
        if (owns(agent) && memory.current.goal == BrainCore.Goal.RESUPPLY && memory.resource.isEmpty()) {
            class_2338 target = class_2338.method_10092(memory.current.target);
            // A target failing method_22340 ends the call with true and changes nothing, so it is
            // retried on a later call.
            if (!world.method_22340(target)) return true;
            if (!ProfessionFieldWorkSystem.isAtWork(villager, target)) return BrainIntegration.navigatePlan(agent, world, target, now);
            class_1263 source = world.method_8321(target) instanceof class_1263 direct ? direct
                : world.method_8320(target).method_27852(class_2246.field_9980) ? inventory : null;
            if (source == null || !VillageFaction.ownsStorage(world, class_2338.method_10092(memory.home), target)
                || !(equipFrom(villager, source) || BrainCraft.craft(villager, source))) {
                memory.fail(target.method_10063(), now, "tool_unavailable"); memory.current.status = BrainCore.Status.FAILED;
            } else BrainCore.TaskManager.complete(memory, now);
            return true;
        }
        // Selection: the village record nearest home within the 48 squared threshold is used.
        // Since < binds tighter than ==, its invillagerStyle must equal whether War0310.side is
        // negative.
        if (!owns(agent)) {
            var record = VillagePersistentState.get(world).villages().stream()
                .filter(r -> r.center().method_10262(class_2338.method_10092(memory.home)) <= 48.0 * 48.0
                    && r.invillagerStyle() == War0310.side(villager) < 0)
                .min(Comparator.comparingDouble(r -> r.center()
                    .method_10262(class_2338.method_10092(memory.home))));
            if (record.isEmpty()) return false;
            var stocks = VillageEconomyState.get(world).find(record.get().villageId()).orElse(null);
            if (stocks == null) return false;
            String resource; int quota;
            // Lumberjacks take wood with a base quota of 24 minus the wood stock; miners choose
            // between iron and stone; any other profession gets no mission.
            if (class_7923.field_41195.method_10221(villager.method_7231().method_16924()).method_12832().equals("lumberjack"))
                { resource = "wood"; quota = 24 - stocks.wood(); }
            else if (class_7923.field_41195.method_10221(villager.method_7231().method_16924()).method_12832().equals("miner"))
                {
                    // Stone is chosen only when iron demand is not positive and either iron stock
                    // reaches 12, or twice the iron stock exceeds the stone stock without a
                    // DEFENSE order. For example, iron 5 and stone 8 give 10 > 8, so stone.
                    resource = VillageIntelligence.demand(world, record.get().center(), "iron") <= 0
                        && (stocks.iron() >= 12 || stocks.iron() * 2 > stocks.stone() && !memory.chiefOrder.equals("DEFENSE"))
                        ? "stone" : "iron";
                    quota = resource.equals("iron") ? 12 - stocks.iron() : 24 - stocks.stone();
                }
            else return false;
            // need combines a base of 12 for iron or 24 otherwise with current demand, and quota
            // is raised to cover need minus current stock.
            int need = VillageDecisionRules.supplyTarget(resource.equals("iron") ? 12 : 24,
                VillageIntelligence.demand(world, record.get().center(), resource));
            quota = Math.max(quota, need - (resource.equals("wood") ? stocks.wood() : resource.equals("iron") ? stocks.iron() : stocks.stone()));
            // reserved counts matching items already sitting in owned, usable storage known to
            // memory.
            int reserved = 0;
            for (BrainCore.Location l : memory.locations) if (l.kind == BrainCore.Kind.RESOURCE_STORAGE && l.usable(now)) {
                class_2338 p = class_2338.method_10092(l.position);
                if (world.method_22340(p) && VillageFaction.ownsStorage(world, class_2338.method_10092(memory.home), p)
                    && world.method_8321(p) instanceof class_1263 stock) reserved += count(stock, resource);
            }
            if (VillageIntelligence.demand(world, record.get().center(), resource) > 0)
                quota = Math.max(quota, need - reserved);
            // The final quota never exceeds need minus reserved; for example, need 24 with 20
            // reserved caps it at 4, and 24 reserved gives 0, which ends selection.
            quota = Math.min(quota, need - reserved);
            // The claim key is Long.MIN_VALUE plus the resource's hashCode, so it is one key per
            // resource kind rather than per block. If claim refuses it, no mission starts.
            if (quota <= 0 || !BrainIntegration.claim(agent, Long.MIN_VALUE + resource.hashCode(), now)) return false;
            memory.supplyVillage = record.get().villageId().toString();
            // A mission carries at most 16 items and has a deadline 2400 after now. GATHER starts
            // at the villager's own position until a real target is chosen below.
            memory.resource = resource; memory.quota = Math.min(16, quota); memory.delivered = 0;
            memory.supplyUntil = now + 2400L; memory.queued.clear(); start(agent, BrainCore.Goal.GATHER, villager.method_24515(), now);
        }
        // The resource claim is taken again on every call for an owned mission. Losing it cancels
        // the task and delays selection by 200.
        if (!BrainIntegration.claim(agent, Long.MIN_VALUE + memory.resource.hashCode(), now)) {
            memory.current.status = BrainCore.Status.CANCELLED; memory.nextMission = now + 200L; return false;
        }
        // Delivery: walks to the storage, then moves each matching carried stack into it.
        if (memory.current.goal == BrainCore.Goal.DELIVER) {
            class_2338 target = class_2338.method_10092(memory.current.target);
            if (!world.method_22340(target)) return true;
            if (!ProfessionFieldWorkSystem.isAtWork(villager, target)) return BrainIntegration.navigatePlan(agent, world, target, now);
            if (world.method_8321(target) instanceof class_1263 stock
                && VillageFaction.ownsStorage(world, class_2338.method_10092(memory.home), target)) {
                int delivered = 0;
                for (int i = 0; i < inventory.method_5439(); i++) {
                    class_1799 stack = inventory.method_5438(i); if (!matches(stack, memory.resource)) continue;
                    class_1799 remainder = VillagerLogistics.insertIntoInventory(stock, stack.method_7972());
                    // moved is the part the storage accepted; for example, a stack of 16 with a
                    // remainder of 4 moves 12, leaving 4 carried and adding 12 to both counters.
                    int moved = stack.method_7947() - remainder.method_7947();
                    stack.method_7934(moved);
                    memory.delivered += moved;
                    delivered += moved;
                }
                stock.method_5431();
                inventory.method_5431();
                // Only the amount moved in this call is credited, in the argument slot that
                // matches the resource, to the village recorded at selection. Nothing is credited
                // when supplyVillage is empty.
                if (delivered > 0 && !memory.supplyVillage.isEmpty())
                    VillageEconomyState.get(world).adjust(UUID.fromString(memory.supplyVillage),
                        memory.resource.equals("wood") ? delivered : 0, memory.resource.equals("stone") ? delivered : 0,
                        0, memory.resource.equals("iron") ? delivered : 0, 0, 0);
            }
            // Materials left over when the owned storage is full keep the mission failed instead of being dropped.
            if (count(inventory, memory.resource) > 0) { memory.fail(target.method_10063(), now, "supply_storage_full"); memory.current.status = BrainCore.Status.FAILED; }
            else { memory.success(target.method_10063(), now); BrainCore.TaskManager.complete(memory, now); }
            // Success and failure both push the next selection 200 ahead.
            memory.nextMission = now + 200L; return true;
        }
        // A zero supplyUntil gets a fresh deadline 2400 ahead.
        if (memory.supplyUntil == 0L) memory.supplyUntil = now + 2400L;
        // Delivery starts once the quota is met, or once the deadline has passed with at least one
        // item carried, so a partial haul is still delivered.
        if (count(inventory, memory.resource) >= memory.quota
            || (now >= memory.supplyUntil && count(inventory, memory.resource) > 0)) {
            class_2338 target = storage(agent, world, false);
            if (target == null) { memory.current.status = BrainCore.Status.FAILED; memory.nextMission = now + 200L; return false; }
            start(agent, BrainCore.Goal.DELIVER, target, now); return true;
        }
        // Past the deadline with nothing gathered, the mission fails and selection waits 400
        // rather than 200.
        if (now >= memory.supplyUntil) { memory.current.status = BrainCore.Status.FAILED; memory.nextMission = now + 400L; memory.event("supply:search_exhausted"); return false; }
        // Losing the tool mid-mission triggers a RESUPPLY toward storage with a tool or materials
        // while resource stays set, so the tool-only branch above does not handle it. Once
        // equipped or crafted, the task reverts to GATHER and scanning continues.
        if (!equipFrom(villager, inventory)) {
            class_2338 target = storage(agent, world, true);
            if (target == null) { memory.current.status = BrainCore.Status.FAILED; memory.event("supply:no_real_tool"); memory.nextMission = now + 200L; return false; }
            // The task is restarted only when its goal or target differs, so repeated calls do not
            // reset progress; the same test guards GATHER below.
            if (memory.current.goal != BrainCore.Goal.RESUPPLY || memory.current.target != target.method_10063())
                start(agent, BrainCore.Goal.RESUPPLY, target, now);
            if (!ProfessionFieldWorkSystem.isAtWork(villager, target)) return BrainIntegration.navigatePlan(agent, world, target, now);
            if (!(world.method_8321(target) instanceof class_1263 tools)
                || (!equipFrom(villager, tools) && !BrainCraft.craft(villager, tools))) {
                memory.fail(target.method_10063(), now, "tool_unavailable"); memory.current.status = BrainCore.Status.FAILED; return true;
            }
            start(agent, BrainCore.Goal.GATHER, villager.method_24515(), now);
        }
        // Candidates are sorted by distance minus preference, so a preferred spot can beat a
        // nearer one. A candidate must match the resource's block ids, be a work target and win
        // its block claim, and at most three are tried per call.
        int targetsChecked = 0;
        for (BrainCore.Location l : memory.locations.stream().filter(l -> l.usable(now) && !memory.blocked(l.position, now))
                .sorted(Comparator.comparingDouble(l -> class_2338.method_10092(l.position).method_10262(villager.method_24515())
                    - memory.preference(l.position, now))).toList()) {
            class_2338 target = class_2338.method_10092(l.position);
            if (!world.method_22340(target)) continue;
            String id = class_7923.field_41175.method_10221(world.method_8320(target).method_26204()).method_12832();
            if (memory.resource.equals("wood") ? !id.endsWith("_log") && !id.endsWith("_stem")
                : memory.resource.equals("iron") ? !id.endsWith("iron_ore") : !id.equals("stone") && !id.equals("deepslate"))
                continue;
            if (!ProfessionFieldWorkSystem.isWorkTarget(world, target, villager)) continue;
            if (!BrainIntegration.claim(agent, target.method_10063(), now)) continue;
            if (++targetsChecked > 3) break;
            if (memory.current.goal != BrainCore.Goal.GATHER || memory.current.target != target.method_10063())
                start(agent, BrainCore.Goal.GATHER, target, now);
            // At the target, the block is harvested and the call ends. Success stamps
            // lastProgressAt; failure marks the location failed.
            if (ProfessionFieldWorkSystem.isAtWork(villager, target)) {
                count(inventory, memory.resource);
                boolean done = harvest(world, List.of(), villager, target, equippedTool(villager));
                if (done) {
                    memory.current.lastProgressAt = now;
                } else memory.fail(target.method_10063(), now, "supply_harvest_failed");
                return true;
            }
            // When the requested path has a non-null method_45 node, its position becomes the
            // agent's destination and the agent takes over movement. Otherwise the location fails
            // and the next candidate is tried.
            if (ProfessionFieldWorkSystem.moveToWork(world, villager, target, 0.80D)) {
                class_11 path = villager.method_5942().method_6345();
                if (path != null && path.method_45() != null) {
                    agent.destination = path.method_45().method_22879(); agent.controlsMovement = true;
                    return true;
                }
            }
            memory.fail(target.method_10063(), now, "supply_route_failed");
        }
        // With no gatherable candidate, an active SCOUT task is walked until its distance value is
        // at most 9, then recorded as a success and completed.
        if (memory.current.goal == BrainCore.Goal.SCOUT && !memory.current.terminal()) {
            class_2338 target = class_2338.method_10092(memory.current.target);
            if (villager.method_24515().method_10262(target) > 9.0D)
                return BrainIntegration.navigatePlan(agent, world, target, now);
            memory.success(target.method_10063(), now);
            BrainCore.TaskManager.complete(memory, now);
        }
        // A new scout point is searched at offset 8 in eight directions, starting from a rotation
        // given by the UUID hash mod 8. For example, rotation 3 at direction 0 gives 3π/4 and the
        // offset (-6, 0, 6).
        class_2338 best = null; double bestScore = -Double.MAX_VALUE;
        for (int direction = 0; direction < 8; direction++) {
            double radians = (direction + Math.floorMod(villager.method_5667().hashCode(), 8)) * Math.PI / 4.0D;
            class_2338 planar = villager.method_24515().method_10069((int) Math.round(Math.cos(radians) * 8.0D), 0,
                (int) Math.round(Math.sin(radians) * 8.0D));
            // Heights from +2 down to -2 are tried, and only the first one within 96 of home that
            // is safe and unblocked is scored, so each direction adds at most one point.
            for (int dy = 2; dy >= -2; dy--) {
                class_2338 p = planar.method_10069(0, dy, 0);
                if (p.method_10262(class_2338.method_10092(memory.home)) > 96.0D * 96.0D
                    || !BrainIntegration.safe(world, p) || memory.blocked(p.method_10063(), now)) continue;
                // Each live SAFE_ROUTE within distance value 64 costs 20, and each direction index
                // costs 0.1, so less-travelled points win and the earlier direction wins equal
                // route counts.
                double score = -memory.locations.stream().filter(l -> l.kind == BrainCore.Kind.SAFE_ROUTE
                    && class_2338.method_10092(l.position).method_10262(p) < 64.0D && l.expires > now).count() * 20.0D
                    - direction * 0.1D;
                if (score > bestScore) { bestScore = score; best = p; }
                break;
            }
        }
        if (best != null) { start(agent, BrainCore.Goal.SCOUT, best, now); return BrainIntegration.navigatePlan(agent, world, best, now); }
        // No scout point found: the task fails and selection waits 200.
        memory.current.status = BrainCore.Status.FAILED; memory.nextMission = now + 200L; return false;
    }

    /**
     * Uses the equipped tool, equipping from the carried inventory when needed. Returns false with
     * no usable tool, for a position failing method_22340, or when the block state reports
     * method_29291 and the tool fails method_7951 for it.
     */
    public static boolean harvest(class_3218 world, List<?> players, class_1646 villager, class_2338 pos, class_1799 tool) {
        IronToolProtection.protect(villager);
        class_1799 usedTool = equippedTool(villager);
        if (usedTool.method_7960() && villager instanceof VillagerInventoryCarrier carrier) {
            equipFrom(villager, carrier.invillagers$getInventory());
            usedTool = equippedTool(villager);
        }
        if (usedTool.method_7960() || !world.method_22340(pos)
            || world.method_8320(pos).method_29291() && !usedTool.method_7951(world.method_8320(pos))) return false;
        // The state is captured before the break so BrainForestry receives the block that was
        // there.
        class_2680 previous = world.method_8320(pos);
        // The block breaking itself is delegated to the field work system.
        boolean success = (Boolean) Work0311.mod("ProfessionFieldWorkSystem", "harvestBeforeBrain", world, players, villager, pos, usedTool);
        // BrainIntegration and BrainForestry are notified only after a successful break.
        if (success) { BrainIntegration.harvested(true, villager, pos); BrainForestry.harvested(villager, pos, previous); }
        return success;
    }
}
