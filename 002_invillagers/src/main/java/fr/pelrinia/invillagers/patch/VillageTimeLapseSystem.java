/*
 * Builds extra structures and residents around villages. Each building is handed to
 * VillageConstructionSystem.queueBuilding with a string key, a site center, an anchor offset from
 * that center and a builder lambda; the lambdas place blocks through setBlock.
 * applySimulatedVillageState resolves a village center, queues a support yard, tops up residents
 * and then queues the stage buildings in order. While isPlanning() is true, surface snapping, the
 * air check in setIfAir and restocking behave differently. Site detection groups living villagers
 * near players into clusters, and SiteProgressState stores per-site stage and supply timing in
 * level saved data.
 */
package fr.pelrinia.invillagers.patch;

import static fr.pelrinia.invillagers.patch.VillageConstructionSystem.isPlanning;
import static fr.pelrinia.invillagers.patch.VillageConstructionSystem.setBlock;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import fr.pelrinia.invillagers.entity.InVillagerEntity;
import fr.pelrinia.invillagers.registry.ModEntities;
import fr.pelrinia.invillagers.registry.ModProfessions;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.Container;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.npc.villager.VillagerProfession;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.phys.AABB;

final class VillageTimeLapseSystem {
	private static final long CHECK_INTERVAL = 200L;
	private static final long STAGE_INTERVAL = 12_000L;
	private static final long SUPPLY_INTERVAL = 6_000L;
	/**
	 * Horizontal half-size of each player's villager search box: inflating the one-block player
	 * box by 160 gives a 321-block-wide area, 97 blocks tall with the vertical inflate of 48.
	 */
	private static final int SCAN_RADIUS = 160;
	/**
	 * Highest stage that buildStage has a building for; a larger requested stage is clamped to
	 * this.
	 */
	private static final int MAX_STAGE = 6;
	private static final int MIN_VILLAGERS = 3;
	private static final int MIN_INVILLAGERS = 4;
	/**
	 * Population that ensureBaselinePopulation tops each site up to, counting living residents
	 * within the 40-block box.
	 */
	private static final int TARGET_SITE_POPULATION = 8;
	private static final double ACTIVE_RADIUS = 196.0D;
	/**
	 * Saved-data descriptor: the identifier names the stored data, the factory builds an empty
	 * state when nothing is saved yet, and the codec reads and writes the site list.
	 */
	private static final SavedDataType<SiteProgressState> STATE_TYPE = new SavedDataType<>(
		Identifier.parse("invillagers_time_lapse_sites"),
		SiteProgressState::new,
		SiteProgressState.CODEC,
		DataFixTypes.LEVEL
	);

	private VillageTimeLapseSystem() {
	}

	static void initialize() {
		VillageSimulationSystem.initialize();
	}

	/**
	 * Prefers the center of an existing persistent record near the given point, so repeated calls
	 * for the same village build around one fixed position. Support comes first, then each stage
	 * from 1 up to min(stage, 6) is queued in order; a stage of 0 or less queues no stage
	 * buildings. The second record lookup uses the resolved center and applies runtime events only
	 * when a record exists.
	 */
	static void applySimulatedVillageState(ServerLevel world, BlockPos center, boolean invillagerStyle, int stage, boolean restock) {
		BlockPos stableCenter = VillagePersistentState.get(world)
			.findByCenter(center, invillagerStyle)
			.map(VillagePersistentState.VillageRecord::center)
			.orElse(center);
		VillageSnapshot snapshot = new VillageSnapshot(stableCenter, invillagerStyle);
		ensureBalancedVillageSupport(world, snapshot);
		for (int currentStage = 1; currentStage <= Math.min(stage, MAX_STAGE); currentStage++) {
			buildStage(world, snapshot, currentStage);
		}
		VillagePersistentState.get(world)
			.findByCenter(stableCenter, invillagerStyle)
			.ifPresent(record -> VillageRuntimeEventApplier.apply(world, record));
	}

	/**
	 * Each player contributes its own search box, so a village seen by two players is reported
	 * twice until deduplicate runs.
	 */
	private static List<VillageSnapshot> detectSites(ServerLevel world) {
		List<VillageSnapshot> sites = new ArrayList<>();
		for (ServerPlayer player : world.players()) {
			AABB searchBox = new AABB(player.blockPosition()).inflate(SCAN_RADIUS, 48.0D, SCAN_RADIUS);
			groupVanillaVillages(world, world.getEntitiesOfClass(Villager.class, searchBox, LivingEntity::isAlive), sites);
			groupInVillagerSites(world, world.getEntitiesOfClass(InVillagerEntity.class, searchBox, LivingEntity::isAlive), sites);
		}
		return deduplicate(sites);
	}

	/**
	 * Greedy clustering: the first pending villager seeds a cluster, and only villagers within 48
	 * blocks of that seed join it. Membership does not chain, so with villagers at x=0, 40 and 80,
	 * the seed at 0 takes 40 (1600 ≤ 2304) but not 80 (6400). The villager at 80 then seeds a
	 * cluster of one, which is dropped because it is under MIN_VILLAGERS.
	 */
	private static void groupVanillaVillages(ServerLevel world, List<Villager> villagers, List<VillageSnapshot> sites) {
		List<Villager> pending = new ArrayList<>(villagers);
		while (!pending.isEmpty()) {
			Villager seed = pending.remove(0);
			List<Villager> cluster = new ArrayList<>();
			cluster.add(seed);
			// Moves every pending villager close to the seed into this cluster.
			pending.removeIf(other -> other.blockPosition().distSqr(seed.blockPosition()) <= 48.0D * 48.0D && cluster.add(other));
			if (cluster.size() < MIN_VILLAGERS) {
				continue;
			}
			BlockPos average = averageVillagerPos(cluster);
			// A bell within the Manhattan search wins as center; otherwise the averaged position
			// is dropped onto the stable surface at that column.
			BlockPos center = findNearbyBell(world, average, 24)
				.orElseGet(() -> new BlockPos(average.getX(), PatchTerrainHelper.findStableSurfaceY(world, average.getX(), average.getZ()), average.getZ()));
			sites.add(new VillageSnapshot(center, false));
		}
	}

	/**
	 * Same greedy clustering as the vanilla version, but with a 56-block join distance, a minimum
	 * of four members and no bell lookup.
	 */
	private static void groupInVillagerSites(ServerLevel world, List<InVillagerEntity> villagers, List<VillageSnapshot> sites) {
		List<InVillagerEntity> pending = new ArrayList<>(villagers);
		while (!pending.isEmpty()) {
			InVillagerEntity seed = pending.remove(0);
			List<InVillagerEntity> cluster = new ArrayList<>();
			cluster.add(seed);
			pending.removeIf(other -> other.blockPosition().distSqr(seed.blockPosition()) <= 56.0D * 56.0D && cluster.add(other));
			if (cluster.size() < MIN_INVILLAGERS) {
				continue;
			}
			BlockPos average = averageInVillagerPos(cluster);
			BlockPos center = new BlockPos(average.getX(), PatchTerrainHelper.findStableSurfaceY(world, average.getX(), average.getZ()), average.getZ());
			sites.add(new VillageSnapshot(center, true));
		}
	}

	/**
	 * Keeps the first site of each group: a later site is dropped when an already kept site of the
	 * same style lies within 48 blocks. Sites of different styles never cancel each other.
	 */
	private static List<VillageSnapshot> deduplicate(List<VillageSnapshot> sites) {
		List<VillageSnapshot> deduped = new ArrayList<>();
		for (VillageSnapshot site : sites) {
			boolean duplicate = deduped.stream().anyMatch(existing ->
				existing.invillagerStyle() == site.invillagerStyle()
					&& existing.center().distSqr(site.center()) <= 48.0D * 48.0D
			);
			if (duplicate) {
				continue;
			}
			deduped.add(site);
		}
		return deduped;
	}

	/**
	 * The key appends the stage number to the village key, so each stage has its own key. Stages 1
	 * to 4 sit 24 blocks out on the four cardinal axes, stages 5 and 6 on the diagonals at (18,
	 * 18) and (-18, -18), about 25.5 blocks out. Any other stage queues nothing.
	 */
	private static void buildStage(ServerLevel world, VillageSnapshot site, int stage) {
		Palette palette = Palette.forSite(site.invillagerStyle());
		String key = VillageConstructionSystem.villageKey(world, site.center(), site.invillagerStyle()) + ":time_lapse:stage:" + stage;
		switch (stage) {
			case 1 -> VillageConstructionSystem.queueBuilding(
				world,
				key,
				site.center(),
				site.center().offset(0, 0, 24),
				9,
				7,
				6,
				anchor -> buildSupplyShed(world, anchor, Direction.NORTH, palette, site.invillagerStyle() ? "Reserve In-Villager" : "Reserve de village")
			);
			case 2 -> VillageConstructionSystem.queueBuilding(
				world,
				key,
				site.center(),
				site.center().offset(24, 0, 0),
				5,
				5,
				8,
				anchor -> buildWatchPost(world, anchor, Direction.WEST, palette)
			);
			case 3 -> VillageConstructionSystem.queueBuilding(
				world,
				key,
				site.center(),
				site.center().offset(-24, 0, 0),
				11,
				7,
				6,
				anchor -> buildWorkshopAnnex(world, anchor, Direction.EAST, palette)
			);
			case 4 -> VillageConstructionSystem.queueBuilding(
				world,
				key,
				site.center(),
				site.center().offset(0, 0, -24),
				11,
				9,
				5,
				anchor -> buildMarketPen(world, anchor, Direction.SOUTH, palette)
			);
			case 5 -> VillageConstructionSystem.queueBuilding(
				world,
				key,
				site.center(),
				site.center().offset(18, 0, 18),
				11,
				9,
				6,
				anchor -> buildSupplyDepot(world, anchor, Direction.NORTH, palette)
			);
			case 6 -> VillageConstructionSystem.queueBuilding(
				world,
				key,
				site.center(),
				site.center().offset(-18, 0, -18),
				9,
				9,
				5,
				anchor -> buildTrainingYard(world, anchor, palette)
			);
			default -> {
			}
		}
	}

	/**
	 * A 9-by-7 hut footprint (half sizes 4 and 3) with two chests flanking the center, a barrel
	 * one block north of it and a light above the center.
	 */
	private static void buildSupplyShed(ServerLevel world, BlockPos roughCenter, Direction facing, Palette palette, String name) {
		BlockPos center = snapToSurface(world, roughCenter);
		buildHut(world, center, 4, 3, facing, palette);
		// Chests face opposite the hut's facing.
		setBlock(world, center.offset(-1, 1, 0), Blocks.CHEST.defaultBlockState().setValue(ChestBlock.FACING, facing.getOpposite()), 3);
		setBlock(world, center.offset(1, 1, 0), Blocks.CHEST.defaultBlockState().setValue(ChestBlock.FACING, facing.getOpposite()), 3);
		setBlock(world, center.offset(0, 1, -1), Blocks.BARREL.defaultBlockState(), 3);
		setBlock(world, center.offset(0, 2, 0), palette.light().defaultBlockState(), 3);
	}

	/**
	 * A 5-by-5 pad with 8 blocks of cleared headroom. Only the 16 perimeter cells get wall
	 * columns, four blocks high, leaving the center 3-by-3 open; the light caps the center at
	 * height 5.
	 */
	private static void buildWatchPost(ServerLevel world, BlockPos roughCenter, Direction facing, Palette palette) {
		BlockPos center = snapToSurface(world, roughCenter);
		for (int dx = -2; dx <= 2; dx++) {
			for (int dz = -2; dz <= 2; dz++) {
				BlockPos pos = center.offset(dx, 0, dz);
				fillSupportColumn(world, pos, center.getY() - 1, center.getY() - 4, palette.foundation());
				setBlock(world, pos, palette.floor().defaultBlockState(), 3);
				clearHeadroom(world, pos.above(), 8);
				if (Math.abs(dx) == 2 || Math.abs(dz) == 2) {
					for (int y = 1; y <= 4; y++) {
						setBlock(world, pos.above(y), palette.wall().defaultBlockState(), 3);
					}
				}
			}
		}
		setBlock(world, center.above(5), palette.light().defaultBlockState(), 3);
	}

	private static void buildWorkshopAnnex(ServerLevel world, BlockPos roughCenter, Direction facing, Palette palette) {
		BlockPos center = snapToSurface(world, roughCenter);
		buildHut(world, center, 5, 3, facing, palette);
		setBlock(world, center.offset(-2, 1, 0), Blocks.CRAFTING_TABLE.defaultBlockState(), 3);
		setBlock(world, center.offset(0, 1, 0), Blocks.STONECUTTER.defaultBlockState(), 3);
		setBlock(world, center.offset(2, 1, 0), Blocks.FLETCHING_TABLE.defaultBlockState(), 3);
		setBlock(world, center.offset(0, 1, 2), Blocks.BARREL.defaultBlockState(), 3);
		setBlock(world, center.offset(2, 1, 2), Blocks.CHEST.defaultBlockState().setValue(ChestBlock.FACING, facing.getOpposite()), 3);
	}

	/**
	 * An 11-by-9 pen: the border ring is foundation with a fence on top, the inside is floor.
	 * Headroom is cleared before the fence is placed, so the clearing cannot erase the fence in
	 * the same cell.
	 */
	private static void buildMarketPen(ServerLevel world, BlockPos roughCenter, Direction facing, Palette palette) {
		BlockPos center = snapToSurface(world, roughCenter);
		for (int dx = -5; dx <= 5; dx++) {
			for (int dz = -4; dz <= 4; dz++) {
				BlockPos pos = center.offset(dx, 0, dz);
				fillSupportColumn(world, pos, center.getY() - 1, center.getY() - 4, palette.foundation());
				setBlock(world, pos, (Math.abs(dx) == 5 || Math.abs(dz) == 4) ? palette.foundation().defaultBlockState() : palette.floor().defaultBlockState(), 3);
				clearHeadroom(world, pos.above(), 5);
				if (Math.abs(dx) == 5 || Math.abs(dz) == 4) {
					setBlock(world, pos.above(), palette.fence().defaultBlockState(), 3);
				}
			}
		}
		setBlock(world, center.offset(0, 1, 0), Blocks.BARREL.defaultBlockState(), 3);
		setBlock(world, center.offset(2, 1, 0), Blocks.HAY_BLOCK.defaultBlockState(), 3);
		setBlock(world, center.offset(-2, 1, 0), Blocks.CHEST.defaultBlockState().setValue(ChestBlock.FACING, facing.getOpposite()), 3);
		setBlock(world, center.offset(0, 2, 0), palette.light().defaultBlockState(), 3);
	}

	private static void buildSupplyDepot(ServerLevel world, BlockPos roughCenter, Direction facing, Palette palette) {
		BlockPos center = snapToSurface(world, roughCenter);
		buildHut(world, center, 5, 4, facing, palette);
		setBlock(world, center.offset(-2, 1, 1), Blocks.CHEST.defaultBlockState().setValue(ChestBlock.FACING, facing.getOpposite()), 3);
		setBlock(world, center.offset(2, 1, 1), Blocks.CHEST.defaultBlockState().setValue(ChestBlock.FACING, facing.getOpposite()), 3);
		setBlock(world, center.offset(-2, 1, -1), Blocks.BARREL.defaultBlockState(), 3);
		setBlock(world, center.offset(2, 1, -1), Blocks.BARREL.defaultBlockState(), 3);
		setBlock(world, center.offset(0, 1, 0), Blocks.CRAFTING_TABLE.defaultBlockState(), 3);
		setBlock(world, center.offset(0, 1, 2), Blocks.SMITHING_TABLE.defaultBlockState(), 3);
		setBlock(world, center.offset(0, 2, 0), palette.light().defaultBlockState(), 3);
	}

	/**
	 * Same ring-and-fence layout as the market pen, on a square 9-by-9 footprint (half size 4).
	 */
	private static void buildTrainingYard(ServerLevel world, BlockPos roughCenter, Palette palette) {
		BlockPos center = snapToSurface(world, roughCenter);
		for (int dx = -4; dx <= 4; dx++) {
			for (int dz = -4; dz <= 4; dz++) {
				BlockPos pos = center.offset(dx, 0, dz);
				fillSupportColumn(world, pos, center.getY() - 1, center.getY() - 4, palette.foundation());
				setBlock(world, pos, (Math.abs(dx) == 4 || Math.abs(dz) == 4) ? palette.foundation().defaultBlockState() : palette.floor().defaultBlockState(), 3);
				clearHeadroom(world, pos.above(), 5);
				if (Math.abs(dx) == 4 || Math.abs(dz) == 4) {
					setBlock(world, pos.above(), palette.fence().defaultBlockState(), 3);
				}
			}
		}
		setBlock(world, center.offset(-2, 1, 0), Blocks.TARGET.defaultBlockState(), 3);
		setBlock(world, center.offset(2, 1, 0), Blocks.HAY_BLOCK.defaultBlockState(), 3);
		setBlock(world, center.offset(0, 1, -2), Blocks.FLETCHING_TABLE.defaultBlockState(), 3);
		setBlock(world, center.offset(0, 1, 2), Blocks.SMITHING_TABLE.defaultBlockState(), 3);
		setBlock(world, center.offset(0, 2, 0), palette.light().defaultBlockState(), 3);
	}

	/**
	 * The queued lambda lays a 9-by-11 floor centered at the anchor, 12 blocks east and 5 north of
	 * the village center. Workstations sit along the anchor's north edge (row dz = -5) and the
	 * beds in the southern half. The resident checks run immediately, not through the queue.
	 */
	private static void ensureBalancedVillageSupport(ServerLevel world, VillageSnapshot site) {
		BlockPos center = site.center();
		String key = VillageConstructionSystem.villageKey(world, center, site.invillagerStyle()) + ":time_lapse:support";
		VillageConstructionSystem.queueBuilding(world, key, center, center.offset(12, 0, -5), 9, 11, 2, anchor -> {
			Palette palette = Palette.forSite(site.invillagerStyle());
			for (int dx = -4; dx <= 4; dx++) {
				for (int dz = -5; dz <= 5; dz++) {
					BlockPos pos = anchor.offset(dx, 0, dz);
					fillSupportColumn(world, pos, anchor.getY() - 1, anchor.getY() - 4, palette.foundation());
					setBlock(world, pos, palette.floor().defaultBlockState(), 3);
				}
			}
			placeSupportWorkstations(world, anchor.offset(-2, 0, -5), site.invillagerStyle());
			placeSupportBeds(world, anchor.offset(-2, 0, 1), site.invillagerStyle());
		});
		ensureCustomProfessionResidents(world, center, site.invillagerStyle());
		ensureBaselinePopulation(world, center, site.invillagerStyle());
	}

	/**
	 * The row starts two blocks west of its given center and steps two blocks east per item.
	 * Relative to the support anchor this covers x from -4 to +4, the full yard width.
	 * Workstations named by id fall back to vanilla blocks when that id is not registered.
	 */
	private static void placeSupportWorkstations(ServerLevel world, BlockPos center, boolean invillagerStyle) {
		Block lumberjack = registeredBlock("invillagers:lumberjack_workstation", Blocks.CRAFTING_TABLE);
		Block miner = registeredBlock("invillagers:miner_workstation", Blocks.STONECUTTER);
		setIfAir(world, center.offset(-2, 1, 0), Blocks.STONECUTTER.defaultBlockState());
		setIfAir(world, center.offset(0, 1, 0), Blocks.BARREL.defaultBlockState());
		setIfAir(world, center.offset(2, 1, 0), lumberjack.defaultBlockState());
		setIfAir(world, center.offset(4, 1, 0), miner.defaultBlockState());
		setIfAir(world, center.offset(6, 1, 0), Blocks.DIRT_PATH.defaultBlockState());
		setIfAir(world, center.offset(6, 1, 1), Blocks.MUD_BRICKS.defaultBlockState());
		if (invillagerStyle) {
			setIfAir(world, center.offset(0, 2, 0), Blocks.SOUL_LANTERN.defaultBlockState());
		} else {
			setIfAir(world, center.offset(0, 2, 0), Blocks.LANTERN.defaultBlockState());
		}
	}

	/**
	 * Four beds on a 2-by-2 grid: foot blocks at offsets (0,0), (3,0), (0,2) and (3,2), each with
	 * its head one block south. The rows are two apart, so a head at z+1 never lands on the next
	 * foot at z+2.
	 */
	private static void placeSupportBeds(ServerLevel world, BlockPos center, boolean invillagerStyle) {
		BlockState foot = (invillagerStyle ? (Block) Blocks.BED.gray() : (Block) Blocks.BED.red()).defaultBlockState()
			.setValue(BedBlock.PART, BedPart.FOOT)
			.setValue(BedBlock.FACING, Direction.SOUTH);
		BlockState head = foot.setValue(BedBlock.PART, BedPart.HEAD);
		for (int i = 0; i < 4; i++) {
			BlockPos base = center.offset((i % 2) * 3, 1, (i / 2) * 2);
			setIfAir(world, base, foot);
			setIfAir(world, base.south(), head);
		}
	}

	/**
	 * Each of the five professions gets at most one new resident per call, at level 2, and only if
	 * none is found nearby.
	 */
	private static void ensureCustomProfessionResidents(ServerLevel world, BlockPos center, boolean invillagerStyle) {
		ensureProfessionResident(world, center, invillagerStyle, ModProfessions.builderEntry(world.registryAccess()), 2);
		ensureProfessionResident(world, center, invillagerStyle, ModProfessions.accountantEntry(world.registryAccess()), 2);
		ensureProfessionResident(world, center, invillagerStyle, ProfessionCompat.lumberjackEntry(world.registryAccess()), 2);
		ensureProfessionResident(world, center, invillagerStyle, ProfessionCompat.minerEntry(world.registryAccess()), 2);
		ensureProfessionResident(world, center, invillagerStyle, ProfessionCompat.terrassierEntry(world.registryAccess()), 2);
	}

	/**
	 * Returns early when a matching resident already lives near the center. Entity creation can
	 * return null, in which case nothing is spawned and no error is raised.
	 */
	private static void ensureProfessionResident(ServerLevel world, BlockPos center, boolean invillagerStyle, Holder<VillagerProfession> profession, int level) {
		if (hasProfessionResident(world, center, invillagerStyle, profession)) {
			return;
		}
		if (invillagerStyle) {
			InVillagerEntity villager = ModEntities.IN_VILLAGER.create(world, EntitySpawnReason.STRUCTURE);
			if (villager == null) {
				return;
			}
			prepareResident(villager, center, profession, level, world);
			world.addFreshEntity(villager);
			return;
		}

		Villager villager = EntityTypes.VILLAGER.create(world, EntitySpawnReason.STRUCTURE);
		if (villager == null) {
			return;
		}
		prepareResident(villager, center, profession, level, world);
		world.addFreshEntity(villager);
	}

	/**
	 * Searches 40 blocks horizontally and 12 vertically around the center for living entities of
	 * the site's type whose profession matches. The result is also passed through
	 * Reputation0314.population before the emptiness test.
	 */
	private static boolean hasProfessionResident(ServerLevel world, BlockPos center, boolean invillagerStyle, Holder<VillagerProfession> profession) {
		if (invillagerStyle) {
			List<InVillagerEntity> residents = Reputation0314.population(world.getEntitiesOfClass(
				InVillagerEntity.class,
				new AABB(center).inflate(40.0D, 12.0D, 40.0D),
				entity -> entity.isAlive() && sameProfession(entity.getVillagerData().profession(), profession)
			), invillagerStyle);
			return !residents.isEmpty();
		}

		List<Villager> residents = Reputation0314.population(world.getEntitiesOfClass(
			Villager.class,
			new AABB(center).inflate(40.0D, 12.0D, 40.0D),
			entity -> entity.isAlive() && sameProfession(entity.getVillagerData().profession(), profession)
		), invillagerStyle);
		return !residents.isEmpty();
	}

	/**
	 * Spawns TARGET_SITE_POPULATION minus the current count, all unemployed at level 1. For
	 * example, 5 residents found means 3 are spawned; 8 or more means none. A null from create
	 * skips that slot without retrying, so the site can end up below the target.
	 */
	private static void ensureBaselinePopulation(ServerLevel world, BlockPos center, boolean invillagerStyle) {
		AABB box = new AABB(center).inflate(40.0D, 12.0D, 40.0D);
		int count = invillagerStyle
			? Reputation0314.population(world.getEntitiesOfClass(InVillagerEntity.class, box, LivingEntity::isAlive), invillagerStyle).size()
			: Reputation0314.population(world.getEntitiesOfClass(Villager.class, box, LivingEntity::isAlive), invillagerStyle).size();
		for (int i = count; i < TARGET_SITE_POPULATION; i++) {
			if (invillagerStyle) {
				InVillagerEntity villager = ModEntities.IN_VILLAGER.create(world, EntitySpawnReason.STRUCTURE);
				if (villager != null) {
					prepareResident(villager, center, world.registryAccess().lookupOrThrow(Registries.VILLAGER_PROFESSION).getOrThrow(VillagerProfession.NONE), 1, world);
					world.addFreshEntity(villager);
				}
			} else {
				Villager villager = EntityTypes.VILLAGER.create(world, EntitySpawnReason.STRUCTURE);
				if (villager != null) {
					prepareResident(villager, center, world.registryAccess().lookupOrThrow(Registries.VILLAGER_PROFESSION).getOrThrow(VillagerProfession.NONE), 1, world);
					world.addFreshEntity(villager);
				}
			}
		}
	}

	/**
	 * Spawn point: a random column within ±5 blocks of the center on both axes, snapped to the
	 * surface and raised one block so the entity stands on top. It also gets a random yaw, is
	 * marked persistent, and only the InVillagerEntity type is marked as a village branch. The
	 * profession is set first, then the level.
	 */
	private static void prepareResident(Villager villager, BlockPos center, Holder<VillagerProfession> profession, int level, ServerLevel world) {
		BlockPos spawn = snapToSurface(world, center.offset(
			world.getRandom().nextIntBetweenInclusive(-5, 5),
			0,
			world.getRandom().nextIntBetweenInclusive(-5, 5)
		)).above();
		villager.snapTo(Mc26Compat.blockPosCenter(spawn), world.getRandom().nextFloat() * 360.0F, 0.0F);
		villager.setPersistenceRequired();
		if (villager instanceof InVillagerEntity) {
			IvillagerFamilySystem.markVillageBranch(villager);
		}
		villager.setVillagerData(villager.getVillagerData().withProfession(profession).withLevel(level));
	}

	/**
	 * Compares registry keys, not holder identity. If either holder has no key, the result is
	 * false, so keyless professions never match.
	 */
	private static boolean sameProfession(Holder<VillagerProfession> left, Holder<VillagerProfession> right) {
		return left.unwrapKey()
			.flatMap(k -> right.unwrapKey().map(r -> k.equals(r)))
			.orElse(false);
	}

	/**
	 * While planning, the air check is skipped, so the block goes to setBlock whatever currently
	 * occupies the position.
	 */
	private static void setIfAir(ServerLevel world, BlockPos pos, BlockState state) {
		if (isPlanning() || world.getBlockState(pos).isAir()) {
			setBlock(world, pos, state, 3);
		}
	}

	/**
	 * Returns the fallback when the id does not parse or is not in the block registry.
	 */
	private static Block registeredBlock(String id, Block fallback) {
		Identifier identifier = Identifier.tryParse(id);
		if (identifier == null || !BuiltInRegistries.BLOCK.containsKey(identifier)) {
			return fallback;
		}
		return BuiltInRegistries.BLOCK.getValue(identifier);
	}

	/**
	 * Every cell of the footprint gets a four-block foundation column, a floor block and six
	 * cleared blocks above. Edge cells then get three wall blocks, and every cell gets a roof
	 * block at height 4. Clearing runs before the walls and roof of the same cell, so they are not
	 * erased.
	 */
	private static void buildHut(ServerLevel world, BlockPos center, int halfWidth, int halfDepth, Direction facing, Palette palette) {
		for (int dx = -halfWidth; dx <= halfWidth; dx++) {
			for (int dz = -halfDepth; dz <= halfDepth; dz++) {
				BlockPos pos = center.offset(dx, 0, dz);
				fillSupportColumn(world, pos, center.getY() - 1, center.getY() - 4, palette.foundation());
				setBlock(world, pos, palette.floor().defaultBlockState(), 3);
				clearHeadroom(world, pos.above(), 6);
				boolean edge = Math.abs(dx) == halfWidth || Math.abs(dz) == halfDepth;
				if (edge) {
					for (int y = 1; y <= 3; y++) {
						setBlock(world, pos.above(y), palette.wall().defaultBlockState(), 3);
					}
				}
				setBlock(world, pos.above(4), palette.roof().defaultBlockState(), 3);
			}
		}

		// The door goes on the wall on the facing side. Along the X axis the distance is
		// halfWidth, otherwise halfDepth. For the supply shed facing NORTH with half sizes 4 and
		// 3, the door is 3 blocks north of the center, on the wall line.
		BlockPos door = center.relative(facing, facing.getAxis() == Direction.Axis.X ? halfWidth : halfDepth);
		setBlock(world, door.above(), Blocks.AIR.defaultBlockState(), 3);
		setBlock(world, door.above(2), Blocks.AIR.defaultBlockState(), 3);
		placeDoor(world, door, facing, palette.invillagerStyle());
	}

	/**
	 * Does nothing while planning or when no container is found. Each supply stack is offered to
	 * the containers in scan order until it is fully placed. Whatever is left after the last
	 * container is discarded.
	 */
	private static void restockVillage(ServerLevel world, BlockPos center, boolean invillagerStyle) {
		if (isPlanning()) {
			return;
		}
		List<Container> inventories = findInventories(world, center, 28);
		if (inventories.isEmpty()) {
			return;
		}
		List<ItemStack> supplies = new ArrayList<>();
		supplies.add(new ItemStack(Items.BREAD, 8));
		supplies.add(new ItemStack(Items.CARROT, 6));
		supplies.add(new ItemStack(Items.ARROW, 16));
		supplies.add(new ItemStack(Items.TORCH, 12));
		supplies.add(new ItemStack(Items.IRON_INGOT, 3));
		if (invillagerStyle) {
			supplies.add(new ItemStack(Items.DARK_OAK_LOG, 10));
			supplies.add(new ItemStack(Items.COBBLED_DEEPSLATE, 12));
		} else {
			supplies.add(new ItemStack(Items.OAK_LOG, 10));
			supplies.add(new ItemStack(Items.COBBLESTONE, 12));
		}

		for (ItemStack stack : supplies) {
			ItemStack remaining = stack.copy();
			for (Container inventory : inventories) {
				remaining = insertIntoInventory(inventory, remaining);
				if (remaining.isEmpty()) {
					break;
				}
			}
		}
	}

	/**
	 * Scans 28 blocks each way horizontally and from 6 below to 10 above. That is 57 × 17 × 57 =
	 * 55,233 positions, each queried for a block entity.
	 */
	private static List<Container> findInventories(ServerLevel world, BlockPos center, int radius) {
		List<Container> inventories = new ArrayList<>();
		for (BlockPos pos : BlockPos.betweenClosed(center.offset(-radius, -6, -radius), center.offset(radius, 10, radius))) {
			BlockEntity blockEntity = world.getBlockEntity(pos);
			if (!(blockEntity instanceof Container inventory)) {
				continue;
			}
			inventories.add(inventory);
		}
		return inventories;
	}

	/**
	 * Works on a copy, so the caller's stack is not changed. An empty slot takes the whole
	 * remainder at once; a matching non-full slot takes only what fits. Example: 8 bread offered
	 * to slot 0 holding 60 of 64 moves 4, then an empty slot 1 takes the other 4. Slots are
	 * visited in index order, so an empty slot before a partial stack gets the whole remainder.
	 */
	private static ItemStack insertIntoInventory(Container inventory, ItemStack stack) {
		if (stack.isEmpty()) {
			return ItemStack.EMPTY;
		}
		ItemStack remaining = stack.copy();
		for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
			ItemStack current = inventory.getItem(slot);
			if (current.isEmpty()) {
				inventory.setItem(slot, remaining.copy());
				return ItemStack.EMPTY;
			}
			if (ItemStack.isSameItemSameComponents(current, remaining) && current.getCount() < current.getMaxStackSize()) {
				int moved = Math.min(remaining.getCount(), current.getMaxStackSize() - current.getCount());
				current.grow(moved);
				inventory.setItem(slot, current);
				remaining.shrink(moved);
				if (remaining.isEmpty()) {
					return ItemStack.EMPTY;
				}
			}
		}
		return remaining;
	}

	/**
	 * Door halves go one and two blocks above the base. This overwrites the wall blocks buildHut
	 * placed there.
	 */
	private static void placeDoor(ServerLevel world, BlockPos base, Direction facing, boolean invillagerStyle) {
		BlockState lower = (invillagerStyle ? Blocks.DARK_OAK_DOOR : Blocks.OAK_DOOR).defaultBlockState()
			.setValue(DoorBlock.FACING, facing)
			.setValue(DoorBlock.HALF, DoubleBlockHalf.LOWER);
		BlockState upper = lower.setValue(DoorBlock.HALF, DoubleBlockHalf.UPPER);
		setBlock(world, base.above(), lower, 3);
		setBlock(world, base.above(2), upper, 3);
	}

	/**
	 * During planning the rough position is returned unchanged. Otherwise the column keeps its x
	 * and z and takes the platform height computed by PatchTerrainHelper.profile.
	 */
	private static BlockPos snapToSurface(ServerLevel world, BlockPos roughCenter) {
		if (isPlanning()) {
			return roughCenter;
		}
		int y = PatchTerrainHelper.profile(world, roughCenter, 6, 2).platformY();
		return new BlockPos(roughCenter.getX(), y, roughCenter.getZ());
	}

	/**
	 * withinManhattan yields positions in order of growing Manhattan distance, so the first bell
	 * found is the nearest by that measure. The search reaches 24 blocks horizontally and 6
	 * vertically. immutable() is needed because the iterator reuses one mutable position.
	 */
	private static Optional<BlockPos> findNearbyBell(ServerLevel world, BlockPos center, int radius) {
		for (BlockPos pos : BlockPos.withinManhattan(center, radius, 6, radius)) {
			if (!Mc26Compat.blockStateIs(world.getBlockState(pos), Blocks.BELL)) {
				continue;
			}
			return Optional.of(pos.immutable());
		}
		return Optional.empty();
	}

	/**
	 * Sums coordinates in longs, then divides as float and rounds. For example, x values 10, 11
	 * and 13 give 34 / 3 = 11.33, which rounds to 11. Math.max guards the division against an
	 * empty list.
	 */
	private static BlockPos averageVillagerPos(List<Villager> villagers) {
		long x = 0L;
		long y = 0L;
		long z = 0L;
		for (Villager villager : villagers) {
			x += villager.blockPosition().getX();
			y += villager.blockPosition().getY();
			z += villager.blockPosition().getZ();
		}
		int size = Math.max(1, villagers.size());
		return new BlockPos(Math.round((float) x / size), Math.round((float) y / size), Math.round((float) z / size));
	}

	private static BlockPos averageInVillagerPos(List<InVillagerEntity> villagers) {
		long x = 0L;
		long y = 0L;
		long z = 0L;
		for (InVillagerEntity villager : villagers) {
			x += villager.blockPosition().getX();
			y += villager.blockPosition().getY();
			z += villager.blockPosition().getZ();
		}
		int size = Math.max(1, villagers.size());
		return new BlockPos(Math.round((float) x / size), Math.round((float) y / size), Math.round((float) z / size));
	}

	/**
	 * Squares the radius to compare against squared block distance and ignores spectators.
	 */
	private static boolean isPlayerNear(ServerLevel world, BlockPos center, double radius) {
		double maxDistance = radius * radius;
		return world.players().stream()
			.filter(player -> !player.isSpectator())
			.anyMatch(player -> player.blockPosition().distSqr(center) <= maxDistance);
	}

	/**
	 * Accepts the bounds in either order. With topY = y-1 and bottomY = y-4, it fills the four
	 * blocks from y-4 up to y-1.
	 */
	private static void fillSupportColumn(ServerLevel world, BlockPos pos, int topY, int bottomY, Block block) {
		int startY = Math.min(topY, bottomY);
		int endY = Math.max(topY, bottomY);
		for (int y = startY; y <= endY; y++) {
			setBlock(world, new BlockPos(pos.getX(), y, pos.getZ()), block.defaultBlockState(), 3);
		}
	}

	/**
	 * Clears height blocks starting at start itself, so a height of 6 clears start through
	 * start.above(5).
	 */
	private static void clearHeadroom(ServerLevel world, BlockPos start, int height) {
		for (int i = 0; i < height; i++) {
			setBlock(world, start.above(i), Blocks.AIR.defaultBlockState(), 3);
		}
	}

	private record VillageSnapshot(BlockPos center, boolean invillagerStyle) {
	}

	/**
	 * Coordinates are stored as separate ints so the codec can write them as plain fields. Only x,
	 * y and z are required; the other fields default to false, 0, stage 0 and 0 when absent from
	 * saved data.
	 */
	private record SiteEntry(int x, int y, int z, boolean invillagerStyle, long discoveredAt, int stage, long nextSupplyTick) {
		private static final Codec<SiteEntry> CODEC = RecordCodecBuilder.create(instance -> instance.group(
			Codec.INT.fieldOf("x").forGetter(SiteEntry::x),
			Codec.INT.fieldOf("y").forGetter(SiteEntry::y),
			Codec.INT.fieldOf("z").forGetter(SiteEntry::z),
			Codec.BOOL.optionalFieldOf("invillager_style", false).forGetter(SiteEntry::invillagerStyle),
			Codec.LONG.optionalFieldOf("discovered_at", 0L).forGetter(SiteEntry::discoveredAt),
			Codec.INT.optionalFieldOf("stage", 0).forGetter(SiteEntry::stage),
			Codec.LONG.optionalFieldOf("next_supply_tick", 0L).forGetter(SiteEntry::nextSupplyTick)
		).apply(instance, SiteEntry::new));

		SiteEntry(BlockPos pos, boolean invillagerStyle, long discoveredAt, int stage, long nextSupplyTick) {
			this(pos.getX(), pos.getY(), pos.getZ(), invillagerStyle, discoveredAt, stage, nextSupplyTick);
		}

		BlockPos pos() {
			return new BlockPos(this.x, this.y, this.z);
		}
	}

	/**
	 * Holds a mutable copy of the saved entries. The codec writes an immutable snapshot of that
	 * list, so later edits do not change a list being encoded.
	 */
	private static final class SiteProgressState extends SavedData {
		private static final Codec<SiteProgressState> CODEC = RecordCodecBuilder.create(instance -> instance.group(
			Codec.list(SiteEntry.CODEC).optionalFieldOf("sites", List.of()).forGetter(state -> List.copyOf(state.entries))
		).apply(instance, SiteProgressState::new));

		private final List<SiteEntry> entries;

		SiteProgressState() {
			this(List.of());
		}

		SiteProgressState(List<SiteEntry> entries) {
			this.entries = new ArrayList<>(entries);
		}

		/**
		 * Matches the first entry within 4 blocks (squared distance ≤ 16), whatever its style. A
		 * new site starts at stage 0 with its first supply tick SUPPLY_INTERVAL ahead; for
		 * example, now = 1000 gives 7000. setDirty marks the new entry for saving.
		 */
		SiteProgress getOrCreate(BlockPos pos, boolean invillagerStyle, long now) {
			for (SiteEntry entry : this.entries) {
				if (entry.pos().distSqr(pos) <= 4.0D * 4.0D) {
					return new SiteProgress(entry.discoveredAt(), entry.stage(), entry.nextSupplyTick());
				}
			}
			this.entries.add(new SiteEntry(pos.immutable(), invillagerStyle, now, 0, now + SUPPLY_INTERVAL));
			this.setDirty();
			return new SiteProgress(now, 0, now + SUPPLY_INTERVAL);
		}

		/**
		 * Replaces the first entry within 4 blocks but keeps that entry's original position, so
		 * repeated stores around a slightly moving center do not shift the saved site. With no
		 * match, a new entry is appended at the given position.
		 */
		void store(BlockPos pos, SiteProgress progress, boolean invillagerStyle) {
			for (int i = 0; i < this.entries.size(); i++) {
				SiteEntry entry = this.entries.get(i);
				if (entry.pos().distSqr(pos) <= 4.0D * 4.0D) {
					this.entries.set(i, new SiteEntry(entry.pos(), invillagerStyle, progress.discoveredAt(), progress.stage(), progress.nextSupplyTick()));
					this.setDirty();
					return;
				}
			}
			this.entries.add(new SiteEntry(pos.immutable(), invillagerStyle, progress.discoveredAt(), progress.stage(), progress.nextSupplyTick()));
			this.setDirty();
		}
	}

	/**
	 * Immutable progress values; the with-methods return new copies with one field changed.
	 */
	private record SiteProgress(long discoveredAt, int stage, long nextSupplyTick) {
		SiteProgress withStage(int value) {
			return new SiteProgress(this.discoveredAt, value, this.nextSupplyTick);
		}

		SiteProgress withNextSupplyTick(long value) {
			return new SiteProgress(this.discoveredAt, this.stage, value);
		}
	}

	private record Palette(Block foundation, Block floor, Block wall, Block roof, Block fence, Block light, boolean invillagerStyle) {
		/**
		 * Two fixed block sets: deepslate and dark oak for the InVillager style, stone brick and
		 * cobblestone for the vanilla style. The flag is kept so placeDoor can pick the matching
		 * door.
		 */
		private static Palette forSite(boolean invillagerStyle) {
			return invillagerStyle
				? new Palette(Blocks.COBBLED_DEEPSLATE, Blocks.DARK_OAK_PLANKS, Blocks.COBBLED_DEEPSLATE, Blocks.DEEPSLATE_TILE_SLAB, Blocks.DARK_OAK_FENCE, Blocks.SOUL_LANTERN, true)
				: new Palette(Blocks.STONE_BRICKS, Blocks.COBBLESTONE, Blocks.STONE_BRICKS, Blocks.STONE_BRICK_SLAB, Blocks.OAK_FENCE, Blocks.LANTERN, false);
		}
	}
}
