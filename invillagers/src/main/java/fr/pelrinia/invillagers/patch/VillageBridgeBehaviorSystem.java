/*
 * Runs a periodic server-side pass, registered once on Fabric's END_WORLD_TICK, that looks up the
 * village each player stands in and adjusts nearby mobs. Low reputation makes villagers in range
 * walk away from the player. For invillager-style villages, the player's faction standing decides
 * whether guards and raiders target the player or drop that target. Apart from the registration
 * flag, nothing is kept between passes: reputation, grace and standing are read fresh from
 * VillageReputationSystem and VillageBridgeQuestSystem each time.
 */
package fr.pelrinia.invillagers.patch;

import fr.pelrinia.invillagers.entity.InVillagerEntity;
import fr.pelrinia.invillagers.entity.PillagerGuardEntity;
import fr.pelrinia.invillagers.entity.VillageChiefEntity;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.class_1314;
import net.minecraft.class_1584;
import net.minecraft.class_1604;
import net.minecraft.class_1632;
import net.minecraft.class_1646;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3763;

final class VillageBridgeBehaviorSystem {
	/**
	 * Ticks between passes; the pass runs only when method_8510 is a multiple of this.
	 */
	private static final long CHECK_INTERVAL = 40L;
	private static final double FLEE_RADIUS = 18.0D;
	private static final double HOSTILITY_RADIUS = 28.0D;
	/**
	 * Guards against registering tickWorld twice, which would run every pass twice per tick.
	 */
	private static boolean initialized;

	private VillageBridgeBehaviorSystem() {
	}

	static void initialize() {
		if (initialized) {
			return;
		}
		initialized = true;
		ServerTickEvents.END_WORLD_TICK.register(VillageBridgeBehaviorSystem::tickWorld);
	}

	private static void tickWorld(class_3218 world) {
		// Skips worlds other than class_1937.field_25179 and every tick that is not a multiple of
		// 40; for example 80 runs and 81 is skipped.
		if (world.method_27983() != class_1937.field_25179 || world.method_8510() % CHECK_INTERVAL != 0L) {
			return;
		}
		for (class_3222 player : world.method_18456()) {
			// Players failing method_5805 or passing method_7325 are left out before any village
			// lookup.
			if (!player.method_5805() || player.method_7325()) {
				continue;
			}
			Optional<VillagePersistentState.VillageRecord> village = VillageReputationSystem.findVillage(world, player.method_24515());
			if (village.isEmpty()) {
				continue;
			}
			// Both handlers get the same village record, so fleeing and hostility are judged
			// against one lookup per player.
			handleFleeing(world, player, village.get());
			handleIvillagerHostility(world, player, village.get());
		}
	}

	private static void handleFleeing(class_3218 world, class_3222 player, VillagePersistentState.VillageRecord village) {
		int reputation = VillageReputationSystem.getReputation(world, village.villageId(), player.method_5667());
		// Fleeing starts at reputation -15 or below; -14 returns here and -15 carries on.
		if (reputation > -15) {
			return;
		}
		// The box reaches 18 blocks out horizontally and 8 vertically around the village center.
		// The filters below also compare method_5858 to 18 squared (324), so both limits must
		// hold.
		class_238 box = new class_238(village.center()).method_1009(FLEE_RADIUS, 8.0D, FLEE_RADIUS);
		// Invillager-style villages move only InVillagerEntity mobs, then return before the
		// vanilla and chief lists are built.
		if (village.invillagerStyle()) {
			List<InVillagerEntity> villagers = world.method_8390(InVillagerEntity.class, box, entity -> entity.method_5805() && entity.method_5858(player) <= 18.0D * 18.0D);
			for (InVillagerEntity villager : villagers) {
				moveAway(villager, player.method_24515(), 1.0D);
			}
			return;
		}
		// Other villages move class_1646 mobs at 0.95 and chiefs at 1.05.
		List<class_1646> vanillaVillagers = world.method_8390(class_1646.class, box, entity -> entity.method_5805() && entity.method_5858(player) <= 18.0D * 18.0D);
		for (class_1646 villager : vanillaVillagers) {
			moveAway(villager, player.method_24515(), 0.95D);
		}
		List<VillageChiefEntity> chiefs = world.method_8390(VillageChiefEntity.class, box, entity -> entity.method_5805() && entity.method_5858(player) <= 18.0D * 18.0D);
		for (VillageChiefEntity chief : chiefs) {
			moveAway(chief, player.method_24515(), 1.05D);
		}
	}

	private static void handleIvillagerHostility(class_3218 world, class_3222 player, VillagePersistentState.VillageRecord village) {
		if (!village.invillagerStyle()) {
			return;
		}
		UUID villageId = village.villageId();
		boolean grace = VillageBridgeQuestSystem.hasGrace(world, villageId, player.method_5667());
		class_238 box = new class_238(village.center()).method_1009(HOSTILITY_RADIUS, 10.0D, HOSTILITY_RADIUS);
		// Each list is filtered by the same 28-block box and a method_5858 limit of 784 (28
		// squared).
		List<PillagerGuardEntity> guards = world.method_8390(PillagerGuardEntity.class, box, entity -> entity.method_5805() && entity.method_5858(player) <= HOSTILITY_RADIUS * HOSTILITY_RADIUS);
		List<class_1604> pillagers = world.method_8390(class_1604.class, box, entity -> entity.method_5805() && entity.method_5858(player) <= HOSTILITY_RADIUS * HOSTILITY_RADIUS);
		List<class_1632> vindicators = world.method_8390(class_1632.class, box, entity -> entity.method_5805() && entity.method_5858(player) <= HOSTILITY_RADIUS * HOSTILITY_RADIUS);
		List<class_1584> ravagers = world.method_8390(class_1584.class, box, entity -> entity.method_5805() && entity.method_5858(player) <= HOSTILITY_RADIUS * HOSTILITY_RADIUS);

		// Grace is checked first, so a player with grace is spared even if reputation would
		// otherwise make them hostile.
		if (grace || VillageReputationSystem.isPlayerAcceptedByInvillagerFaction(world, villageId, player.method_5667())
				|| VillageReputationSystem.isPlayerAlliedWithInvillagerFaction(world, villageId, player.method_5667())) {
			clearGuardTargets(guards, player);
			clearRaiderTargets(pillagers, player);
			clearRaiderTargets(vindicators, player);
			clearRaiderTargets(ravagers, player);
			return;
		}

		// Wary players are ignored by raiders, but every guard in range is set to target them.
		if (VillageReputationSystem.isPlayerWaryToInvillagerFaction(world, villageId, player.method_5667())) {
			clearRaiderTargets(pillagers, player);
			clearRaiderTargets(vindicators, player);
			clearRaiderTargets(ravagers, player);
			for (PillagerGuardEntity guard : guards) {
				guard.method_5980(player);
			}
			return;
		}

		// Hostile players are set as the target of every guard, pillager, vindicator and ravager
		// in range.
		if (VillageReputationSystem.isPlayerHostileToInvillagerFaction(world, villageId, player.method_5667())) {
			for (PillagerGuardEntity guard : guards) {
				guard.method_5980(player);
			}
			for (class_1604 pillager : pillagers) {
				pillager.method_5980(player);
			}
			for (class_1632 vindicator : vindicators) {
				vindicator.method_5980(player);
			}
			for (class_1584 ravager : ravagers) {
				ravager.method_5980(player);
			}
			return;
		}

		// No standing matched, so the player is treated as neutral and loses any targets pointed
		// at them.
		clearGuardTargets(guards, player);
		clearRaiderTargets(pillagers, player);
		clearRaiderTargets(vindicators, player);
		clearRaiderTargets(ravagers, player);
	}

	/**
	 * Only clears a target that is this player; mobs aimed at someone else keep their target.
	 */
	private static void clearRaiderTargets(List<? extends class_3763> raiders, class_3222 player) {
		for (class_3763 raider : raiders) {
			if (raider.method_5968() == player) {
				raider.method_5980(null);
			}
		}
	}

	private static void clearGuardTargets(List<PillagerGuardEntity> guards, class_3222 player) {
		for (PillagerGuardEntity guard : guards) {
			if (guard.method_5968() == player) {
				guard.method_5980(null);
			}
		}
	}

	/**
	 * Picks a spot 8 blocks away on each axis, pointing away from threatPos. For example, an
	 * entity at x=10, z=5 with the threat at x=4, z=9 gives dx=6 and dz=-4, so the spot is at +8 x
	 * and -8 z.
	 */
	private static void moveAway(class_1314 entity, class_2338 threatPos, double speed) {
		int dx = entity.method_24515().method_10263() - threatPos.method_10263();
		int dz = entity.method_24515().method_10260() - threatPos.method_10260();
		// On the threat's column, each axis gets its own random sign so the mob still has
		// somewhere to go.
		if (dx == 0 && dz == 0) {
			dx = entity.method_59922().method_43056() ? 1 : -1;
			dz = entity.method_59922().method_43056() ? 1 : -1;
		}
		// A zero difference on one axis gives signum 0, so the mob moves along the other axis
		// only; Y is unchanged.
		class_2338 target = entity.method_24515().method_10069(Integer.signum(dx) * 8, 0, Integer.signum(dz) * 8);
		// Adds 0.5 to x and z to aim at the block's centre, and 1.0 to y.
		entity.method_5942().method_6337(target.method_10263() + 0.5D, target.method_10264() + 1.0D, target.method_10260() + 0.5D, speed);
	}
}
