/*
 * Keeps a single armed, titled chief near each recorded village and restyles chiefs when the
 * village's leader state or current order changes. ensureVillageLeader and updateNearbyLeaders
 * search the same box around the village center. The first spawns a chief when none is alive there
 * and removes any extras. The second restyles every chief it finds. applyLeaderPresentation sets
 * gear, offhand banner, name and glow in one place, reading leader status and type from the
 * village record at the time of each call.
 */
package fr.pelrinia.invillagers.patch;

import fr.pelrinia.invillagers.entity.VillageChiefEntity;
import fr.pelrinia.invillagers.registry.ModEntities;

import java.util.List;

import net.minecraft.class_2338;
import net.minecraft.class_9334;
import net.minecraft.class_2561;
import net.minecraft.class_5250;
import net.minecraft.class_3218;
import net.minecraft.class_3730;
import net.minecraft.class_1304;
import net.minecraft.class_1309;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_238;

final class VillageLeadershipSystem {
	/**
	 * Horizontal half-width of the search box, in blocks; the vertical half-height is fixed at 10
	 * in each search. A chief 21 blocks away on X or Z is therefore not counted.
	 */
	private static final int LEADER_RADIUS = 20;

	private VillageLeadershipSystem() {}

	static void ensureVillageLeader(class_3218 world, VillagePersistentState.VillageRecord village) {
		// Only living chiefs are counted, so a dead one still in the world does not stop a
		// replacement from spawning.
		List<VillageChiefEntity> chiefs = world.getEntitiesOfClass(
			VillageChiefEntity.class,
			new class_238(village.center()).inflate(LEADER_RADIUS, 10, LEADER_RADIUS),
			class_1309::isAlive
		);
		// When no chief is found, chiefs stays empty, so the removal loop below does nothing for a
		// freshly spawned leader. If spawning fails, the method returns before changing anything.
		VillageChiefEntity leader = chiefs.isEmpty() ? spawnLeader(world, village) : chiefs.getFirst();
		if(leader == null) {
			return;
		}
		// Index 0 is kept as the leader and every later match is discarded, leaving one chief per
		// village box.
		for(int index = 1; index < chiefs.size(); index++) {
			chiefs.get(index).discard();
		}
		// No order is passed, so the name ends after the leader type with no order suffix.
		applyLeaderPresentation(leader, village, null);
	}

	static void refreshLeaderTitle(class_3218 world, class_2338 center, VillageChiefCommandSystem.VillageOrder order) {
		VillagePersistentState state = VillagePersistentState.get(world);
		// Both lookups run, so records matching the center under either flag get updated. A chief
		// inside both boxes is styled twice, and the second pass is the one that remains.
		state.findByCenter(center, false).ifPresent(record -> updateNearbyLeaders(world, record, order));
		state.findByCenter(center, true).ifPresent(record -> updateNearbyLeaders(world, record, order));
	}

	private static void updateNearbyLeaders(
		class_3218 world,
		VillagePersistentState.VillageRecord village,
		VillageChiefCommandSystem.VillageOrder order
	) {
		List<VillageChiefEntity> chiefs = world.getEntitiesOfClass(
			VillageChiefEntity.class,
			new class_238(village.center()).inflate(LEADER_RADIUS, 10, LEADER_RADIUS),
			class_1309::isAlive
		);
		for(VillageChiefEntity chief : chiefs) {
			applyLeaderPresentation(chief, village, order);
		}
	}

	private static VillageChiefEntity spawnLeader(class_3218 world, VillagePersistentState.VillageRecord village) {
		VillageChiefEntity chief = ModEntities.VILLAGE_CHIEF.create(world, class_3730.STRUCTURE);
		if(chief == null) {
			return null;
		}
		// Placed at the center of the block above the village center, with a random yaw in [0,
		// 360) degrees and level pitch.
		chief.snapTo(
			Mc26Compat.blockPosCenter(village.center().above()),
			world.getRandom().nextFloat() * 360.0F,
			0.0F
		);
		chief.setPersistenceRequired();
		if(village.invillagerStyle()) {
			IvillagerFamilySystem.markVillageBranch(chief);
		}
		// Persistence and branch marking are applied before the entity is added to the world, so
		// it enters the world already flagged.
		world.addFreshEntity(chief);
		return chief;
	}

	private static void applyLeaderPresentation(
		VillageChiefEntity chief,
		VillagePersistentState.VillageRecord village,
		VillageChiefCommandSystem.VillageOrder order
	) {
		VillageLeaderStatus status = village.leaderStatusEnum();
		VillageLeaderType type = village.leaderTypeEnum();
		chief.setPersistenceRequired();
		if(village.invillagerStyle()) {
			IvillagerFamilySystem.markVillageBranch(chief);
		}
		// Every slot is overwritten on each call, replacing anything the chief picked up. A REGENT
		// gets iron gear in each slot, and every other status gets diamond.
		chief.setItemSlot(class_1304.HEAD, new class_1799(status == VillageLeaderStatus.REGENT ? class_1802.IRON_HELMET : class_1802.DIAMOND_HELMET));
		chief.setItemSlot(class_1304.FEET, new class_1799(status == VillageLeaderStatus.REGENT ? class_1802.IRON_BOOTS : class_1802.DIAMOND_BOOTS));
		chief.setItemSlot(class_1304.MAINHAND, new class_1799(status == VillageLeaderStatus.REGENT ? class_1802.IRON_SWORD : class_1802.DIAMOND_SWORD));
		chief.setItemSlot(class_1304.CHEST, new class_1799(status == VillageLeaderStatus.REGENT ? class_1802.IRON_CHESTPLATE : class_1802.DIAMOND_CHESTPLATE));
		chief.setItemSlot(class_1304.LEGS, new class_1799(status == VillageLeaderStatus.REGENT ? class_1802.IRON_LEGGINGS : class_1802.DIAMOND_LEGGINGS));
		chief.setItemSlot(class_1304.OFFHAND, buildLeaderStandard(status, type));
		chief.setCustomName(buildLeaderName(village, order));
		chief.setCustomNameVisible(true);
		// Glow is switched on for NEW_CHIEF and explicitly switched off for any other status, so
		// it clears once the status moves on.
		chief.setGlowingTag(status == VillageLeaderStatus.NEW_CHIEF);
	}

	private static class_1799 buildLeaderStandard(VillageLeaderStatus status, VillageLeaderType type) {
		// The banner item comes from the leader type. Its name is built as standard - type, then -
		// regent or - new chief when the status matches. For example, a REGENT reads command
		// standard - type - regent.
		class_1799 banner = new class_1799(type.standardItem());
		class_5250 name = class_2561.translatable("item.invillagers.command_standard");
		name.append(class_2561.literal(" - "));
		name.append(class_2561.translatable(type.translationKey()));
		if(status == VillageLeaderStatus.REGENT) {
			name.append(class_2561.literal(" - "));
			name.append(class_2561.translatable("leader.invillagers.regent"));
		}
		if(status == VillageLeaderStatus.NEW_CHIEF) {
			name.append(class_2561.literal(" - "));
			name.append(class_2561.translatable("leader.invillagers.new_chief"));
		}
		banner.set(class_9334.CUSTOM_NAME, name);
		if(status == VillageLeaderStatus.NEW_CHIEF) {
			// Only a NEW_CHIEF banner gets the forced glint; other banners keep the item's
			// default.
			banner.set(class_9334.ENCHANTMENT_GLINT_OVERRIDE, true);
		}
		return banner;
	}

	private static class_2561 buildLeaderName(VillagePersistentState.VillageRecord village, VillageChiefCommandSystem.VillageOrder order) {
		// Title is status title - type, plus - order only when refreshLeaderTitle supplies an
		// order.
		class_5250 title = class_2561.translatable(village.leaderStatusEnum().titleKey());
		title.append(class_2561.literal(" - "));
		title.append(class_2561.translatable(village.leaderTypeEnum().translationKey()));
		if(order != null) {
			title.append(class_2561.literal(" - "));
			title.append(class_2561.translatable(order.translationKey()));
		}
		return title;
	}
}
