/*
 * At the end of each server tick, and only when a world's time is a multiple of 20, points idle
 * golems near players at the closest living creeper. For each player it takes living golems within
 * 96 blocks horizontally and 32 vertically, skipping the ZOMBIE patch variant and any golem whose
 * target is still alive. A golem near two players is visited twice, but the second visit sees the
 * live target just set and skips it.
 */
package fr.pelrinia.invillagers.patch;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.class_1309;
import net.minecraft.class_1439;
import net.minecraft.class_1548;
import net.minecraft.class_238;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

final class GolemCreeperTargetSystem {
	/**
	 * Compared with each world's own time, so worlds whose clocks differ are checked on different
	 * server ticks.
	 */
	private static final long CHECK_INTERVAL = 20L;

	private GolemCreeperTargetSystem() {
	}

	/**
	 * Call once; each call registers another handler, so the checks would run again per call.
	 */
	static void initialize() {
		ServerTickEvents.END_SERVER_TICK.register(GolemCreeperTargetSystem::tick);
	}

	private static void tick(MinecraftServer server) {
		for (class_3218 world : server.method_3738()) {
			if (world.method_8510() % CHECK_INTERVAL != 0L) {
				continue;
			}

			for (class_3222 player : world.method_18456()) {
				targetNearbyCreepers(world, player);
			}
		}
	}

	private static void targetNearbyCreepers(class_3218 world, class_3222 player) {
		class_238 golemSearchBox = player.method_5829().method_1009(96.0, 32.0, 96.0);
		for (class_1439 golem : world.method_8390(class_1439.class, golemSearchBox, class_1309::method_5805)) {
			if (isZombieGolem(golem)) {
				continue;
			}

			class_1309 currentTarget = golem.method_5968();
			if (currentTarget != null && currentTarget.method_5805()) {
				continue;
			}

			class_1548 creeper = closestCreeper(world, golem);
			if (creeper != null) {
				golem.method_5980(creeper);
			}
		}
	}

	private static class_1548 closestCreeper(class_3218 world, class_1439 golem) {
		class_1548 closest = null;
		double closestDistance = Double.MAX_VALUE;
		// Creepers are searched only within 18 blocks horizontally and 8 vertically of the golem;
		// the smallest method_5858 value wins, and null means none was found.
		class_238 creeperSearchBox = golem.method_5829().method_1009(18.0, 8.0, 18.0);
		for (class_1548 creeper : world.method_8390(class_1548.class, creeperSearchBox, class_1309::method_5805)) {
			double distance = golem.method_5858(creeper);
			if (distance < closestDistance) {
				closest = creeper;
				closestDistance = distance;
			}
		}

		return closest;
	}

	private static boolean isZombieGolem(class_1439 golem) {
		return golem instanceof PatchGolemEntity patchGolem && patchGolem.getPatchVariant() == PatchGolemVariant.ZOMBIE;
	}
}
