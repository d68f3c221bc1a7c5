/*
 * Turns a contract item into a summoned escort. On server-side use it reads the contract compound
 * from the stack's custom data, retires any escort the player already has and spawns a wave around
 * the player. It then records the contract as accepted on the stack and in VillageEscortState and
 * VillageContractState. EscortWave counts set how many units spawn, the issuer faction picks
 * village guards and golems or illager mobs, and GuardLoadout decides whether gear is enchanted.
 * The static summonWave spawns a wave without any stack.
 */
package fr.pelrinia.invillagers.patch;

import fr.pelrinia.invillagers.entity.AbstractVillageGuardEntity;
import fr.pelrinia.invillagers.entity.CompanionIronGolemEntity;
import fr.pelrinia.invillagers.entity.DiamondGolemEntity;
import fr.pelrinia.invillagers.entity.PillagerGuardEntity;
import fr.pelrinia.invillagers.entity.VillageGuardArcherEntity;
import fr.pelrinia.invillagers.entity.VillageGuardSwordsmanEntity;
import fr.pelrinia.invillagers.registry.ModEntities;

import java.util.List;
import java.util.Locale;

import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1304;
import net.minecraft.class_1308;
import net.minecraft.class_1584;
import net.minecraft.class_1632;
import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1887;
import net.minecraft.class_1893;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2378;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3730;
import net.minecraft.class_5321;
import net.minecraft.class_6880;
import net.minecraft.class_7924;
import net.minecraft.class_9279;
import net.minecraft.class_9334;

final class ChiefEscortContractItem extends class_1792 {
	/**
	 * Tags added to each spawned unit when a contract id is present; the owner prefix is followed
	 * by the commander's method_5845 string.
	 */
	private static final String ESCORT_TAG = "invillagers.escort";
	private static final String FACTION_VILLAGE_TAG = "invillagers.faction.village";
	private static final String FACTION_INVILLAGER_TAG = "invillagers.faction.ivillager";
	private static final String OWNER_TAG_PREFIX = "invillagers.owner.";

	/**
	 * Fixed per item instance: wave sets the unit counts, loadout sets plain or enchanted gear and
	 * which arrival message is shown.
	 */
	private final EscortWave wave;
	private final GuardLoadout loadout;

	ChiefEscortContractItem(class_1792.class_1793 settings, EscortWave wave, GuardLoadout loadout) {
		super(settings);
		this.wave = wave;
		this.loadout = loadout;
	}

	@Override
	public class_1269 method_7836(class_1937 world, class_1657 user, class_1268 hand) {
		// Client-side calls and non-player users get the same result as a real use but change
		// nothing, so spawning and state updates happen only on the server.
		if (!(world instanceof class_3218 serverWorld) || !(user instanceof class_3222 serverPlayer)) {
			return class_1269.field_5812;
		}

		class_1799 stack = user.method_5998(hand);
		// A stack without the custom data component yields an empty compound, so each lookup below
		// falls back to its default: faction "village" and an empty contract id.
		class_2487 contractNbt = getContractData(stack);
		// Runs before summoning so the player's earlier escort is dismissed and marked replaced
		// first; the new record is only issued later in updateContractState, so this loop never
		// retires it.
		dismissExistingEscort(serverWorld, serverPlayer);
		// An empty id still spawns the wave, but addContractTag then leaves the units untagged and
		// no contract state is updated.
		String contractId = contractNbt.method_68564("contract_id", "");
		summonWave(serverWorld, serverPlayer, contractNbt.method_68564("issuer_faction", "village"), contractId);
		// Writes the accepted state onto the stack before its count is reduced below.
		updateContractState(serverWorld, stack, serverPlayer, contractNbt);

		if (!user.method_68878()) {
			stack.method_7934(1);
		}

		// The key depends only on loadout, not on faction, so an illager wave with the enchanted
		// loadout shows the enchanted escort text too.
		Mc26Compat.playerDisplayClientMessage(user,
				class_2561.method_43471(loadout == GuardLoadout.ENCHANTED_DIAMOND
						? "message.invillagers.enchanted_escort_arrived"
						: "message.invillagers.diamond_escort_arrived"),
				true);
		return class_1269.field_5812;
	}

	private class_2487 getContractData(class_1799 stack) {
		class_9279 component = stack.method_58694(class_9334.field_49628);
		return component == null ? new class_2487() : component.method_57461();
	}

	/**
	 * Marks the compound accepted with progress 15, the current world time as accepted_at and a
	 * zero duration, mirrors that into the shared states, then stores the compound back on the
	 * stack.
	 */
	private void updateContractState(class_3218 world, class_1799 stack, class_3222 player, class_2487 nbt) {
		nbt.method_10582("contract_state", "accepted");
		nbt.method_10569("progress", 15);
		nbt.method_10544("accepted_at", world.method_8510());
		nbt.method_10544("contract_duration_ticks", 0L);
		if (nbt.method_10545("village_id")) {
			String villageId = nbt.method_68564("village_id", "");
			// A record is issued only for a non-empty village_id. Its wave and loadout fall back
			// to this item's values, e.g. ELITE with ENCHANTED_DIAMOND gives "elite" and
			// "enchanted". It starts "active" with start and final time set to now and an expiry
			// of 0.
			if (!villageId.isEmpty()) {
				VillageEscortState.get(world).issue(new VillageEscortState.EscortRecord(
						nbt.method_68564("contract_id", ""),
						villageId,
						player.method_5845(),
						nbt.method_68564("contract_wave", wave.name().toLowerCase(Locale.ROOT)),
						nbt.method_68564("loadout", loadout == GuardLoadout.ENCHANTED_DIAMOND ? "enchanted" : "diamond"),
						"active",
						world.method_8510(),
						0L,
						world.method_8510()));
			}
		}
		String contractId = nbt.method_68564("contract_id", "");
		// Contract state is updated only for a non-empty id; otherwise acceptance lives only on
		// the stack.
		if (!contractId.isEmpty()) {
			VillageContractState.get(world).updateState(contractId, "accepted", 15, world.method_8510());
		}
		// Stores the edited compound as the stack's custom data so the stack itself carries the
		// accepted fields.
		stack.method_57379(class_9334.field_49628, class_9279.method_57456(nbt));
	}

	/**
	 * Retires each active escort whose player id matches the commander: its units are dismissed,
	 * its record is rewritten as "replaced" keeping start and expiry with the current time last,
	 * and its contract moves to "replaced" at progress 100.
	 */
	private void dismissExistingEscort(class_3218 world, class_3222 commander) {
		// Escort state comes from the server's method_30002 world, while the contract update below
		// uses the world passed in.
		var escortState = VillageEscortState.get(world.method_8503().method_30002());
		for (VillageEscortState.EscortRecord escort : escortState.active()) {
			if (escort.playerId().equals(commander.method_5845())) {
				VillageEscortSystem.dismissEscort(world.method_8503(), escort.contractId());
				escortState.update(new VillageEscortState.EscortRecord(
						escort.contractId(),
						escort.villageId(),
						escort.playerId(),
						escort.wave(),
						escort.loadout(),
						"replaced",
						escort.startedAt(),
						escort.expiresAt(),
						world.method_8510()));
				VillageContractState.get(world).updateState(escort.contractId(), "replaced", 100, world.method_8510());
			}
		}
	}

	/**
	 * Builds a throwaway instance keyed invillagers:chief_escort_contract with the given wave and
	 * loadout only to run the instance summonWave; no stack is touched and no contract or escort
	 * state is written.
	 */
	static void summonWave(class_3218 world, class_3222 commander, String issuerFaction, String contractId, EscortWave wave, GuardLoadout loadout) {
		new ChiefEscortContractItem(new class_1792.class_1793().method_63686(
				class_5321.method_29179(class_7924.field_41197, class_2960.method_60655("invillagers", "chief_escort_contract"))), wave, loadout)
				.summonWave(world, commander, issuerFaction, contractId);
	}

	private void summonWave(class_3218 world, class_3222 commander, String issuerFaction, String contractId) {
		// Only the exact string "ivillager" selects illager units; any other value, including the
		// "village" default, summons village units.
		if ("ivillager".equals(issuerFaction)) {
			summonIvillagerWave(world, commander, contractId);
			return;
		}
		summonVillageWave(world, commander, contractId);
	}

	/**
	 * Spawns swordsmen, archers, iron golems, then diamond golems. One index runs across all four
	 * loops so each unit takes the next slot from offset, and a unit whose creation returns null
	 * still uses up its slot. Golems get a commander and tags but no equipment.
	 */
	private void summonVillageWave(class_3218 world, class_3222 commander, String contractId) {
		class_2338 anchor = commander.method_24515();
		int index = 0;

		for (int i = 0; i < wave.swords(); i++) {
			class_2338 spawnPos = offset(anchor, index++);
			VillageGuardSwordsmanEntity swordsman = ModEntities.VILLAGE_GUARD_SWORDSMAN.method_5883(world, class_3730.field_16467);
			if (swordsman != null) {
				prepareGuard(swordsman, commander, spawnPos, false, world, contractId);
			}
		}

		for (int i = 0; i < wave.archers(); i++) {
			class_2338 spawnPos = offset(anchor, index++);
			VillageGuardArcherEntity archer = ModEntities.VILLAGE_GUARD_ARCHER.method_5883(world, class_3730.field_16467);
			if (archer != null) {
				prepareGuard(archer, commander, spawnPos, true, world, contractId);
			}
		}

		for (int i = 0; i < wave.ironGolems(); i++) {
			class_2338 spawnPos = offset(anchor, index++);
			CompanionIronGolemEntity golem = ModEntities.COMPANION_IRON_GOLEM.method_5883(world, class_3730.field_16467);
			if (golem != null) {
				// Places the golem at the slot's block centre with a random yaw from 0 up to 360
				// degrees, as prepareGuard does for guards.
				golem.method_60949(Mc26Compat.blockPosCenter(spawnPos), world.method_8409().method_43057() * 360.0F, 0.0F);
				golem.setCommander(commander);
				golem.method_5971();
				addContractTag(golem, commander, contractId, FACTION_VILLAGE_TAG);
				world.method_8649(golem);
			}
		}

		for (int i = 0; i < wave.diamondGolems(); i++) {
			class_2338 spawnPos = offset(anchor, index++);
			DiamondGolemEntity golem = ModEntities.DIAMOND_GOLEM.method_5883(world, class_3730.field_16467);
			if (golem != null) {
				golem.method_60949(Mc26Compat.blockPosCenter(spawnPos), world.method_8409().method_43057() * 360.0F, 0.0F);
				golem.setCommander(commander);
				golem.method_5971();
				addContractTag(golem, commander, contractId, FACTION_VILLAGE_TAG);
				world.method_8649(golem);
			}
		}
	}

	/**
	 * Maps the same counts onto illager mobs: archers become pillager guards with ranged gear,
	 * swords become vindicators with melee gear, and both golem counts merge into ravagers, so
	 * ELITE gives 4, 6 and 3. No setCommander call is made for any of them.
	 */
	private void summonIvillagerWave(class_3218 world, class_3222 commander, String contractId) {
		class_2338 anchor = commander.method_24515();
		int index = 0;

		for (int i = 0; i < wave.archers(); i++) {
			class_2338 spawnPos = offset(anchor, index++);
			PillagerGuardEntity guard = ModEntities.PILLAGER_GUARD.method_5883(world, class_3730.field_16467);
			if (guard != null) {
				prepareIllagerEscort(guard, commander, spawnPos, true, world, contractId);
			}
		}

		for (int i = 0; i < wave.swords(); i++) {
			class_2338 spawnPos = offset(anchor, index++);
			class_1632 vindicator = class_1299.field_6117.method_5883(world, class_3730.field_16467);
			if (vindicator != null) {
				prepareIllagerEscort(vindicator, commander, spawnPos, false, world, contractId);
			}
		}

		int ravagers = wave.ironGolems() + wave.diamondGolems();
		for (int i = 0; i < ravagers; i++) {
			class_2338 spawnPos = offset(anchor, index++);
			class_1584 ravager = class_1299.field_6134.method_5883(world, class_3730.field_16467);
			if (ravager != null) {
				ravager.method_60949(Mc26Compat.blockPosCenter(spawnPos), world.method_8409().method_43057() * 360.0F, 0.0F);
				ravager.method_5971();
				addContractTag(ravager, commander, contractId, FACTION_INVILLAGER_TAG);
				world.method_8649(ravager);
			}
		}
	}

	/**
	 * Adds the guard to the world before equipping it; the archer flag affects only the gear.
	 */
	private void prepareGuard(AbstractVillageGuardEntity guard, class_3222 commander, class_2338 spawnPos, boolean archer, class_3218 world, String contractId) {
		guard.method_60949(Mc26Compat.blockPosCenter(spawnPos), world.method_8409().method_43057() * 360.0F, 0.0F);
		guard.setCommander(commander);
		guard.method_5971();
		addContractTag(guard, commander, contractId, FACTION_VILLAGE_TAG);
		world.method_8649(guard);
		equipGuard(guard, archer, world);
	}

	/**
	 * Same sequence as prepareGuard but without a commander; ranged picks the weapon.
	 */
	private void prepareIllagerEscort(class_1308 escort, class_3222 commander, class_2338 spawnPos, boolean ranged, class_3218 world, String contractId) {
		escort.method_60949(Mc26Compat.blockPosCenter(spawnPos), world.method_8409().method_43057() * 360.0F, 0.0F);
		escort.method_5971();
		addContractTag(escort, commander, contractId, FACTION_INVILLAGER_TAG);
		world.method_8649(escort);
		equipIllagerEscort(escort, ranged, world);
	}

	/**
	 * Without a contract id the entity gets no tags at all, not even the faction tag or family
	 * mark. With id abc it gets the escort tag, invillagers.contract.abc, the owner tag and the
	 * faction tag; only the two known faction tags trigger IvillagerFamilySystem marking.
	 */
	private void addContractTag(class_1297 entity, class_3222 commander, String contractId, String factionTag) {
		if (contractId == null || contractId.isEmpty()) {
			return;
		}
		entity.method_5780(ESCORT_TAG);
		entity.method_5780("invillagers.contract." + contractId);
		entity.method_5780(OWNER_TAG_PREFIX + commander.method_5845());
		entity.method_5780(factionTag);
		if (FACTION_INVILLAGER_TAG.equals(factionTag)) {
			IvillagerFamilySystem.markIllagerBranch(entity);
		} else if (FACTION_VILLAGE_TAG.equals(factionTag)) {
			IvillagerFamilySystem.markVillageBranch(entity);
		}
	}

	/**
	 * Every guard gets the same helmet, chestplate, leggings and boots, with the archer flag
	 * choosing the main-hand weapon; these are enchanted only for ENCHANTED_DIAMOND. Each filled
	 * slot's drop chance is set to 0.
	 */
	private void equipGuard(AbstractVillageGuardEntity guard, boolean archer, class_3218 world) {
		class_1799 weapon = new class_1799(archer ? class_1802.field_8102 : class_1802.field_8802);
		class_1799 helmet = new class_1799(class_1802.field_8805);
		class_1799 chestplate = new class_1799(class_1802.field_8058);
		class_1799 leggings = new class_1799(class_1802.field_8348);
		class_1799 boots = new class_1799(class_1802.field_8285);

		if (loadout == GuardLoadout.ENCHANTED_DIAMOND) {
			enchantGuardEquipment(world, weapon, helmet, chestplate, leggings, boots, archer);
		}

		guard.method_5673(class_1304.field_6169, helmet);
		guard.method_5673(class_1304.field_6174, chestplate);
		guard.method_5673(class_1304.field_6172, leggings);
		guard.method_5673(class_1304.field_6166, boots);
		guard.method_5673(class_1304.field_6173, weapon);
		guard.method_5946(class_1304.field_6169, 0.0F);
		guard.method_5946(class_1304.field_6174, 0.0F);
		guard.method_5946(class_1304.field_6172, 0.0F);
		guard.method_5946(class_1304.field_6166, 0.0F);
		guard.method_5946(class_1304.field_6173, 0.0F);

		// Melee guards also receive an off-hand item with zero drop chance; it is never enchanted.
		if (!archer) {
			guard.method_5673(class_1304.field_6171, new class_1799(net.minecraft.class_1802.field_8255));
			guard.method_5946(class_1304.field_6171, 0.0F);
		}
	}

	/**
	 * Same armour as village guards and a weapon chosen by ranged, but no off-hand item.
	 */
	private void equipIllagerEscort(class_1308 escort, boolean ranged, class_3218 world) {
		class_1799 weapon = new class_1799(ranged ? class_1802.field_8399 : class_1802.field_8556);
		class_1799 helmet = new class_1799(class_1802.field_8805);
		class_1799 chestplate = new class_1799(class_1802.field_8058);
		class_1799 leggings = new class_1799(class_1802.field_8348);
		class_1799 boots = new class_1799(class_1802.field_8285);

		if (loadout == GuardLoadout.ENCHANTED_DIAMOND) {
			enchantGuardEquipment(world, weapon, helmet, chestplate, leggings, boots, ranged);
		}

		escort.method_5673(class_1304.field_6169, helmet);
		escort.method_5673(class_1304.field_6174, chestplate);
		escort.method_5673(class_1304.field_6172, leggings);
		escort.method_5673(class_1304.field_6166, boots);
		escort.method_5673(class_1304.field_6173, weapon);
		escort.method_5946(class_1304.field_6169, 0.0F);
		escort.method_5946(class_1304.field_6174, 0.0F);
		escort.method_5946(class_1304.field_6172, 0.0F);
		escort.method_5946(class_1304.field_6166, 0.0F);
		escort.method_5946(class_1304.field_6173, 0.0F);
	}

	/**
	 * The weapon gets three enchantments whose first depends on the flag, which illager escorts
	 * pass as ranged; each armour piece gets the same pair. Every call caps levels at 3.
	 */
	private void enchantGuardEquipment(class_3218 world, class_1799 weapon, class_1799 helmet, class_1799 chestplate, class_1799 leggings, class_1799 boots, boolean archer) {
		enchant(world, weapon, archer
				? List.of(class_1893.field_9103, class_1893.field_9119, class_1893.field_9101)
				: List.of(class_1893.field_9118, class_1893.field_9119, class_1893.field_9101), 3);
		enchant(world, helmet, List.of(class_1893.field_9111, class_1893.field_9119), 3);
		enchant(world, chestplate, List.of(class_1893.field_9111, class_1893.field_9119), 3);
		enchant(world, leggings, List.of(class_1893.field_9111, class_1893.field_9119), 3);
		enchant(world, boots, List.of(class_1893.field_9111, class_1893.field_9119), 3);
	}

	private void enchant(class_3218 world, class_1799 stack, List<class_5321<class_1887>> enchantments, int maxLevel) {
		// Keys that the world's enchantment registry cannot resolve are skipped rather than
		// failing.
		class_2378<class_1887> registry = world.method_30349().method_30530(class_7924.field_41265);
		for (class_5321<class_1887> key : enchantments) {
			class_1887 enchantment = registry.method_29107(key);
			if (enchantment == null) {
				continue;
			}
			class_6880<class_1887> entry = registry.method_47983(enchantment);
			// The field_9119 key rolls 2 or 3, the field_9101 key is forced to 1, and any other
			// key rolls 1 to maxLevel, so 1 to 3 here; a maxLevel below 1 is treated as 1.
			int level = key == class_1893.field_9119
					? 2 + world.method_8409().method_43048(2)
					: 1 + world.method_8409().method_43048(Math.max(1, maxLevel));
			if (key == class_1893.field_9101) {
				level = 1;
			}
			stack.method_7978(entry, level);
		}
	}

	/**
	 * Maps a running index to a spot around the anchor at the same height: x cycles 2, -2, 3, -3,
	 * 0, 1 and z steps 2, -2, 4, -4 once every two indices. Index 0 gives (2, 2), index 2 gives
	 * (3, -2), index 12 gives (2, 4). No two indices below 24 share a spot, more than the 13 the
	 * largest wave needs.
	 */
	private class_2338 offset(class_2338 center, int index) {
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

	/**
	 * Counts in the order swords, archers, iron golems, diamond golems; totals are 3, 5, 7, 9 and
	 * 13.
	 */
	enum EscortWave {
		LIGHT(2, 1, 0, 0),
		MEDIUM(3, 2, 0, 0),
		HEAVY(4, 2, 1, 0),
		SQUAD(4, 3, 1, 1),
		ELITE(6, 4, 2, 1);

		private final int swords;
		private final int archers;
		private final int ironGolems;
		private final int diamondGolems;

		EscortWave(int swords, int archers, int ironGolems, int diamondGolems) {
			this.swords = swords;
			this.archers = archers;
			this.ironGolems = ironGolems;
			this.diamondGolems = diamondGolems;
		}

		int swords() { return this.swords; }
		int archers() { return this.archers; }
		int ironGolems() { return this.ironGolems; }
		int diamondGolems() { return this.diamondGolems; }
	}

	/**
	 * ENCHANTED_DIAMOND turns on enchanting and selects the enchanted message and the "enchanted"
	 * loadout string; DIAMOND leaves gear plain.
	 */
	enum GuardLoadout {
		DIAMOND,
		ENCHANTED_DIAMOND
	}
}
