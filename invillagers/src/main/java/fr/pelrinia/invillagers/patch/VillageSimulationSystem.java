/*
 * Runs a village simulation pass every 200 overworld ticks while at least one player is online.
 * Each pass first records the currently visible village sites in persistent state. Then, for every
 * stored village, it recomputes reserves, threat, security, morale, level, stage, project and
 * event from the scan, reputation, nearby hostiles and the outpost, route, convoy, influence and
 * economy states. Villages seen in this pass that have a non-spectator player within 196 blocks
 * also get the simulated state applied in the world and a leader ensured. Leadership then moves
 * through established, regent, new chief and back to established.
 */
package fr.pelrinia.invillagers.patch;

import java.util.HashMap;
import java.util.List;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.class_1309;
import net.minecraft.class_1588;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_3218;

/** Periodic simulation of recorded villages in the overworld while players are online. */
final class VillageSimulationSystem {
	/**
	 * CHECK_INTERVAL is both the spacing of passes and the minimum elapsed time credited to a
	 * village.
	 */
	private static final long CHECK_INTERVAL = 200L;
	private static final long SUPPLY_INTERVAL = 6000L;

	/**
	 * Both leadership phases last 24000 ticks, counted from successionStartTime for the regent and
	 * ending at newLeaderUntil for a new chief.
	 */
	private static final long REGENT_DELAY = 24000L;
	private static final long NEW_CHIEF_DURATION = 24000L;

	/**
	 * Keeps the tick listener from being registered more than once however often initialize runs.
	 */
	private static boolean initialized;

	private VillageSimulationSystem() {
	}

	static void initialize() {
		if (initialized) {
			return;
		}
		initialized = true;
		ServerTickEvents.END_WORLD_TICK.register(VillageSimulationSystem::tick);
	}

	private static void tick(class_3218 world) {
		// Returns early outside the overworld, on ticks not divisible by 200, and when no players
		// are present.
		if (world.method_27983() != class_1937.field_25179 || world.method_8510() % CHECK_INTERVAL != 0
				|| world.method_18456().isEmpty()) {
			return;
		}

		VillageManager manager = VillageManager.of(world);
		VillagePersistentState persistentState = manager.villages();
		List<VillageSiteScanner.VillageSnapshot> visibleSites = VillageSiteScanner.detectVisibleSites(world);
		// Snapshots are keyed by the low 64 bits of their record's UUID so the loop below can
		// match stored records to this pass's scan; getOrCreate runs first, so new sites are
		// simulated in the same pass.
		HashMap<Long, VillageSiteScanner.VillageSnapshot> visibleByKey = new HashMap<>();
		for (VillageSiteScanner.VillageSnapshot site : visibleSites) {
			VillagePersistentState.VillageRecord record = persistentState.getOrCreate(site, world.method_8510());
			visibleByKey.put(record.villageId().getLeastSignificantBits(), site);
		}

		// Every stored village is simulated, including those not visible now; they get a null site
		// and keep their recorded counts.
		for (VillagePersistentState.VillageRecord record : persistentState.villages()) {
			VillageSiteScanner.VillageSnapshot site = visibleByKey.get(record.villageId().getLeastSignificantBits());
			VillagePersistentState.VillageRecord simulated = simulateVillage(world, record, site, world.method_8510());
			persistentState.update(simulated);
			// The 196-block distance is compared squared inside isPlayerNear.
			if (site != null && isPlayerNear(world, simulated.center(), 196.0)) {
				VillageTimeLapseSystem.applySimulatedVillageState(world, simulated.center(),
						simulated.invillagerStyle(), simulated.stage(), simulated.nextSupplyTick() <= world.method_8510());
				VillageLeadershipSystem.ensureVillageLeader(world, simulated);
			}
		}
	}

	private static VillagePersistentState.VillageRecord simulateVillage(class_3218 world,
			VillagePersistentState.VillageRecord record, VillageSiteScanner.VillageSnapshot visibleSite, long now) {
		// At least one interval is credited even when lastSimulatedAt is recent; example:
		// lastSimulatedAt 1000 and now 1100 give 200.
		long elapsedTicks = Math.max(CHECK_INTERVAL, now - record.lastSimulatedAt());
		int population = visibleSite != null ? visibleSite.population() : record.population();
		int guards = visibleSite != null ? visibleSite.guards() : record.guards();
		int artisans = visibleSite != null ? visibleSite.artisans() : record.artisans();
		int reputation = VillageReputationSystem.getVillageStanding(world, record.villageId());
		VillageRegionalThreatState.ThreatRecord regionalThreat = scanRegionalThreat(world, record);
		VillageEconomyState economyState = VillageManager.of(world).economy();
		VillageEconomyState.Stocks stocks = economyState.getOrCreate(record.villageId());
		VillageManager manager = VillageManager.of(world);
		// Order matters: routes take the outpost summary, convoys take both, influence takes all
		// three, and infrastructure stocks are refreshed last from active routes and depots.
		VillageOutpostState.Summary outposts = manager.outposts().syncForVillage(record, regionalThreat, now);
		VillageRouteState.Summary routes = manager.routes().syncForVillage(record, outposts, regionalThreat, stocks, now);
		VillageConvoyState.Summary convoys = manager.convoys().syncForVillage(record, routes, outposts, regionalThreat, now);
		VillageInfluenceState.InfluenceRecord influence = manager.influence().update(record.villageId(), record.level(),
				record.security(), record.morale(), reputation, outposts, routes, convoys);
		stocks = economyState.updateInfrastructure(record.villageId(), routes.active(), outposts.depots());

		// Example: reserves 50, 2400 elapsed ticks (+2), 2 artisans, population 9 (-3), and no
		// supplies, routes, outposts, convoys or influence give 51, then a clamp to 8..180;
		// integer division drops fractions.
		int reserves = clamp(record.reserves()
				+ (int) (elapsedTicks / 1200L)
				+ artisans
				- Math.max(1, population / 3)
				+ stocks.totalSupplies() / 40
				+ routes.active() * 2
				+ outposts.depots() * 3
				+ convoys.active() * 2
				+ influence.frontierRadius() / 40
				- routes.cut() * 4, 8, 180);
		// A missing chief adds 2 only when the site is visible; three or more guards lower threat
		// by 1, fewer raise it by 1.
		int threat = clamp(record.threat()
				+ (visibleSite == null || visibleSite.chiefPresent() ? 0 : 2)
				+ (guards >= 3 ? -1 : 1)
				+ regionalThreat.hostilePressure() / 12
				+ outposts.fallen() * 5 + routes.cut() * 4, 0, 100);
		// Uses the threat just computed, so reserves, threat, security and morale must stay in
		// this order; reputation can take away at most 2.
		int security = clamp(record.security()
				+ guards
				- Math.max(1, threat / 18)
				+ Math.max(-2, reputation / 20)
				+ stocks.defenseGear() / 20
				+ outposts.active() * 3
				+ Math.max(0, convoys.active() - convoys.delayed())
				+ influence.coreRadius() / 30
				- outposts.fallen() * 6, 10, 100);
		// Builds on the new reserves and threat; reputation can take away at most 4.
		int morale = clamp(record.morale()
				+ Math.max(0, reserves / 30)
				- Math.max(1, threat / 20)
				+ Math.max(-4, reputation / 12)
				+ stocks.food() / 25
				+ routes.active()
				+ convoys.active()
				+ ("dominant".equals(influence.status()) ? 3 : 0)
				- routes.cut() * 3, 10, 100);
		int level = computeLevel(population, guards, artisans, reserves, security, morale, reputation);
		// Stage never drops and is capped at 6; example: recorded stage 2 and level 3 give 4.
		int stage = Math.min(6, Math.max(record.stage(), level + 1));
		String activeProject = chooseProject(record.invillagerStyle(), population, stage, reserves, guards, threat,
				reputation, outposts, routes, stocks, convoys);
		String activeEvent = chooseEvent(visibleSite, threat, reserves, morale, reputation,
				regionalThreat, outposts, routes, stocks, convoys);
		// The supply tick is scheduled on the first pass and moved one interval ahead on the pass
		// after the one where it came due.
		long nextSupplyTick = record.nextSupplyTick() <= 0L || record.nextSupplyTick() <= record.lastSimulatedAt()
				? now + SUPPLY_INTERVAL : record.nextSupplyTick();

		VillagePersistentState.VillageRecord updated = record
				.withPopulation(population)
				.withGuards(guards)
				.withArtisans(artisans)
				.withReputation(reputation)
				.withSimulation(level, stage, security, morale, reserves, threat, activeProject, activeEvent, now, nextSupplyTick);
		// Completion is read before and after syncing the project, so the bonus is granted only on
		// the pass where the project turns completed.
		boolean completedBefore = VillageProjectState.get(world).findCurrent(updated.villageId(), updated.activeProject())
				.filter(project -> "completed".equals(project.state())).isPresent();
		VillageProjectState.ProjectRecord activeProjectRecord = VillageProjectState.get(world)
				.syncActiveProject(world, updated, elapsedTicks);
		if (!completedBefore && "completed".equals(activeProjectRecord.state())) {
			// Sets the record's event to project_complete, while the event pushed below still uses
			// the chosen activeEvent.
			updated = updated.withSimulation(updated.level(), updated.stage(),
					clamp(updated.security() + 3, 10, 100),
					clamp(updated.morale() + 4, 10, 100),
					clamp(updated.reserves() + 6, 8, 180),
					Math.max(0, updated.threat() - 3), updated.activeProject(),
					"project_complete", now, updated.nextSupplyTick());
		}

		VillageEventState events = manager.events();
		// Finished events are expired first so a village whose last event ended can get a new one;
		// a new 18000-tick event is pushed only when none is active.
		events.expireFinished(now);
		if (!"none".equals(activeEvent) && events.active(updated.villageId()).isEmpty()) {
			events.push(updated.villageId(), activeEvent, now, 18000L);
		}
		return updateLeadership(updated, visibleSite, now);
	}

	/**
	 * At most one transition per pass, using the leader type chosen from the updated values: a
	 * visible site without a chief turns an established leader into a regent, a regent can become
	 * a new chief, a new chief becomes established when its period ends, and otherwise an
	 * established leader may only change type.
	 */
	private static VillagePersistentState.VillageRecord updateLeadership(
			VillagePersistentState.VillageRecord record, VillageSiteScanner.VillageSnapshot visibleSite, long now) {
		VillageLeaderStatus status = record.leaderStatusEnum();
		VillageLeaderType target = chooseLeaderType(record);
		if (visibleSite != null && !visibleSite.chiefPresent()
				&& status == VillageLeaderStatus.ESTABLISHED) {
			return record.withLeadership(VillageLeaderStatus.REGENT, target, "succession_crisis",
					now, 0L, "succession_crisis", true);
		}
		// Example: a crisis starting at tick 10000 allows investiture from tick 34000, provided
		// security is at least 28 and population at least 4.
		if (status == VillageLeaderStatus.REGENT
				&& now - record.successionStartTime() >= REGENT_DELAY
				&& record.security() >= 28 && record.population() >= 4) {
			return record.withLeadership(VillageLeaderStatus.NEW_CHIEF, target, "investiture",
					record.successionStartTime(), now + NEW_CHIEF_DURATION,
					"succession_resolved", false);
		}
		if (status == VillageLeaderStatus.NEW_CHIEF && now >= record.newLeaderUntil()) {
			return record.withLeadership(VillageLeaderStatus.ESTABLISHED, target, "stable",
					0L, 0L, "none", false);
		}
		if (status == VillageLeaderStatus.ESTABLISHED
				&& record.leaderTypeEnum() != target) {
			return record.withLeadership(status, target, record.successionPhase(),
					record.successionStartTime(), record.newLeaderUntil(),
					record.activeEvent(), record.regentActive());
		}
		return record;
	}

	/**
	 * Rules are checked in priority order and the first match wins, so a high-threat village gets
	 * a military leader even while a repair project runs.
	 */
	private static VillageLeaderType chooseLeaderType(VillagePersistentState.VillageRecord record) {
		if (record.threat() >= 60 || record.guards() >= 6) {
			return VillageLeaderType.MILITARY;
		}
		if (record.stage() < 3 || record.activeProject().contains("repair")
				|| record.activeProject().contains("fort")) {
			return VillageLeaderType.BUILDER;
		}
		if (record.reserves() >= 90) {
			return VillageLeaderType.MERCHANT;
		}
		if (record.morale() <= 40) {
			return VillageLeaderType.PROTECTOR;
		}
		return VillageLeaderType.STRATEGIST;
	}

	/**
	 * Example: population 6, guards 3, artisans 2, reserves 40, security 30, morale 40 and
	 * reputation 0 score 12+12+6+10+10+10 = 60, level 3; reputation can take away at most 8.
	 */
	private static int computeLevel(int population, int guards, int artisans, int reserves, int security, int morale,
			int reputation) {
		int score = population * 2 + guards * 4 + artisans * 3 + reserves / 4 + security / 3 + morale / 4
				+ Math.max(-8, reputation / 4);
		if (score >= 90) {
			return 5;
		}
		if (score >= 72) {
			return 4;
		}
		if (score >= 54) {
			return 3;
		}
		if (score >= 38) {
			return 2;
		}
		if (score >= 24) {
			return 1;
		}
		return 0;
	}

	/**
	 * The first matching rule wins: threat of 65 or more overrides everything, and the stage-4
	 * rules come before the general fallbacks.
	 */
	private static String chooseProject(boolean invillagerStyle, int population, int stage, int reserves, int guards,
			int threat, int reputation, VillageOutpostState.Summary outposts,
			VillageRouteState.Summary routes, VillageEconomyState.Stocks stocks,
			VillageConvoyState.Summary convoys) {
		if (threat >= 65) {
			return "reinforce_defenses";
		}
		if (invillagerStyle && stage >= 5 && population >= 8 && reputation >= 10 && reserves >= 40) {
			return "build_ancient_district_template";
		}
		if (!invillagerStyle && stage >= 5 && population >= 8 && securityCandidate(guards, threat) >= 50
				&& reputation >= 20) {
			return "build_manor_template";
		}
		if (stage >= 4 && population >= 7 && reserves >= 34) {
			return "expand_housing_template";
		}
		if (stage >= 4 && convoys.lost() > 0) {
			return "escort_convoy";
		}
		if (stage >= 4 && outposts.active() == 0) {
			return "establish_outpost";
		}
		if (stage >= 4 && routes.cut() > 0) {
			return "secure_trade_route";
		}
		if (stage >= 4 && stocks.depots() < 1) {
			return "expand_depot";
		}
		if (reputation <= -20) {
			return "restore_public_trust";
		}
		if (guards < 4) {
			return "recruit_militia";
		}
		if (reserves < 28) {
			return "restock_reserves";
		}
		if (stage < 3) {
			return "repair_gate";
		}
		if (stage < 5) {
			return "raise_watchtower";
		}
		return "maintain_routes";
	}

	/**
	 * Example: 5 guards and threat 20 give 60 - 10 = 50, just enough for the manor rule.
	 */
	private static int securityCandidate(int guards, int threat) {
		return Math.max(0, guards * 12 - threat / 2);
	}

	/**
	 * Priority order with the first match winning; a visible site without a chief outranks
	 * everything, and none means no event is pushed.
	 */
	private static String chooseEvent(VillageSiteScanner.VillageSnapshot visibleSite, int threat, int reserves, int morale,
			int reputation, VillageRegionalThreatState.ThreatRecord regionalThreat,
			VillageOutpostState.Summary outposts, VillageRouteState.Summary routes,
			VillageEconomyState.Stocks stocks, VillageConvoyState.Summary convoys) {
		if (visibleSite != null && !visibleSite.chiefPresent()) {
			return "succession_crisis";
		}
		if (convoys.lost() > 0) {
			return "convoy_lost";
		}
		if (outposts.fallen() > 0 || outposts.contested() > 0) {
			return "outpost_attacked";
		}
		if (routes.cut() > 0) {
			return "route_cut";
		}
		if (stocks.wood() <= 10 || stocks.stone() <= 10 || stocks.tools() <= 6) {
			return "material_shortage";
		}
		if ("critical".equals(regionalThreat.status())) {
			return "regional_emergency";
		}
		if (regionalThreat.attacks() > 0 && threat >= 60 && reserves <= 26) {
			return "fire";
		}
		if (threat >= 55 && morale <= 30) {
			return "contamination";
		}
		if (threat >= 70) {
			return "threat";
		}
		if (reserves <= 18) {
			return "famine";
		}
		if (morale <= 25) {
			return "unrest";
		}
		if (reputation <= -35) {
			return "distrust";
		}
		return "none";
	}

	private static VillageRegionalThreatState.ThreatRecord scanRegionalThreat(class_3218 world,
			VillagePersistentState.VillageRecord record) {
		// Counts living class_1588 entities within 72 blocks horizontally and 18 vertically;
		// example: 5 of them and 2 guards give hostile pressure 20 and route risk 15 - 8 = 7.
		class_238 area = new class_238(record.center()).method_1009(72.0, 18.0, 72.0);
		int hostileCount = world.method_8390(class_1588.class, area, class_1309::method_5805).size();
		int raidPressure = InVillagerRaidSystem.hasActiveRaidNearby(world, record.center(), 96) ? 1 : 0;
		int routeRisk = Math.max(0, hostileCount * 3 - record.guards() * 4);
		int outpostRisk = record.stage() >= 4 && record.security() < 30 ? 1 : 0;
		return VillageRegionalThreatState.get(world).update(record.villageId(), hostileCount * 4,
				raidPressure, routeRisk, outpostRisk);
	}

	private static boolean isPlayerNear(class_3218 world, class_2338 center, double maxDistance) {
		// Squared distances are compared to avoid a square root, and spectators are ignored.
		double maxDistanceSquared = maxDistance * maxDistance;
		return world.method_18456().stream()
				.filter(player -> !player.method_7325())
				.anyMatch(player -> player.method_24515().method_10262(center) <= maxDistanceSquared);
	}

	/**
	 * Applied after each full sum, so intermediate terms may leave the range before being bounded.
	 */
	private static int clamp(int value, int min, int max) {
		return Math.max(min, Math.min(max, value));
	}
}
