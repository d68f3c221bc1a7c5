/*
 * Keeps contract escort mobs with their player and filters damage between allied entities.
 * initialize hooks a server tick handler and a damage check. Every 100 overworld ticks, each
 * active escort record is resolved: if its player is online and alive, every living entity tagged
 * with the contract is gathered from all worlds. With none left, the escort and contract become
 * "fallen"; otherwise the mobs are pulled back near the player, set to follow and pick targets,
 * and the record is refreshed as "active". Damage is cancelled between an owner and its tagged
 * mobs, between holders of the same owner tag, and between entities of one faction.
 */
package fr.pelrinia.invillagers.patch;

import fr.pelrinia.invillagers.entity.AbstractVillageGuardEntity;
import fr.pelrinia.invillagers.entity.CompanionIronGolemEntity;
import fr.pelrinia.invillagers.entity.DiamondGolemEntity;
import fr.pelrinia.invillagers.entity.InVillagerEntity;
import fr.pelrinia.invillagers.entity.PillagerGuardEntity;
import fr.pelrinia.invillagers.entity.VillageChiefEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1314;
import net.minecraft.class_1584;
import net.minecraft.class_1632;
import net.minecraft.class_1646;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

final class VillageEscortSystem {
	/**
	 * Escorts are checked only when the overworld tick count is a multiple of 100, so recall and
	 * state updates can lag by up to 100 ticks.
	 */
	private static final long CHECK_INTERVAL = 100L;
	private static final String CONTRACT_TAG_PREFIX = "invillagers.contract.";
	private static final String FACTION_VILLAGE_TAG = "invillagers.faction.village";
	private static final String FACTION_INVILLAGER_TAG = "invillagers.faction.ivillager";
	private static final String OWNER_TAG_PREFIX = "invillagers.owner.";

	/**
	 * Guards against registering both handlers twice, which would run each tick pass and damage
	 * check twice.
	 */
	private static boolean initialized;

	private VillageEscortSystem() {
	}

	static void initialize() {
		if (initialized) {
			return;
		}
		initialized = true;
		ServerTickEvents.END_SERVER_TICK.register(VillageEscortSystem::tick);
		// Returning false from ALLOW_DAMAGE cancels the hit. The attacking entity may be null, in
		// which case both checks return false and damage goes through.
		ServerLivingEntityEvents.ALLOW_DAMAGE.register((entity, source, amount) -> !isProtectedContractLink(entity, source.method_5529()) && !isFriendlyFireBetweenAllies(entity, source.method_5529()));
	}

	private static void tick(MinecraftServer server) {
		class_3218 overworld = server.method_30002();
		if (overworld == null || overworld.method_8510() % CHECK_INTERVAL != 0L) {
			return;
		}
		VillageEscortState escortState = VillageEscortState.get(overworld);
		for (VillageEscortState.EscortRecord escort : escortState.active()) {
			resolveEscort(server, overworld, escortState, escort);
		}
	}

	private static void resolveEscort(MinecraftServer server, class_3218 stateWorld, VillageEscortState escortState, VillageEscortState.EscortRecord escort) {
		class_3222 player = server.method_3760().method_14602(UUID.fromString(escort.playerId()));
		// An offline or dead player leaves the record untouched, so the escort neither falls nor
		// refreshes while the player is away.
		if (player == null || !player.method_5805()) {
			return;
		}
		List<class_1297> escorts = findEscortEntities(server, escort.contractId());
		if (escorts.isEmpty()) {
			// The record is rebuilt with every field kept except the state label and the
			// last-update time.
			escortState.update(new VillageEscortState.EscortRecord(escort.contractId(), escort.villageId(), escort.playerId(), escort.wave(), escort.loadout(), "fallen", escort.startedAt(), escort.expiresAt(), stateWorld.method_8510()));
			VillageContractState.get(stateWorld).updateState(escort.contractId(), "fallen", 100, stateWorld.method_8510());
			return;
		}
		// Recall runs before the state is refreshed, so any wave re-summoned inside it belongs to
		// the contract that is then marked active.
		recallEscort(server, player, escort, escorts);
		escortState.update(new VillageEscortState.EscortRecord(escort.contractId(), escort.villageId(), escort.playerId(), escort.wave(), escort.loadout(), "active", escort.startedAt(), escort.expiresAt(), stateWorld.method_8510()));
		VillageContractState.get(stateWorld).updateState(escort.contractId(), "active", 15, stateWorld.method_8510());
	}

	static void dismissEscort(MinecraftServer server, String contractId) {
		for (class_1297 entity : findEscortEntities(server, contractId)) {
			entity.method_31472();
		}
	}

	private static void recallEscort(MinecraftServer server, class_3222 player, VillageEscortState.EscortRecord escort, List<class_1297> escorts) {
		boolean respawn = false;
		int index = 0;
		for (class_1297 entity : escorts) {
			// A mob in a different world from the player is discarded rather than moved. A single
			// full wave is then summoned once after the loop, however many were discarded.
			if (entity.method_73183() != player.method_51469()) {
				entity.method_31472();
				respawn = true;
				continue;
			}
			// The box starts at the player's block and is expanded by 18, 12 and 18. Only mobs
			// outside it are teleported.
			class_238 leashBox = new class_238(player.method_24515()).method_1009(18.0D, 12.0D, 18.0D);
			if (!leashBox.method_1008(entity.method_23317(), entity.method_23318(), entity.method_23321())) {
				// index advances only for teleported mobs, so the first stray lands on slot 0 and
				// the next on slot 1, instead of stacking on one spot.
				entity.method_60949(Mc26Compat.blockPosCenter(offset(player.method_24515(), index++)), player.method_36454(), entity.method_36455());
			}
			protectAndFollow(entity, player);
		}
		if (respawn) {
			class_3218 world = player.method_51469();
			// The wave's faction follows the issuing village's style. If no village record matches
			// the stored id, it falls back to "village".
			String issuerFaction = VillagePersistentState.get(server.method_30002()).findById(UUID.fromString(escort.villageId())).map(village -> village.invillagerStyle() ? "ivillager" : "village").orElse("village");
			ChiefEscortContractItem.summonWave(world, player, issuerFaction, escort.contractId(), parseWave(escort.wave()), parseLoadout(escort.loadout()));
		}
	}

	/**
	 * Path-aware mobs are sent toward the player at speed 1.1. For mobs, a target that is the
	 * player, is owned by the player, or shares the mob's faction is cleared first. Then the
	 * player's attacker is preferred, and the player's last target is used only if there is no
	 * valid attacker. Neither may be the mob itself or an ally.
	 */
	private static void protectAndFollow(class_1297 entity, class_3222 player) {
		if (entity instanceof class_1314 pathAware) {
			pathAware.method_5942().method_6335(player, 1.1D);
		}
		if (entity instanceof class_1308 mob) {
			class_1309 currentTarget = mob.method_5968();
			if (currentTarget == player || belongsToPlayer(currentTarget, player) || isSameFaction(entity, currentTarget)) {
				mob.method_5980(null);
			}
			class_1309 attacker = player.method_6065();
			if (attacker != null && attacker.method_5805() && attacker != entity && !isSameFaction(entity, attacker)) {
				mob.method_5980(attacker);
				return;
			}
			class_1309 lastTarget = player.method_6052();
			if (lastTarget != null && lastTarget.method_5805() && lastTarget != entity && !belongsToPlayer(lastTarget, player) && !isSameFaction(entity, lastTarget)) {
				mob.method_5980(lastTarget);
			}
		}
	}

	private static List<class_1297> findEscortEntities(MinecraftServer server, String contractId) {
		ArrayList<class_1297> entities = new ArrayList<class_1297>();
		String tag = CONTRACT_TAG_PREFIX + contractId;
		for (class_3218 world : server.method_3738()) {
			// The upper bound is the world's minimum Y plus its height, so the box spans the full
			// vertical range of each dimension.
			int topY = world.method_31607() + world.method_8597().comp_652();
			// The ±30,000,000 horizontal extent makes the search cover the whole world, limited to
			// entities the query can see.
			class_238 global = new class_238(-30000000.0D, world.method_31607(), -30000000.0D, 30000000.0D, topY, 30000000.0D);
			// The six queries are merged without de-duplication, and only living entities carrying
			// the exact contract tag are kept.
			entities.addAll(world.method_8390(AbstractVillageGuardEntity.class, global, entity -> entity.method_5805() && entity.method_5752().contains(tag)));
			entities.addAll(world.method_8390(CompanionIronGolemEntity.class, global, entity -> entity.method_5805() && entity.method_5752().contains(tag)));
			entities.addAll(world.method_8390(DiamondGolemEntity.class, global, entity -> entity.method_5805() && entity.method_5752().contains(tag)));
			entities.addAll(world.method_8390(PillagerGuardEntity.class, global, entity -> entity.method_5805() && entity.method_5752().contains(tag)));
			entities.addAll(world.method_8390(class_1632.class, global, entity -> entity.method_5805() && entity.method_5752().contains(tag)));
			entities.addAll(world.method_8390(class_1584.class, global, entity -> entity.method_5805() && entity.method_5752().contains(tag)));
		}
		return entities;
	}

	/**
	 * For example, an escort tagged "invillagers.owner.<uuid>" hitting the player with that uuid,
	 * or the reverse, is blocked. So is a hit between two entities whose first owner tags are
	 * equal.
	 */
	private static boolean isProtectedContractLink(class_1297 target, class_1297 attacker) {
		if (target == null || attacker == null) {
			return false;
		}
		if (target instanceof class_3222 && belongsToPlayer(attacker, (class_3222) target)) {
			return true;
		}
		if (attacker instanceof class_3222 && belongsToPlayer(target, (class_3222) attacker)) {
			return true;
		}
		return sharesContractOwner(target, attacker);
	}

	private static boolean isFriendlyFireBetweenAllies(class_1297 target, class_1297 attacker) {
		return target != null && attacker != null && target != attacker && isSameFaction(target, attacker);
	}

	/**
	 * A null faction never matches, so two entities with no faction are not treated as allies.
	 */
	private static boolean isSameFaction(class_1297 left, class_1297 right) {
		String leftFaction = resolveFaction(left);
		return leftFaction != null && leftFaction.equals(resolveFaction(right));
	}

	/**
	 * Order decides ties: both family-system branches map to the ivillager faction before any tag
	 * is read. Explicit faction tags are read before class checks, so a guard class tagged with
	 * the ivillager faction counts as ivillager.
	 */
	private static String resolveFaction(class_1297 entity) {
		if (entity == null) {
			return null;
		}
		if (IvillagerFamilySystem.isVillageBranch(entity)) {
			return FACTION_INVILLAGER_TAG;
		}
		if (IvillagerFamilySystem.isIllagerBranch(entity)) {
			return FACTION_INVILLAGER_TAG;
		}
		if (entity.method_5752().contains(FACTION_VILLAGE_TAG)) {
			return FACTION_VILLAGE_TAG;
		}
		if (entity.method_5752().contains(FACTION_INVILLAGER_TAG)) {
			return FACTION_INVILLAGER_TAG;
		}
		if (entity instanceof AbstractVillageGuardEntity || entity instanceof CompanionIronGolemEntity || entity instanceof DiamondGolemEntity || entity instanceof class_1646 || entity instanceof VillageChiefEntity) {
			return FACTION_VILLAGE_TAG;
		}
		if (entity instanceof InVillagerEntity || entity instanceof PillagerGuardEntity) {
			return FACTION_INVILLAGER_TAG;
		}
		return null;
	}

	private static boolean belongsToPlayer(class_1297 entity, class_3222 player) {
		return entity != null && entity.method_5752().contains(OWNER_TAG_PREFIX + player.method_5845());
	}

	private static boolean sharesContractOwner(class_1297 left, class_1297 right) {
		String leftOwner = ownerTag(left);
		return leftOwner != null && leftOwner.equals(ownerTag(right));
	}

	/**
	 * Only the first owner tag in iteration order is returned, so an entity with several owner
	 * tags is compared on that one alone.
	 */
	private static String ownerTag(class_1297 entity) {
		if (entity == null) {
			return null;
		}
		for (String tag : entity.method_5752()) {
			if (tag.startsWith(OWNER_TAG_PREFIX)) {
				return tag;
			}
		}
		return null;
	}

	/**
	 * Any unrecognised string, "light" included, yields LIGHT.
	 */
	private static ChiefEscortContractItem.EscortWave parseWave(String wave) {
		return switch (wave) {
			case "medium" -> ChiefEscortContractItem.EscortWave.MEDIUM;
			case "heavy" -> ChiefEscortContractItem.EscortWave.HEAVY;
			case "squad" -> ChiefEscortContractItem.EscortWave.SQUAD;
			case "elite" -> ChiefEscortContractItem.EscortWave.ELITE;
			default -> ChiefEscortContractItem.EscortWave.LIGHT;
		};
	}

	/**
	 * Only the exact string "enchanted" selects the enchanted loadout. Every other value gives
	 * plain diamond.
	 */
	private static ChiefEscortContractItem.GuardLoadout parseLoadout(String loadout) {
		return "enchanted".equals(loadout) ? ChiefEscortContractItem.GuardLoadout.ENCHANTED_DIAMOND : ChiefEscortContractItem.GuardLoadout.DIAMOND;
	}

	/**
	 * X cycles every 6 indices and Z every 8, so the slots repeat every 12. Traced: 0→(2,2),
	 * 1→(-2,2), 2→(3,-2), 3→(-3,-2), 4→(0,4), 5→(1,4), 6→(2,-4), 7→(-2,-4). Y is never changed.
	 */
	private static class_2338 offset(class_2338 center, int index) {
		int xOffset = switch (index % 6) {
			case 0 -> 2;
			case 1 -> -2;
			case 2 -> 3;
			case 3 -> -3;
			case 4 -> 0;
			default -> 1;
		};
		int zOffset = switch ((index / 2) % 4) {
			case 0 -> 2;
			case 1 -> -2;
			case 2 -> 4;
			default -> -4;
		};
		return center.method_10069(xOffset, 0, zOffset);
	}
}
