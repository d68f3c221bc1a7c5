/*
 * Runs the builder villager's behaviour on the server and turns player orders into structures.
 * tickBuilder gives the builder profession to unemployed adults standing near a builder table and
 * keeps an iron pickaxe in their hand. Every 200 ticks it also lets builders add torches and queue
 * a house with VillageConstructionSystem. The order methods check the villager, then send ramparts
 * to VillageRampartSystem and other projects to catalog templates or Terrain0312 procedures, while
 * the cost and dimension methods price and size an order from its type or template path. The
 * hand-built structure helpers place and remove blocks through forcePlace, placeIfAir and
 * clearForBuild, and a per-thread ConstructionSession, opened before placement and closed after
 * it, collects the items of cleared blocks and hands them to the ordering player.
 */
package fr.pelrinia.invillagers.logic;

import fr.pelrinia.invillagers.patch.Mc26Compat;
import fr.pelrinia.invillagers.patch.Terrain0312;
import fr.pelrinia.invillagers.patch.VillageConstructionSystem;
import fr.pelrinia.invillagers.patch.VillageRampartSystem;
import fr.pelrinia.invillagers.patch.Work0311;
import fr.pelrinia.invillagers.registry.ModBlocks;
import fr.pelrinia.invillagers.registry.ModProfessions;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.npc.villager.VillagerData;
import net.minecraft.world.entity.npc.villager.VillagerProfession;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

public final class BuilderLogic {

	/**
	 * Holds the session for the order that is running on the current thread, so
	 * recordRecoveredBlock, deep inside the clearing helpers, can reach it without a parameter on
	 * every builder method. While no session is set, cleared blocks are destroyed without being
	 * recorded.
	 */
	private static final ThreadLocal<ConstructionSession> ACTIVE_SESSION = new ThreadLocal<>();

	/**
	 * Holds only static members, so it is never instantiated.
	 */
	private BuilderLogic() {
	}

	/**
	 * Works only in a ServerLevel, so client-side villagers return at once. Profession assignment
	 * and equipment run on every call, before the 200-tick gate.
	 */
	public static void tickBuilder(Villager villager, boolean corrupted) {
		if (!(villager.level() instanceof ServerLevel world)) {
			return;
		}
		// Runs before the profession check below, so a villager that just became a builder can go
		// on to the periodic work in the same call.
		tryAssignProfession(villager, world);
		ensureBuilderEquipment(villager);
		// Example: with tickCount 400 the villager passes this gate and with 401 it returns.
		// tickVillageLighting then adds its own test that tickCount + id is a multiple of 240. For
		// id 40, tickCount 200 passes both tests (200 + 40 = 240). For id 0, both pass only on
		// multiples of 1200.
		if (villager.tickCount % 200 != 0 || villager.isBaby() || !villager.getVillagerData().profession().is(ModProfessions.BUILDER_PROFESSION_KEY)) {
			return;
		}
		tickVillageLighting(villager, world, corrupted);
		runBuildingProject(villager, world, corrupted);
	}

	/**
	 * Returns false when Work0311.directProject rejects the clicked spot (scale 0), when the
	 * villager is missing, a baby or not a builder, or when no buildable anchor can be found.
	 * Otherwise it reports the result of the chosen build. Unlike the template order methods, it
	 * opens no ConstructionSession, so blocks cleared here are not recorded for any player.
	 */
	public static boolean orderProject(Villager villager, ServerLevel world, BlockPos clickedPos, BuildOrder order, boolean corrupted) {
		if (!Work0311.directProject(world, clickedPos, 0)) {
			return false;
		}
		if (villager == null || villager.isBaby() || !villager.getVillagerData().profession().is(ModProfessions.BUILDER_PROFESSION_KEY)) {
			return false;
		}
		// Rampart orders are handed to VillageRampartSystem with the villager's and the clicked
		// position and never reach the anchor search or the switch below.
		if (order == BuildOrder.RAMPARTS) {
			return VillageRampartSystem.order(world, villager.blockPosition(), clickedPos, corrupted, 0);
		}
		// The heightmap gives the first free block above the column at the click, so below() is
		// the top solid block that the structure stands on.
		BlockPos anchor = Terrain0312.clickedSurface(world, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, clickedPos).below();
		if (!isBuildableGround(world, anchor)) {
			anchor = findProjectAnchor(villager, world);
			if (anchor == null) {
				return false;
			}
		}
		VillageStyle style = VillageStyle.fromBiome(world, anchor, corrupted);
		// Each outpost or farmland case first tries a catalog template. The procedural build runs
		// only when that placement returns false, because || short-circuits. The outpost cases
		// pass the order type (false for village, true for pillager) as the corrupted flag of the
		// template pool, while the style still follows the corrupted argument.
		boolean success = switch (order) {
			case VILLAGE_OUTPOST -> tryPlacePriorityOutpost(villager, world, anchor, style, false) || buildOutpostAndReport(world, anchor, style, false);
			case PILLAGER_OUTPOST -> tryPlacePriorityOutpost(villager, world, anchor, style, true) || buildOutpostAndReport(world, anchor, style, true);
			case FARMLAND -> tryPlacePriorityFarmland(villager, world, anchor, style, corrupted) || buildFarmlandAndReport(world, anchor, style, corrupted);
			case RAMPARTS -> buildRampartsAndReport(world, anchor, style, corrupted);
		};
		return success;
	}

	/**
	 * Builds the palisade outpost in place and reports true whatever was placed, so the result
	 * carries no count of blocks.
	 */
	private static boolean buildOutpostAndReport0311(ServerLevel world, BlockPos anchor, VillageStyle style, boolean corrupted) {
		buildPalisadeOutpost(world, anchor, style, corrupted);
		return true;
	}

	/**
	 * Lays one 5x5 plot and reports true in every case.
	 */
	private static boolean buildFarmlandAndReport0311(ServerLevel world, BlockPos anchor, VillageStyle style, boolean corrupted) {
		createFarmland(world, anchor, style, corrupted);
		return true;
	}

	/**
	 * Builds the full rampart ring and reports true in every case.
	 */
	private static boolean buildRampartsAndReport0311(ServerLevel world, BlockPos anchor, VillageStyle style, boolean corrupted) {
		buildRamparts(world, anchor, style, corrupted);
		return true;
	}

	/**
	 * Places one named template at the exact clicked block; no surface search or Work0311 check is
	 * done. Rampart templates are queued with VillageRampartSystem instead of being placed, and
	 * return that call's result.
	 */
	public static boolean orderSpecificTemplateProject(
		Villager villager,
		ServerLevel world,
		BlockPos clickedPos,
		Identifier templateId,
		boolean corrupted,
		int rotationIndex,
		int scaleSteps,
		ServerPlayer player
	) {
		if (villager == null || villager.isBaby() || !villager.getVillagerData().profession().is(ModProfessions.BUILDER_PROFESSION_KEY)) {
			return false;
		}
		// immutable() gives a position that later mutation of the clicked BlockPos cannot move.
		BlockPos anchor = clickedPos.immutable();
		if (VillageRampartSystem.isRampart(templateId)) {
			// The key combines the village key with the anchor's packed long. Each clicked block
			// therefore gets its own rampart order key, and clicking the same block again gives
			// the same key.
			String key = VillageConstructionSystem.villageKey(world, villager.blockPosition(), corrupted) + ":rampart-order:" + anchor.asLong();
			return VillageRampartSystem.queue(world, villager.blockPosition(), anchor, key, templateId, rotationIndex);
		}
		// The session must be set before placement so that blocks cleared during it are recorded.
		// finishConstructionSession runs on both success and failure, so the thread-local is
		// always removed again.
		beginConstructionSession(player);
		VillageStyle style = VillageStyle.fromBiome(world, anchor, corrupted);
		boolean success = placeVanillaTemplate(world, anchor, templateId, corrupted, style, rotationIndex, scaleSteps);
		finishConstructionSession(world, anchor, player, success);
		return success;
	}

	/**
	 * Returns false when Work0311.directProject rejects the click at this scale or when the
	 * villager is not an adult builder. Ramparts go to VillageRampartSystem with the rotation.
	 * Other orders are built at the clicked block inside a construction session, and recovered
	 * items reach the player only on success.
	 */
	public static boolean orderTemplateProject(
		Villager villager,
		ServerLevel world,
		BlockPos clickedPos,
		BuildOrder order,
		boolean corrupted,
		int rotationIndex,
		int scaleSteps,
		ServerPlayer player
	) {
		if (!Work0311.directProject(world, clickedPos, scaleSteps)) {
			return false;
		}
		if (villager == null || villager.isBaby() || !villager.getVillagerData().profession().is(ModProfessions.BUILDER_PROFESSION_KEY)) {
			return false;
		}
		if (order == BuildOrder.RAMPARTS) {
			return VillageRampartSystem.order(world, villager.blockPosition(), clickedPos, corrupted, rotationIndex);
		}
		BlockPos anchor = clickedPos.immutable();
		beginConstructionSession(player);
		VillageStyle style = VillageStyle.fromBiome(world, anchor, corrupted);
		// Outposts try a rotated and scaled catalog template first and fall back to the scaled
		// procedure. Farmland and ramparts always use their scaled procedure.
		boolean success = switch (order) {
			case VILLAGE_OUTPOST -> placeOrderedTemplate(world, anchor, false, rotationIndex, scaleSteps, style, villager) || buildScaledOutpost(world, anchor, style, false, scaleSteps);
			case PILLAGER_OUTPOST -> placeOrderedTemplate(world, anchor, true, rotationIndex, scaleSteps, style, villager) || buildScaledOutpost(world, anchor, style, true, scaleSteps);
			case FARMLAND -> buildScaledFarmland(world, anchor, style, corrupted, scaleSteps);
			case RAMPARTS -> buildScaledRamparts(world, anchor, style, corrupted, scaleSteps);
		};
		finishConstructionSession(world, anchor, player, success);
		return success;
	}

	/**
	 * Picks a template by id, rotation and positive scale. Example: villager id 5, rotation 1,
	 * scale 2 and a pool of 4 give (5 + 1 + 2) mod 4 = 0. Negative scales count as 0, and floorMod
	 * keeps the index in range for negative rotations: id 0, rotation -3, pool 4 gives index 1.
	 */
	private static boolean placeOrderedTemplate(ServerLevel world, BlockPos anchor, boolean corrupted, int rotationIndex, int scaleSteps, VillageStyle style, Villager villager) {
		List<Identifier> pool = corrupted
			? VanillaStructureCatalog.corruptedOutpostSet()
			: VanillaStructureCatalog.fortificationSet();
		if (pool.isEmpty()) {
			return false;
		}
		Identifier templateId = pool.get(Math.floorMod(villager.getId() + rotationIndex + Math.max(0, scaleSteps), pool.size()));
		return placeVanillaTemplate(world, anchor, templateId, corrupted, style, rotationIndex, scaleSteps);
	}

	/**
	 * Every case of the switch sets the emerald count from its own base, scale up adds per step
	 * and scale down subtracts per step. Emerald blocks are added at fixed scale thresholds.
	 * Example: RAMPARTS at scale 3 costs 28 + 3*8 = 52 emeralds and 2 blocks (thresholds 1 and 3).
	 * PILLAGER_OUTPOST at scale -2 costs 20 - 2*3 = 14 emeralds and no blocks.
	 */
	public static BuildCost calculateBuildCost(BuildOrder order, int scaleSteps) {
		int positiveScale = Math.max(0, scaleSteps);
		int negativeScale = Math.max(0, -scaleSteps);
		int emeralds = order.baseCost();
		int emeraldBlocks = 0;
		switch (order) {
			case VILLAGE_OUTPOST -> {
				emeralds = 18 + positiveScale * 5 - negativeScale * 3;
				if (positiveScale >= 3) {
					emeraldBlocks++;
				}
				if (positiveScale >= 4) {
					emeraldBlocks++;
				}
			}
			case PILLAGER_OUTPOST -> {
				emeralds = 20 + positiveScale * 6 - negativeScale * 3;
				if (positiveScale >= 2) {
					emeraldBlocks++;
				}
				if (positiveScale >= 4) {
					emeraldBlocks++;
				}
			}
			case FARMLAND -> emeralds = 8 + positiveScale * 2 - negativeScale * 2;
			case RAMPARTS -> {
				emeralds = 28 + positiveScale * 8 - negativeScale * 4;
				if (positiveScale >= 1) {
					emeraldBlocks++;
				}
				if (positiveScale >= 3) {
					emeraldBlocks++;
				}
				if (positiveScale >= 4) {
					emeraldBlocks++;
				}
			}
		}
		// Keeps the price at least one emerald. Example: FARMLAND at scale -5 gives 8 - 10 = -2,
		// which becomes 1.
		return new BuildCost(Math.max(1, emeralds), emeraldBlocks);
	}

	/**
	 * Prices a template by the first keyword group its path matches, so the order of the branches
	 * decides ties. A path matching no group keeps base 16 and no emerald blocks.
	 */
	public static BuildCost calculateTemplateBuildCost(Identifier templateId, int scaleSteps) {
		String path = templateId.getPath();
		int base = 16;
		int blockValue = 0;
		if (path.contains("ancient_city") || path.contains("end_city") || path.contains("woodland_mansion") || path.contains("trial_chambers") || path.contains("bastion")) {
			base = 72;
			blockValue = 4;
		} else if (path.contains("outpost") || path.contains("watchtower") || path.contains("fort") || path.contains("rampart") || path.contains("wall_")) {
			base = 36;
			blockValue = 2;
		} else if (path.contains("farm") || path.contains("house") || path.contains("workshop") || path.contains("smith") || path.contains("mason") || path.contains("library")) {
			base = 18;
		} else if (path.contains("street") || path.contains("lamp") || path.contains("terminator") || path.contains("decor") || path.contains("pen")) {
			base = 9;
		} else if (path.contains("ruin") || path.contains("portal") || path.contains("igloo") || path.contains("shipwreck")) {
			base = 28;
			blockValue = 1;
		}
		// Each step up adds base/6, but at least 2, and each step down takes 2. Example: an
		// outpost path (base 36) at scale 3 costs 36 + 3*6 = 54 emeralds with 2 + 1 = 3 blocks,
		// and at scale 4 it costs 60 with 4 blocks. A street path (base 9) at scale -2 costs 9 - 4
		// = 5.
		int adjusted = Math.max(1, base + Math.max(0, scaleSteps) * Math.max(2, base / 6) - Math.max(0, -scaleSteps) * 2);
		if (scaleSteps >= 2 && base >= 28) {
			blockValue++;
		}
		if (scaleSteps >= 4 && base >= 36) {
			blockValue++;
		}
		return new BuildCost(adjusted, blockValue);
	}

	/**
	 * Returns {width, height, depth} for a preview, guessed from keywords in the template path,
	 * with 12x8x12 when nothing matches. Rampart templates always report 6x8x6, with no rotation
	 * or scaling.
	 */
	public static int[] estimateTemplateDimensions(Identifier templateId, int rotationIndex, int scaleSteps) {
		if (VillageRampartSystem.isRampart(templateId)) {
			return new int[] {6, 8, 6};
		}
		String path = templateId.getPath();
		int width = 12;
		int height = 8;
		int depth = 12;
		if (path.contains("ancient_city") || path.contains("end_city") || path.contains("woodland_mansion") || path.contains("trial_chambers") || path.contains("bastion")) {
			width = 32;
			height = 20;
			depth = 32;
		} else if (path.contains("outpost") || path.contains("watchtower")) {
			width = 17;
			height = 18;
			depth = 17;
		} else if (path.contains("farm")) {
			width = 13;
			height = 5;
			depth = 13;
		} else if (path.contains("house") || path.contains("library") || path.contains("mason") || path.contains("smith")) {
			width = 15;
			height = 10;
			depth = 15;
		} else if (path.contains("street") || path.contains("lamp") || path.contains("terminator")) {
			width = 9;
			height = 4;
			depth = 9;
		}
		// Odd rotation indexes are quarter turns, so width and depth trade places. floorMod makes
		// -1 count as odd too.
		if (Math.floorMod(rotationIndex, 2) == 1) {
			int swap = width;
			width = depth;
			depth = swap;
		}
		// Scale is clamped to -2..4 steps of 25% each, so the factor runs from 0.5 to 2.0.
		// Example: an outpost at scale 2 gives 17 * 1.5 = 25.5, which rounds to 26 wide, and at
		// scale -2 gives 8.5, which rounds to 9.
		float scale = 1.0F + Math.max(-2, Math.min(4, scaleSteps)) * 0.25F;
		return new int[] {
			Math.max(1, Math.round(width * scale)),
			Math.max(1, Math.round(height * scale)),
			Math.max(1, Math.round(depth * scale))
		};
	}

	/**
	 * Only adult villagers with no profession are checked. The scan covers positions up to 2
	 * blocks away horizontally and 1 vertically, nearest first, and stops at the first builder
	 * table it finds.
	 */
	private static void tryAssignProfession(Villager villager, ServerLevel world) {
		if (villager.isBaby() || !villager.getVillagerData().profession().is(VillagerProfession.NONE)) {
			return;
		}
		BlockPos center = villager.blockPosition();
		for (BlockPos pos : BlockPos.withinManhattan(center, 2, 1, 2)) {
			if (Mc26Compat.blockStateIs(world.getBlockState(pos), ModBlocks.BUILDER_TABLE)) {
				VillagerData data = villager.getVillagerData().withProfession(ModProfessions.builderEntry(world.registryAccess()));
				villager.setVillagerData(data);
				return;
			}
		}
	}

	/**
	 * Any main-hand item that is not an iron pickaxe is replaced by a fresh one on each call, so
	 * other held items are overwritten.
	 */
	private static void ensureBuilderEquipment(Villager villager) {
		if (villager.isBaby() || !villager.getVillagerData().profession().is(ModProfessions.BUILDER_PROFESSION_KEY)) {
			return;
		}
		ItemStack held = villager.getItemBySlot(EquipmentSlot.MAINHAND);
		if (!Mc26Compat.itemStackIs(held, Items.IRON_PICKAXE)) {
			villager.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_PICKAXE));
		}
	}

	/**
	 * Queues at most one house per call, and none while VillageConstructionSystem already has work
	 * pending near the villager. The pool is the corrupted housing set or the worker houses for
	 * the biome at the villager.
	 */
	private static void runBuildingProject(Villager villager, ServerLevel world, boolean corrupted) {
		BlockPos center = villager.blockPosition();
		if (VillageConstructionSystem.hasPending(world, center)) {
			return;
		}
		List<Identifier> pool = corrupted
			? VanillaStructureCatalog.corruptedHousingSet()
			: VanillaStructureCatalog.workerHouseSet(resolveVillageBiome(world, center));
		if (pool.isEmpty()) {
			return;
		}
		String village = VillageConstructionSystem.villageKey(world, center, corrupted);
		// slot is 0, 1 or 2 and moves on every 200 ticks. Example: tickCount 600 and id 7 give (3
		// + 7) mod 3 = 1, so the house target is 24 blocks east at z offset 0 under the key suffix
		// builder-house-1. Slots 0 and 2 use z offsets -12 and 12.
		int slot = Math.floorMod(villager.tickCount / 200 + villager.getId(), 3);
		// The template depends only on the village key's hash and the slot, so the same village
		// and slot always pick the same entry of a given pool.
		Identifier template = pool.get(Math.floorMod(village.hashCode() + slot, pool.size()));
		VillageConstructionSystem.queueTemplate(
			world,
			village + ":builder-house-" + slot,
			center,
			center.offset(24, 0, slot * 12 - 12),
			template,
			Rotation.NONE,
			Mirror.NONE
		);
	}

	/**
	 * Prioritises an outpost while fewer than two bells (targets when corrupted) are in the box
	 * around the anchor. At radius 24 that box is 49*49*11 = 26411 positions.
	 */
	private static boolean shouldPrioritizeOutpost(ServerLevel world, BlockPos anchor, boolean corrupted) {
		int markerCount = countNearbyBlocks(world, anchor, corrupted ? Blocks.TARGET : Blocks.BELL, 24);
		return markerCount < 2;
	}

	/**
	 * The farmland threshold is 20 blocks for corrupted villages and 32 otherwise, counted over
	 * 41*41*11 positions at radius 20.
	 */
	private static boolean shouldPrioritizeFarmland(ServerLevel world, BlockPos anchor, boolean corrupted) {
		if (corrupted) {
			return countNearbyBlocks(world, anchor, Blocks.FARMLAND, 20) < 20;
		}
		return countNearbyBlocks(world, anchor, Blocks.FARMLAND, 20) < 32;
	}

	/**
	 * Chooses from the outpost or fortification pool with an index that moves on every 200 ticks
	 * of the villager's age. It places the template through the overload with rotation index -1
	 * and scale 0.
	 */
	private static boolean tryPlacePriorityOutpost(Villager villager, ServerLevel world, BlockPos anchor, VillageStyle style, boolean corrupted) {
		List<Identifier> pool = corrupted
			? VanillaStructureCatalog.corruptedOutpostSet()
			: VanillaStructureCatalog.fortificationSet();
		if (pool.isEmpty()) {
			return false;
		}
		Identifier templateId = pool.get(Math.floorMod(villager.getId() + villager.tickCount / 200, pool.size()));
		return placeVanillaTemplate(world, anchor, templateId, corrupted, style);
	}

	/**
	 * Corrupted villages always return false here, so the caller falls back to the procedural
	 * farmland. Otherwise the village templates for the biome are narrowed to paths containing
	 * "farm".
	 */
	private static boolean tryPlacePriorityFarmland(Villager villager, ServerLevel world, BlockPos anchor, VillageStyle style, boolean corrupted) {
		if (corrupted) {
			return false;
		}
		List<Identifier> farms = VanillaStructureCatalog.villageFor(resolveVillageBiome(world, anchor)).stream()
			.filter(id -> id.getPath().contains("farm"))
			.toList();
		if (farms.isEmpty()) {
			return false;
		}
		Identifier templateId = farms.get(Math.floorMod(villager.getId() + villager.tickCount / 200, farms.size()));
		return placeVanillaTemplate(world, anchor, templateId, false, style);
	}

	/**
	 * Queues rather than places the house. For corrupted villages the pool is the outpost
	 * templates whose paths name a watchtower, feature cage or base plate. The result is true only
	 * when queueTemplate returns a present Optional.
	 */
	public static boolean placeWorkerHouseTemplate(ServerLevel world, BlockPos anchor, boolean corrupted) {
		VillageStyle.fromBiome(world, anchor, corrupted);
		List<Identifier> pool = corrupted
			? VanillaStructureCatalog.corruptedOutpostSet().stream().filter(id -> id.getPath().contains("watchtower") || id.getPath().contains("feature_cage") || id.getPath().contains("base_plate")).toList()
			: VanillaStructureCatalog.workerHouseSet(resolveVillageBiome(world, anchor));
		if (pool.isEmpty()) {
			return false;
		}
		// floorMod of the packed position keeps the index in range even though asLong can be
		// negative, and it makes the same anchor always pick the same template.
		Identifier templateId = pool.get(Math.floorMod(anchor.asLong(), pool.size()));
		// The key is per village, not per anchor, so every worker house in one village is queued
		// under the same key.
		String key = VillageConstructionSystem.villageKey(world, anchor, corrupted) + ":worker-house";
		return VillageConstructionSystem.queueTemplate(world, key, anchor, anchor, templateId, Rotation.NONE, Mirror.NONE).isPresent();
	}

	/**
	 * The index combines the caller's roll with the villager id, so different villagers given the
	 * same roll can pick different mega-build templates.
	 */
	private static boolean tryPlaceVanillaTemplateProject(Villager villager, ServerLevel world, BlockPos anchor, VillageStyle style, boolean corrupted, int roll) {
		List<Identifier> pool = VanillaStructureCatalog.megaBuildSet(resolveVillageBiome(world, anchor), corrupted);
		if (pool.isEmpty()) {
			return false;
		}
		Identifier templateId = pool.get(Math.floorMod(roll + villager.getId(), pool.size()));
		return placeVanillaTemplate(world, anchor, templateId, corrupted, style);
	}

	/**
	 * Forwards with rotation index -1 and scale 0.
	 */
	public static boolean placeVanillaTemplate(ServerLevel world, BlockPos anchor, Identifier templateId, boolean corrupted, VillageStyle style) {
		return placeVanillaTemplate(world, anchor, templateId, corrupted, style, -1, 0);
	}

	/**
	 * Forwards the given rotation index with scale 0.
	 */
	public static boolean placeVanillaTemplate(ServerLevel world, BlockPos anchor, Identifier templateId, boolean corrupted, VillageStyle style, int forcedRotationIndex) {
		return placeVanillaTemplate(world, anchor, templateId, corrupted, style, forcedRotationIndex, 0);
	}

	/**
	 * Every template placement in this class ends here; the result is whatever
	 * Terrain0312.directTemplate reports.
	 */
	public static boolean placeVanillaTemplate(ServerLevel world, BlockPos anchor, Identifier templateId, boolean corrupted, VillageStyle style, int rotationIndex, int scaleSteps) {
		return Terrain0312.directTemplate(world, anchor, templateId, corrupted, style, rotationIndex, scaleSteps);
	}

	/**
	 * Clears the template's own x/z extent and at least 4 layers upward. Example: a 7x3x9 template
	 * clears from origin to origin + (6, 4, 8).
	 */
	private static void clearTemplateFootprint(ServerLevel world, BlockPos origin, StructureTemplate template) {
		Vec3i size = template.getSize();
		clearVolume(world, origin, origin.offset(Math.max(0, size.getX() - 1), Math.max(4, size.getY() + 1), Math.max(0, size.getZ() - 1)));
	}

	/**
	 * Builds the extras around a placed template. Templates at least 5 tall get a scaffolding
	 * column one block past their east side, and every template gets a torch pylon two blocks
	 * north of its middle plus furnishing. Each positive scale step adds one more pylon eastward,
	 * and a bell (or target when corrupted) goes one block above the centre.
	 */
	private static void postProcessPlacedTemplate(ServerLevel world, BlockPos origin, StructureTemplate template, Identifier templateId, boolean corrupted, VillageStyle style, int scaleSteps) {
		Vec3i size = template.getSize();
		int maxY = Math.max(4, size.getY());
		if (maxY >= 5) {
			buildScaffoldingColumn(world, origin.offset(size.getX() + 1, 0, Math.max(0, size.getZ() / 2)), maxY + 1);
		}
		buildTorchPylon(world, origin.offset(Math.max(1, size.getX() / 2), 0, -2), style, corrupted);
		furnishPlacedTemplate(world, origin, size.getX(), size.getY(), size.getZ(), templateId, corrupted);
		if (scaleSteps > 0) {
			// Pylons start 4 blocks past the template's x size and are 2 blocks apart. Example:
			// size x 10 with scale 2 puts them at x offsets 14 and 16.
			for (int i = 1; i <= scaleSteps; i++) {
				buildTorchPylon(world, origin.offset(size.getX() + 2 + i * 2, 0, Math.max(1, size.getZ() / 2)), style, corrupted);
			}
		}
		BlockPos marker = origin.offset(Math.max(0, size.getX() / 2), 1, Math.max(0, size.getZ() / 2));
		if (corrupted) {
			forcePlace(world, marker, Blocks.TARGET.defaultBlockState());
		} else {
			forcePlace(world, marker, Blocks.BELL.defaultBlockState());
		}
	}

	/**
	 * Runs the outpost procedure, then adds one watchtower per positive scale step every 6 blocks
	 * east. Example: scale 3 puts towers at x +6, +12 and +18.
	 */
	private static boolean buildScaledOutpost0311(ServerLevel world, BlockPos anchor, VillageStyle style, boolean corrupted, int scaleSteps) {
		buildOutpostAndReport(world, anchor, style, corrupted);
		for (int i = 0; i < Math.max(0, scaleSteps); i++) {
			buildWatchTower(world, anchor.offset((i + 1) * 6, 0, 0), style, corrupted);
		}
		return true;
	}

	/**
	 * Adds one extra plot per positive scale step every 8 blocks east. Each plot with its border
	 * spans x -1..5 of its own origin, so neighbouring plots keep one free column between them.
	 */
	private static boolean buildScaledFarmland0311(ServerLevel world, BlockPos anchor, VillageStyle style, boolean corrupted, int scaleSteps) {
		createFarmland(world, anchor, style, corrupted);
		for (int i = 0; i < Math.max(0, scaleSteps); i++) {
			createFarmland(world, anchor.offset((i + 1) * 8, 0, 0), style, corrupted);
		}
		return true;
	}

	/**
	 * Adds one pylon per positive scale step, 8 blocks apart eastward and switching between z +8
	 * and z -8.
	 */
	private static boolean buildScaledRamparts0311(ServerLevel world, BlockPos anchor, VillageStyle style, boolean corrupted, int scaleSteps) {
		buildRamparts(world, anchor, style, corrupted);
		for (int i = 0; i < Math.max(0, scaleSteps); i++) {
			buildTorchPylon(world, anchor.offset((i + 1) * 8, 0, i % 2 == 0 ? 8 : -8), style, corrupted);
		}
		return true;
	}

	/**
	 * Furnishes by the first keyword group the path matches, so a path naming both a smithy and a
	 * farm gets the smithy set. The centre is at least one block in from the origin on x and z and
	 * one layer up. Houses get a chest only when not corrupted.
	 */
	private static void furnishPlacedTemplate(ServerLevel world, BlockPos origin, int width, int height, int depth, Identifier templateId, boolean corrupted) {
		String path = templateId.getPath();
		BlockPos center = origin.offset(Math.max(1, width / 2), 1, Math.max(1, depth / 2));
		if (path.contains("smith") || path.contains("armorer") || path.contains("weaponsmith") || path.contains("tool_smith") || path.contains("forge")) {
			forcePlace(world, center, Blocks.BLAST_FURNACE.defaultBlockState());
			forcePlace(world, center.east(), Blocks.SMITHING_TABLE.defaultBlockState());
			forcePlace(world, center.west(), Blocks.CRAFTING_TABLE.defaultBlockState());
			forcePlace(world, center.south(), Blocks.BARREL.defaultBlockState());
			return;
		}
		if (path.contains("farm") || path.contains("farmland") || path.contains("field")) {
			forcePlace(world, center, Blocks.COMPOSTER.defaultBlockState());
			forcePlace(world, center.north(), Blocks.BARREL.defaultBlockState());
			return;
		}
		if (path.contains("mason") || path.contains("workshop")) {
			forcePlace(world, center, ModBlocks.BUILDER_TABLE.defaultBlockState());
			forcePlace(world, center.east(), Blocks.CRAFTING_TABLE.defaultBlockState());
			return;
		}
		if (!corrupted && (path.contains("house") || path.contains("hut") || path.contains("cottage"))) {
			forcePlace(world, center, Blocks.CHEST.defaultBlockState());
		}
	}

	/**
	 * First probes five surface points, 4 to 12 blocks away in steps of 2, along one cardinal
	 * direction. That direction moves on every 200 ticks and differs between villagers by id. If
	 * none fits, it scans the whole box within 12 horizontally and 3 vertically, nearest first,
	 * and returns null when nothing qualifies.
	 */
	private static BlockPos findProjectAnchor(Villager villager, ServerLevel world) {
		BlockPos center = villager.blockPosition();
		Direction[] dirs = new Direction[] {Direction.NORTH, Direction.SOUTH, Direction.EAST, Direction.WEST};
		Direction dir = dirs[Math.floorMod(villager.tickCount / 200 + villager.getId(), dirs.length)];
		for (int distance = 4; distance <= 12; distance += 2) {
			BlockPos candidate = center.relative(dir, distance);
			BlockPos surface = world.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, candidate);
			BlockPos ground = surface.below();
			if (isBuildableGround(world, ground)) {
				return ground;
			}
		}
		for (BlockPos pos : BlockPos.withinManhattan(center, 12, 3, 12)) {
			if (isBuildableGround(world, pos)) {
				// The positions from withinManhattan share one mutable BlockPos, so the match is
				// copied before it is returned.
				return pos.immutable();
			}
		}
		return null;
	}

	/**
	 * Rejects the two lowest layers and anything within 8 of the build limit. Example: with
	 * minimum y -64, ground at y -63 is refused. The block itself must be solid ground rather than
	 * air, water or lava, and the two blocks above it must be free.
	 */
	private static boolean isBuildableGround(ServerLevel world, BlockPos ground) {
		if (ground.getY() <= world.getMinY() + 1 || ground.getY() >= world.getMaxY() - 8) {
			return false;
		}
		BlockState floor = world.getBlockState(ground);
		if (floor.isAir() || Mc26Compat.blockStateIs(floor, Blocks.WATER) || Mc26Compat.blockStateIs(floor, Blocks.LAVA)) {
			return false;
		}
		return isMostlyClear(world, ground.above(), 2);
	}

	/**
	 * Checks pos and the height - 1 blocks above it. Replaceable blocks such as grass count as
	 * clear, so they do not block a site.
	 */
	private static boolean isMostlyClear(ServerLevel world, BlockPos pos, int height) {
		for (int y = 0; y < height; y++) {
			BlockState state = world.getBlockState(pos.above(y));
			if (!state.isAir() && !state.canBeReplaced()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Adds at most one torch (soul torch when corrupted) per call. It returns early for
	 * non-builders, while construction is pending nearby, off its 240-tick phase, when the chosen
	 * ground is unbuildable, when two torches are already within 8 of it, or when the ground is
	 * not natural.
	 */
	public static void tickVillageLighting(Villager villager, ServerLevel world, boolean corrupted) {
		if (villager.isBaby() || !villager.getVillagerData().profession().is(ModProfessions.BUILDER_PROFESSION_KEY)) {
			return;
		}
		if (VillageConstructionSystem.hasPending(world, villager.blockPosition())) {
			return;
		}
		if (Math.floorMod(villager.tickCount + villager.getId(), 240) != 0) {
			return;
		}
		// Skip only when the spot is already bright and lit by nearby torches
		if (world.getMaxLocalRawBrightness(villager.blockPosition()) >= 8
			&& countNearbyBlocks(world, villager.blockPosition(), corrupted ? Blocks.SOUL_TORCH : Blocks.TORCH, 10) >= 2) {
			return;
		}
		BlockPos center = villager.blockPosition();
		// Chooses one of six spots 6 or 8 blocks from the villager. Example: tickCount 400 and id
		// 3 give (2 + 3) mod 6 = 5, so the spot is (-8, 0, -8) from the villager.
		int pattern = Math.floorMod(villager.tickCount / 200 + villager.getId(), 6);
		BlockPos pos = switch (pattern) {
			case 0 -> center.offset(6, 0, 0);
			case 1 -> center.offset(-6, 0, 0);
			case 2 -> center.offset(0, 0, 6);
			case 3 -> center.offset(0, 0, -6);
			case 4 -> center.offset(8, 0, 8);
			default -> center.offset(-8, 0, -8);
		};
		BlockPos base = pos;
		// The heightmap gives the first free block above the spot, so below() is the ground the
		// torch will stand on.
		BlockPos surface = world.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, base).below();
		if (!isBuildableGround(world, surface)) {
			return;
		}
		if (countNearbyBlocks(world, surface, corrupted ? Blocks.SOUL_TORCH : Blocks.TORCH, 8) >= 2) {
			return;
		}
		if (VillageConstructionSystem.naturalGround(world.getBlockState(surface))) {
			// The torch goes one block above the ground, and the villager's own position is passed
			// as the village centre for the supply placement.
			VillageConstructionSystem.placeSupplyBlock(world, center, surface.above(), (corrupted ? Blocks.SOUL_TORCH : Blocks.TORCH).defaultBlockState());
		}
	}

	/**
	 * Builds a 5x5 house with 4-high walls on the edge ring, a cleared interior and a scaffolding
	 * column beside its east wall. Two torches go inside only where the spot is still air.
	 */
	private static void buildHouse(ServerLevel world, BlockPos origin, VillageStyle style) {
		int width = 5;
		int depth = 5;
		int height = 4;
		clearVolume(world, origin.offset(-1, 0, -1), origin.offset(width, height + 3, depth));
		buildScaffoldingColumn(world, origin.offset(width + 1, 0, depth / 2), height + 2);
		for (int x = 0; x < width; x++) {
			for (int z = 0; z < depth; z++) {
				BlockPos ground = origin.offset(x, 0, z);
				forcePlace(world, ground, style.foundation.defaultBlockState());
				for (int y = 1; y <= height; y++) {
					BlockPos pos = origin.offset(x, y, z);
					boolean edge = x == 0 || x == width - 1 || z == 0 || z == depth - 1;
					if (edge) {
						forcePlace(world, pos, style.wall.defaultBlockState());
					} else {
						clearForBuild(world, pos);
					}
				}
			}
		}
		// Opens a two-block doorway in the middle of the north wall (x 2, z 0) and puts foundation
		// under it.
		BlockPos doorBase = origin.offset(width / 2, 1, 0);
		clearForBuild(world, doorBase);
		clearForBuild(world, doorBase.above());
		forcePlace(world, doorBase.below(), style.foundation.defaultBlockState());
		placeIfAir(world, origin.offset(1, 2, 1), Blocks.TORCH.defaultBlockState());
		placeIfAir(world, origin.offset(width - 2, 2, 1), Blocks.TORCH.defaultBlockState());
		// The roof is one slab layer at y 5 with one block of overhang on every side, 7 by 7 = 49
		// slabs.
		for (int x = -1; x <= width; x++) {
			for (int z = -1; z <= depth; z++) {
				forcePlace(world, origin.offset(x, height + 1, z), style.roofSlab.defaultBlockState().setValue(BlockStateProperties.SLAB_TYPE, SlabType.BOTTOM));
			}
		}
	}

	/**
	 * Builds a 7x5 house with the same wall scheme as buildHouse, a crafting table, chest and bed
	 * inside, and support columns outside both short walls. Its roof is 9 by 7 slabs at y 5.
	 */
	private static void buildWideHouse(ServerLevel world, BlockPos origin, VillageStyle style) {
		int width = 7;
		int depth = 5;
		int height = 4;
		clearVolume(world, origin.offset(-1, 0, -1), origin.offset(width, height + 4, depth + 1));
		buildScaffoldingColumn(world, origin.offset(width + 1, 0, depth / 2), height + 3);
		for (int x = 0; x < width; x++) {
			for (int z = 0; z < depth; z++) {
				BlockPos ground = origin.offset(x, 0, z);
				forcePlace(world, ground, style.foundation.defaultBlockState());
				for (int y = 1; y <= height; y++) {
					BlockPos pos = origin.offset(x, y, z);
					boolean edge = x == 0 || x == width - 1 || z == 0 || z == depth - 1;
					if (edge) {
						forcePlace(world, pos, style.wall.defaultBlockState());
					} else {
						clearForBuild(world, pos);
					}
				}
			}
		}
		clearForBuild(world, origin.offset(width / 2, 1, 0));
		clearForBuild(world, origin.offset(width / 2, 2, 0));
		placeIfAir(world, origin.offset(1, 1, depth / 2), Blocks.CRAFTING_TABLE.defaultBlockState());
		placeIfAir(world, origin.offset(width - 2, 1, depth / 2), Blocks.CHEST.defaultBlockState());
		placeIfAir(world, origin.offset(width / 2, 1, depth - 2), Blocks.BED.red().defaultBlockState());
		// Supports stand at x -1 and x 7, the middle row z 2, from y 1 to 3, just outside the
		// walls.
		for (int y = 0; y <= 2; y++) {
			forcePlace(world, origin.offset(-1, y + 1, depth / 2), style.support.defaultBlockState());
			forcePlace(world, origin.offset(width, y + 1, depth / 2), style.support.defaultBlockState());
		}
		for (int x = -1; x <= width; x++) {
			for (int z = -1; z <= depth; z++) {
				forcePlace(world, origin.offset(x, height + 1, z), style.roofSlab.defaultBlockState().setValue(BlockStateProperties.SLAB_TYPE, SlabType.BOTTOM));
			}
		}
	}

	/**
	 * Builds a 5x4 workshop shell, 4 high, with a crafting table, builder table and blast furnace
	 * along the row z 1 and a chest behind them. The roof covers 7 by 6 positions.
	 */
	private static void buildWorkshop(ServerLevel world, BlockPos origin, VillageStyle style) {
		clearVolume(world, origin.offset(-1, 0, -1), origin.offset(5, 5, 4));
		buildScaffoldingColumn(world, origin.offset(6, 0, 2), 5);
		buildRectShell(world, origin, 5, 4, 4, style);
		forcePlace(world, origin.offset(1, 1, 1), Blocks.CRAFTING_TABLE.defaultBlockState());
		forcePlace(world, origin.offset(2, 1, 1), ModBlocks.BUILDER_TABLE.defaultBlockState());
		forcePlace(world, origin.offset(3, 1, 1), Blocks.BLAST_FURNACE.defaultBlockState());
		forcePlace(world, origin.offset(2, 1, 2), Blocks.CHEST.defaultBlockState());
		placeRoof(world, origin, 5, 4, 4, style);
	}

	/**
	 * Builds a 7x5 shell with two rows of beds. Corrupted barracks use gray beds and a target
	 * instead of the bell placed after the beds.
	 */
	private static void buildBarracks(ServerLevel world, BlockPos origin, VillageStyle style, boolean corrupted) {
		clearVolume(world, origin.offset(-1, 0, -1), origin.offset(7, 5, 5));
		buildScaffoldingColumn(world, origin.offset(8, 0, 2), 5);
		buildRectShell(world, origin, 7, 5, 4, style);
		for (int i = 1; i <= 3; i++) {
			forcePlace(world, origin.offset(i, 1, 1), (corrupted ? Blocks.BED.gray() : Blocks.BED.blue()).defaultBlockState());
			forcePlace(world, origin.offset(i + 2, 1, 3), (corrupted ? Blocks.BED.gray() : Blocks.BED.blue()).defaultBlockState());
		}
		forcePlace(world, origin.offset(5, 1, 1), corrupted ? Blocks.TARGET.defaultBlockState() : Blocks.BELL.defaultBlockState());
		placeRoof(world, origin, 7, 5, 4, style);
	}

	private static void buildStorehouse(ServerLevel world, BlockPos origin, VillageStyle style, boolean corrupted) {
		clearVolume(world, origin.offset(-1, 0, -1), origin.offset(6, 5, 6));
		buildScaffoldingColumn(world, origin.offset(7, 0, 3), 5);
		buildRectShell(world, origin, 6, 6, 4, style);
		// x and z each take the values 1 and 4, so the four inner corners each get a barrel with a
		// chest on top.
		for (int x = 1; x <= 4; x += 3) {
			for (int z = 1; z <= 4; z += 3) {
				forcePlace(world, origin.offset(x, 1, z), Blocks.BARREL.defaultBlockState());
				forcePlace(world, origin.offset(x, 2, z), Blocks.CHEST.defaultBlockState());
			}
		}
		forcePlace(world, origin.offset(3, 1, 2), corrupted ? Blocks.SMITHING_TABLE.defaultBlockState() : Blocks.CRAFTING_TABLE.defaultBlockState());
		placeRoof(world, origin, 6, 6, 4, style);
	}

	/**
	 * Lays an 8-long, 2-wide deck with fence rails on both sides and torches on the rails at x 1
	 * and 6. The end supports are placed after the deck, so at x 0 and 7 they replace the deck and
	 * reach one block below it.
	 */
	private static void buildBridge(ServerLevel world, BlockPos origin, VillageStyle style) {
		clearVolume(world, origin.offset(-1, 0, -1), origin.offset(8, 4, 2));
		buildScaffoldingColumn(world, origin.offset(9, 0, 1), 4);
		for (int x = 0; x < 8; x++) {
			forcePlace(world, origin.offset(x, 0, 0), style.platform.defaultBlockState());
			forcePlace(world, origin.offset(x, 0, 1), style.platform.defaultBlockState());
			if (x == 0 || x == 7) {
				for (int y = -1; y <= 1; y++) {
					forcePlace(world, origin.offset(x, y, 0), style.support.defaultBlockState());
					forcePlace(world, origin.offset(x, y, 1), style.support.defaultBlockState());
				}
			}
			forcePlace(world, origin.offset(x, 1, -1), style.fence.defaultBlockState());
			forcePlace(world, origin.offset(x, 1, 2), style.fence.defaultBlockState());
			if (x == 1 || x == 6) {
				forcePlace(world, origin.offset(x, 2, -1), Blocks.TORCH.defaultBlockState());
				forcePlace(world, origin.offset(x, 2, 2), Blocks.TORCH.defaultBlockState());
			}
		}
	}

	/**
	 * Paves a 5x5 square with corner posts 3 high and a ring of slabs at y 4. Corner positions of
	 * the ring are written twice by the two loops, which gives the same result. A bell stands in
	 * the middle with a barrel and a chest on either side.
	 */
	private static void buildMarketSquare(ServerLevel world, BlockPos origin, VillageStyle style) {
		clearVolume(world, origin.offset(-2, 0, -2), origin.offset(6, 5, 6));
		for (int x = 0; x < 5; x++) {
			for (int z = 0; z < 5; z++) {
				forcePlace(world, origin.offset(x, 0, z), style.foundation.defaultBlockState());
			}
		}
		for (BlockPos pole : List.of(origin.offset(0, 1, 0), origin.offset(4, 1, 0), origin.offset(0, 1, 4), origin.offset(4, 1, 4))) {
			for (int y = 0; y < 3; y++) {
				forcePlace(world, pole.above(y), style.support.defaultBlockState());
			}
		}
		for (int x = 0; x < 5; x++) {
			forcePlace(world, origin.offset(x, 4, 0), style.roofSlab.defaultBlockState());
			forcePlace(world, origin.offset(x, 4, 4), style.roofSlab.defaultBlockState());
		}
		for (int z = 0; z < 5; z++) {
			forcePlace(world, origin.offset(0, 4, z), style.roofSlab.defaultBlockState());
			forcePlace(world, origin.offset(4, 4, z), style.roofSlab.defaultBlockState());
		}
		forcePlace(world, origin.offset(2, 1, 2), Blocks.BELL.defaultBlockState());
		forcePlace(world, origin.offset(1, 1, 2), Blocks.BARREL.defaultBlockState());
		forcePlace(world, origin.offset(3, 1, 2), Blocks.CHEST.defaultBlockState());
	}

	/**
	 * Builds a tower 7 high, or 8 when corrupted, on four legs at the diagonal corners, plus a
	 * centre post on even layers. The platform at the top covers all 25 cells of the 5x5, because
	 * every cell with both |x| and |z| of at most 1 also has |x| + |z| of at most 2. The 16 outer
	 * cells carry a fence.
	 */
	private static void buildWatchTower(ServerLevel world, BlockPos origin, VillageStyle style, boolean corrupted) {
		int towerHeight = corrupted ? 8 : 7;
		clearVolume(world, origin.offset(-2, 0, -2), origin.offset(2, towerHeight + 4, 2));
		// The platform and fence are placed after this column, so they replace it at the top two
		// tower layers and the scaffolding continues only above them.
		buildScaffoldingColumn(world, origin.offset(2, 0, -2), towerHeight + 3);
		for (BlockPos support : List.of(origin.offset(-1, 0, -1), origin.offset(1, 0, -1), origin.offset(-1, 0, 1), origin.offset(1, 0, 1))) {
			for (int y = 0; y <= towerHeight; y++) {
				forcePlace(world, support.above(y), style.support.defaultBlockState());
			}
		}
		for (int y = 0; y <= towerHeight; y += 2) {
			forcePlace(world, origin.offset(0, y, 0), style.support.defaultBlockState());
		}
		for (int x = -2; x <= 2; x++) {
			for (int z = -2; z <= 2; z++) {
				if (Math.abs(x) == 2 || Math.abs(z) == 2 || Math.abs(x) + Math.abs(z) <= 2) {
					forcePlace(world, origin.offset(x, towerHeight, z), style.platform.defaultBlockState());
					if (Math.abs(x) == 2 || Math.abs(z) == 2) {
						forcePlace(world, origin.offset(x, towerHeight + 1, z), style.fence.defaultBlockState());
					}
				}
			}
		}
		// The block at (0, 1, 0) is free for the barrel or campfire because the centre post only
		// occupies even layers.
		if (corrupted) {
			forcePlace(world, origin.offset(0, towerHeight + 2, 0), Blocks.TARGET.defaultBlockState());
			forcePlace(world, origin.offset(0, towerHeight + 3, 0), Blocks.BANNER.red().defaultBlockState());
			forcePlace(world, origin.offset(0, 1, 0), Blocks.CAMPFIRE.defaultBlockState());
		} else {
			forcePlace(world, origin.offset(0, towerHeight + 2, 0), Blocks.BELL.defaultBlockState());
			forcePlace(world, origin.offset(0, towerHeight + 3, 0), Blocks.LANTERN.defaultBlockState());
			forcePlace(world, origin.offset(0, 1, 0), Blocks.BARREL.defaultBlockState());
		}
	}

	/**
	 * Builds a square palisade with radius 4 (corrupted) or 5, a wall 3 high topped by fences, and
	 * a foundation floor inside. A watchtower is then built at the centre.
	 */
	private static void buildPalisadeOutpost(ServerLevel world, BlockPos origin, VillageStyle style, boolean corrupted) {
		int radius = corrupted ? 4 : 5;
		clearVolume(world, origin.offset(-radius - 1, 0, -radius - 1), origin.offset(radius + 1, 6, radius + 1));
		buildScaffoldingColumn(world, origin.offset(radius + 2, 0, 0), 5);
		for (int x = -radius; x <= radius; x++) {
			for (int z = -radius; z <= radius; z++) {
				if (Math.abs(x) == radius || Math.abs(z) == radius) {
					for (int y = 1; y <= 3; y++) {
						forcePlace(world, origin.offset(x, y, z), style.support.defaultBlockState());
					}
					forcePlace(world, origin.offset(x, 4, z), style.fence.defaultBlockState());
				} else if (Math.abs(x) <= radius - 1 && Math.abs(z) <= radius - 1) {
					forcePlace(world, origin.offset(x, 0, z), style.foundation.defaultBlockState());
				}
			}
		}
		// Cuts a two-high gate in the middle of the north wall and puts foundation on both sides
		// of the opening.
		clearForBuild(world, origin.offset(0, 1, -radius));
		clearForBuild(world, origin.offset(0, 2, -radius));
		forcePlace(world, origin.offset(-1, 0, -radius), style.foundation.defaultBlockState());
		forcePlace(world, origin.offset(1, 0, -radius), style.foundation.defaultBlockState());
		buildWatchTower(world, origin, style, corrupted);
	}

	/**
	 * Builds a 5x5 open shelter: a floor, a slab ring at y 3 and corner posts from y 1 to 3. The
	 * posts are placed after the slabs, so they replace the ring's corner slabs.
	 */
	private static void buildSupplyCamp(ServerLevel world, BlockPos origin, VillageStyle style, boolean corrupted) {
		clearVolume(world, origin.offset(-3, 0, -3), origin.offset(3, 5, 3));
		buildScaffoldingColumn(world, origin.offset(4, 0, 0), 4);
		for (int x = -2; x <= 2; x++) {
			for (int z = -2; z <= 2; z++) {
				forcePlace(world, origin.offset(x, 0, z), style.foundation.defaultBlockState());
			}
		}
		for (int x = -2; x <= 2; x++) {
			forcePlace(world, origin.offset(x, 3, -2), style.roofSlab.defaultBlockState());
			forcePlace(world, origin.offset(x, 3, 2), style.roofSlab.defaultBlockState());
		}
		for (int z = -2; z <= 2; z++) {
			forcePlace(world, origin.offset(-2, 3, z), style.roofSlab.defaultBlockState());
			forcePlace(world, origin.offset(2, 3, z), style.roofSlab.defaultBlockState());
		}
		for (BlockPos support : List.of(origin.offset(-2, 1, -2), origin.offset(2, 1, -2), origin.offset(-2, 1, 2), origin.offset(2, 1, 2))) {
			for (int y = 0; y <= 2; y++) {
				forcePlace(world, support.above(y), style.support.defaultBlockState());
			}
		}
		forcePlace(world, origin.offset(0, 1, 0), corrupted ? Blocks.SMITHING_TABLE.defaultBlockState() : Blocks.CRAFTING_TABLE.defaultBlockState());
		forcePlace(world, origin.offset(-1, 1, 0), Blocks.BARREL.defaultBlockState());
		forcePlace(world, origin.offset(1, 1, 0), Blocks.CHEST.defaultBlockState());
		forcePlace(world, origin.offset(0, 1, 2), corrupted ? Blocks.TARGET.defaultBlockState() : Blocks.BELL.defaultBlockState());
	}

	/**
	 * Lays a 5x5 plot around a water block at its centre. The other 24 cells become fully moist
	 * farmland with wheat, or beetroots when corrupted.
	 */
	private static void createFarmland(ServerLevel world, BlockPos origin, VillageStyle style, boolean corrupted) {
		clearVolume(world, origin.offset(-1, 0, -1), origin.offset(5, 2, 5));
		BlockState crop = corrupted ? Blocks.BEETROOTS.defaultBlockState() : Blocks.WHEAT.defaultBlockState();
		for (int x = 0; x < 5; x++) {
			for (int z = 0; z < 5; z++) {
				BlockPos soil = origin.offset(x, 0, z);
				if (x == 2 && z == 2) {
					forcePlace(world, soil, Blocks.WATER.defaultBlockState());
				} else {
					forcePlace(world, soil, Blocks.FARMLAND.defaultBlockState().setValue(BlockStateProperties.MOISTURE, 7));
					BlockPos cropPos = soil.above();
					clearForBuild(world, cropPos);
					// Crops are written straight through VillageConstructionSystem.setBlock,
					// without the capture and canPlaceAt checks of forcePlace.
					VillageConstructionSystem.setBlock(world, cropPos, crop, 3);
				}
			}
		}
		// Rings the plot at y 1 from -1 to 5 on all four sides. The corner positions are visited
		// twice, but placeIfAir leaves the first block in place.
		for (int i = -1; i <= 5; i++) {
			placeIfAir(world, origin.offset(i, 1, -1), style.border.defaultBlockState());
			placeIfAir(world, origin.offset(i, 1, 5), style.border.defaultBlockState());
			placeIfAir(world, origin.offset(-1, 1, i), style.border.defaultBlockState());
			placeIfAir(world, origin.offset(5, 1, i), style.border.defaultBlockState());
		}
	}

	/**
	 * Builds a 4-high post with a fence on each side at y 1 and a torch on top. Non-corrupted
	 * pylons get four more torches around the top, corrupted ones only the single soul torch.
	 */
	private static void buildTorchPylon(ServerLevel world, BlockPos origin, VillageStyle style, boolean corrupted) {
		clearVolume(world, origin.offset(-1, 0, -1), origin.offset(1, 5, 1));
		for (int y = 0; y <= 3; y++) {
			forcePlace(world, origin.above(y), style.support.defaultBlockState());
		}
		forcePlace(world, origin.offset(1, 1, 0), style.fence.defaultBlockState());
		forcePlace(world, origin.offset(-1, 1, 0), style.fence.defaultBlockState());
		forcePlace(world, origin.offset(0, 1, 1), style.fence.defaultBlockState());
		forcePlace(world, origin.offset(0, 1, -1), style.fence.defaultBlockState());
		forcePlace(world, origin.offset(0, 4, 0), corrupted ? Blocks.SOUL_TORCH.defaultBlockState() : Blocks.TORCH.defaultBlockState());
		if (!corrupted) {
			forcePlace(world, origin.offset(1, 4, 0), Blocks.TORCH.defaultBlockState());
			forcePlace(world, origin.offset(-1, 4, 0), Blocks.TORCH.defaultBlockState());
			forcePlace(world, origin.offset(0, 4, 1), Blocks.TORCH.defaultBlockState());
			forcePlace(world, origin.offset(0, 4, -1), Blocks.TORCH.defaultBlockState());
		}
	}

	/**
	 * Walls only the edge ring of a square with radius 7, or 8 when corrupted. Each wall cell is
	 * foundation with a border block on top.
	 */
	private static void buildRamparts(ServerLevel world, BlockPos origin, VillageStyle style, boolean corrupted) {
		int radius = corrupted ? 8 : 7;
		clearVolume(world, origin.offset(-radius - 2, 0, -radius - 2), origin.offset(radius + 2, 7, radius + 2));
		for (int x = -radius; x <= radius; x++) {
			for (int z = -radius; z <= radius; z++) {
				boolean edge = Math.abs(x) == radius || Math.abs(z) == radius;
				if (!edge) {
					continue;
				}
				BlockPos base = origin.offset(x, 0, z);
				// Java % keeps the sign, so -4 % 4 is 0 and -5 % 4 is -1. Cells whose x or z is a
				// multiple of 4 get a taller wall (3) for a battlement pattern. Example with
				// radius 7: x 7, z 3 gives 3 and 3, so that wall is 2 high.
				int wallHeight = x % 4 == 0 || z % 4 == 0 ? 3 : 2;
				for (int y = 0; y <= wallHeight; y++) {
					forcePlace(world, base.above(y), y == wallHeight ? style.border.defaultBlockState() : style.foundation.defaultBlockState());
				}
				// Opens a two-high gate at the middle of each of the four sides.
				if (Math.abs(x) == radius && z == 0 || Math.abs(z) == radius && x == 0) {
					clearForBuild(world, base.above(1));
					clearForBuild(world, base.above(2));
				}
			}
		}
		// Corner towers are placed after the wall, so they replace the wall cells at the corners
		// with a 6-high post and a torch on top.
		for (BlockPos tower : List.of(origin.offset(radius, 0, radius), origin.offset(-radius, 0, radius), origin.offset(radius, 0, -radius), origin.offset(-radius, 0, -radius))) {
			for (int y = 0; y <= 5; y++) {
				forcePlace(world, tower.above(y), style.support.defaultBlockState());
			}
			forcePlace(world, tower.above(6), corrupted ? Blocks.SOUL_TORCH.defaultBlockState() : Blocks.TORCH.defaultBlockState());
			buildScaffoldingColumn(world, tower.offset(1, 0, 0), 5);
		}
		forcePlace(world, origin.above(1), corrupted ? Blocks.TARGET.defaultBlockState() : Blocks.BELL.defaultBlockState());
	}

	/**
	 * Lays a full floor, raises walls on the edge ring to the given height and clears the inside.
	 * A two-high doorway is then cut at width/2 on the north wall, for example x 3 for width 7.
	 */
	private static void buildRectShell(ServerLevel world, BlockPos origin, int width, int depth, int height, VillageStyle style) {
		for (int x = 0; x < width; x++) {
			for (int z = 0; z < depth; z++) {
				forcePlace(world, origin.offset(x, 0, z), style.foundation.defaultBlockState());
				for (int y = 1; y <= height; y++) {
					BlockPos pos = origin.offset(x, y, z);
					boolean shell = x == 0 || x == width - 1 || z == 0 || z == depth - 1;
					if (shell) {
						forcePlace(world, pos, style.wall.defaultBlockState());
					} else {
						clearForBuild(world, pos);
					}
				}
			}
		}
		clearForBuild(world, origin.offset(width / 2, 1, 0));
		clearForBuild(world, origin.offset(width / 2, 2, 0));
	}

	/**
	 * Lays one slab layer at height + 1 with one block of overhang on each side. Example: width 5
	 * and depth 4 take 7 * 6 = 42 slabs.
	 */
	private static void placeRoof(ServerLevel world, BlockPos origin, int width, int depth, int height, VillageStyle style) {
		for (int x = -1; x <= width; x++) {
			for (int z = -1; z <= depth; z++) {
				forcePlace(world, origin.offset(x, height + 1, z), style.roofSlab.defaultBlockState().setValue(BlockStateProperties.SLAB_TYPE, SlabType.BOTTOM));
			}
		}
	}

	/**
	 * Both corners are inclusive. betweenClosed reuses one mutable position, so each one is copied
	 * before it is handed on.
	 */
	private static void clearVolume(ServerLevel world, BlockPos min, BlockPos max) {
		for (BlockPos pos : BlockPos.betweenClosed(min, max)) {
			clearForBuild(world, pos.immutable());
		}
	}

	/**
	 * Places height + 1 blocks, from y 0 to y height. Example: height 5 gives a column of 6.
	 */
	private static void buildScaffoldingColumn(ServerLevel world, BlockPos base, int height) {
		for (int y = 0; y <= height; y++) {
			forcePlace(world, base.above(y), Blocks.SCAFFOLDING.defaultBlockState());
		}
	}

	/**
	 * Stops as soon as Terrain0312.capture accepts the block. Otherwise an occupied position is
	 * first cleared, which records its item when a session is open. The new state is placed only
	 * if the position is then air or replaceable, so a protected block that clearForBuild refused
	 * to remove stays where it is.
	 */
	private static void forcePlace(ServerLevel world, BlockPos pos, BlockState state) {
		if (Terrain0312.capture(world, pos, state)) {
			return;
		}
		if (!world.getBlockState(pos).isAir()) {
			clearForBuild(world, pos);
		}
		if (canPlaceAt(world, pos)) {
			VillageConstructionSystem.setBlock(world, pos, state, 3);
		}
	}

	/**
	 * Never replaces anything: after captureIfAir declines, the state is written only when the
	 * position is air.
	 */
	private static void placeIfAir(ServerLevel world, BlockPos pos, BlockState state) {
		if (Terrain0312.captureIfAir(world, pos, state)) {
			return;
		}
		if (world.getBlockState(pos).isAir()) {
			VillageConstructionSystem.setBlock(world, pos, state, 3);
		}
	}

	/**
	 * Bedrock, barriers, end portal frames and command blocks are never removed. For any other
	 * block, the item is recorded before destroyBlock runs with drops off, so a session is the
	 * only way the cleared material comes back.
	 */
	private static void clearForBuild(ServerLevel world, BlockPos pos) {
		if (Terrain0312.captureClear(world, pos)) {
			return;
		}
		BlockState state = world.getBlockState(pos);
		if (state.isAir()) {
			return;
		}
		if (Mc26Compat.blockStateIs(state, Blocks.BEDROCK) || Mc26Compat.blockStateIs(state, Blocks.BARRIER) || Mc26Compat.blockStateIs(state, Blocks.END_PORTAL_FRAME) || Mc26Compat.blockStateIs(state, Blocks.COMMAND_BLOCK)) {
			return;
		}
		recordRecoveredBlock(state);
		world.destroyBlock(pos, false);
	}

	/**
	 * Replaces any session already set on this thread.
	 */
	private static void beginConstructionSession(ServerPlayer player) {
		ACTIVE_SESSION.set(new ConstructionSession(player));
	}

	/**
	 * The session is removed before either early return, so no later work on the thread reuses it.
	 * On failure the recorded items are discarded and nothing is given to the player.
	 */
	private static void finishConstructionSession(ServerLevel world, BlockPos anchor, ServerPlayer player, boolean success) {
		ConstructionSession session = ACTIVE_SESSION.get();
		ACTIVE_SESSION.remove();
		if (session == null) {
			return;
		}
		if (!success) {
			return;
		}
		for (ItemStack stack : session.recoveredStacks()) {
			// Copies are handed out so the recorded stacks in the session are never changed by the
			// inventory. Whatever did not fit stays in the copy and goes on the ground at the
			// player instead.
			ItemStack copy = stack.copy();
			if (player.getInventory().add(copy) && copy.isEmpty()) {
				continue;
			}
			player.drop(copy, false);
		}
	}

	/**
	 * Removes only scaffolding in a box that reaches 2 blocks past the template on each horizontal
	 * side and at least 6 layers up, recording each cleared block if a session is open.
	 */
	private static void cleanupTemporaryBlocks(ServerLevel world, BlockPos origin, StructureTemplate template) {
		Vec3i size = template.getSize();
		for (BlockPos pos : BlockPos.betweenClosed(origin.offset(-2, 0, -2), origin.offset(size.getX() + 2, Math.max(6, size.getY() + 2), size.getZ() + 2))) {
			if (!Mc26Compat.blockStateIs(world.getBlockState(pos), Blocks.SCAFFOLDING)) {
				continue;
			}
			clearForBuild(world, pos.immutable());
		}
	}

	/**
	 * Scans from 8 blocks below to 16 above the centre. Example: radius 10 covers 21 * 21 * 25 =
	 * 11025 positions.
	 */
	private static void cleanupNearbyScaffolding(ServerLevel world, BlockPos center, int radius) {
		for (BlockPos pos : BlockPos.betweenClosed(center.offset(-radius, -8, -radius), center.offset(radius, 16, radius))) {
			if (!Mc26Compat.blockStateIs(world.getBlockState(pos), Blocks.SCAFFOLDING)) {
				continue;
			}
			clearForBuild(world, pos.immutable());
		}
	}

	/**
	 * Blocks with no item form map to Items.AIR and are skipped, as are all blocks cleared while
	 * no session is open.
	 */
	private static void recordRecoveredBlock(BlockState state) {
		ConstructionSession session = ACTIVE_SESSION.get();
		if (session == null) {
			return;
		}
		Item item = state.getBlock().asItem();
		if (item == Items.AIR) {
			return;
		}
		session.add(item);
	}

	/**
	 * Air and replaceable states such as grass or snow layers can be placed into.
	 */
	private static boolean canPlaceAt(ServerLevel world, BlockPos pos) {
		BlockState state = world.getBlockState(pos);
		return state.isAir() || state.canBeReplaced();
	}

	/**
	 * A biome without a key is treated as plains. The keywords are tested in order, so a path with
	 * both "snowy" and "taiga" resolves to TAIGA. Savanna and badlands share SAVANNA.
	 */
	private static VanillaStructureCatalog.VillageBiome resolveVillageBiome(ServerLevel world, BlockPos pos) {
		ResourceKey<Biome> key = world.getBiome(pos).unwrapKey().orElse(null);
		String path = key == null ? "plains" : key.identifier().getPath();
		if (path.contains("desert")) {
			return VanillaStructureCatalog.VillageBiome.DESERT;
		}
		if (path.contains("savanna") || path.contains("badlands")) {
			return VanillaStructureCatalog.VillageBiome.SAVANNA;
		}
		if (path.contains("taiga")) {
			return VanillaStructureCatalog.VillageBiome.TAIGA;
		}
		if (path.contains("snow") || path.contains("grove") || path.contains("frozen")) {
			return VanillaStructureCatalog.VillageBiome.SNOWY;
		}
		return VanillaStructureCatalog.VillageBiome.PLAINS;
	}

	/**
	 * Counts over 11 layers, from 4 below to 6 above the centre, in a square of side 2 * radius +
	 * 1. The cost is therefore (2r + 1)^2 * 11 block reads.
	 */
	private static int countNearbyBlocks(ServerLevel world, BlockPos center, Block block, int radius) {
		int count = 0;
		for (BlockPos pos : BlockPos.betweenClosed(center.offset(-radius, -4, -radius), center.offset(radius, 6, radius))) {
			if (!Mc26Compat.blockStateIs(world.getBlockState(pos), block)) {
				continue;
			}
			count++;
		}
		return count;
	}

	/**
	 * These six delegates differ only in the name string and the scale they pass to
	 * Terrain0312.procedure. The unscaled ones always pass 0.
	 */
	private static boolean buildOutpostAndReport(ServerLevel world, BlockPos anchor, VillageStyle style, boolean corrupted) {
		return Terrain0312.procedure(world, anchor, style, corrupted, 0, "buildOutpostAndReport");
	}

	private static boolean buildFarmlandAndReport(ServerLevel world, BlockPos anchor, VillageStyle style, boolean corrupted) {
		return Terrain0312.procedure(world, anchor, style, corrupted, 0, "buildFarmlandAndReport");
	}

	private static boolean buildRampartsAndReport(ServerLevel world, BlockPos anchor, VillageStyle style, boolean corrupted) {
		return Terrain0312.procedure(world, anchor, style, corrupted, 0, "buildRampartsAndReport");
	}

	private static boolean buildScaledOutpost(ServerLevel world, BlockPos anchor, VillageStyle style, boolean corrupted, int scaleSteps) {
		return Terrain0312.procedure(world, anchor, style, corrupted, scaleSteps, "buildScaledOutpost");
	}

	private static boolean buildScaledFarmland(ServerLevel world, BlockPos anchor, VillageStyle style, boolean corrupted, int scaleSteps) {
		return Terrain0312.procedure(world, anchor, style, corrupted, scaleSteps, "buildScaledFarmland");
	}

	private static boolean buildScaledRamparts(ServerLevel world, BlockPos anchor, VillageStyle style, boolean corrupted, int scaleSteps) {
		return Terrain0312.procedure(world, anchor, style, corrupted, scaleSteps, "buildScaledRamparts");
	}

	/**
	 * Each order carries a preview footprint, a base price and a translation key for its preview
	 * text. FARMLAND and RAMPARTS use the same footprints that estimateTemplateDimensions gives
	 * farm and rampart templates.
	 */
	public enum BuildOrder {
		VILLAGE_OUTPOST(17, 12, 17, 10, "item.invillagers.village_outpost_contract.preview"),
		PILLAGER_OUTPOST(17, 18, 17, 12, "item.invillagers.pillager_outpost_contract.preview"),
		FARMLAND(13, 5, 13, 8, "item.invillagers.farmland_contract.preview"),
		RAMPARTS(6, 8, 6, 14, "item.invillagers.rampart_contract.preview");

		private final int width;
		private final int height;
		private final int depth;
		private final int baseCost;
		private final String previewTranslationKey;

		BuildOrder(int width, int height, int depth, int baseCost, String previewTranslationKey) {
			this.width = width;
			this.height = height;
			this.depth = depth;
			this.baseCost = baseCost;
			this.previewTranslationKey = previewTranslationKey;
		}

		public int width() {
			return width;
		}

		public int height() {
			return height;
		}

		public int depth() {
			return depth;
		}

		public String previewTranslationKey() {
			return previewTranslationKey;
		}

		public int baseCost() {
			return baseCost;
		}

		/**
		 * Even rotation indexes keep width, odd ones return depth. floorMod makes -1 count as odd.
		 */
		public int rotatedWidth(int rotationIndex) {
			return Math.floorMod(rotationIndex, 2) == 0 ? width : depth;
		}

		public int rotatedDepth(int rotationIndex) {
			return Math.floorMod(rotationIndex, 2) == 0 ? depth : width;
		}
	}

	/**
	 * The compact constructor clamps every BuildCost to at least 1 emerald and no fewer than 0
	 * emerald blocks, whatever the caller passes.
	 */
	public record BuildCost(int emeralds, int emeraldBlocks) {
		public BuildCost {
			emeralds = Math.max(1, emeralds);
			emeraldBlocks = Math.max(0, emeraldBlocks);
		}
	}

	/**
	 * Holds the player and the merged item stacks recovered during one order. The list is filled
	 * only through add, by recordRecoveredBlock.
	 */
	private record ConstructionSession(ServerPlayer player, java.util.List<ItemStack> recoveredStacks) {
		private ConstructionSession(ServerPlayer player) {
			this(player, new ArrayList<>());
		}

		/**
		 * Adds one item to the first stack of the same item and components that still has room, or
		 * starts a new stack of 1. Example: 70 cleared cobblestone end up as stacks of 64 and 6.
		 */
		private void add(Item item) {
			for (ItemStack existing : recoveredStacks) {
				if (ItemStack.isSameItemSameComponents(existing, new ItemStack(item)) && existing.getCount() < existing.getMaxStackSize()) {
					existing.grow(1);
					return;
				}
			}
			recoveredStacks.add(new ItemStack(item));
		}
	}

	/**
	 * Seven block roles used by the procedural builders. Corrupted villages always get the
	 * deepslate and dark oak set, whatever the biome.
	 */
	private record VillageStyle(Block foundation, Block wall, Block roofSlab, Block support, Block platform, Block fence, Block border) {
		private static VillageStyle fromBiome(ServerLevel world, BlockPos pos, boolean corrupted) {
			if (corrupted) {
				return new VillageStyle(
					Blocks.COBBLED_DEEPSLATE,
					Blocks.DARK_OAK_PLANKS,
					Blocks.DARK_OAK_SLAB,
					Blocks.DARK_OAK_LOG,
					Blocks.DARK_OAK_PLANKS,
					Blocks.DARK_OAK_FENCE,
					Blocks.COBBLED_DEEPSLATE_WALL
				);
			}
			ResourceKey<Biome> key = world.getBiome(pos).unwrapKey().orElse(null);
			String path = key == null ? "plains" : key.identifier().getPath();
			if (path.contains("desert")) {
				return new VillageStyle(
					Blocks.SANDSTONE,
					Blocks.SMOOTH_SANDSTONE,
					Blocks.SANDSTONE_SLAB,
					Blocks.SANDSTONE,
					Blocks.SMOOTH_SANDSTONE,
					Blocks.OAK_FENCE,
					Blocks.SANDSTONE_WALL
				);
			}
			if (path.contains("savanna") || path.contains("badlands")) {
				return new VillageStyle(
					Blocks.COBBLESTONE,
					Blocks.ACACIA_PLANKS,
					Blocks.ACACIA_SLAB,
					Blocks.ACACIA_LOG,
					Blocks.ACACIA_PLANKS,
					Blocks.ACACIA_FENCE,
					Blocks.ACACIA_FENCE
				);
			}
			// Taiga and snowy biomes share the spruce set, although resolveVillageBiome sends them
			// to different catalog groups.
			if (path.contains("taiga") || path.contains("snow") || path.contains("grove") || path.contains("frozen")) {
				return new VillageStyle(
					Blocks.COBBLESTONE,
					Blocks.SPRUCE_PLANKS,
					Blocks.SPRUCE_SLAB,
					Blocks.SPRUCE_LOG,
					Blocks.SPRUCE_PLANKS,
					Blocks.SPRUCE_FENCE,
					Blocks.SPRUCE_FENCE
				);
			}
			return new VillageStyle(
				Blocks.COBBLESTONE,
				Blocks.OAK_PLANKS,
				Blocks.OAK_SLAB,
				Blocks.OAK_LOG,
				Blocks.OAK_PLANKS,
				Blocks.OAK_FENCE,
				Blocks.OAK_FENCE
			);
		}
	}
}
