/*
 * Drives a field-working villager through supply missions: pick a resource the nearest own village
 * lacks, gather it from known locations, then deliver it to an owned storage and credit the
 * village economy. tick is the per-call entry point and runs as a small state machine over the
 * memory's current task: RESUPPLY to fetch or craft a tool, GATHER to harvest, DELIVER to unload,
 * SCOUT to explore when no target is known. Every mission task is created through start, which
 * tags it with origin "supply" so owns can tell it apart from other tasks. Tool selection,
 * inventory counting and harvesting are shared helpers that tick and outside callers reuse.
 */
package fr.pelrinia.invillagers.patch;

import fr.pelrinia.invillagers.ai.BrainCore;
import fr.pelrinia.invillagers.inventory.VillagerInventoryCarrier;
import fr.pelrinia.invillagers.logic.VillagerLogistics;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;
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

/** Équipement réel, réserves, craft, logistique et résultats des missions. */
public final class BrainWork {

	private BrainWork() {
	}

	/**
	 * True only while the memory's current task is unfinished and was created by start; an agent
	 * with no current task never owns a mission.
	 */
	static boolean owns(BrainIntegration.Agent a) {
		return a.memory.current != null && !a.memory.current.terminal()
				&& a.memory.current.origin.equals("supply");
	}

	/**
	 * Classifies an item by its registry path or by fixed items. "wood" accepts any path ending in
	 * _log or _stem. Any other resource name, including an empty one, matches nothing.
	 */
	static boolean matches(class_1799 stack, String resource) {
		String s = class_7923.field_41178.method_10221(stack.method_7909()).method_12832();
		return switch (resource) {
			case "wood" -> s.endsWith("_log") || s.endsWith("_stem");
			case "stone" -> stack.method_31574(class_1802.field_20412)
					|| stack.method_31574(class_1802.field_29025) || stack.method_31574(class_1802.field_20391);
			case "iron" -> stack.method_31574(class_1802.field_33400) || stack.method_31574(class_1802.field_8620);
			default -> false;
		};
	}

	/**
	 * Sums the stack sizes of every slot that matches the resource, so an empty or unknown
	 * resource always counts 0.
	 */
	static int count(class_1263 inv, String resource) {
		int total = 0;
		for (int i = 0; i < inv.method_5439(); i++)
			if (matches(inv.method_5438(i), resource))
				total += inv.method_5438(i).method_7947();
		return total;
	}

	/**
	 * The required tool suffix comes from the profession: _pickaxe for miners, _axe for
	 * lumberjacks, _shovel otherwise. On a class_3218 level, a villager whose remembered resource
	 * is "iron" also needs a tool that passes method_7951 against the default state of
	 * field_10212. On other levels that check is skipped.
	 */
	static boolean usableTool(class_1799 stack, class_1646 villager) {
		String suffix = ProfessionCompat.isMiner(villager.method_7231().comp_3521()) ? "_pickaxe"
				: ProfessionCompat.isLumberjack(villager.method_7231().comp_3521()) ? "_axe" : "_shovel";
		return !stack.method_7960()
				&& class_7923.field_41178.method_10221(stack.method_7909()).method_12832().endsWith(suffix)
				&& (!(villager.method_37908() instanceof class_3218 level)
						|| (!BrainMemoryStore.get(level).of(villager.method_5667()).resource.equals("iron")
								|| stack.method_7951(class_2246.field_10212.method_9564())));
	}

	/**
	 * Returns the main-hand stack only if usableTool accepts it, otherwise the empty stack, so
	 * callers test method_7960 to know whether the villager is armed.
	 */
	public static class_1799 equippedTool(class_1646 villager) {
		return usableTool(villager.method_6047(), villager) ? villager.method_6047() : class_1799.field_8037;
	}

	/**
	 * Succeeds immediately if the held item is already usable. Otherwise it takes one item from
	 * the first usable slot of inv. Whatever was held before must first fit into the villager's
	 * own inventory, as a copy; if it does not, or the villager has no inventory, nothing changes
	 * and false is returned. Returns false when inv holds no usable tool.
	 */
	static boolean equipFrom(class_1646 villager, class_1263 inv) {
		if (!equippedTool(villager).method_7960()) return true;
		for (int i = 0; i < inv.method_5439(); i++) {
			if (!usableTool(inv.method_5438(i), villager)) continue;
			class_1799 old = villager.method_6047();
			if (!old.method_7960()) {
				if (!(villager instanceof VillagerInventoryCarrier carrier)
						|| !VillagerLogistics.canInsertAll(List.of(carrier.invillagers$getInventory()), List.of(old)))
					return false;
				VillagerLogistics.insertIntoInventory(carrier.invillagers$getInventory(), old.method_7972());
			}
			villager.method_5673(class_1304.field_6173, inv.method_5434(i, 1));
			// Marks the source container as changed after one item was split out of it.
			inv.method_5431();
			return true;
		}
		return false;
	}

	/**
	 * Picks the nearest RESOURCE_STORAGE location that is usable, not blocked, loaded, and owned
	 * by the faction of the agent's home, and that is a container. With tool set, it must also
	 * hold a usable tool or crafting materials. Returns null when none qualifies.
	 */
	static class_2338 storage(BrainIntegration.Agent a, class_3218 level, boolean tool) {
		return a.memory.locations.stream().filter(l -> l.kind == BrainCore.Kind.RESOURCE_STORAGE
				&& l.usable(level.method_8510()) && !a.memory.blocked(l.position, level.method_8510()))
				.map(l -> class_2338.method_10092(l.position)).filter(level::method_22340)
				.filter(p -> VillageFaction.ownsStorage(level,
						class_2338.method_10092(a.memory.home), p))
				.filter(p -> level.method_8321(p) instanceof class_1263 inv
						&& (!tool || hasTool(inv, (class_1646) a.mob)))
				.min(Comparator.comparingDouble(p -> p.method_10262(a.mob.method_24515()))).orElse(null);
	}

	private static boolean hasTool(class_1263 inv, class_1646 villager) {
		for (int i = 0; i < inv.method_5439(); i++)
			if (usableTool(inv.method_5438(i), villager)) return true;
		// A container with no ready tool still counts if BrainCraft reports materials in it, so
		// the villager can go there to craft one.
		return BrainCraft.materials(inv);
	}

	static void start(BrainIntegration.Agent a, BrainCore.Goal goal, class_2338 target, long now) {
		// Relies on TaskManager.start making the new task the memory's current task, since origin
		// is written onto m.current right after.
		BrainCore.TaskManager.start(a.memory, new BrainCore.Task(goal, target.method_10063(), now));
		a.memory.current.origin = "supply";
	}

	/**
	 * Returns false when this system does not act this call, and true when it handled movement or
	 * work. Only adult field workers with their own inventory take part. The order matters: tool
	 * upkeep, planning a new mission, tool-only resupply, choosing a resource, then the DELIVER,
	 * gather and scout phases.
	 */
	static boolean tick(BrainIntegration.Agent a, class_3218 level, long now) {
		if (!(a.mob instanceof class_1646 villager)
				|| !(villager instanceof VillagerInventoryCarrier carrier)
				|| villager.method_6109() || !ProfessionFieldWorkSystem.isFieldWorker(villager)) return false;
		class_1263 inv = carrier.invillagers$getInventory();
		BrainCore.Memory m = a.memory;
		// Each call first tries to arm the villager from its own inventory, falling back to
		// crafting from the same inventory.
		if (!equipFrom(villager, inv)) BrainCraft.craft(villager, inv);
		if (!owns(a)) {
			if (now < m.nextMission) return false;
			// Mission planning runs at most once per 100 units of now; later failures push
			// nextMission further out, by 200 or 400.
			m.nextMission = now + 100L;
			if (equippedTool(villager).method_7960()) {
				class_2338 tool = storage(a, level, true);
				// Without a storage that offers a tool, but with materials carried, the nearest
				// usable WORKPLACE whose block is field_9980 becomes the target instead.
				if (tool == null && BrainCraft.materials(inv))
					tool = m.locations.stream().filter(l -> l.kind == BrainCore.Kind.WORKPLACE
							&& l.usable(now) && !m.blocked(l.position, now))
							.map(l -> class_2338.method_10092(l.position))
							.filter(p -> level.method_22340(p) && level.method_8320(p).method_27852(class_2246.field_9980))
							.min(Comparator.comparingDouble(p -> p.method_10262(villager.method_24515()))).orElse(null);
				if (tool == null) return false;
				// Clearing the resource marks this as a tool-only resupply, which the branch below
				// handles apart from the resupply done in the middle of a gathering mission.
				m.resource = "";
				m.quota = 0;
				m.queued.clear();
				start(a, BrainCore.Goal.RESUPPLY, tool, now);
			}
		}
		if (owns(a) && m.current.goal == BrainCore.Goal.RESUPPLY && m.resource.isEmpty()) {
			class_2338 p = class_2338.method_10092(m.current.target);
			if (!level.method_22340(p))
				return true;
			if (!ProfessionFieldWorkSystem.isAtWork(villager, p))
				return BrainIntegration.navigatePlan(a, level, p, now);
			class_1263 tool = level.method_8321(p) instanceof class_1263 container ? container
					: level.method_8320(p).method_27852(class_2246.field_9980) ? inv : null;
			// By precedence the last part reads !(equipFrom || craft): failure happens when there
			// is no source, the storage is not owned, or neither equipping nor crafting works.
			if (tool == null || !VillageFaction.ownsStorage(level,
					class_2338.method_10092(m.home), p) || !equipFrom(villager, tool)
					&& !BrainCraft.craft(villager, tool)) {
				m.fail(p.method_10063(), now, "tool_unavailable");
				m.current.status = BrainCore.Status.FAILED;
			} else {
				BrainCore.TaskManager.complete(m, now);
			}
			return true;
		}
		if (!owns(a)) {
			// Uses the nearest village within 2304.0 of home by method_10262. The == compares
			// invillagerStyle() to the boolean War0310.side(villager) < 0, because < binds tighter
			// than ==.
			Optional<VillagePersistentState.VillageRecord> village = VillagePersistentState.get(level).villages()
					.stream()
					.filter(v -> v.center().method_10262(class_2338.method_10092(m.home)) <= 2304.0
							&& v.invillagerStyle() == War0310.side(villager) < 0)
					.min(Comparator.comparingDouble(v -> v.center().method_10262(class_2338.method_10092(m.home))));
			if (village.isEmpty()) return false;
			java.util.Optional<VillageEconomyState.Stocks> stockRecord = VillageEconomyState.get(level)
					.find(village.get().villageId());
			if (stockRecord.isEmpty()) return false;
			VillageEconomyState.Stocks stocks = stockRecord.get();
			String resource;
			int shortage;
			if (ProfessionCompat.isLumberjack(villager.method_7231().comp_3521())) {
				resource = "wood";
				shortage = 24 - stocks.wood();
			} else if (ProfessionCompat.isMiner(villager.method_7231().comp_3521())) {
				// && binds tighter than ||: iron is chosen when there is demand, or when stocks
				// hold fewer than 12 iron and either twice the iron is at most the stone or the
				// chief order is DEFENSE. Example: iron 5, stone 14 gives 10 <= 14, so resource
				// "iron" and shortage 7.
				boolean iron = VillageIntelligence.demand(level, village.get().center(), "iron") > 0
						|| stocks.iron() < 12
						&& (stocks.iron() * 2 <= stocks.stone()
								|| m.chiefOrder.equals("DEFENSE"));
				resource = iron ? "iron" : "stone";
				shortage = iron ? 12 - stocks.iron() : 24 - stocks.stone();
			} else {
				return false;
			}
			int capacity = resource.equals("iron") ? 12 : 24;
			int target = VillageDecisionRules.supplyTarget(capacity,
					VillageIntelligence.demand(level, village.get().center(), resource));
			shortage = Math.max(shortage, target - (resource.equals("wood") ? stocks.wood()
					: resource.equals("iron") ? stocks.iron() : stocks.stone()));
			// Adds up the resource already held in all usable, loaded, owned storages; unlike
			// storage(), blocked locations are not skipped here.
			int chest = 0;
			for (BrainCore.Location location : m.locations) {
				if (location.kind != BrainCore.Kind.RESOURCE_STORAGE || !location.usable(now)) continue;
				class_2338 nearStorage = class_2338.method_10092(location.position);
				if (level.method_22340(nearStorage) && VillageFaction.ownsStorage(level,
						class_2338.method_10092(m.home), nearStorage)
						&& level.method_8321(nearStorage) instanceof class_1263 container)
					chest += count(container, resource);
			}
			if (VillageIntelligence.demand(level, village.get().center(), resource) > 0)
				shortage = Math.max(shortage, target - chest);
			// With demand, shortage was raised to target - chest, so quota equals target - chest.
			// Example without demand: wood 10 gives shortage 14; if target is 24 and chest is 6,
			// quota = min(14, 18) = 14, and m.quota becomes min(16, 14) = 14.
			int quota = Math.min(shortage, target - chest);
			// The resource claim key is its hash plus Long.MIN_VALUE; the same key is claimed
			// again on every later call, and a refused claim cancels the mission below.
			if (quota <= 0 || !BrainIntegration.claim(a, resource.hashCode() + Long.MIN_VALUE, now))
				return false;
			// Stored as a string and parsed back with UUID.fromString when a delivery is credited.
			m.supplyVillage = village.get().villageId().toString();
			m.resource = resource;
			m.quota = Math.min(16, quota);
			m.delivered = 0;
			m.supplyUntil = now + 2400L;
			m.queued.clear();
			start(a, BrainCore.Goal.GATHER, villager.method_24515(), now);
		}
		if (!BrainIntegration.claim(a, m.resource.hashCode() + Long.MIN_VALUE, now)) {
			m.current.status = BrainCore.Status.CANCELLED;
			m.nextMission = now + 200L;
			return false;
		}
		if (m.current.goal == BrainCore.Goal.DELIVER) {
			class_2338 p = class_2338.method_10092(m.current.target);
			if (!level.method_22340(p)) return true;
			if (!ProfessionFieldWorkSystem.isAtWork(villager, p))
				return BrainIntegration.navigatePlan(a, level, p, now);
			if (level.method_8321(p) instanceof class_1263 storage
					&& VillageFaction.ownsStorage(level, class_2338.method_10092(m.home), p)) {
				// Inserts a copy of each matching stack and shrinks the original by the amount
				// accepted, so a partly full storage leaves the remainder in the villager's
				// inventory.
				int transferred = 0;
				for (int slot = 0; slot < inv.method_5439(); slot++) {
					class_1799 stack = inv.method_5438(slot);
					if (!matches(stack, m.resource)) continue;
					class_1799 rest = VillagerLogistics.insertIntoInventory(storage, stack.method_7972());
					int moved = stack.method_7947() - rest.method_7947();
					stack.method_7934(moved);
					m.delivered += moved;
					transferred += moved;
				}
				storage.method_5431();
				inv.method_5431();
				if (transferred > 0 && !m.supplyVillage.isEmpty()) {
					// The positional arguments credit wood, stone or iron alone, matching the
					// resource; the other slots stay 0.
					VillageEconomyState.get(level).adjust(UUID.fromString(m.supplyVillage), m.resource
							.equals("wood") ? transferred : 0,
							m.resource.equals("stone") ? transferred : 0, 0,
							m.resource.equals("iron") ? transferred : 0, 0, 0);
				}
			}
			// Any of the resource still carried means the storage could not take it all, so the
			// delivery counts as a failure at that position.
			if (count(inv, m.resource) > 0) {
				m.fail(p.method_10063(), now, "supply_storage_full");
				m.current.status = BrainCore.Status.FAILED;
			} else {
				m.success(p.method_10063(), now);
				BrainCore.TaskManager.complete(m, now);
			}
			m.nextMission = now + 200L;
			return true;
		}
		// A zero supplyUntil means no deadline has been set yet; it gets a window of 2400.
		if (m.supplyUntil == 0L) m.supplyUntil = now + 2400L;
		// Delivery starts once the quota is carried, or when time has run out but something was
		// gathered.
		if (count(inv, m.resource) >= m.quota
				|| now >= m.supplyUntil && count(inv, m.resource) > 0) {
			class_2338 dropOff = storage(a, level, false);
			if (dropOff == null) {
				m.current.status = BrainCore.Status.FAILED;
				m.nextMission = now + 200L;
				return false;
			}
			start(a, BrainCore.Goal.DELIVER, dropOff, now);
			return true;
		}
		// Time ran out with nothing gathered: the mission fails with a longer 400 back-off.
		if (now >= m.supplyUntil) {
			m.current.status = BrainCore.Status.FAILED;
			m.nextMission = now + 400L;
			m.event("supply:search_exhausted");
			return false;
		}
		if (!equipFrom(villager, inv)) {
			class_2338 tool = storage(a, level, true);
			if (tool == null) {
				m.current.status = BrainCore.Status.FAILED;
				m.event("supply:no_real_tool");
				m.nextMission = now + 200L;
				return false;
			}
			// The RESUPPLY task is only restarted when the goal or the chosen storage differs, so
			// an ongoing trip keeps its task.
			if (m.current.goal != BrainCore.Goal.RESUPPLY || m.current.target != tool.method_10063())
				start(a, BrainCore.Goal.RESUPPLY, tool, now);
			if (!ProfessionFieldWorkSystem.isAtWork(villager, tool))
				return BrainIntegration.navigatePlan(a, level, tool, now);
			if (!(level.method_8321(tool) instanceof class_1263 container)
					|| !equipFrom(villager, container) && !BrainCraft.craft(villager, container)) {
				m.fail(tool.method_10063(), now, "tool_unavailable");
				m.current.status = BrainCore.Status.FAILED;
				return true;
			}
			// Once armed, gathering resumes with a fresh GATHER task placed at the villager.
			start(a, BrainCore.Goal.GATHER, villager.method_24515(), now);
		}
		// Candidates are ordered by method_10262 distance to the villager minus the location's
		// preference, so a preferred spot can outrank a closer one.
		List<?> candidates = m.locations.stream().filter(l -> l.usable(now) && !m.blocked(l.position, now))
				.sorted(Comparator.comparingDouble(l -> class_2338.method_10092(l.position)
						.method_10262(villager.method_24515()) - m.preference(l.position, now)))
				.toList();
		int attempts = 0;
		for (Object raw : candidates) {
			class_2338 p = class_2338.method_10092(((BrainCore.Location) raw).position);
			if (!level.method_22340(p)) continue;
			String block = class_7923.field_41175
					.method_10221(level.method_8320(p).method_26204()).method_12832();
			boolean material = m.resource.equals("wood") ? block.endsWith("_log") || block.endsWith("_stem")
					: m.resource.equals("iron") ? block.endsWith("iron_ore")
							: block.equals("stone") || block.equals("deepslate");
			if (!material || !ProfessionFieldWorkSystem.isWorkTarget(level, p, villager)
					|| !BrainIntegration.claim(a, p.method_10063(), now)) continue;
			// Only candidates that match the material, pass isWorkTarget and could be claimed
			// count as attempts; after three the loop stops and falls through to scouting.
			if (++attempts > 3) break;
			if (m.current.goal != BrainCore.Goal.GATHER || m.current.target != p.method_10063())
				start(a, BrainCore.Goal.GATHER, p, now);
			if (ProfessionFieldWorkSystem.isAtWork(villager, p)) {
				int before = count(inv, m.resource);
				boolean ok = harvest(level, List.of(), villager, p,
						equippedTool(villager));
				if (ok) m.current.lastProgressAt = now;
				else m.fail(p.method_10063(), now, "supply_harvest_failed");
				return true;
			}
			boolean routed = ProfessionFieldWorkSystem.moveToWork(level, villager, p, 0.8);
			net.minecraft.class_11 path = routed ? villager.method_5942().method_6345() : null;
			// Movement is handed over only when a path with a method_45 node exists; its position
			// becomes the agent's destination.
			if (routed && path != null && path.method_45() != null) {
				a.destination = path.method_45().method_22879();
				a.controlsMovement = true;
				return true;
			}
			m.fail(p.method_10063(), now, "supply_route_failed");
		}
		// A SCOUT target counts as reached within 9.0 by method_10262, which ends that task as a
		// success.
		if (m.current.goal == BrainCore.Goal.SCOUT && !m.current.terminal()) {
			class_2338 p = class_2338.method_10092(m.current.target);
			if (villager.method_24515().method_10262(p) > 9.0)
				return BrainIntegration.navigatePlan(a, level, p, now);
			m.success(p.method_10063(), now);
			BrainCore.TaskManager.complete(m, now);
		}
		class_2338 scout = null;
		double score = Double.NEGATIVE_INFINITY;
		// Eight directions, each offset by the UUID hash mod 8 and stepped by a quarter of pi, 8
		// blocks out. For angle pi/4, cos*8 = 5.66 rounds to 6, giving (6,0,6). The labelled block
		// ends at the first acceptable height from dy 2 down to -2, so each direction offers at
		// most one candidate.
		for (int i = 0; i < 8; i++) scouting: {
			double angle = (i + Math.floorMod(villager.method_5667().hashCode(), 8)) * Math.PI / 4.0;
			class_2338 base = villager.method_24515().method_10069((int) Math.round(Math.cos(angle) * 8.0), 0,
					(int) Math.round(Math.sin(angle) * 8.0));
			for (int dy = 2; dy >= -2; dy--) {
				class_2338 p = base.method_10069(0, dy, 0);
				if (p.method_10262(class_2338.method_10092(m.home)) > 9216.0
						|| !BrainIntegration.safe(level, p)
						|| m.blocked(p.method_10063(), now)) continue;
				double novelty = m.locations.stream().filter(l -> l.kind == BrainCore.Kind.SAFE_ROUTE
						&& class_2338.method_10092(l.position).method_10262(p) < 64.0
						&& l.expires > now).count();
				// Fewer live SAFE_ROUTE locations within 64.0 score higher; on equal novelty the
				// earlier direction i wins through the i*0.1 penalty.
				double value = -novelty * 20.0 - i * 0.1;
				if (value > score) {
					score = value;
					scout = p;
				}
				break scouting;
			}
		}
		if (scout == null) {
			m.current.status = BrainCore.Status.FAILED;
			m.nextMission = now + 200L;
			return false;
		}
		start(a, BrainCore.Goal.SCOUT, scout, now);
		return BrainIntegration.navigatePlan(a, level, scout, now);
	}

	/**
	 * Arms the villager from its own inventory if needed, then refuses when there is no tool, the
	 * target is not loaded, or the block needs a correct tool (method_29291) that the held one is
	 * not.
	 */
	public static boolean harvest(class_3218 level, List<?> sharedChests, class_1646 villager, class_2338 target,
			class_1799 base) {
		IronToolProtection.protect(villager);
		class_1799 equipped = equippedTool(villager);
		if (equipped.method_7960() && villager instanceof VillagerInventoryCarrier carrier) {
			equipFrom(villager, carrier.invillagers$getInventory());
			equipped = equippedTool(villager);
		}
		if (equipped.method_7960() || !level.method_22340(target)
				|| level.method_8320(target).method_29291()
						&& !equipped.method_7951(level.method_8320(target)))
			return false;
		class_2680 beforeState = level.method_8320(target);
		// The block work is delegated through Work0311.mod with the same arguments, and its result
		// is cast to boolean. Only a success notifies BrainIntegration and BrainForestry, passing
		// the state from before harvesting.
		boolean ok = (boolean) Work0311.mod("ProfessionFieldWorkSystem", "harvestBeforeBrain", level, sharedChests, villager,
				target, equipped);
		if (ok) {
			BrainIntegration.harvested(true, villager, target);
			BrainForestry.harvested(villager, target, beforeState);
		}
		return ok;
	}
}
