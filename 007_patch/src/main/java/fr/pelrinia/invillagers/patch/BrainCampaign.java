/*
 * Drives illager raid expeditions against villages whose style flag is opposed to the raider's
 * side. Raiders join an expedition through assign, called from nativeRaids (reading the raid
 * system's active raids by reflection), from observeCombat, or from tick when a remembered outpost
 * is still hostile. Each agent's memory fields (raidTarget, raidRole, raidPhase, raidUntil,
 * raidWaitUntil, raidApproach, carryingLoot, nextMission) hold the shared state. tick then moves
 * it through the phases APPROACH, SEARCH, REGROUP and RETURN, with an empty phase meaning idle.
 * steal, deposit and breach act on the world only when the agent is near the block.
 */
package fr.pelrinia.invillagers.patch;

import fr.pelrinia.invillagers.ai.BrainCore;
import fr.pelrinia.invillagers.logic.VillagerLogistics;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.class_1263;
import net.minecraft.class_1304;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1646;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1928;
import net.minecraft.class_2248;
import net.minecraft.class_2323;
import net.minecraft.class_2338;
import net.minecraft.class_2349;
import net.minecraft.class_2354;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3959;
import net.minecraft.class_3965;

public final class BrainCampaign {
	private BrainCampaign() {
	}

	/**
	 * Picks the village whose center is nearest to pos, among those within 64 of it (the check
	 * compares against 64 squared). The site is hostile when that village's invillagerStyle
	 * differs from whether War0310 gives the agent a negative side. With no village in range the
	 * result is false.
	 */
	static boolean hostileSite(BrainIntegration.Agent agent, class_3218 world, class_2338 pos) {
		return VillagePersistentState.get(world).villages().stream()
				.filter(village -> village.center().method_10262(pos) <= 64.0D * 64.0D)
				.min((one, two) -> Double.compare(one.center().method_10262(pos),
						two.center().method_10262(pos)))
				.map(village -> village.invillagerStyle() != (War0310.side(agent.mob) < 0))
				.orElse(false);
	}

	static boolean ranged(class_1308 mob) {
		return mob.method_6047().method_31574(class_1802.field_8102)
				|| mob.method_6047().method_31574(class_1802.field_8399);
	}

	/**
	 * Roles repeat in a fixed cycle over index, and floorMod keeps negative indexes in range. For
	 * example, index 7 gives FLANK for a ranged mob (7 mod 6 = 1) but FRONTLINE for a melee mob (7
	 * mod 7 = 0).
	 */
	static BrainCore.RaidRole role(class_1308 mob, int index) {
		if (ranged(mob)) {
			BrainCore.RaidRole[] roles = { BrainCore.RaidRole.RANGED, BrainCore.RaidRole.FLANK,
					BrainCore.RaidRole.SCOUT, BrainCore.RaidRole.SUPPORT, BrainCore.RaidRole.LOOT,
					BrainCore.RaidRole.GUARD };
			return roles[Math.floorMod(index, roles.length)];
		}
		BrainCore.RaidRole[] roles = { BrainCore.RaidRole.FRONTLINE, BrainCore.RaidRole.FLANK,
				BrainCore.RaidRole.BREACH, BrainCore.RaidRole.LOOT, BrainCore.RaidRole.SUPPORT,
				BrainCore.RaidRole.GUARD, BrainCore.RaidRole.SCOUT };
		return roles[Math.floorMod(index, roles.length)];
	}

	/**
	 * Sorting by UUID string gives the same role order whatever order the caller's list has. The
	 * role counter advances only for raiders that are actually enlisted, so skipped mobs leave no
	 * gaps in the cycle. Agents already in a phase are left alone, which keeps a running raid from
	 * being reset.
	 */
	static void assign(List<class_1308> list, class_2338 target, long now) {
		List<class_1308> ordered = list.stream().filter(class_1309::method_5805)
				.sorted(Comparator.comparing(mob -> mob.method_5667().toString())).toList();
		int role = 0;
		for (class_1308 raider : ordered) {
			BrainIntegration.Agent agent = BrainIntegration.attach(raider);
			if (agent == null || agent.faction != BrainCore.Faction.ILLAGER || !agent.memory.raidPhase.isEmpty()) {
				continue;
			}
			// The expedition lasts 2,400 ticks from now, and the target is also kept as an
			// ENEMY_OUTPOST memory for 12,000 ticks, so tick can start a later raid on it.
			agent.memory.raidTarget = target.method_10063();
			agent.memory.raidUntil = now + 2_400L;
			agent.memory.raidRole = role(raider, role++).name();
			agent.memory.raidPhase = "APPROACH";
			agent.memory.remember(BrainCore.Kind.ENEMY_OUTPOST, target.method_10063(), now, 12_000L);
			agent.memory.event("expedition:" + agent.memory.raidRole);
		}
	}

	/**
	 * Does nothing unless the ACTIVE_RAIDS field read through War0310 is a Map. Raids whose key
	 * does not start with this world's dimension id plus "#" belong to another dimension and are
	 * skipped.
	 */
	public static void nativeRaids(class_3218 world) {
		Object active = War0310.field(InVillagerRaidSystem.class, "ACTIVE_RAIDS");
		if (!(active instanceof Map<?, ?> raids)) {
			return;
		}
		for (Object raid : raids.values()) {
			Object key = War0310.call(raid, "key");
			if (!(key instanceof String raidKey)
					|| !raidKey.startsWith(world.method_27983().method_29177() + "#")) {
				continue;
			}
			class_2338 center = (class_2338) War0310.call(raid, "center");
			Object collection = War0310.call(raid, "raiders");
			if (!(collection instanceof List<?> ids)) {
				continue;
			}
			List<class_1308> hostileRaiders = new ArrayList<>();
			// Only UUIDs that resolve to a class_1308 in this world and see the raid center as
			// hostile are enlisted; anything else in the list is ignored.
			for (Object id : ids) {
				if (!(id instanceof UUID uuid) || !(world.method_14190(uuid) instanceof class_1308 mob)) {
					continue;
				}
				BrainIntegration.Agent agent = BrainIntegration.attach(mob);
				if (agent != null && hostileSite(agent, world, center)) {
					hostileRaiders.add(mob);
				}
			}
			assign(hostileRaiders, center, world.method_8510());
		}
	}

	/**
	 * The combat location is recorded on every call. A new expedition against the threat's
	 * position starts only for an idle illager past nextMission, and only when at least one
	 * fighting illager ally joins it.
	 */
	static void observeCombat(BrainIntegration.Agent agent, class_3218 world, long now) {
		agent.memory.remember(BrainCore.Kind.LAST_COMBAT_LOCATION, agent.threat.method_24515().method_10063(), now,
				12_000L);
		if (agent.faction != BrainCore.Faction.ILLAGER || !agent.memory.raidPhase.isEmpty()
				|| now < agent.memory.nextMission) {
			return;
		}
		if (!hostileSite(agent, world, agent.threat.method_24515())) {
			return;
		}
		List<class_1308> group = new ArrayList<>();
		group.add(agent.mob);
		for (class_1309 ally : agent.allies) {
			if (ally instanceof class_1308 mob && BrainIntegration.faction(mob) == BrainCore.Faction.ILLAGER
					&& War0310.fighter(mob)) {
				group.add(mob);
			}
		}
		if (group.size() >= 2) {
			assign(group, agent.threat.method_24515(), now);
		}
	}

	/**
	 * The "expedition" origin tag is what retreat checks to decide whether the current task's
	 * target is the failed raid point.
	 */
	static void task(BrainIntegration.Agent agent, BrainCore.Goal goal, class_2338 target, long now) {
		BrainCore.TaskManager.start(agent.memory, new BrainCore.Task(goal, target.method_10063(), now));
		agent.memory.current.origin = "expedition";
	}

	/**
	 * Returns one of eight points around the target, on the target's own height, 8 blocks out for
	 * RANGED, 6 for SUPPORT and GUARD and 3 for the other roles. An unknown role, including an
	 * empty string, is saved as SCOUT. The ring starts at an offset of role ordinal plus
	 * raidApproach, in 45-degree steps. For example, at distance 3 the second step gives
	 * (round(2.12), round(2.12)) = (2, 0, 2). Blocked points are skipped, and the result is null
	 * when all eight are blocked.
	 */
	static class_2338 approach(BrainIntegration.Agent agent, long now) {
		BrainCore.Memory memory = agent.memory;
		class_2338 target = class_2338.method_10092(memory.raidTarget);
		BrainCore.RaidRole role;
		try {
			role = BrainCore.RaidRole.valueOf(memory.raidRole);
		} catch (IllegalArgumentException exception) {
			role = BrainCore.RaidRole.SCOUT;
			memory.raidRole = role.name();
		}
		int distance = role == BrainCore.RaidRole.RANGED ? 8
				: role == BrainCore.RaidRole.SUPPORT || role == BrainCore.RaidRole.GUARD ? 6 : 3;
		class_2338 best = null;
		double bestScore = -Double.MAX_VALUE;
		for (int candidate = 0; candidate < 8; candidate++) {
			double angle = ((role.ordinal() + memory.raidApproach + candidate) * Math.PI) / 4.0D;
			class_2338 point = target.method_10069((int) Math.round(Math.cos(angle) * distance), 0,
					(int) Math.round(Math.sin(angle) * distance));
			if (memory.blocked(point.method_10063(), now)) {
				continue;
			}
			// The 0.25 penalty per step makes the earliest candidate win when preferences are
			// equal.
			double score = memory.preference(point.method_10063(), now) - candidate * 0.25D;
			if (score > bestScore) {
				bestScore = score;
				best = point;
			}
		}
		return best;
	}

	/**
	 * Has no effect when idle or already returning or regrouping. Otherwise the failing spot
	 * becomes a DANGEROUS_ZONE for 2,400 ticks. Adding 2 to raidApproach turns the ring start by
	 * 90 degrees, so the next approach tries another side.
	 */
	static void retreat(BrainIntegration.Agent agent, long now) {
		BrainCore.Memory memory = agent.memory;
		if (memory.raidPhase.isEmpty() || memory.raidPhase.equals("RETURN")
				|| memory.raidPhase.equals("REGROUP")) {
			return;
		}
		BrainCore.Task task = memory.current;
		class_2338 failed = task != null && "expedition".equals(task.origin)
				&& (task.goal == BrainCore.Goal.RAID || task.goal == BrainCore.Goal.FLANK
						|| task.goal == BrainCore.Goal.BREACH)
						? class_2338.method_10092(task.target)
						: approach(agent, now);
		if (failed != null) {
			memory.fail(failed.method_10063(), now, "defended_raid_entrance");
			memory.remember(BrainCore.Kind.DANGEROUS_ZONE, failed.method_10063(), now, 2_400L).dangerScore = 3.0D;
		}
		memory.raidApproach = (memory.raidApproach + 2) % 8;
		memory.raidWaitUntil = now + 200L;
		memory.raidPhase = "REGROUP";
	}

	/**
	 * Finds the nearest remembered, usable, unblocked storage that is loaded and still holds a
	 * class_1263 inventory. With raid set it must lie on a hostile site within 32 of raidTarget.
	 * Otherwise it must lie on a friendly site within 32 of home. Returns null if none qualifies.
	 */
	static class_2338 knownStorage(BrainIntegration.Agent agent, class_3218 world, boolean raid) {
		return agent.memory.locations.stream().filter(location -> location.kind == BrainCore.Kind.RESOURCE_STORAGE
				&& location.usable(world.method_8510()) && !agent.memory.blocked(location.position, world.method_8510()))
				.map(location -> class_2338.method_10092(location.position)).filter(world::method_22340)
				.filter(pos -> world.method_8321(pos) instanceof class_1263)
				.filter(pos -> raid ? hostileSite(agent, world, pos)
						&& pos.method_10262(class_2338.method_10092(agent.memory.raidTarget)) <= 32.0D * 32.0D
						: !hostileSite(agent, world, pos)
								&& pos.method_10262(class_2338.method_10092(agent.memory.home)) <= 32.0D * 32.0D)
				.min((one, two) -> Double.compare(one.method_10262(agent.mob.method_24515()),
						two.method_10262(agent.mob.method_24515())))
				.orElse(null);
	}

	/**
	 * Within 3 blocks of the block center (9 is 3 squared) and with a clear line to it.
	 */
	static boolean near(class_1308 mob, class_2338 pos) {
		return mob.method_5707(class_243.method_24953(pos)) <= 9.0D
				&& worldVisible(mob, pos);
	}

	static boolean worldVisible(class_1308 mob, class_2338 pos) {
		class_3965 hit = mob.method_37908().method_17742(new class_3959(mob.method_33571(),
				class_243.method_24953(pos), class_3959.class_3960.field_17558, class_3959.class_242.field_1348, mob));
		// A ray from the mob's eye position counts as clear if it ends with type field_1333 or
		// stops on the target block itself, so the target container does not hide itself.
		return hit.method_17783() == class_239.class_240.field_1333 || hit.method_17777().equals(pos);
	}

	/**
	 * Takes at most 16 items from the first slot holding wood, stone, iron or a farm item, so a
	 * stack of 40 leaves 24 behind and a stack of 5 is taken whole. The game-rule flag, proximity,
	 * a hostile site and an empty method_6079 stack are all required first. Only one stack is
	 * carried, and setting carryingLoot is what later sends tick into RETURN.
	 */
	static boolean steal(BrainIntegration.Agent agent, class_3218 world, class_2338 pos) {
		if (!world.method_8450().method_8355(class_1928.field_19388) || !near(agent.mob, pos)
				|| !hostileSite(agent, world, pos) || !agent.mob.method_6079().method_7960()) {
			return false;
		}
		Object blockEntity = world.method_8321(pos);
		if (!(blockEntity instanceof class_1263 inventory)) {
			return false;
		}
		for (int slot = 0; slot < inventory.method_5439(); slot++) {
			class_1799 stack = inventory.method_5438(slot);
			if (BrainWork.matches(stack, "wood") || BrainWork.matches(stack, "stone")
					|| BrainWork.matches(stack, "iron") || BrainLogistics.farmItem(stack)) {
				agent.mob.method_5673(class_1304.field_6171, inventory.method_5434(slot,
						Math.min(16, stack.method_7947())));
				agent.mob.method_5946(class_1304.field_6171, 2.0F);
				inventory.method_5431();
				agent.memory.carryingLoot = true;
				return true;
			}
		}
		return false;
	}

	/**
	 * Only deposits on a non-hostile site. A partial insert keeps the remainder in hand and
	 * returns false, so carryingLoot stays set and the RETURN phase keeps trying.
	 */
	static boolean deposit(BrainIntegration.Agent agent, class_3218 world, class_2338 pos) {
		if (!agent.memory.carryingLoot || !near(agent.mob, pos) || hostileSite(agent, world, pos)) {
			return false;
		}
		Object blockEntity = world.method_8321(pos);
		if (!(blockEntity instanceof class_1263 inventory)) {
			return false;
		}
		class_1799 remainder = VillagerLogistics.insertIntoInventory(inventory,
				agent.mob.method_6079().method_7972());
		agent.mob.method_5673(class_1304.field_6171, remainder);
		inventory.method_5431();
		if (remainder.method_7960()) {
			agent.memory.carryingLoot = false;
			return true;
		}
		return false;
	}

	/**
	 * Breaks only blocks of the three listed block classes that are loaded, near, on a hostile
	 * site, not reserved by construction and passed by Work0311.resourceSafe. A negative
	 * method_26214 value is rejected.
	 */
	static boolean breach(BrainIntegration.Agent agent, class_3218 world, class_2338 pos) {
		if (!world.method_22340(pos) || !world.method_8450().method_8355(class_1928.field_19388)
				|| !hostileSite(agent, world, pos) || !near(agent.mob, pos)
				|| VillageConstructionSystem.isReserved(world, pos)
				|| !Work0311.resourceSafe(world, pos)) {
			return false;
		}
		class_2680 state = world.method_8320(pos);
		class_2248 block = state.method_26204();
		if (!(block instanceof class_2323 || block instanceof class_2349 || block instanceof class_2354)
				|| state.method_26214(world, pos) < 0.0F) {
			return false;
		}
		if (world.method_8651(pos, true, agent.mob)) {
			agent.memory.success(pos.method_10063(), world.method_8510());
			return true;
		}
		return false;
	}

	/**
	 * Returns true when this tick was spent on raid or escort behaviour, and false when the caller
	 * may run other behaviour.
	 */
	static boolean tick(BrainIntegration.Agent agent, class_3218 world, long now) {
		BrainCore.Memory memory = agent.memory;
		if (memory.raidPhase.isEmpty()) {
			if (agent.faction == BrainCore.Faction.ILLAGER && War0310.fighter(agent.mob)
					&& now >= memory.nextMission) {
				// Idle illagers re-check for a mission at most every 200 ticks.
				memory.nextMission = now + 200L;
				Optional<BrainCore.Location> known = memory.locations.stream()
						.filter(location -> location.kind == BrainCore.Kind.ENEMY_OUTPOST && location.usable(now)
								&& !memory.blocked(location.position, now)
								&& hostileSite(agent, world, class_2338.method_10092(location.position)))
						.findFirst();
				List<class_1308> group = new ArrayList<>();
				group.add(agent.mob);
				for (class_1309 ally : agent.allies) {
					if (ally instanceof class_1308 mob && BrainIntegration.faction(mob) == BrainCore.Faction.ILLAGER
							&& War0310.fighter(mob)) {
						group.add(mob);
					}
				}
				// The agent itself is in group, so a successful assign usually puts this agent
				// into APPROACH in the same tick.
				if (known.isPresent() && group.size() > 1) {
					assign(group, class_2338.method_10092(known.get().position), now);
				}
			}
			if (memory.raidPhase.isEmpty()) {
				return escort(agent, world, now);
			}
		}
		// A non-illager with leftover raid state is cleared and hands control back.
		if (agent.faction != BrainCore.Faction.ILLAGER) {
			memory.raidPhase = "";
			return false;
		}
		// Running out of time, or the target no longer being hostile, ends any phase by forcing
		// RETURN.
		if (now > memory.raidUntil || !hostileSite(agent, world, class_2338.method_10092(memory.raidTarget))) {
			memory.raidPhase = "RETURN";
		}
		if (memory.raidPhase.equals("REGROUP")) {
			task(agent, BrainCore.Goal.REGROUP, class_2338.method_10092(memory.home), now);
			if (!near(agent.mob, class_2338.method_10092(memory.home))) {
				return BrainIntegration.navigatePlan(agent, world, class_2338.method_10092(memory.home), now);
			}
			// Counts illager allies of any kind, not only fighters, and needs at least one. After
			// the 200-tick wait, an agent under half health or with no such ally goes home;
			// otherwise it approaches again.
			long nearby = agent.allies.stream().filter(ally -> ally instanceof class_1308
					&& BrainIntegration.faction(ally) == BrainCore.Faction.ILLAGER).count();
			if (now < memory.raidWaitUntil) {
				return true;
			}
			if (agent.mob.method_6032() < agent.mob.method_6063() * 0.50F || nearby < 1L) {
				memory.raidPhase = "RETURN";
			} else {
				memory.raidPhase = "APPROACH";
			}
			return true;
		}
		if (memory.carryingLoot) {
			memory.raidPhase = "RETURN";
		}
		// Loot goes to friendly storage near home, falling back to home itself. Reaching the
		// destination clears the raid and blocks new missions for 600 ticks. A failed deposit
		// marks the storage failed and keeps the phase at RETURN.
		if (memory.raidPhase.equals("RETURN")) {
			class_2338 destination = memory.carryingLoot ? knownStorage(agent, world, false)
					: class_2338.method_10092(memory.home);
			if (destination == null) {
				destination = class_2338.method_10092(memory.home);
			}
			task(agent, BrainCore.Goal.RETURN_HOME, destination, now);
			if (!near(agent.mob, destination)) {
				return BrainIntegration.navigatePlan(agent, world, destination, now);
			}
			if (!memory.carryingLoot || deposit(agent, world, destination)) {
				memory.raidPhase = "";
				memory.raidRole = "";
				memory.nextMission = now + 600L;
				BrainCore.TaskManager.complete(memory, now);
				return true;
			}
			memory.fail(destination.method_10063(), now, "loot_storage_unavailable");
			return true;
		}
		class_2338 storage = knownStorage(agent, world, true);
		// Looting happens for the LOOT role, or for any role once no enemies are seen. Whether or
		// not the steal works, the agent then returns. If storage cannot be navigated to, control
		// falls through to the approach below.
		if (storage != null && (memory.raidRole.equals("LOOT") || agent.enemies.isEmpty())) {
			task(agent, BrainCore.Goal.LOOT, storage, now);
			if (near(agent.mob, storage)) {
				if (steal(agent, world, storage)) {
					memory.raidPhase = "RETURN";
				} else {
					memory.fail(storage.method_10063(), now, "no_loot_or_occupied_hand");
					memory.raidPhase = "RETURN";
				}
				return true;
			}
			if (BrainIntegration.navigatePlan(agent, world, storage, now)) {
				return true;
			}
		}
		class_2338 point = approach(agent, now);
		if (point == null) {
			memory.raidPhase = "RETURN";
			return true;
		}
		task(agent, memory.raidRole.equals("FLANK") ? BrainCore.Goal.FLANK : BrainCore.Goal.RAID, point, now);
		// Reaching the approach point starts a 200-tick SEARCH, recorded as a success once. After
		// that the raid ends with RETURN.
		if (near(agent.mob, point)) {
			if (!memory.raidPhase.equals("SEARCH")) {
				memory.raidPhase = "SEARCH";
				memory.raidWaitUntil = now + 200L;
				memory.success(point.method_10063(), now);
			}
			if (now >= memory.raidWaitUntil) {
				memory.raidPhase = "RETURN";
			}
			return true;
		}
		if (BrainIntegration.navigatePlan(agent, world, point, now)) {
			return true;
		}
		// Only a BREACH raider whose path failed tries to break a block within 2 horizontally and
		// 1 vertically of itself, stopping at the first block broken.
		if (memory.raidRole.equals("BREACH")) {
			for (class_2338 position : class_2338.method_25996(agent.mob.method_24515(), 2, 1, 2)) {
				if (breach(agent, world, position)) {
					return true;
				}
			}
		}
		// An unreachable point is marked failed, and the raider regroups to try from 90 degrees
		// around as a FLANK.
		memory.fail(point.method_10063(), now, "raid_entrance_unreachable");
		memory.raidApproach = (memory.raidApproach + 2) % 8;
		memory.raidRole = BrainCore.RaidRole.FLANK.name();
		memory.raidWaitUntil = now + 200L;
		memory.raidPhase = "REGROUP";
		return true;
	}

	/**
	 * Moves a fighter toward the nearest allied villager that is travelling or in an emergency. It
	 * returns false when already closer than 16 by method_5858, or when the claim keyed on that
	 * villager's UUID low bits is not granted.
	 */
	static boolean escort(BrainIntegration.Agent agent, class_3218 world, long now) {
		if (!War0310.fighter(agent.mob)) {
			return false;
		}
		Optional<class_1309> target = agent.allies.stream()
				.filter(entity -> entity instanceof class_1646 villager
						&& (Migration0315.travelling(villager) || BrainIntegration.emergency(villager)))
				.min(Comparator.comparingDouble(agent.mob::method_5858));
		if (target.isEmpty()) {
			return false;
		}
		class_2338 destination = target.get().method_24515();
		if (agent.mob.method_5858(target.get()) < 16.0D) {
			return false;
		}
		if (!BrainIntegration.claim(agent, target.get().method_5667().getLeastSignificantBits(), now)) {
			return false;
		}
		task(agent, BrainCore.Goal.ESCORT, destination, now);
		return BrainIntegration.navigatePlan(agent, world, destination, now);
	}
}
