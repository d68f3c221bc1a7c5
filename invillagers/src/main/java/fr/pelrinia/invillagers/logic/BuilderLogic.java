/*
 * Static routines let a builder-profession villager price, size and place structures, either on a
 * player's order or from its own periodic tick. Player orders go through orderProject,
 * orderTemplateProject or orderSpecificTemplateProject. The last two wrap placement between
 * beginConstructionSession and finishConstructionSession so every block removed by clearForBuild
 * in between is recorded in a thread-local session and handed to the player on success. Rampart
 * orders go to VillageRampartSystem, and the tick path queues houses and lighting through
 * VillageConstructionSystem. Hand-built shapes share forcePlace, clearVolume and scaffolding
 * helpers, with block choices taken from a VillageStyle picked by biome path or the corrupted
 * flag.
 */
package fr.pelrinia.invillagers.logic;

import fr.pelrinia.invillagers.patch.Mc26Compat;
import fr.pelrinia.invillagers.patch.VillageConstructionSystem;
import fr.pelrinia.invillagers.patch.VillageRampartSystem;
import fr.pelrinia.invillagers.registry.ModBlocks;
import fr.pelrinia.invillagers.registry.ModProfessions;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.class_1304;
import net.minecraft.class_1646;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2382;
import net.minecraft.class_2415;
import net.minecraft.class_2470;
import net.minecraft.class_2680;
import net.minecraft.class_2741;
import net.minecraft.class_2771;
import net.minecraft.class_2902;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3485;
import net.minecraft.class_3492;
import net.minecraft.class_3499;
import net.minecraft.class_3850;
import net.minecraft.class_3852;
import net.minecraft.class_5321;
import net.minecraft.class_6880;

/**
 * Holds only static members; the private constructor below keeps it from being instantiated.
 */
public final class BuilderLogic {
	// Collects blocks removed while a player-ordered construction runs, so they can be handed back afterwards.
	private static final ThreadLocal<ConstructionSession> ACTIVE_SESSION = new ThreadLocal<>();

	/**
	 * Negative scaleSteps lower the price and positive ones raise it. For example, VILLAGE_OUTPOST
	 * at +3 costs 18 + 15 = 33 emeralds plus one emerald block, and at -2 costs 18 - 6 = 12
	 * emeralds.
	 */
	public static BuildCost calculateBuildCost(BuildOrder order, int scaleSteps) {
		int positiveScale = Math.max(0, scaleSteps);
		int negativeScale = Math.max(0, -scaleSteps);
		// The switch expression must name every BuildOrder constant, so a new constant will not
		// compile until it is given a price here.
		int emeralds = switch (order) {
			case VILLAGE_OUTPOST -> 18 + positiveScale * 5 - negativeScale * 3;
			case PILLAGER_OUTPOST -> 20 + positiveScale * 6 - negativeScale * 3;
			case FARMLAND -> 8 + positiveScale * 2 - negativeScale * 2;
			case RAMPARTS -> 28 + positiveScale * 8 - negativeScale * 4;
		};
		// Block surcharges only react to upward scaling. RAMPARTS gains one block at +1, +3 and
		// +4, so +4 yields 3. FARMLAND falls into the empty default and never costs blocks.
		int emeraldBlocks = 0;
		switch (order) {
			case VILLAGE_OUTPOST -> {
				if (positiveScale >= 3)
					emeraldBlocks++;
				if (positiveScale >= 4)
					emeraldBlocks++;
			}
			case PILLAGER_OUTPOST -> {
				if (positiveScale >= 2)
					emeraldBlocks++;
				if (positiveScale >= 4)
					emeraldBlocks++;
			}
			case RAMPARTS -> {
				if (positiveScale >= 1)
					emeraldBlocks++;
				if (positiveScale >= 3)
					emeraldBlocks++;
				if (positiveScale >= 4)
					emeraldBlocks++;
			}
			default -> {
			}
		}
		// Heavy downscaling can push the sum to zero or below (FARMLAND at -4 gives 8 - 8 = 0), so
		// the price is floored at one emerald; BuildCost's constructor applies the same floor
		// again.
		return new BuildCost(Math.max(1, emeralds), emeraldBlocks);
	}

	private BuilderLogic() {
	}

	/**
	 * Prices a template by substring tiers on its id path, and the first matching tier wins. A
	 * path containing both "fort" and "farm" is therefore priced as a fortification, and a path
	 * matching no tier keeps base 16 with no blocks.
	 */
	public static BuildCost calculateTemplateBuildCost(class_2960 templateId, int scaleSteps) {
		String path = templateId.method_12832();
		int base = 16;
		int blockValue = 0;
		if (path.contains("ancient_city") || path.contains("end_city") || path.contains("woodland_mansion")
				|| path.contains("trial_chambers") || path.contains("bastion")) {
			base = 72;
			blockValue = 4;
		} else if (path.contains("outpost") || path.contains("watchtower") || path.contains("fort")
				|| path.contains("rampart") || path.contains("wall_")) {
			base = 36;
			blockValue = 2;
		} else if (path.contains("farm") || path.contains("house") || path.contains("workshop")
				|| path.contains("smith") || path.contains("mason") || path.contains("library")) {
			base = 18;
		} else if (path.contains("street") || path.contains("lamp") || path.contains("terminator")
				|| path.contains("decor") || path.contains("pen")) {
			base = 9;
		} else if (path.contains("ruin") || path.contains("portal") || path.contains("igloo")
				|| path.contains("shipwreck")) {
			base = 28;
			blockValue = 1;
		}

		// Each upward step adds max(2, base/6) and each downward step subtracts 2. A "house" path
		// (base 18) at +2 gives 18 + 2*3 = 24, while a "wall_" path (base 36) at +4 gives 36 + 4*6
		// = 60 emeralds and 2 + 1 + 1 = 4 blocks.
		int adjusted = Math.max(1, base + Math.max(0, scaleSteps) * Math.max(2, base / 6)
				- Math.max(0, -scaleSteps) * 2);
		// Only the heavier tiers (base 28 and up) earn extra blocks from scaling, so small
		// templates stay emerald-only however far they are scaled.
		if (scaleSteps >= 2 && base >= 28)
			blockValue++;
		if (scaleSteps >= 4 && base >= 36)
			blockValue++;
		return new BuildCost(adjusted, blockValue);
	}

	/**
	 * Returns {width, height, depth} for a preview before anything is placed. Rampart templates
	 * skip rotation and scaling and always report 6, 8, 6.
	 */
	public static int[] estimateTemplateDimensions(class_2960 templateId, int rotationIndex, int scaleSteps) {
		if (VillageRampartSystem.isRampart(templateId))
			return new int[] { 6, 8, 6 };
		String path = templateId.method_12832();
		int width = 12;
		int height = 8;
		int depth = 12;
		if (path.contains("ancient_city") || path.contains("end_city") || path.contains("woodland_mansion")
				|| path.contains("trial_chambers") || path.contains("bastion")) {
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
		} else if (path.contains("house") || path.contains("library") || path.contains("mason")
				|| path.contains("smith")) {
			width = 15;
			height = 10;
			depth = 15;
		} else if (path.contains("street") || path.contains("lamp") || path.contains("terminator")) {
			width = 9;
			height = 4;
			depth = 9;
		}
		// An odd rotation index, including negatives such as -1 through floorMod, swaps width and
		// depth for a quarter or three-quarter turn.
		if (Math.floorMod(rotationIndex, 2) == 1) {
			int swap = width;
			width = depth;
			depth = swap;
		}
		// scaleSteps is clamped to -2..4, giving a factor from 0.5 to 2.0. An outpost at +2
		// becomes 17*1.5 = 25.5, which Math.round turns into 26 wide, 27 tall and 26 deep.
		float scale = 1.0F + Math.max(-2, Math.min(4, scaleSteps)) * 0.25F;
		return new int[] { Math.max(1, Math.round(width * scale)), Math.max(1, Math.round(height * scale)),
				Math.max(1, Math.round(depth * scale)) };
	}

	public static boolean orderSpecificTemplateProject(class_1646 villager, class_3218 world, class_2338 clickedPos,
			class_2960 templateId, boolean corrupted, int rotationIndex, int scaleSteps, class_3222 player) {
		if (villager == null || villager.method_6109()
				|| !villager.method_7231().comp_3521().method_40225(ModProfessions.BUILDER_PROFESSION_KEY))
			return false;
		// The key stays unique per village and per clicked spot because it appends
		// anchor.method_10063(); the project itself is queued rather than built now.
		class_2338 anchor = clickedPos.method_10062();

		if (VillageRampartSystem.isRampart(templateId)) {
			String key = VillageConstructionSystem.villageKey(world, villager.method_24515(), corrupted)
					+ ":rampart-order:" + anchor.method_10063();

			return VillageRampartSystem.queue(world, villager.method_24515(), anchor, key, templateId, rotationIndex);
		}

		// The session must exist before placement so clearForBuild can record removals.
		// finishConstructionSession runs even when placement fails, because placeVanillaTemplate
		// returns false instead of throwing, which guarantees the thread-local is cleared.
		beginConstructionSession(player);
		VillageStyle style = VillageStyle.fromBiome(world, anchor, corrupted);
		boolean success = placeVanillaTemplate(world, anchor, templateId, corrupted, style, rotationIndex, scaleSteps);
		finishConstructionSession(world, anchor, player, success);
		return success;
	}

	public static void tickBuilder(class_1646 villager, boolean corrupted) {
		// The world must be a class_3218, because everything below reads and writes it.
		if (!(villager.method_73183() instanceof class_3218 world))
			return;
		// These two run on every call, so a villager near a BUILDER_TABLE can pick up the
		// profession and be equipped at once, before the 200-tick gate below.
		tryAssignProfession(villager, world);
		ensureBuilderEquipment(villager);
		// The heavier work only runs when field_6012 is a multiple of 200.
		if (villager.field_6012 % 200 != 0 || villager.method_6109()
				|| !villager.method_7231().comp_3521().method_40225(ModProfessions.BUILDER_PROFESSION_KEY))
			return;
		// tickVillageLighting adds its own gate, (field_6012 + id) % 240 == 0, on top of the 200
		// gate, so both must hold on the same call. With id 40, field_6012 = 200 passes both,
		// since 200 + 40 = 240.
		tickVillageLighting(villager, world, corrupted);
		runBuildingProject(villager, world, corrupted);
	}

	public static boolean orderProject(class_1646 builder, class_3218 world, class_2338 clickedPos,
			BuildOrder order, boolean corrupted) {
		if (builder == null || builder.method_6109()
				|| !builder.method_7231().comp_3521().method_40225(ModProfessions.BUILDER_PROFESSION_KEY))
			return false;

		if (order == BuildOrder.RAMPARTS) {
			return VillageRampartSystem.order(world, builder.method_24515(), clickedPos, corrupted, 0);
		}

		// The clicked column is reduced to the block under the method_8598 result. If that spot
		// fails isBuildableGround, the villager searches around itself, and the order is refused
		// only when no anchor is found.
		class_2338 ground = world.method_8598(class_2902.class_2903.field_13203, clickedPos).method_10074();
		if (!isBuildableGround(world, ground)) {
			ground = findProjectAnchor(builder, world);
			if (ground == null)
				return false;
		}
		VillageStyle style = VillageStyle.fromBiome(world, ground, corrupted);
		// Each order first tries a catalog template and falls back to a hand-built shape. The
		// fallbacks always report true, so once ground is found only RAMPARTS can end up false
		// here. No session is opened on this path, so removed blocks are not collected.
		boolean success = switch (order) {
			case VILLAGE_OUTPOST -> tryPlacePriorityOutpost(builder, world, ground, style, false)
					|| buildOutpostAndReport(world, ground, style, false);
			case PILLAGER_OUTPOST -> tryPlacePriorityOutpost(builder, world, ground, style, true)
					|| buildOutpostAndReport(world, ground, style, true);
			case FARMLAND -> tryPlacePriorityFarmland(builder, world, ground, style, corrupted)
					|| buildFarmlandAndReport(world, ground, style, corrupted);
			// Already returned above; the case only exists so the switch expression covers every
			// constant.
			case RAMPARTS -> buildRampartsAndReport(world, ground, style, corrupted);
		};
		return success;
	}

	/**
	 * Wraps a void builder so it can sit on the right of the || chains in orderProject; it always
	 * reports success.
	 */
	private static boolean buildOutpostAndReport(class_3218 world, class_2338 anchor, VillageStyle style,
			boolean corrupted) {
		buildPalisadeOutpost(world, anchor, style, corrupted);
		return true;
	}

	private static boolean buildFarmlandAndReport(class_3218 world, class_2338 anchor, VillageStyle style,
			boolean corrupted) {
		createFarmland(world, anchor, style, corrupted);
		return true;
	}

	private static boolean buildRampartsAndReport(class_3218 world, class_2338 anchor, VillageStyle style,
			boolean corrupted) {
		buildRamparts(world, anchor, style, corrupted);
		return true;
	}

	public static boolean orderTemplateProject(class_1646 builder, class_3218 world, class_2338 clickedPos,
			BuildOrder order, boolean corrupted, int rotationIndex, int scaleSteps, class_3222 player) {
		if (builder == null || builder.method_6109()
				|| !builder.method_7231().comp_3521().method_40225(ModProfessions.BUILDER_PROFESSION_KEY))
			return false;

		if (order == BuildOrder.RAMPARTS) {
			return VillageRampartSystem.order(world, builder.method_24515(), clickedPos, corrupted, rotationIndex);
		}

		// Unlike orderProject, the clicked position is used as is, with no ground check or
		// fallback search, and rotation and scale are honoured.
		class_2338 ground = clickedPos.method_10062();
		beginConstructionSession(player);
		VillageStyle style = VillageStyle.fromBiome(world, ground, corrupted);
		boolean success = switch (order) {
			case VILLAGE_OUTPOST -> placeOrderedTemplate(world, ground, false, rotationIndex, scaleSteps, style, builder)
					|| buildScaledOutpost(world, ground, style, false, scaleSteps);
			case PILLAGER_OUTPOST -> placeOrderedTemplate(world, ground, true, rotationIndex, scaleSteps, style, builder)
					|| buildScaledOutpost(world, ground, style, true, scaleSteps);
			case FARMLAND -> buildScaledFarmland(world, ground, style, corrupted, scaleSteps);
			case RAMPARTS -> buildScaledRamparts(world, ground, style, corrupted, scaleSteps);
		};
		// On success this sweeps scaffolding and returns recovered blocks to the player; on
		// failure the collected blocks are discarded.
		finishConstructionSession(world, ground, player, success);
		return success;
	}

	private static boolean placeOrderedTemplate(class_3218 world, class_2338 anchor, boolean corrupted, int rotationIndex,
			int scaleSteps, VillageStyle style, class_1646 builder) {
		// The template is picked by entity id plus rotation plus positive scale, modulo the pool
		// size. With id 7, rotation 1, scale +2 and four entries, 10 mod 4 selects index 2;
		// negative scale adds nothing.
		List<class_2960> pool = corrupted ? VanillaStructureCatalog.corruptedOutpostSet()
				: VanillaStructureCatalog.fortificationSet();
		if (pool.isEmpty())
			return false;
		class_2960 templateId = pool.get(Math.floorMod(builder.method_5628() + rotationIndex + Math.max(0, scaleSteps),
				pool.size()));
		return placeVanillaTemplate(world, anchor, templateId, corrupted, style, rotationIndex, scaleSteps);
	}

	/**
	 * Checks the builder's field_6173 slot on each call and replaces any other stack there with a
	 * fresh class_1802.field_8403 stack.
	 */
	private static void ensureBuilderEquipment(class_1646 villager) {
		if (villager.method_6109()
				|| !villager.method_7231().comp_3521().method_40225(ModProfessions.BUILDER_PROFESSION_KEY))
			return;
		class_1799 held = villager.method_6118(class_1304.field_6173);
		if (Mc26Compat.itemStackIs(held, class_1802.field_8403))
			return;
		villager.method_5673(class_1304.field_6173, new class_1799(class_1802.field_8403));
	}

	/**
	 * Only a non-child villager whose profession matches class_3852.field_17051 can be converted,
	 * and only when a BUILDER_TABLE is found in the method_25996 box (extents 2, 1, 2) around it.
	 */
	private static void tryAssignProfession(class_1646 villager, class_3218 world) {
		if (villager.method_6109())
			return;
		class_6880<class_3852> profession = villager.method_7231().comp_3521();
		if (!profession.method_40225(class_3852.field_17051))
			return;

		class_2338 center = villager.method_24515();
		for (class_2338 pos : class_2338.method_25996(center, 2, 1, 2)) {
			if (!Mc26Compat.blockStateIs(world.method_8320(pos), ModBlocks.BUILDER_TABLE))
				continue;
			class_3850 data = villager.method_7231().method_16921(ModProfessions.builderEntry(world.method_30349()));
			// The first matching position wins, and the method returns so the data is applied once
			// per call.
			villager.method_7195(data);
			return;
		}
	}

	/**
	 * Queues a house project near the builder unless VillageConstructionSystem already has one
	 * pending for this position, so at most one queued house is started per gate.
	 */
	private static void runBuildingProject(class_1646 villager, class_3218 world, boolean corrupted) {
		class_2338 center = villager.method_24515();
		if (VillageConstructionSystem.hasPending(world, center))
			return;

		List<class_2960> pool = corrupted ? VanillaStructureCatalog.corruptedHousingSet()
				: VanillaStructureCatalog.workerHouseSet(resolveVillageBiome(world, center));
		if (pool.isEmpty())
			return;

		String village = VillageConstructionSystem.villageKey(world, center, corrupted);
		// Because this runs only when field_6012 is a multiple of 200, field_6012/200 grows by one
		// per gate, so the slot cycles 0, 1, 2 for a given villager.
		int slot = Math.floorMod(villager.field_6012 / 200 + villager.method_5628(), 3);
		// village.hashCode() may be negative; floorMod keeps the index within 0..size-1.
		class_2960 template = pool.get(Math.floorMod(village.hashCode() + slot, pool.size()));
		// Each slot has its own key and target. The site sits 24 blocks along +x, and slot*12 - 12
		// puts slots 0, 1 and 2 at z offsets -12, 0 and +12.
		VillageConstructionSystem.queueTemplate(world, village + ":builder-house-" + slot, center,
				center.method_10069(24, 0, slot * 12 - 12), template, class_2470.field_11467, class_2415.field_11302);
	}

	private static boolean shouldPrioritizeOutpost(class_3218 world, class_2338 anchor, boolean corrupted) {
		// Counts marker blocks in a 49 by 11 by 49 box (radius 24, y -4..+6) and reports priority
		// while fewer than two exist.
		int markerCount = countNearbyBlocks(world, anchor, corrupted ? class_2246.field_22422 : class_2246.field_16332,
				24);
		return markerCount < 2;
	}

	/**
	 * Corrupted villages count as needing farmland below 20 matching blocks within radius 20, and
	 * others below 32.
	 */
	private static boolean shouldPrioritizeFarmland(class_3218 world, class_2338 anchor, boolean corrupted) {
		if (corrupted)
			return countNearbyBlocks(world, anchor, class_2246.field_10362, 20) < 20;
		return countNearbyBlocks(world, anchor, class_2246.field_10362, 20) < 32;
	}

	private static boolean tryPlacePriorityOutpost(class_1646 villager, class_3218 world, class_2338 anchor,
			VillageStyle style, boolean corrupted) {
		List<class_2960> pool = corrupted ? VanillaStructureCatalog.corruptedOutpostSet()
				: VanillaStructureCatalog.fortificationSet();
		if (pool.isEmpty())
			return false;
		// Varies the pick per villager and per 200-tick period. No rotation is forced, so
		// placeVanillaTemplate derives one from the anchor.
		class_2960 templateId = pool.get(Math.floorMod(villager.method_5628() + villager.field_6012 / 200, pool.size()));
		return placeVanillaTemplate(world, anchor, templateId, corrupted, style);
	}

	private static boolean tryPlacePriorityFarmland(class_1646 villager, class_3218 world, class_2338 anchor,
			VillageStyle style, boolean corrupted) {
		// Corrupted villages have no farm templates here, so the caller falls through to the
		// hand-built farmland.
		if (corrupted)
			return false;
		// Only templates from the biome's village set whose path contains "farm" are candidates.
		List<class_2960> farms = VanillaStructureCatalog.villageFor(resolveVillageBiome(world, anchor)).stream()
				.filter(id -> id.method_12832().contains("farm")).toList();
		if (farms.isEmpty())
			return false;
		class_2960 templateId = farms
				.get(Math.floorMod(villager.method_5628() + villager.field_6012 / 200, farms.size()));
		return placeVanillaTemplate(world, anchor, templateId, false, style);
	}

	public static boolean placeWorkerHouseTemplate(class_3218 world, class_2338 anchor, boolean corrupted) {
		VillageStyle.fromBiome(world, anchor, corrupted);
		// In corrupted mode only outpost pieces whose paths contain watchtower, feature_cage or
		// base_plate qualify; otherwise the biome's worker-house set is used.
		List<class_2960> pool = corrupted
				? VanillaStructureCatalog.corruptedOutpostSet().stream()
						.filter(id -> id.method_12832().contains("watchtower")
								|| id.method_12832().contains("feature_cage")
								|| id.method_12832().contains("base_plate"))
						.toList()
				: VanillaStructureCatalog.workerHouseSet(resolveVillageBiome(world, anchor));
		if (pool.isEmpty())
			return false;
		// The choice depends only on the anchor position, so the same spot always picks the same
		// template from the same pool.
		class_2960 templateId = pool.get(Math.floorMod(anchor.method_10063(), pool.size()));
		// The key ends in a fixed ":worker-house", so each village key maps to one worker-house
		// key however many anchors are tried.
		String key = VillageConstructionSystem.villageKey(world, anchor, corrupted) + ":worker-house";
		// The project is queued with the same position as both the center and the target; success
		// means queueTemplate returned a present Optional.
		return VillageConstructionSystem.queueTemplate(world, key, anchor, anchor, templateId,
				class_2470.field_11467, class_2415.field_11302).isPresent();
	}

	private static boolean tryPlaceVanillaTemplateProject(class_1646 villager, class_3218 world, class_2338 anchor,
			VillageStyle style, boolean corrupted, int roll) {
		// Draws from the large-build set for the biome, varying the pick by the caller's roll plus
		// the villager id.
		List<class_2960> pool = VanillaStructureCatalog.megaBuildSet(resolveVillageBiome(world, anchor), corrupted);
		if (pool.isEmpty())
			return false;
		class_2960 templateId = pool.get(Math.floorMod(roll + villager.method_5628(), pool.size()));
		return placeVanillaTemplate(world, anchor, templateId, corrupted, style);
	}

	public static boolean placeVanillaTemplate(class_3218 world, class_2338 anchor, class_2960 templateId,
			boolean corrupted, VillageStyle style) {
		// A rotation index of -1 tells the full overload to derive rotation from the anchor, and a
		// scale of 0 adds no extra pylons.
		return placeVanillaTemplate(world, anchor, templateId, corrupted, style, -1, 0);
	}

	public static boolean placeVanillaTemplate(class_3218 world, class_2338 anchor, class_2960 templateId,
			boolean corrupted, VillageStyle style, int forcedRotationIndex) {
		return placeVanillaTemplate(world, anchor, templateId, corrupted, style, forcedRotationIndex, 0);
	}

	public static boolean placeVanillaTemplate(class_3218 world, class_2338 anchor, class_2960 templateId,
			boolean corrupted, VillageStyle style, int forcedRotationIndex, int scaleSteps) {
		// Every Throwable becomes false. Blocks already cleared or placed before the throw are not
		// rolled back.
		try {
			class_3485 manager = world.method_14183();
			Optional<class_3499> optional = manager.method_15094(templateId);
			// An unknown template id yields an empty Optional and ends placement before anything
			// in the world changes.
			if (optional.isEmpty())
				return false;
			class_3499 template = optional.get();
			// A forced index of zero or more is used directly; otherwise the anchor's
			// method_10063() value picks a rotation, so the same anchor always gets the same one.
			int rotationSeed = forcedRotationIndex >= 0 ? forcedRotationIndex
					: Math.floorMod(anchor.method_10063(), class_2470.values().length);
			// The index wraps modulo the number of class_2470 constants, so large or negative
			// forced indices still select a valid rotation.
			class_2470 rotation = class_2470.values()[Math.floorMod(rotationSeed, class_2470.values().length)];
			// Corrupted placements use a different class_2415 mirror from normal ones, so the same
			// template comes out mirrored differently for the two factions.
			class_3492 placement = new class_3492()
					.method_15123(rotation)
					.method_15125(corrupted ? class_2415.field_11301 : class_2415.field_11302)
					.method_15133(false);
			// The template is placed one block above the anchor, leaving the anchor block in place
			// beneath it.
			class_2338 placementOrigin = anchor.method_10084();

			// Clearing must come before placement so existing blocks, which are recorded into an
			// open session, do not remain inside the structure.
			clearTemplateFootprint(world, placementOrigin, template);

			boolean placed = template.method_15172(world, placementOrigin, placementOrigin, placement,
					world.method_8409(), 3);
			// Post-processing adds a scaffolding column, and cleanupTemporaryBlocks runs after it.
			// Its box reaches size.y + 2 high and two blocks past the template, so it covers that
			// column.
			if (placed) {
				postProcessPlacedTemplate(world, placementOrigin, template, templateId, corrupted, style, scaleSteps);
				cleanupTemporaryBlocks(world, placementOrigin, template);
			}
			return placed;
		} catch (Throwable ignored) {
			return false;
		}
	}

	private static void clearTemplateFootprint(class_3218 world, class_2338 origin, class_3499 template) {
		class_2382 size = template.method_15160();
		// The box spans the unrotated x and z size and at least 4 blocks of height. A 5x2x7
		// template clears from the origin to (4, 4, 6).
		clearVolume(world, origin, origin.method_10069(Math.max(0, size.method_10263() - 1),
				Math.max(4, size.method_10264() + 1), Math.max(0, size.method_10260() - 1)));
	}

	/**
	 * Adds builder touches around a placed template: a scaffolding column for tall ones, a light
	 * pylon in front, furnishings chosen by path, extra pylons per upward scale step, and a
	 * faction marker inside.
	 */
	private static void postProcessPlacedTemplate(class_3218 world, class_2338 origin, class_3499 template,
			class_2960 templateId, boolean corrupted, VillageStyle style, int scaleSteps) {
		class_2382 size = template.method_15160();
		int maxY = Math.max(4, size.method_10264());
		// maxY reaches 5 only when the template is at least 5 tall, so shorter templates get no
		// column.
		if (maxY >= 5)
			buildScaffoldingColumn(world,
					origin.method_10069(size.method_10263() + 1, 0, Math.max(0, size.method_10260() / 2)), maxY + 1);
		buildTorchPylon(world, origin.method_10069(Math.max(1, size.method_10263() / 2), 0, -2), style, corrupted);
		furnishPlacedTemplate(world, origin, size.method_10263(), size.method_10264(), size.method_10260(), templateId,
				corrupted);
		// Extra pylons step outward along x. A template 9 wide at +2 gets pylons at x offsets 13
		// and 15.
		if (scaleSteps > 0) {
			for (int i = 1; i <= scaleSteps; i++)
				buildTorchPylon(world,
						origin.method_10069(size.method_10263() + 2 + i * 2, 0, Math.max(1, size.method_10260() / 2)),
						style, corrupted);
		}
		// The marker is force-placed at the footprint center one block up, so it replaces whatever
		// the template put there.
		class_2338 marker = origin.method_10069(Math.max(0, size.method_10263() / 2), 1,
				Math.max(0, size.method_10260() / 2));
		if (corrupted)
			forcePlace(world, marker, class_2246.field_22422.method_9564());
		else
			forcePlace(world, marker, class_2246.field_16332.method_9564());
	}

	private static boolean buildScaledOutpost(class_3218 world, class_2338 anchor, VillageStyle style, boolean corrupted,
			int scaleSteps) {
		buildOutpostAndReport(world, anchor, style, corrupted);
		// Each upward step adds a watch tower 6 blocks further along +x; negative steps add
		// nothing.
		for (int i = 0; i < Math.max(0, scaleSteps); i++)
			buildWatchTower(world, anchor.method_10069((i + 1) * 6, 0, 0), style, corrupted);
		return true;
	}

	private static boolean buildScaledFarmland(class_3218 world, class_2338 anchor, VillageStyle style, boolean corrupted,
			int scaleSteps) {
		createFarmland(world, anchor, style, corrupted);
		// Each extra farm is 8 blocks further along x. A farm's border spans x -1..5, so
		// neighbouring borders are two blocks apart.
		for (int i = 0; i < Math.max(0, scaleSteps); i++)
			createFarmland(world, anchor.method_10069((i + 1) * 8, 0, 0), style, corrupted);
		return true;
	}

	private static boolean buildScaledRamparts(class_3218 world, class_2338 anchor, VillageStyle style,
			boolean corrupted, int scaleSteps) {
		buildRamparts(world, anchor, style, corrupted);
		// Extra pylons alternate at z +8 and -8 while stepping 8 blocks along x.
		for (int i = 0; i < Math.max(0, scaleSteps); i++)
			buildTorchPylon(world, anchor.method_10069((i + 1) * 8, 0, i % 2 == 0 ? 8 : -8), style, corrupted);
		return true;
	}

	private static void furnishPlacedTemplate(class_3218 world, class_2338 origin, int width, int height, int depth,
			class_2960 templateId, boolean corrupted) {
		String path = templateId.method_12832();
		// The first matching branch wins. Any path containing "smith" takes the first branch, so
		// the armorer and tool_smith checks only matter for paths without it.
		class_2338 center = origin.method_10069(Math.max(1, width / 2), 1, Math.max(1, depth / 2));
		if (path.contains("smith") || path.contains("armorer") || path.contains("weaponsmith")
				|| path.contains("tool_smith") || path.contains("forge")) {
			forcePlace(world, center, class_2246.field_16333.method_9564());
			forcePlace(world, center.method_10078(), class_2246.field_16329.method_9564());
			forcePlace(world, center.method_10067(), class_2246.field_9980.method_9564());
			forcePlace(world, center.method_10072(), class_2246.field_16328.method_9564());
		} else if (path.contains("farm") || path.contains("farmland") || path.contains("field")) {
			forcePlace(world, center, class_2246.field_17563.method_9564());
			forcePlace(world, center.method_10095(), class_2246.field_16328.method_9564());
		} else if (path.contains("mason") || path.contains("workshop")) {
			forcePlace(world, center, ModBlocks.BUILDER_TABLE.method_9564());
			forcePlace(world, center.method_10078(), class_2246.field_9980.method_9564());
		} else if (!corrupted && (path.contains("house") || path.contains("hut") || path.contains("cottage"))) {
			forcePlace(world, center, class_2246.field_10034.method_9564());
		}
	}

	/**
	 * First probes one direction, chosen from field_6012/200 plus the id, at distances 4, 6, 8, 10
	 * and 12. It then scans the method_25996 box (12, 3, 12) for the first buildable position and
	 * returns null if none exists.
	 */
	private static class_2338 findProjectAnchor(class_1646 villager, class_3218 world) {
		class_2338 center = villager.method_24515();
		class_2350[] dirs = new class_2350[] { class_2350.field_11043, class_2350.field_11035, class_2350.field_11034,
				class_2350.field_11039 };
		class_2350 dir = dirs[Math.floorMod(villager.field_6012 / 200 + villager.method_5628(), dirs.length)];
		for (int distance = 4; distance <= 12; distance += 2) {
			class_2338 candidate = center.method_10079(dir, distance);
			class_2338 surface = world.method_8598(class_2902.class_2903.field_13203, candidate);
			class_2338 ground = surface.method_10074();
			if (isBuildableGround(world, ground))
				return ground;
		}
		for (class_2338 pos : class_2338.method_25996(center, 12, 3, 12)) {
			if (!isBuildableGround(world, pos))
				continue;
			// The position is returned through method_10062() rather than as the loop variable
			// itself.
			return pos.method_10062();
		}
		return null;
	}

	private static boolean isBuildableGround(class_3218 world, class_2338 ground) {
		// Rejects ground within one block of world.method_31607() or within eight of
		// world.method_31600(), so structures built upward from it keep some headroom.
		if (ground.method_10264() <= world.method_31607() + 1 || ground.method_10264() >= world.method_31600() - 8)
			return false;
		// The floor must not be method_26215 and must not be either of the two listed blocks.
		class_2680 floor = world.method_8320(ground);
		if (floor.method_26215() || Mc26Compat.blockStateIs(floor, class_2246.field_10382)
				|| Mc26Compat.blockStateIs(floor, class_2246.field_10164))
			return false;
		// Two blocks above the ground must pass isMostlyClear.
		return isMostlyClear(world, ground.method_10084(), 2);
	}

	/**
	 * Every one of the height positions must be method_26215 or method_45474; a single other block
	 * fails the check. A height of 0 always passes.
	 */
	private static boolean isMostlyClear(class_3218 world, class_2338 pos, int height) {
		for (int y = 0; y < height; y++) {
			class_2680 state = world.method_8320(pos.method_10086(y));
			if (state.method_26215() || state.method_45474())
				continue;
			return false;
		}
		return true;
	}

	public static void tickVillageLighting(class_1646 villager, class_3218 world, boolean corrupted) {
		if (villager.method_6109()
				|| !villager.method_7231().comp_3521().method_40225(ModProfessions.BUILDER_PROFESSION_KEY)
				|| VillageConstructionSystem.hasPending(world, villager.method_24515()))
			return;
		// Runs only once every 240 ticks, offset per villager by its id.
		if (Math.floorMod(villager.field_6012 + villager.method_5628(), 240) != 0)
			return;
		// Skip when the builder already stands in a lit area with enough light sources around.
		if (world.method_22339(villager.method_24515()) >= 8
				&& countNearbyBlocks(world, villager.method_24515(),
						corrupted ? class_2246.field_22092 : class_2246.field_10336, 10) >= 2)
			return;

		class_2338 center = villager.method_24515();
		// Picks one of six spots around the builder: 6 blocks along either x or z, or 8 blocks
		// diagonally along (+x, +z) or (-x, -z).
		int pattern = Math.floorMod(villager.field_6012 / 200 + villager.method_5628(), 6);
		class_2338 base = switch (pattern) {
			case 0 -> center.method_10069(6, 0, 0);
			case 1 -> center.method_10069(-6, 0, 0);
			case 2 -> center.method_10069(0, 0, 6);
			case 3 -> center.method_10069(0, 0, -6);
			case 4 -> center.method_10069(8, 0, 8);
			default -> center.method_10069(-8, 0, -8);
		};
		// The candidate is the block under the method_8598 result at that spot, and it must pass
		// isBuildableGround.
		class_2338 surface = world.method_8598(class_2902.class_2903.field_13203, base).method_10074();
		if (!isBuildableGround(world, surface))
			return;
		// Skips when two or more of the light block already exist within radius 8 of the spot.
		if (countNearbyBlocks(world, surface, corrupted ? class_2246.field_22092 : class_2246.field_10336, 8) >= 2)
			return;
		// The block goes on top of the surface only when VillageConstructionSystem.naturalGround
		// accepts the surface state; placement itself is delegated to placeSupplyBlock with the
		// builder position as center.
		if (VillageConstructionSystem.naturalGround(world.method_8320(surface))) {
			VillageConstructionSystem.placeSupplyBlock(world, center, surface.method_10084(),
					(corrupted ? class_2246.field_22092 : class_2246.field_10336).method_9564());
		}
	}

	/**
	 * Builds a 5x5 house, 4 high: a full floor, walls on the edge ring, an interior of air, a
	 * two-high doorway and a slab roof overhanging one block on each side.
	 */
	private static void buildHouse(class_3218 world, class_2338 origin, VillageStyle style) {
		int width = 5;
		int depth = 5;
		int height = 4;
		clearVolume(world, origin.method_10069(-1, 0, -1), origin.method_10069(width, height + 3, depth));
		// The column stands at x = width + 1, just outside the cleared box, and rises height + 3
		// blocks (0..height+2).
		buildScaffoldingColumn(world, origin.method_10069(width + 1, 0, depth / 2), height + 2);
		for (int x = 0; x < width; x++)
			for (int z = 0; z < depth; z++) {
				class_2338 ground = origin.method_10069(x, 0, z);
				forcePlace(world, ground, style.foundation.method_9564());
				for (int y = 1; y <= height; y++) {
					class_2338 pos = origin.method_10069(x, y, z);
					boolean edge = x == 0 || x == width - 1 || z == 0 || z == depth - 1;
					if (edge)
						forcePlace(world, pos, style.wall.method_9564());
					else
						clearForBuild(world, pos);
				}
			}

		// The doorway is the middle of the z = 0 wall, at y 1 and 2.
		class_2338 doorBase = origin.method_10069(width / 2, 1, 0);
		clearForBuild(world, doorBase);
		clearForBuild(world, doorBase.method_10084());
		// The floor under the doorway is set again after the gap is cut.
		forcePlace(world, doorBase.method_10074(), style.foundation.method_9564());
		// placeIfAir only fills empty interior cells, so it never replaces a wall.
		placeIfAir(world, origin.method_10069(1, 2, 1), class_2246.field_10336.method_9564());
		placeIfAir(world, origin.method_10069(width - 2, 2, 1), class_2246.field_10336.method_9564());
		// The roof sits at y = height + 1, over x and z from -1 to width or depth, with every slab
		// set to class_2771.field_12681 on class_2741.field_12485.
		for (int x = -1; x <= width; x++)
			for (int z = -1; z <= depth; z++)
				forcePlace(world, origin.method_10069(x, height + 1, z), style.roofSlab.method_9564()
						.method_11657(class_2741.field_12485, class_2771.field_12681));
	}

	private static void buildWideHouse(class_3218 world, class_2338 origin, VillageStyle style) {
		int width = 7;
		int depth = 5;
		int height = 4;
		// A 7x5 variant with three interior fixtures and support pillars on both outer x sides at
		// mid depth.
		clearVolume(world, origin.method_10069(-1, 0, -1), origin.method_10069(width, height + 4, depth + 1));
		buildScaffoldingColumn(world, origin.method_10069(width + 1, 0, depth / 2), height + 3);
		for (int x = 0; x < width; x++)
			for (int z = 0; z < depth; z++) {
				class_2338 ground = origin.method_10069(x, 0, z);
				forcePlace(world, ground, style.foundation.method_9564());
				for (int y = 1; y <= height; y++) {
					class_2338 pos = origin.method_10069(x, y, z);
					if (x == 0 || x == width - 1 || z == 0 || z == depth - 1)
						forcePlace(world, pos, style.wall.method_9564());
					else
						clearForBuild(world, pos);
				}
			}

		clearForBuild(world, origin.method_10069(width / 2, 1, 0));
		clearForBuild(world, origin.method_10069(width / 2, 2, 0));
		placeIfAir(world, origin.method_10069(1, 1, depth / 2), class_2246.field_9980.method_9564());
		placeIfAir(world, origin.method_10069(width - 2, 1, depth / 2), class_2246.field_10034.method_9564());
		placeIfAir(world, origin.method_10069(width / 2, 1, depth - 2), class_2246.field_10069.method_9564());
		// The pillars sit at x = -1 and x = width, outside the shell, from y 1 to 3.
		for (int y = 0; y <= 2; y++) {
			forcePlace(world, origin.method_10069(-1, y + 1, depth / 2), style.support.method_9564());
			forcePlace(world, origin.method_10069(width, y + 1, depth / 2), style.support.method_9564());
		}
		for (int x = -1; x <= width; x++)
			for (int z = -1; z <= depth; z++)
				forcePlace(world, origin.method_10069(x, height + 1, z), style.roofSlab.method_9564()
						.method_11657(class_2741.field_12485, class_2771.field_12681));
	}

	private static void buildWorkshop(class_3218 world, class_2338 origin, VillageStyle style) {
		clearVolume(world, origin.method_10069(-1, 0, -1), origin.method_10069(5, 5, 4));
		buildScaffoldingColumn(world, origin.method_10069(6, 0, 2), 5);
		// Uses the shared shell (5 wide, 4 deep, 4 high) and a roof at y 5, with four fixtures set
		// at y 1 inside.
		buildRectShell(world, origin, 5, 4, 4, style);
		forcePlace(world, origin.method_10069(1, 1, 1), class_2246.field_9980.method_9564());
		forcePlace(world, origin.method_10069(2, 1, 1), ModBlocks.BUILDER_TABLE.method_9564());
		forcePlace(world, origin.method_10069(3, 1, 1), class_2246.field_16333.method_9564());
		forcePlace(world, origin.method_10069(2, 1, 2), class_2246.field_10034.method_9564());
		placeRoof(world, origin, 5, 4, 4, style);
	}

	private static void buildBarracks(class_3218 world, class_2338 origin, VillageStyle style, boolean corrupted) {
		clearVolume(world, origin.method_10069(-1, 0, -1), origin.method_10069(7, 5, 5));
		buildScaffoldingColumn(world, origin.method_10069(8, 0, 2), 5);
		buildRectShell(world, origin, 7, 5, 4, style);
		// Two staggered rows of three: x 1..3 at z 1 and x 3..5 at z 3.
		for (int i = 1; i <= 3; i++) {
			forcePlace(world, origin.method_10069(i, 1, 1),
					(corrupted ? class_2246.field_10141 : class_2246.field_10527).method_9564());
			forcePlace(world, origin.method_10069(i + 2, 1, 3),
					(corrupted ? class_2246.field_10141 : class_2246.field_10527).method_9564());
		}
		// The faction marker is placed last at (5, 1, 1).
		forcePlace(world, origin.method_10069(5, 1, 1),
				corrupted ? class_2246.field_22422.method_9564() : class_2246.field_16332.method_9564());
		placeRoof(world, origin, 7, 5, 4, style);
	}

	private static void buildStorehouse(class_3218 world, class_2338 origin, VillageStyle style, boolean corrupted) {
		clearVolume(world, origin.method_10069(-1, 0, -1), origin.method_10069(6, 5, 6));
		buildScaffoldingColumn(world, origin.method_10069(7, 0, 3), 5);
		buildRectShell(world, origin, 6, 6, 4, style);
		// x and z each take only 1 and 4, so four interior corners each get a two-block stack.
		for (int x = 1; x <= 4; x += 3)
			for (int z = 1; z <= 4; z += 3) {
				forcePlace(world, origin.method_10069(x, 1, z), class_2246.field_16328.method_9564());
				forcePlace(world, origin.method_10069(x, 2, z), class_2246.field_10034.method_9564());
			}
		forcePlace(world, origin.method_10069(3, 1, 2),
				corrupted ? class_2246.field_16329.method_9564() : class_2246.field_9980.method_9564());
		placeRoof(world, origin, 6, 6, 4, style);
	}

	private static void buildBridge(class_3218 world, class_2338 origin, VillageStyle style) {
		clearVolume(world, origin.method_10069(-1, 0, -1), origin.method_10069(8, 4, 2));
		buildScaffoldingColumn(world, origin.method_10069(9, 0, 1), 4);
		// Lays a deck 8 long and 2 wide at y 0 with railings at z -1 and z 2.
		for (int x = 0; x < 8; x++) {
			forcePlace(world, origin.method_10069(x, 0, 0), style.platform.method_9564());
			forcePlace(world, origin.method_10069(x, 0, 1), style.platform.method_9564());
			// End posts run from y -1 to 1 and are placed after the deck cells, so they replace
			// the deck at x 0 and 7. y -1 lies below the cleared box and is cleared by forcePlace
			// itself.
			if (x == 0 || x == 7) {
				for (int y = -1; y <= 1; y++) {
					forcePlace(world, origin.method_10069(x, y, 0), style.support.method_9564());
					forcePlace(world, origin.method_10069(x, y, 1), style.support.method_9564());
				}
			}
			forcePlace(world, origin.method_10069(x, 1, -1), style.fence.method_9564());
			forcePlace(world, origin.method_10069(x, 1, 2), style.fence.method_9564());
			// Light blocks sit on the railings at x 1 and 6.
			if (x == 1 || x == 6) {
				forcePlace(world, origin.method_10069(x, 2, -1), class_2246.field_10336.method_9564());
				forcePlace(world, origin.method_10069(x, 2, 2), class_2246.field_10336.method_9564());
			}
		}
	}

	private static void buildMarketSquare(class_3218 world, class_2338 origin, VillageStyle style) {
		clearVolume(world, origin.method_10069(-2, 0, -2), origin.method_10069(6, 5, 6));
		for (int x = 0; x < 5; x++)
			for (int z = 0; z < 5; z++)
				forcePlace(world, origin.method_10069(x, 0, z), style.foundation.method_9564());
		// Four corner poles, each 3 high, from y 1 to 3.
		for (class_2338 pole : List.of(origin.method_10069(0, 1, 0), origin.method_10069(4, 1, 0),
				origin.method_10069(0, 1, 4), origin.method_10069(4, 1, 4)))
			for (int y = 0; y < 3; y++)
				forcePlace(world, pole.method_10086(y), style.support.method_9564());
		// The roof is only a ring at y 4 around the perimeter, and no slab property is set here.
		for (int x = 0; x < 5; x++) {
			forcePlace(world, origin.method_10069(x, 4, 0), style.roofSlab.method_9564());
			forcePlace(world, origin.method_10069(x, 4, 4), style.roofSlab.method_9564());
		}
		for (int z = 0; z < 5; z++) {
			forcePlace(world, origin.method_10069(0, 4, z), style.roofSlab.method_9564());
			forcePlace(world, origin.method_10069(4, 4, z), style.roofSlab.method_9564());
		}
		forcePlace(world, origin.method_10069(2, 1, 2), class_2246.field_16332.method_9564());
		forcePlace(world, origin.method_10069(1, 1, 2), class_2246.field_16328.method_9564());
		forcePlace(world, origin.method_10069(3, 1, 2), class_2246.field_10034.method_9564());
	}

	private static void buildWatchTower(class_3218 world, class_2338 origin, VillageStyle style, boolean corrupted) {
		// Corrupted towers are one block taller. The platform sits at towerHeight, so it lands at
		// y 8 instead of 7.
		int towerHeight = corrupted ? 8 : 7;
		clearVolume(world, origin.method_10069(-2, 0, -2), origin.method_10069(2, towerHeight + 4, 2));
		buildScaffoldingColumn(world, origin.method_10069(2, 0, -2), towerHeight + 3);
		for (class_2338 support : List.of(origin.method_10069(-1, 0, -1), origin.method_10069(1, 0, -1),
				origin.method_10069(-1, 0, 1), origin.method_10069(1, 0, 1)))
			for (int y = 0; y <= towerHeight; y++)
				forcePlace(world, support.method_10086(y), style.support.method_9564());
		// The center column is placed every other block (0, 2, 4, 6, and 8 when corrupted).
		for (int y = 0; y <= towerHeight; y += 2)
			forcePlace(world, origin.method_10069(0, y, 0), style.support.method_9564());
		for (int x = -2; x <= 2; x++)
			for (int z = -2; z <= 2; z++) {
				// This condition holds for all 25 cells of the 5x5. The ring is covered by the
				// first two terms, and every inner 3x3 cell has |x| + |z| of at most 2. The
				// platform is force-placed over the scaffolding at (2, towerHeight, -2), which
				// interrupts that column.
				if (Math.abs(x) == 2 || Math.abs(z) == 2 || Math.abs(x) + Math.abs(z) <= 2) {
					forcePlace(world, origin.method_10069(x, towerHeight, z), style.platform.method_9564());
					if (Math.abs(x) == 2 || Math.abs(z) == 2)
						forcePlace(world, origin.method_10069(x, towerHeight + 1, z), style.fence.method_9564());
				}
			}
		if (corrupted) {
			forcePlace(world, origin.method_10069(0, towerHeight + 2, 0), class_2246.field_22422.method_9564());
			forcePlace(world, origin.method_10069(0, towerHeight + 3, 0), class_2246.field_10406.method_9564());
			forcePlace(world, origin.method_10069(0, 1, 0), class_2246.field_17350.method_9564());
		} else {
			forcePlace(world, origin.method_10069(0, towerHeight + 2, 0), class_2246.field_16332.method_9564());
			forcePlace(world, origin.method_10069(0, towerHeight + 3, 0), class_2246.field_16541.method_9564());
			forcePlace(world, origin.method_10069(0, 1, 0), class_2246.field_16328.method_9564());
		}
	}

	private static void buildPalisadeOutpost(class_3218 world, class_2338 origin, VillageStyle style,
			boolean corrupted) {
		// A square wall with radius 5 (4 when corrupted), 3 blocks of support topped by a fence,
		// around a floor, with a gate on the -z side and a watch tower in the middle.
		int radius = corrupted ? 4 : 5;
		clearVolume(world, origin.method_10069(-radius - 1, 0, -radius - 1),
				origin.method_10069(radius + 1, 6, radius + 1));
		buildScaffoldingColumn(world, origin.method_10069(radius + 2, 0, 0), 5);
		for (int x = -radius; x <= radius; x++)
			for (int z = -radius; z <= radius; z++) {
				// Every cell that is not on the edge already satisfies the inner floor test, so
				// the whole interior gets a floor at y 0.
				if (Math.abs(x) == radius || Math.abs(z) == radius) {
					for (int y = 1; y <= 3; y++)
						forcePlace(world, origin.method_10069(x, y, z), style.support.method_9564());
					forcePlace(world, origin.method_10069(x, 4, z), style.fence.method_9564());
				} else if (Math.abs(x) <= radius - 1 && Math.abs(z) <= radius - 1)
					forcePlace(world, origin.method_10069(x, 0, z), style.foundation.method_9564());
			}

		// The gate is two blocks tall at x 0 on the -z wall.
		clearForBuild(world, origin.method_10069(0, 1, -radius));
		clearForBuild(world, origin.method_10069(0, 2, -radius));
		// The cells at x ±1 on the gate line are set at y 0, below the wall.
		forcePlace(world, origin.method_10069(-1, 0, -radius), style.foundation.method_9564());
		forcePlace(world, origin.method_10069(1, 0, -radius), style.foundation.method_9564());
		// The tower comes last. Its clearing pass covers x and z -2..2 from y 0, so the floor
		// there is removed except where the tower's own posts and center column are placed.
		buildWatchTower(world, origin, style, corrupted);
	}

	private static void buildSupplyCamp(class_3218 world, class_2338 origin, VillageStyle style, boolean corrupted) {
		clearVolume(world, origin.method_10069(-3, 0, -3), origin.method_10069(3, 5, 3));
		buildScaffoldingColumn(world, origin.method_10069(4, 0, 0), 4);
		// A 5x5 floor with a roof ring at y 3 and corner posts from y 1 to 3. The posts are placed
		// after the ring, so they replace its four corners.
		for (int x = -2; x <= 2; x++)
			for (int z = -2; z <= 2; z++)
				forcePlace(world, origin.method_10069(x, 0, z), style.foundation.method_9564());
		for (int x = -2; x <= 2; x++) {
			forcePlace(world, origin.method_10069(x, 3, -2), style.roofSlab.method_9564());
			forcePlace(world, origin.method_10069(x, 3, 2), style.roofSlab.method_9564());
		}
		for (int z = -2; z <= 2; z++) {
			forcePlace(world, origin.method_10069(-2, 3, z), style.roofSlab.method_9564());
			forcePlace(world, origin.method_10069(2, 3, z), style.roofSlab.method_9564());
		}
		for (class_2338 support : List.of(origin.method_10069(-2, 1, -2), origin.method_10069(2, 1, -2),
				origin.method_10069(-2, 1, 2), origin.method_10069(2, 1, 2)))
			for (int y = 0; y <= 2; y++)
				forcePlace(world, support.method_10086(y), style.support.method_9564());
		forcePlace(world, origin.method_10069(0, 1, 0),
				corrupted ? class_2246.field_16329.method_9564() : class_2246.field_9980.method_9564());
		forcePlace(world, origin.method_10069(-1, 1, 0), class_2246.field_16328.method_9564());
		forcePlace(world, origin.method_10069(1, 1, 0), class_2246.field_10034.method_9564());
		forcePlace(world, origin.method_10069(0, 1, 2),
				corrupted ? class_2246.field_22422.method_9564() : class_2246.field_16332.method_9564());
	}

	private static void createFarmland(class_3218 world, class_2338 origin, VillageStyle style, boolean corrupted) {
		clearVolume(world, origin.method_10069(-1, 0, -1), origin.method_10069(5, 2, 5));
		// Corrupted and normal farms differ only in the crop state chosen here.
		class_2680 crop = corrupted ? class_2246.field_10341.method_9564() : class_2246.field_10293.method_9564();
		for (int x = 0; x < 5; x++)
			for (int z = 0; z < 5; z++) {
				class_2338 soil = origin.method_10069(x, 0, z);
				// The center cell (2, 2) gets a different block and no crop; the other 24 cells
				// get soil with class_2741.field_12510 set to 7.
				if (x == 2 && z == 2)
					forcePlace(world, soil, class_2246.field_10382.method_9564());
				else {
					forcePlace(world, soil,
							class_2246.field_10362.method_9564().method_11657(class_2741.field_12510, 7));
					class_2338 cropPos = soil.method_10084();
					clearForBuild(world, cropPos);
					// The crop is set directly with world.method_8652 after the cell is emptied,
					// bypassing forcePlace and its canPlaceAt check.
					world.method_8652(cropPos, crop, 3);
				}
			}
		// The border ring at y 1 spans -1..5 on all four sides. Corners are visited twice, but
		// placeIfAir leaves the first placement alone.
		for (int i = -1; i <= 5; i++) {
			placeIfAir(world, origin.method_10069(i, 1, -1), style.border.method_9564());
			placeIfAir(world, origin.method_10069(i, 1, 5), style.border.method_9564());
			placeIfAir(world, origin.method_10069(-1, 1, i), style.border.method_9564());
			placeIfAir(world, origin.method_10069(5, 1, i), style.border.method_9564());
		}
	}

	private static void buildTorchPylon(class_3218 world, class_2338 origin, VillageStyle style, boolean corrupted) {
		clearVolume(world, origin.method_10069(-1, 0, -1), origin.method_10069(1, 5, 1));
		// A 4-high post with four side blocks at y 1 and a light on top at y 4. Non-corrupted
		// pylons also get four more lights around the top.
		for (int y = 0; y <= 3; y++)
			forcePlace(world, origin.method_10086(y), style.support.method_9564());
		forcePlace(world, origin.method_10069(1, 1, 0), style.fence.method_9564());
		forcePlace(world, origin.method_10069(-1, 1, 0), style.fence.method_9564());
		forcePlace(world, origin.method_10069(0, 1, 1), style.fence.method_9564());
		forcePlace(world, origin.method_10069(0, 1, -1), style.fence.method_9564());
		forcePlace(world, origin.method_10069(0, 4, 0),
				corrupted ? class_2246.field_22092.method_9564() : class_2246.field_10336.method_9564());
		if (!corrupted) {
			forcePlace(world, origin.method_10069(1, 4, 0), class_2246.field_10336.method_9564());
			forcePlace(world, origin.method_10069(-1, 4, 0), class_2246.field_10336.method_9564());
			forcePlace(world, origin.method_10069(0, 4, 1), class_2246.field_10336.method_9564());
			forcePlace(world, origin.method_10069(0, 4, -1), class_2246.field_10336.method_9564());
		}
	}

	private static void buildRamparts(class_3218 world, class_2338 origin, VillageStyle style, boolean corrupted) {
		// A square wall of radius 7 (8 when corrupted), with gates at the middle of each side,
		// corner towers, and a marker at the center.
		int radius = corrupted ? 8 : 7;
		clearVolume(world, origin.method_10069(-radius - 2, 0, -radius - 2),
				origin.method_10069(radius + 2, 7, radius + 2));
		for (int x = -radius; x <= radius; x++)
			for (int z = -radius; z <= radius; z++) {
				boolean edge = Math.abs(x) == radius || Math.abs(z) == radius;
				if (!edge)
					continue;
				class_2338 base = origin.method_10069(x, 0, z);
				// Java's % keeps the sign, so -4 % 4 is 0 while -7 % 4 is -3. At radius 7 the side
				// walls vary between 3 and 2 high by position. At radius 8 every edge cell has x
				// or z equal to ±8, so corrupted walls are 3 high all round.
				int wallHeight = x % 4 == 0 || z % 4 == 0 ? 3 : 2;
				for (int y = 0; y <= wallHeight; y++)
					forcePlace(world, base.method_10086(y), y == wallHeight ? style.border.method_9564()
							: style.foundation.method_9564());
				// Gates in the middle of each side.
				if ((Math.abs(x) == radius && z == 0) || (Math.abs(z) == radius && x == 0)) {
					// Every gate cell has x or z equal to 0, so it sits on a 3-high section.
					// Clearing y 1 and 2 leaves the top border block as a lintel.
					clearForBuild(world, base.method_10086(1));
					clearForBuild(world, base.method_10086(2));
				}
			}

		// Each corner gets a 6-high support column with a light at y 6.
		for (class_2338 tower : List.of(origin.method_10069(radius, 0, radius), origin.method_10069(-radius, 0, radius),
				origin.method_10069(radius, 0, -radius), origin.method_10069(-radius, 0, -radius))) {
			for (int y = 0; y <= 5; y++)
				forcePlace(world, tower.method_10086(y), style.support.method_9564());
			forcePlace(world, tower.method_10086(6),
					corrupted ? class_2246.field_22092.method_9564() : class_2246.field_10336.method_9564());
			// The scaffold goes at +x from each corner, outside the wall for the two +x corners
			// and inside it for the two -x corners.
			buildScaffoldingColumn(world, tower.method_10069(1, 0, 0), 5);
		}
		// The marker stands at the center one block up.
		forcePlace(world, origin.method_10086(1),
				corrupted ? class_2246.field_22422.method_9564() : class_2246.field_16332.method_9564());
	}

	private static void buildRectShell(class_3218 world, class_2338 origin, int width, int depth, int height,
			VillageStyle style) {
		for (int x = 0; x < width; x++) {
			for (int z = 0; z < depth; z++) {
				forcePlace(world, origin.method_10069(x, 0, z), style.foundation.method_9564());
				for (int y = 1; y <= height; y++) {
					class_2338 pos = origin.method_10069(x, y, z);
					boolean shell = x == 0 || x == width - 1 || z == 0 || z == depth - 1;
					if (shell)
						forcePlace(world, pos, style.wall.method_9564());
					else
						clearForBuild(world, pos);
				}
			}
		}
		// The doorway cut leaves the floor block under it in place.
		clearForBuild(world, origin.method_10069(width / 2, 1, 0));
		clearForBuild(world, origin.method_10069(width / 2, 2, 0));
	}

	private static void placeRoof(class_3218 world, class_2338 origin, int width, int depth, int height,
			VillageStyle style) {
		// The slab layer overhangs the footprint by one block on every side, at height + 1.
		for (int x = -1; x <= width; x++)
			for (int z = -1; z <= depth; z++)
				forcePlace(world, origin.method_10069(x, height + 1, z),
						style.roofSlab.method_9564().method_11657(class_2741.field_12485, class_2771.field_12681));
	}

	private static void clearVolume(class_3218 world, class_2338 min, class_2338 max) {
		// Visits every position between the two corners as enumerated by method_10097 and passes a
		// method_10062() copy to clearForBuild, so every removal is recorded.
		for (class_2338 pos : class_2338.method_10097(min, max))
			clearForBuild(world, pos.method_10062());
	}

	private static void buildScaffoldingColumn(class_3218 world, class_2338 base, int height) {
		// The column is height + 1 blocks tall, since y runs from 0 to height inclusive.
		for (int y = 0; y <= height; y++)
			forcePlace(world, base.method_10086(y), class_2246.field_16492.method_9564());
	}

	private static void forcePlace(class_3218 world, class_2338 pos, class_2680 state) {
		// Clearing first records the old block into any open session. Blocks refused by
		// clearForBuild stay, and canPlaceAt then blocks placement unless they are method_45474.
		if (!world.method_8320(pos).method_26215())
			clearForBuild(world, pos);
		// Placement uses flag value 3.
		if (canPlaceAt(world, pos))
			world.method_8652(pos, state, 3);
	}

	private static void placeIfAir(class_3218 world, class_2338 pos, class_2680 state) {
		// Nothing is removed here, so nothing is recorded for the session.
		if (world.method_8320(pos).method_26215())
			world.method_8652(pos, state, 3);
	}

	private static void clearForBuild(class_3218 world, class_2338 pos) {
		// This funnel is shared by every clearing and overwrite in the class, so its protections
		// and recording apply everywhere.
		class_2680 state = world.method_8320(pos);
		if (state.method_26215())
			return;
		// Protected blocks are never removed.
		if (Mc26Compat.blockStateIs(state, class_2246.field_9987)
				|| Mc26Compat.blockStateIs(state, class_2246.field_10499)
				|| Mc26Compat.blockStateIs(state, class_2246.field_10398)
				|| Mc26Compat.blockStateIs(state, class_2246.field_10525))
			return;
		// Recording happens before removal, while the state is still known.
		recordRecoveredBlock(state);
		world.method_22352(pos, false);
	}

	private static void beginConstructionSession(class_3222 player) {
		// Replaces any session already set on this thread; blocks collected by an unfinished
		// earlier session are lost.
		ACTIVE_SESSION.set(new ConstructionSession(player));
	}

	private static void finishConstructionSession(class_3218 world, class_2338 anchor, class_3222 player,
			boolean success) {
		ConstructionSession session = ACTIVE_SESSION.get();
		// Removed before any other step so the thread-local never outlives the order, even when
		// the session is missing or the build failed.
		ACTIVE_SESSION.remove();
		if (session == null)
			return;
		if (!success)
			return;

		// This sweep runs after the session has been removed, so scaffolding it clears is not
		// added to what the player gets back. It covers 49 by 25 by 49 positions (y -8..+16).
		cleanupNearbyScaffolding(world, anchor, 24);
		// Hand recovered blocks back; drop whatever does not fit in the inventory.
		for (class_1799 stack : session.recoveredStacks()) {
			// A copy is inserted so the session's stack is not changed.
			class_1799 copy = stack.method_7972();
			// Only a copy fully absorbed by method_7394 is skipped. A partly inserted copy keeps
			// the remainder, which is then passed to method_7328.
			if (player.method_31548().method_7394(copy) && copy.method_7960())
				continue;
			player.method_7328(copy, false);
		}
	}

	private static void cleanupTemporaryBlocks(class_3218 world, class_2338 origin, class_3499 template) {
		class_2382 size = template.method_15160();
		// Sweeps from two blocks before the template to two past it, and up to max(6, size.y + 2).
		// This box covers the column postProcessPlacedTemplate built.
		for (class_2338 pos : class_2338.method_10097(origin.method_10069(-2, 0, -2),
				origin.method_10069(size.method_10263() + 2, Math.max(6, size.method_10264() + 2),
						size.method_10260() + 2))) {
			// Only blocks matching class_2246.field_16492, the block buildScaffoldingColumn
			// places, are removed. This sweep runs inside the session, so they are recorded.
			if (!Mc26Compat.blockStateIs(world.method_8320(pos), class_2246.field_16492))
				continue;
			clearForBuild(world, pos.method_10062());
		}
	}

	private static void cleanupNearbyScaffolding(class_3218 world, class_2338 center, int radius) {
		// Checks every position in the box and removes only the same block that the scaffolding
		// columns use.
		for (class_2338 pos : class_2338.method_10097(center.method_10069(-radius, -8, -radius),
				center.method_10069(radius, 16, radius))) {
			if (!Mc26Compat.blockStateIs(world.method_8320(pos), class_2246.field_16492))
				continue;
			clearForBuild(world, pos.method_10062());
		}
	}

	private static void recordRecoveredBlock(class_2680 state) {
		ConstructionSession session = ACTIVE_SESSION.get();
		if (session == null)
			return;
		// The item comes from the block via method_8389. Blocks whose item is
		// class_1802.field_8162 are not recorded.
		class_1792 item = state.method_26204().method_8389();
		if (item == class_1802.field_8162)
			return;
		session.add(item);
	}

	private static boolean canPlaceAt(class_3218 world, class_2338 pos) {
		class_2680 state = world.method_8320(pos);
		return state.method_26215() || state.method_45474();
	}

	private static VanillaStructureCatalog.VillageBiome resolveVillageBiome(class_3218 world, class_2338 pos) {
		// When the biome has no key the path defaults to "plains", which falls through to PLAINS.
		class_5321<?> key = world.method_23753(pos).method_40230().orElse(null);
		String path = key == null ? "plains" : key.method_29177().method_12832();
		// Checks run in order, so a path containing both "snow" and "taiga" resolves to TAIGA.
		if (path.contains("desert"))
			return VanillaStructureCatalog.VillageBiome.DESERT;
		if (path.contains("savanna") || path.contains("badlands"))
			return VanillaStructureCatalog.VillageBiome.SAVANNA;
		if (path.contains("taiga"))
			return VanillaStructureCatalog.VillageBiome.TAIGA;
		if (path.contains("snow") || path.contains("grove") || path.contains("frozen"))
			return VanillaStructureCatalog.VillageBiome.SNOWY;
		return VanillaStructureCatalog.VillageBiome.PLAINS;
	}

	private static int countNearbyBlocks(class_3218 world, class_2338 center, class_2248 block, int radius) {
		int count = 0;
		// The box is (2r+1) by 11 by (2r+1), from y -4 to +6. Radius 10 means 21*11*21 = 4851
		// block reads, and radius 24 means 26411.
		for (class_2338 pos : class_2338.method_10097(center.method_10069(-radius, -4, -radius),
				center.method_10069(radius, 6, radius))) {
			if (!Mc26Compat.blockStateIs(world.method_8320(pos), block))
				continue;
			count++;
		}
		return count;
	}

	public enum BuildOrder {
		/**
		 * Each constant carries a fixed width, height and depth, a base cost and a translation
		 * key. The prices in calculateBuildCost come from its own constants, not from baseCost.
		 */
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
		 * Odd indices return depth instead of width, and floorMod makes -1 behave like 1.
		 */
		public int rotatedWidth(int rotationIndex) {
			return Math.floorMod(rotationIndex, 2) == 0 ? width : depth;
		}

		/**
		 * Mirrors rotatedWidth, so the two always swap together.
		 */
		public int rotatedDepth(int rotationIndex) {
			return Math.floorMod(rotationIndex, 2) == 0 ? depth : width;
		}
	}

	public record BuildCost(int emeralds, int emeraldBlocks) {
		/**
		 * Every BuildCost holds at least 1 emerald and never a negative block count, whichever
		 * path built it.
		 */
		public BuildCost {
			emeralds = Math.max(1, emeralds);
			emeraldBlocks = Math.max(0, emeraldBlocks);
		}
	}

	private record VillageStyle(class_2248 foundation, class_2248 wall, class_2248 roofSlab, class_2248 support,
			class_2248 platform, class_2248 fence, class_2248 border) {
		/**
		 * Corrupted villages get one fixed palette whatever the biome; otherwise the biome key
		 * path picks the palette.
		 */
		private static VillageStyle fromBiome(class_3218 world, class_2338 pos, boolean corrupted) {
			if (corrupted) {
				return new VillageStyle(class_2246.field_10445, class_2246.field_10075, class_2246.field_10500,
						class_2246.field_10010, class_2246.field_10075, class_2246.field_10132,
						class_2246.field_10625);
			}

			// A missing key falls back to the "plains" path, which ends at the last, default
			// palette.
			class_5321<?> key = world.method_23753(pos).method_40230().orElse(null);
			String path = key == null ? "plains" : key.method_29177().method_12832();
			if (path.contains("desert"))
				return new VillageStyle(class_2246.field_9979, class_2246.field_10467, class_2246.field_10007,
						class_2246.field_9979, class_2246.field_10467, class_2246.field_10620,
						class_2246.field_10630);
			if (path.contains("savanna") || path.contains("badlands"))
				return new VillageStyle(class_2246.field_10445, class_2246.field_10218, class_2246.field_10031,
						class_2246.field_10533, class_2246.field_10218, class_2246.field_10144, class_2246.field_10144);
			// Taiga and snowy paths share one palette here, although resolveVillageBiome tells
			// them apart.
			if (path.contains("taiga") || path.contains("snow") || path.contains("grove") || path.contains("frozen"))
				return new VillageStyle(class_2246.field_10445, class_2246.field_9975, class_2246.field_10071,
						class_2246.field_10037, class_2246.field_9975, class_2246.field_10020, class_2246.field_10020);
			return new VillageStyle(class_2246.field_10445, class_2246.field_10161, class_2246.field_10119,
					class_2246.field_10431, class_2246.field_10161, class_2246.field_10620, class_2246.field_10620);
		}
	}

	private record ConstructionSession(class_3222 player, List<class_1799> recoveredStacks) {
		/**
		 * Each session starts with an empty, mutable list that add grows.
		 */
		private ConstructionSession(class_3222 player) {
			this(player, new ArrayList<>());
		}

		private void add(class_1792 item) {
			// A removed block merges into the first stack that method_31577 matches with a fresh
			// stack of its item and that is below its method_7914 limit.
			for (class_1799 existing : recoveredStacks) {
				if (!class_1799.method_31577(existing, new class_1799(item)))
					continue;
				// Full stacks are skipped, so once the first stack reaches its limit the next
				// matching removal starts a second stack.
				if (existing.method_7947() >= existing.method_7914())
					continue;
				existing.method_7933(1);
				return;
			}
			// No mergeable stack was found, so a new single-item stack is appended.
			recoveredStacks.add(new class_1799(item));
		}
	}
}
