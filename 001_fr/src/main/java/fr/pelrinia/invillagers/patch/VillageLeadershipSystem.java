package fr.pelrinia.invillagers.patch;

import fr.pelrinia.invillagers.entity.VillageChiefEntity;
import fr.pelrinia.invillagers.registry.ModEntities;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;

/**
 * Keeps one living chief per village record and dresses chiefs to match the record's leader
 * status, leader type and current order.
 */
final class VillageLeadershipSystem {
	private static final int LEADER_RADIUS = 20;

	private VillageLeadershipSystem() {}

	static void ensureVillageLeader(ServerLevel world, VillagePersistentState.VillageRecord village) {
		// The search box reaches 20 blocks out horizontally and 10 blocks up and down from the
		// village center.
		List<VillageChiefEntity> chiefs = world.getEntitiesOfClass(
			VillageChiefEntity.class,
			new AABB(village.center()).inflate(LEADER_RADIUS, 10, LEADER_RADIUS),
			LivingEntity::isAlive
		);
		// The first chief found stays leader and every other living chief in the box is discarded,
		// so a village settles to one chief.
		VillageChiefEntity leader = chiefs.isEmpty() ? spawnLeader(world, village) : chiefs.getFirst();
		// Spawning can fail and return null; the function then leaves the village without a chief
		// and does not discard any chief.
		if(leader == null) {
			return;
		}
		for(int index = 1; index < chiefs.size(); index++) {
			chiefs.get(index).discard();
		}
		applyLeaderPresentation(leader, village, null);
	}

	static void refreshLeaderTitle(ServerLevel world, BlockPos center, VillageChiefCommandSystem.VillageOrder order) {
		VillagePersistentState state = VillagePersistentState.get(world);
		// Both lookups run, once with false and once with true, so one center can refresh two
		// records, and chiefs near either are retitled.
		state.findByCenter(center, false).ifPresent(record -> updateNearbyLeaders(world, record, order));
		state.findByCenter(center, true).ifPresent(record -> updateNearbyLeaders(world, record, order));
	}

	private static void updateNearbyLeaders(
		ServerLevel world,
		VillagePersistentState.VillageRecord village,
		VillageChiefCommandSystem.VillageOrder order
	) {
		List<VillageChiefEntity> chiefs = world.getEntitiesOfClass(
			VillageChiefEntity.class,
			new AABB(village.center()).inflate(LEADER_RADIUS, 10, LEADER_RADIUS),
			LivingEntity::isAlive
		);
		// Unlike ensureVillageLeader, this neither spawns nor removes chiefs; it only retitles the
		// living ones it finds.
		for(VillageChiefEntity chief : chiefs) {
			applyLeaderPresentation(chief, village, order);
		}
	}

	private static VillageChiefEntity spawnLeader(ServerLevel world, VillagePersistentState.VillageRecord village) {
		VillageChiefEntity chief = ModEntities.VILLAGE_CHIEF.create(world, EntitySpawnReason.STRUCTURE);
		if(chief == null) {
			return null;
		}
		// Placed one block above the village center, facing a random yaw from 0 up to 360 degrees,
		// with zero pitch.
		chief.snapTo(
			Mc26Compat.blockPosCenter(village.center().above()),
			world.getRandom().nextFloat() * 360.0F,
			0.0F
		);
		// Persistence keeps the chief from despawning while far from players.
		chief.setPersistenceRequired();
		if(village.invillagerStyle()) {
			IvillagerFamilySystem.markVillageBranch(chief);
		}
		world.addFreshEntity(chief);
		return chief;
	}

	private static void applyLeaderPresentation(
		VillageChiefEntity chief,
		VillagePersistentState.VillageRecord village,
		VillageChiefCommandSystem.VillageOrder order
	) {
		// Regents get iron gear and all other statuses get diamond gear, and only a new chief
		// glows.
		VillageLeaderStatus status = village.leaderStatusEnum();
		VillageLeaderType type = village.leaderTypeEnum();
		chief.setPersistenceRequired();
		if(village.invillagerStyle()) {
			IvillagerFamilySystem.markVillageBranch(chief);
		}
		chief.setItemSlot(EquipmentSlot.HEAD, new ItemStack(status == VillageLeaderStatus.REGENT ? Items.IRON_HELMET : Items.DIAMOND_HELMET));
		chief.setItemSlot(EquipmentSlot.FEET, new ItemStack(status == VillageLeaderStatus.REGENT ? Items.IRON_BOOTS : Items.DIAMOND_BOOTS));
		chief.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(status == VillageLeaderStatus.REGENT ? Items.IRON_SWORD : Items.DIAMOND_SWORD));
		chief.setItemSlot(EquipmentSlot.CHEST, new ItemStack(status == VillageLeaderStatus.REGENT ? Items.IRON_CHESTPLATE : Items.DIAMOND_CHESTPLATE));
		chief.setItemSlot(EquipmentSlot.LEGS, new ItemStack(status == VillageLeaderStatus.REGENT ? Items.IRON_LEGGINGS : Items.DIAMOND_LEGGINGS));
		chief.setItemSlot(EquipmentSlot.OFFHAND, buildLeaderStandard(status, type));
		chief.setCustomName(buildLeaderName(village, order));
		chief.setCustomNameVisible(true);
		// Set on every call, so glowing also turns off once the status moves away from NEW_CHIEF.
		chief.setGlowingTag(status == VillageLeaderStatus.NEW_CHIEF);
	}

	private static ItemStack buildLeaderStandard(VillageLeaderStatus status, VillageLeaderType type) {
		ItemStack banner = new ItemStack(type.standardItem());
		MutableComponent name = Component.translatable("item.invillagers.command_standard");
		name.append(Component.literal(" - "));
		name.append(Component.translatable(type.translationKey()));
		if(status == VillageLeaderStatus.REGENT) {
			name.append(Component.literal(" - "));
			name.append(Component.translatable("leader.invillagers.regent"));
		}
		if(status == VillageLeaderStatus.NEW_CHIEF) {
			name.append(Component.literal(" - "));
			name.append(Component.translatable("leader.invillagers.new_chief"));
		}
		banner.set(DataComponents.CUSTOM_NAME, name);
		if(status == VillageLeaderStatus.NEW_CHIEF) {
			banner.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true);
		}
		return banner;
	}

	/**
	 * Title reads "status - type", plus " - order" when an order is given; ensureVillageLeader
	 * passes null, which drops the order part.
	 */
	private static Component buildLeaderName(VillagePersistentState.VillageRecord village, VillageChiefCommandSystem.VillageOrder order) {
		MutableComponent title = Component.translatable(village.leaderStatusEnum().titleKey());
		title.append(Component.literal(" - "));
		title.append(Component.translatable(village.leaderTypeEnum().translationKey()));
		if(order != null) {
			title.append(Component.literal(" - "));
			title.append(Component.translatable(order.translationKey()));
		}
		return title;
	}
}
