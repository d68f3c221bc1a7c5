/*
 * Periodically finds clusters of villagers or InVillager entities around each player in one level
 * and queues fortifications for each cluster: strategic buildings, an outpost tower, a central
 * plaza, a walled ring with gatehouses and corner towers, and roads linking them. initialize
 * registers a world-tick callback that, every SCAN_INTERVAL ticks, runs detectSites (clustering,
 * then deduplication) and calls fortifyVillage for each site whose chunk is off cooldown in the
 * shared ACTIVE_CHUNK_COOLDOWNS map. fortifyVillage resolves a VillagePersistentState record and
 * picks a BlockPalette from site kind and biome. It hands block work to VillageConstructionSystem
 * as keyed jobs, then tops up chiefs, guards and defenders. The route helpers turn a straight
 * traced line into path tiles, stairs and bridges, and support filling reads planned states so
 * queued plans see each other's blocks.
 */
package fr.pelrinia.invillagers.patch;

import fr.pelrinia.invillagers.entity.InVillagerEntity;
import fr.pelrinia.invillagers.entity.PillagerGuardEntity;
import fr.pelrinia.invillagers.entity.VillageChiefEntity;
import fr.pelrinia.invillagers.entity.VillageGuardArcherEntity;
import fr.pelrinia.invillagers.entity.VillageGuardSwordsmanEntity;
import fr.pelrinia.invillagers.registry.ModEntities;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.class_1309;
import net.minecraft.class_1646;
import net.minecraft.class_1923;
import net.minecraft.class_1937;
import net.minecraft.class_1972;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2349;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_2415;
import net.minecraft.class_2470;
import net.minecraft.class_2510;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3730;
import net.minecraft.class_6880;

public final class OverworldFortificationSystem {
	/**
	 * Ticks between scans: the callback acts only when the tick count is a multiple of this, so
	 * with 100 a scan runs at ticks 0, 100, 200 and so on.
	 */
	private static final long SCAN_INTERVAL = 100L;
	/**
	 * Ticks a site's chunk must wait after being fortified before it qualifies again; with 900
	 * that is at most one pass per chunk every nine scans.
	 */
	private static final long CHUNK_COOLDOWN = 900L;
	/**
	 * Horizontal half-width of each player's search box; the vertical half-height is a fixed 48 in
	 * detectSites.
	 */
	private static final int SCAN_RADIUS = 128;
	/**
	 * Smallest vanilla cluster that counts as a site; smaller groups are dropped, and their
	 * members are not offered to later clusters.
	 */
	private static final int MIN_VILLAGERS = 3;
	/**
	 * Smallest InVillager cluster that counts as a site; also the population figure given to new
	 * InVillager records, since those sites are not counted.
	 */
	private static final int MIN_INVILLAGERS = 4;
	/**
	 * Half-width of the square wall ring, so the ring spans 2*28+1 = 57 blocks per side, with
	 * corner towers and mid-side gates on it.
	 */
	private static final int VILLAGE_RADIUS = 28;
	private static final int OUTPOST_DISTANCE = 34;
	/**
	 * Largest height change between two route steps that a stair handles; anything larger is
	 * bridged at the previous height.
	 */
	private static final int BRIDGE_DEPTH_THRESHOLD = 3;
	/**
	 * Lit routes get a marker on every eighth traced point, counting from index 0.
	 */
	private static final int LIGHT_INTERVAL = 8;
	private static final class_2338[] OUTPOST_OFFSETS = new class_2338[] {
			new class_2338(-OUTPOST_DISTANCE, 0, -OUTPOST_DISTANCE),
			new class_2338(OUTPOST_DISTANCE, 0, -OUTPOST_DISTANCE),
			new class_2338(-OUTPOST_DISTANCE, 0, OUTPOST_DISTANCE),
			new class_2338(OUTPOST_DISTANCE, 0, OUTPOST_DISTANCE)
	};
	/**
	 * Each plan holds a template id, an offset from the center, whether defenders are posted at
	 * the placed anchor, and a storage flag.
	 */
	private static final StructurePlan[] VILLAGE_BUILDINGS = new StructurePlan[] {
			new StructurePlan("village_storehouse", new class_2338(-15, 0, 12), false, true),
			new StructurePlan("village_barracks", new class_2338(15, 0, 12), true, false),
			new StructurePlan("village_workshop", new class_2338(-14, 0, -12), false, false),
			new StructurePlan("village_forge", new class_2338(14, 0, -12), false, false),
			new StructurePlan("village_house", new class_2338(0, 0, 17), false, false),
			new StructurePlan("village_enclosure", new class_2338(0, 0, -18), false, false)
	};
	/**
	 * Same offsets as VILLAGE_BUILDINGS with InVillager templates, so both site kinds put each
	 * building at the same spot relative to the center.
	 */
	private static final StructurePlan[] INVILLAGER_BUILDINGS = new StructurePlan[] {
			new StructurePlan("invillager_storehouse", new class_2338(-15, 0, 12), false, true),
			new StructurePlan("invillager_barracks", new class_2338(15, 0, 12), true, false),
			new StructurePlan("invillager_workshop", new class_2338(-14, 0, -12), false, false),
			new StructurePlan("invillager_forge", new class_2338(14, 0, -12), false, false),
			new StructurePlan("invillager_house", new class_2338(0, 0, 17), false, false),
			new StructurePlan("invillager_enclosure", new class_2338(0, 0, -18), false, false)
	};
	/**
	 * Per level, keyed by packed chunk coordinates of a site center, the value is the tick from which the
	 * chunk may be fortified again. Expired entries are removed at each scan.
	 */
	private static final java.util.Map<class_3218, Map<Long, Long>> ACTIVE_CHUNK_COOLDOWNS = new java.util.WeakHashMap<>();

	private OverworldFortificationSystem() {}

	/**
	 * Package-visible so other code gets the same palette fortifyVillage uses: the site kind picks
	 * the palette family and resolveBiomeStyle, read at center, picks the variant.
	 */
	static BlockPalette paletteFor(class_3218 world, class_2338 center, boolean corrupted) {
		return BlockPalette.forSite(corrupted ? SiteKind.INVILLAGER : SiteKind.VANILLA, resolveBiomeStyle(world, center));
	}

	/**
	 * Registers one end-of-tick callback; it should be called once, since each registration would
	 * add another callback that scans and fortifies again.
	 */
	public static void initialize() {
		ServerTickEvents.END_WORLD_TICK.register(world -> {
			// Only the level equal to class_1937.field_25179 is scanned, and only on ticks
			// divisible by SCAN_INTERVAL.
			if (world.method_27983() != class_1937.field_25179 || world.method_8510() % SCAN_INTERVAL != 0L) {
				return;
			}
			// Cooldown maps are created lazily, one per level, on its first scan.
			Map<Long, Long> cooldowns = ACTIVE_CHUNK_COOLDOWNS.computeIfAbsent(world, ignored -> new HashMap<Long, Long>());
			// Expired entries go first. Example: a site fortified at tick 1000 gets 1900; scans at
			// 1100 to 1800 skip it, and at 1900 the entry is removed and the site qualifies again.
			cleanupCooldowns(cooldowns, world.method_8510());
			for (VillageSite site : detectSites(world)) {
				long chunkKey = chunkKey(site.center());
				// A chunk with no entry reads 0, which never exceeds a non-negative tick count, so
				// new sites pass.
				if (cooldowns.getOrDefault(chunkKey, 0L) > world.method_8510()) {
					continue;
				}
				fortifyVillage(world, site);
				// The cooldown is keyed by the chunk of the detected center, not the stored record
				// center that fortifyVillage may build around.
				cooldowns.put(chunkKey, world.method_8510() + CHUNK_COOLDOWN);
			}
		});
	}

	/**
	 * Each player contributes a box of ±SCAN_RADIUS horizontally and ±48 vertically, listing only
	 * entities that pass method_5805. Players standing close together find the same villages, so
	 * the combined list goes through deduplicateSites.
	 */
	private static List<VillageSite> detectSites(class_3218 world) {
		List<VillageSite> sites = new ArrayList<VillageSite>();
		for (class_3222 player : world.method_18456()) {
			class_238 searchBox = new class_238(player.method_24515()).method_1009(SCAN_RADIUS, 48.0D, SCAN_RADIUS);
			groupVanillaVillages(world, world.method_8390(class_1646.class, searchBox, class_1309::method_5805), sites);
			groupInVillagerSites(world, world.method_8390(InVillagerEntity.class, searchBox, class_1309::method_5805), sites);
		}
		return deduplicateSites(sites);
	}

	private static void groupVanillaVillages(class_3218 world, List<class_1646> villagers, List<VillageSite> sites) {
		// Villagers that VillageFaction classifies as InVillager are left out. The seed is always
		// the first pending entry, so cluster shapes depend on list order.
		List<class_1646> pending = new ArrayList<class_1646>(villagers.stream().filter(villager -> !VillageFaction.isInVillager(villager)).toList());
		while (!pending.isEmpty()) {
			class_1646 seed = pending.remove(0);
			List<class_1646> cluster = new ArrayList<class_1646>();
			cluster.add(seed);
			// Moves every villager close to the seed from the pending list into the cluster
			pending.removeIf(other -> other.method_24515().method_10262(seed.method_24515()) <= 48.0D * 48.0D && cluster.add(other));
			// Clustering is not transitive: only villagers within 48 blocks of the seed join, not
			// those near other members. A cluster under MIN_VILLAGERS is discarded, and its
			// members are already out of pending.
			if (cluster.size() < MIN_VILLAGERS) {
				continue;
			}
			// Example: member X values 10, 11 and 13 sum to 34, and 34/3 = 11.33 rounds to 11.
			class_2338 average = averageVillagerPos(cluster);
			// The block under a bell within 24 blocks horizontally and 6 vertically of the average
			// position becomes the center. With no bell, the average X/Z is kept and Y is snapped to a
			// stable surface.
			class_2338 center = findNearbyBell(world, average, 24).map(class_2338::method_10074).orElseGet(() -> new class_2338(average.method_10263(), PatchTerrainHelper.findStableSurfaceY(world, average.method_10263(), average.method_10260()), average.method_10260()));
			sites.add(new VillageSite(center, SiteKind.VANILLA));
		}
	}

	/**
	 * Same greedy clustering as groupVanillaVillages, but with a 56-block radius, a minimum of
	 * MIN_INVILLAGERS and no faction filter.
	 */
	private static void groupInVillagerSites(class_3218 world, List<InVillagerEntity> villagers, List<VillageSite> sites) {
		List<InVillagerEntity> pending = new ArrayList<InVillagerEntity>(villagers);
		while (!pending.isEmpty()) {
			InVillagerEntity seed = pending.remove(0);
			List<InVillagerEntity> cluster = new ArrayList<InVillagerEntity>();
			cluster.add(seed);
			pending.removeIf(other -> other.method_24515().method_10262(seed.method_24515()) <= 56.0D * 56.0D && cluster.add(other));
			if (cluster.size() < MIN_INVILLAGERS) {
				continue;
			}
			class_2338 average = averageInVillagerPos(cluster);
			class_2338 center = findNearbyBell(world, average, 24).map(class_2338::method_10074).orElseGet(() -> new class_2338(average.method_10263(), PatchTerrainHelper.findStableSurfaceY(world, average.method_10263(), average.method_10260()), average.method_10260()));
			// Suppression is checked after the center is resolved because InVillagerRaidSystem
			// takes the center as input.
			if (InVillagerRaidSystem.isSuppressedSite(world, center)) {
				continue;
			}
			sites.add(new VillageSite(center, SiteKind.INVILLAGER));
		}
	}

	/**
	 * Sorting by the packed method_10063 value first makes the kept site of each close group
	 * independent of player order. A site is dropped if a kept site of the same kind lies within
	 * 48 blocks, so sites of different kinds never suppress each other. The input list is sorted
	 * in place.
	 */
	private static List<VillageSite> deduplicateSites(List<VillageSite> sites) {
		List<VillageSite> deduped = new ArrayList<VillageSite>();
		sites.sort(java.util.Comparator.comparingLong(site -> site.center().method_10063()));
		for (VillageSite site : sites) {
			boolean duplicate = deduped.stream().anyMatch(existing -> existing.kind() == site.kind() && existing.center().method_10262(site.center()) <= 48.0D * 48.0D);
			if (duplicate) {
				continue;
			}
			deduped.add(site);
		}
		return deduped;
	}

	/**
	 * Work order: resolve the record, plan ramparts, queue buildings and the outpost, queue plaza
	 * and perimeter, link the anchors into a road loop, then spawn people. Every job key starts
	 * with the record's villageId, so repeated passes reuse the same keys.
	 */
	private static void fortifyVillage(class_3218 world, VillageSite site) {
		VillagePersistentState state = VillagePersistentState.get(world);
		// An existing record for this center and kind wins. Otherwise one is created with a live
		// villager count for vanilla sites and MIN_INVILLAGERS for InVillager sites.
		VillagePersistentState.VillageRecord village = state.findByCenter(site.center(), site.kind() == SiteKind.INVILLAGER)
				.orElseGet(() -> state.getOrCreate(new VillageSiteScanner.VillageSnapshot(site.center(), site.kind() == SiteKind.INVILLAGER, site.kind() == SiteKind.VANILLA ? countVanillaVillagers(world, site.center()) : MIN_INVILLAGERS, 2, 1, true), world.method_8510()));
		// All building uses the record's center, which can differ from the detected center when an
		// existing record was found.
		class_2338 center = village.center();
		String key = village.villageId() + ":fortification";
		VillageRampartSystem.planVillage(world, village.villageId().toString(), center);
		BiomeFortificationStyle biomeStyle = resolveBiomeStyle(world, center);
		BlockPalette palette = paletteFor(world, center, site.kind() == SiteKind.INVILLAGER);
		// Buildings and the outpost are queued before the loop because their returned anchors are
		// the loop's waypoints.
		Map<StructurePlan, class_2338> buildingAnchors = placeStrategicBuildings(world, key, center, site.kind(), palette);
		List<class_2338> outposts = placeOutposts(world, key, center, site.kind(), biomeStyle, palette);
		VillageConstructionSystem.queueInfrastructure(world, key + ":plaza", center, () -> buildCentralPlaza(world, center, palette));
		// Ring and corner towers share one job, so the towers are always written after the ring
		// they stand on.
		VillageConstructionSystem.queueInfrastructure(world, key + ":perimeter", center, () -> {
			buildRetainingRing(world, center, palette);
			buildCornerTowers(world, center, palette);
		});
		List<class_2338> roadAnchors = collectRoadAnchors(buildingAnchors.values(), outposts);
		ensureVillageLoop(world, key, center, roadAnchors, palette);
		ensureVillageChief(world, center, site.kind());
		// Defenders are topped up at the center as well as at defensive buildings and outposts.
		ensureNaturalDefenders(world, center, site.kind());
		ensureNaturalOutpostCommand(world, outposts, site.kind());
	}

	/**
	 * Each plan is queued at center plus its offset. The anchor placeFortifiedTemplate returns may
	 * differ from that raw spot, and it is what routes and defenders use. Plans that come back
	 * empty get no route, no defenders and no loop waypoint.
	 */
	private static Map<StructurePlan, class_2338> placeStrategicBuildings(class_3218 world, String key, class_2338 center, SiteKind kind, BlockPalette palette) {
		Map<StructurePlan, class_2338> anchors = new HashMap<StructurePlan, class_2338>();
		for (StructurePlan plan : kind == SiteKind.INVILLAGER ? INVILLAGER_BUILDINGS : VILLAGE_BUILDINGS) {
			class_2338 rawAnchor = center.method_10081(plan.offset());
			Optional<class_2338> queued = placeFortifiedTemplate(world, key + ":building:" + plan.templateId(), center, rawAnchor, plan.templateId());
			if (queued.isEmpty()) {
				continue;
			}
			class_2338 anchor = queued.get();
			anchors.put(plan, anchor);
			// Access routes run from the center to the anchor and are lit.
			VillageConstructionSystem.queueInfrastructure(world, key + ":access:" + plan.templateId(), center, () -> ensureConnectedRoute(world, center, anchor, palette, true));
			// Among the listed plans, only the barracks entries are defensive.
			if (plan.defensive()) {
				ensureNaturalDefenders(world, anchor, kind);
			}
		}
		return anchors;
	}

	/**
	 * InVillager sites use the full identifier minecraft:pillager_outpost/watchtower; vanilla
	 * sites use the mod's village_outpost_tower template. The key carries the offset's X and Z,
	 * for example key:outpost:34:34. Each placed outpost gets a lit access route and defenders.
	 */
	private static List<class_2338> placeOutposts(class_3218 world, String key, class_2338 center, SiteKind kind, BiomeFortificationStyle biomeStyle, BlockPalette palette) {
		List<class_2338> anchors = new ArrayList<class_2338>();
		for (class_2338 offset : outpostOffsetsFor(kind, biomeStyle)) {
			class_2338 rawAnchor = center.method_10081(offset);
			String outpostKey = key + ":outpost:" + offset.method_10263() + ":" + offset.method_10260();
			Optional<class_2338> queued = placeFortifiedTemplate(world, outpostKey, center, rawAnchor, kind == SiteKind.INVILLAGER ? "minecraft:pillager_outpost/watchtower" : "village_outpost_tower");
			if (queued.isEmpty()) {
				continue;
			}
			class_2338 anchor = queued.get();
			anchors.add(anchor);
			VillageConstructionSystem.queueInfrastructure(world, outpostKey + ":access", center, () -> ensureConnectedRoute(world, center, anchor, palette, true));
			ensureNaturalDefenders(world, anchor, kind);
		}
		return anchors;
	}

	/**
	 * Yields one offset, OUTPOST_DISTANCE on both horizontal axes, so each site has a single
	 * outpost 34 blocks out on X and on Z.
	 */
	private static List<class_2338> outpostOffsetsFor(SiteKind kind, BiomeFortificationStyle biomeStyle) {
		return List.of(new class_2338(OUTPOST_DISTANCE, 0, OUTPOST_DISTANCE));
	}

	/**
	 * Building anchors come first, then outposts; order does not matter because ensureVillageLoop
	 * re-sorts by angle.
	 */
	private static List<class_2338> collectRoadAnchors(Iterable<class_2338> buildingAnchors, List<class_2338> outposts) {
		List<class_2338> anchors = new ArrayList<class_2338>();
		for (class_2338 anchor : buildingAnchors) {
			anchors.add(anchor);
		}
		anchors.addAll(outposts);
		return anchors;
	}

	/**
	 * Lays a 7 by 7 floor at the center's level with 4 blocks of headroom, puts
	 * class_2246.field_16332 one above the center, and adds markers 4 blocks out on X, just past
	 * the floor edge. The center is the block under any such block findNearbyBell found, so that
	 * block is rewritten where it stood.
	 */
	private static void buildCentralPlaza(class_3218 world, class_2338 center, BlockPalette palette) {
		for (int x = -3; x <= 3; x++) {
			for (int z = -3; z <= 3; z++) {
				class_2338 pos = center.method_10069(x, 0, z);
				// Only air or non-solid blocks in these four layers become foundation.
				fillSupportColumn(world, pos, center.method_10264() - 1, center.method_10264() - 4, palette.foundation());
				VillageConstructionSystem.setBlock(world, pos, palette.floor().method_9564(), 3);
				clearHeadroom(world, pos.method_10084(), 4);
			}
		}
		VillageConstructionSystem.setBlock(world, center.method_10084(), class_2246.field_16332.method_9564(), 3);
		placePathMarker(world, center.method_10069(4, 0, 0), palette);
		placePathMarker(world, center.method_10069(-4, 0, 0), palette);
	}

	/**
	 * Each side runs from min to max inclusive, so the four corner columns are written twice.
	 * Every column uses the center's Y, not the local surface. Gates are carved after the walls,
	 * so the openings replace wall there.
	 */
	private static void buildRetainingRing(class_3218 world, class_2338 center, BlockPalette palette) {
		int minX = center.method_10263() - VILLAGE_RADIUS;
		int maxX = center.method_10263() + VILLAGE_RADIUS;
		int minZ = center.method_10260() - VILLAGE_RADIUS;
		int maxZ = center.method_10260() + VILLAGE_RADIUS;
		for (int x = minX; x <= maxX; x++) {
			placeWallColumn(world, new class_2338(x, center.method_10264(), minZ), palette);
			placeWallColumn(world, new class_2338(x, center.method_10264(), maxZ), palette);
		}
		for (int z = minZ; z <= maxZ; z++) {
			placeWallColumn(world, new class_2338(minX, center.method_10264(), z), palette);
			placeWallColumn(world, new class_2338(maxX, center.method_10264(), z), palette);
		}
		// Each gate sits at a side's midpoint, VILLAGE_RADIUS out; the direction passed decides
		// which horizontal axis the opening spans.
		carveGate(world, center.method_10069(0, 0, VILLAGE_RADIUS), palette, class_2350.field_11035);
		carveGate(world, center.method_10069(0, 0, -VILLAGE_RADIUS), palette, class_2350.field_11043);
		carveGate(world, center.method_10069(VILLAGE_RADIUS, 0, 0), palette, class_2350.field_11034);
		carveGate(world, center.method_10069(-VILLAGE_RADIUS, 0, 0), palette, class_2350.field_11039);
	}

	private static void buildCornerTowers(class_3218 world, class_2338 center, BlockPalette palette) {
		buildCornerTower(world, center.method_10069(VILLAGE_RADIUS, 0, VILLAGE_RADIUS), palette);
		buildCornerTower(world, center.method_10069(VILLAGE_RADIUS, 0, -VILLAGE_RADIUS), palette);
		buildCornerTower(world, center.method_10069(-VILLAGE_RADIUS, 0, VILLAGE_RADIUS), palette);
		buildCornerTower(world, center.method_10069(-VILLAGE_RADIUS, 0, -VILLAGE_RADIUS), palette);
	}

	/**
	 * Starting at y = 0, the tower replaces the ring's base block at the corner with wall.
	 */
	private static void buildCornerTower(class_3218 world, class_2338 anchor, BlockPalette palette) {
		class_2338 base = anchor;
		// Y offsets 0 to 5. Each level re-runs the support fill 1 to 5 blocks below itself, which
		// fills only gaps, so the levels below stay wall.
		for (int y = 0; y <= 5; y++) {
			class_2338 towerPos = base.method_10086(y);
			fillSupportColumn(world, towerPos, towerPos.method_10264() - 1, towerPos.method_10264() - 5, palette.foundation());
			VillageConstructionSystem.setBlock(world, towerPos, palette.wall().method_9564(), 3);
		}
		// A light caps the tower at +6, and a fence arm sticks out one block at +5 toward each
		// direction in class_2350.class_2353.field_11062.
		VillageConstructionSystem.setBlock(world, base.method_10086(6), palette.light().method_9564(), 3);
		for (class_2350 direction : class_2350.class_2353.field_11062) {
			class_2338 arm = base.method_10086(5).method_10093(direction);
			VillageConstructionSystem.setBlock(world, arm, palette.fence().method_9564(), 3);
		}
	}

	/**
	 * The fill runs down to 6 below the lower of base and surface: base 70 with surface 62 fills
	 * gaps from 56 to 70, while base 62 with surface 70 fills 56 to 62. The wall then rises 3
	 * blocks above the base.
	 */
	private static void placeWallColumn(class_3218 world, class_2338 pos, BlockPalette palette) {
		int surfaceY = PatchTerrainHelper.findStableSurfaceY(world, pos.method_10263(), pos.method_10260());
		class_2338 anchor = new class_2338(pos.method_10263(), pos.method_10264(), pos.method_10260());
		// topY is the base itself, so a gap at the base is filled with foundation too.
		fillSupportColumn(world, anchor, pos.method_10264(), Math.min(surfaceY, pos.method_10264()) - 6, palette.foundation());
		for (int y = pos.method_10264() + 1; y <= pos.method_10264() + 3; y++) {
			VillageConstructionSystem.setBlock(world, new class_2338(pos.method_10263(), y, pos.method_10260()), palette.wall().method_9564(), 3);
		}
		// Alternating crenellations on top of the wall
		VillageConstructionSystem.setBlock(world, new class_2338(pos.method_10263(), pos.method_10264() + 4, pos.method_10260()), ((pos.method_10263() + pos.method_10260()) & 1) == 0 ? palette.wall().method_9564() : class_2246.field_10124.method_9564(), 3);
	}

	/**
	 * Clears a 5-wide, 3-high opening through the wall, caps it with a wall block at +4, paves
	 * the gate base, then adds pillars and gates.
	 */
	private static void carveGate(class_3218 world, class_2338 center, BlockPalette palette, class_2350 axis) {
		for (int lateral = -2; lateral <= 2; lateral++) {
			for (int y = 1; y <= 3; y++) {
				// For a direction whose method_10166 equals field_11051 the opening runs along X,
				// otherwise along Z. Rows 1 to 3 cover the whole 3-block wall.
				class_2338 airPos = axis.method_10166() == class_2350.class_2351.field_11051 ? center.method_10069(lateral, y, 0) : center.method_10069(0, y, lateral);
				VillageConstructionSystem.setBlock(world, airPos, class_2246.field_10124.method_9564(), 3);
			}
		}
		// The +4 cap overwrites whatever crenellation stood above the gate center.
		VillageConstructionSystem.setBlock(world, center.method_10086(4), palette.wall().method_9564(), 3);
		placePathTile(world, center, palette);
		buildGatehouse(world, center, palette, axis);
	}

	/**
	 * Pillars stand 3 to each side along the lateral direction, one block past the 5-wide opening,
	 * running from +1 to +5 with an accent at +6. Gate blocks fill only the middle three lateral
	 * positions at +1, with field_11177 set to gateFacing.
	 */
	private static void buildGatehouse(class_3218 world, class_2338 center, BlockPalette palette, class_2350 axis) {
		class_2350 lateral = axis.method_10166() == class_2350.class_2351.field_11051 ? class_2350.field_11034 : class_2350.field_11035;
		for (int side : new int[] {-3, 3}) {
			class_2338 pillarBase = center.method_10079(lateral, side);
			for (int y = 1; y <= 5; y++) {
				class_2338 pillar = pillarBase.method_10086(y);
				fillSupportColumn(world, pillar, pillar.method_10264() - 1, pillar.method_10264() - 4, palette.foundation());
				VillageConstructionSystem.setBlock(world, pillar, palette.wall().method_9564(), 3);
			}
			VillageConstructionSystem.setBlock(world, pillarBase.method_10086(6), palette.accent().method_9564(), 3);
		}
		// North and south gates face south; east and west gates face east.
		class_2350 gateFacing = axis != class_2350.field_11043 && axis != class_2350.field_11035 ? class_2350.field_11034 : class_2350.field_11035;
		for (int side = -1; side <= 1; side++) {
			class_2338 gatePos = center.method_10079(lateral, side).method_10084();
			VillageConstructionSystem.setBlock(world, gatePos, palette.gate().method_9564().method_11657(class_2349.field_11177, gateFacing), 3);
		}
	}

	/**
	 * Fewer than two anchors cannot form a loop. Each anchor links to the next by angle and the
	 * last links back to the first, so three anchors give routes 0-1, 1-2 and 2-0. The list is
	 * sorted in place.
	 */
	private static void ensureVillageLoop(class_3218 world, String key, class_2338 center, List<class_2338> anchors, BlockPalette palette) {
		if (anchors.size() < 2) {
			return;
		}
		// Orders anchors by angle around the center so consecutive routes form a ring
		anchors.sort(java.util.Comparator.comparingDouble(anchor -> Math.atan2(anchor.method_10260() - center.method_10260(), anchor.method_10263() - center.method_10263())));
		for (int index = 0; index < anchors.size(); index++) {
			class_2338 from = anchors.get(index);
			class_2338 to = anchors.get((index + 1) % anchors.size());
			// The key uses the smaller and larger packed values, so a pair gets the same key
			// whichever way it is traced; with two anchors, both routes share one key.
			String routeKey = key + ":loop:" + Math.min(from.method_10063(), to.method_10063()) + ":" + Math.max(from.method_10063(), to.method_10063());
			VillageConstructionSystem.queueInfrastructure(world, routeKey, center, () -> ensureConnectedRoute(world, from, to, palette, false));
		}
	}

	/**
	 * Walks the traced line, snapping each point to PatchTerrainHelper's stable surface Y, and
	 * decides per point: restart, plain tile, bridge or stair. previous is the last placed tile,
	 * and index counts every traced point, skipped or not, so marker spacing follows the line.
	 */
	private static void ensureConnectedRoute(class_3218 world, class_2338 from, class_2338 to, BlockPalette palette, boolean addLighting) {
		List<class_2338> path = traceLine(from, to);
		class_2338 previous = null;
		int index = 0;
		for (class_2338 raw : path) {
			// Points failing method_22340 break the chain, so the next usable point starts fresh
			// with a plain tile instead of bridging across.
			if (!world.method_22340(raw)) {
				previous = null;
				index++;
				continue;
			}
			class_2338 current = new class_2338(raw.method_10263(), PatchTerrainHelper.findStableSurfaceY(world, raw.method_10263(), raw.method_10260()), raw.method_10260());
			class_2680 surface = world.method_8320(current);
			// A surface that passes method_51366 but fails naturalGround is left untouched and
			// also breaks the chain.
			if (surface.method_51366() && !VillageConstructionSystem.naturalGround(surface)) {
				previous = null;
				index++;
				continue;
			}
			if (previous == null) {
				placePathTile(world, current, palette);
				maybePlaceMarker(world, current, palette, addLighting, index);
				previous = current;
				index++;
				continue;
			}
			int deltaY = current.method_10264() - previous.method_10264();
			// Example: previous at Y 64 and current at Y 70 differ by 6, so a bridge tile goes at
			// Y 64 in current's column, and later points compare against 64.
			if (Math.abs(deltaY) > BRIDGE_DEPTH_THRESHOLD || isGapBetween(world, previous, current)) {
				previous = buildBridgeTile(world, previous, current, palette);
				maybePlaceMarker(world, previous, palette, addLighting, index);
				index++;
				continue;
			}
			// Example: previous Y 64, current Y 66: a stair goes at Y 65 in current's column and
			// becomes previous. The next point, if still at 66, differs by 1 and gets a plain tile
			// unless isGapBetween finds a gap.
			if (Math.abs(deltaY) > 1) {
				previous = buildSlopeConnection(world, previous, current, palette);
				maybePlaceMarker(world, previous, palette, addLighting, index);
				index++;
				continue;
			}
			placePathTile(world, current, palette);
			maybePlaceMarker(world, current, palette, addLighting, index);
			previous = current;
			index++;
		}
	}

	/**
	 * The first test repeats the caller's height check. Otherwise the block under the midpoint, at
	 * the lower of the two heights, decides: empty or failing method_51366 means a gap. Integer
	 * division truncates toward zero, so between X 10 and 11 the midpoint column is 10.
	 */
	private static boolean isGapBetween(class_3218 world, class_2338 from, class_2338 to) {
		if (Math.abs(to.method_10264() - from.method_10264()) > BRIDGE_DEPTH_THRESHOLD) {
			return true;
		}
		class_2338 midpoint = new class_2338((from.method_10263() + to.method_10263()) / 2, Math.min(from.method_10264(), to.method_10264()), (from.method_10260() + to.method_10260()) / 2);
		class_2680 below = world.method_8320(midpoint.method_10074());
		return below.method_26215() || !below.method_51366();
	}

	/**
	 * Only lit routes get markers: access routes pass true, loop routes pass false.
	 */
	private static void maybePlaceMarker(class_3218 world, class_2338 pos, BlockPalette palette, boolean addLighting, int stepIndex) {
		if (!addLighting || stepIndex % LIGHT_INTERVAL != 0) {
			return;
		}
		placePathMarker(world, pos, palette);
	}

	/**
	 * The stair moves one block from from's height toward to's, whatever the height difference,
	 * and faces the step direction through field_11571; the returned position becomes the caller's
	 * new previous.
	 */
	private static class_2338 buildSlopeConnection(class_3218 world, class_2338 from, class_2338 to, BlockPalette palette) {
		class_2350 facing = directionForStep(from, to);
		int stairY = from.method_10264() + Integer.signum(to.method_10264() - from.method_10264());
		class_2338 stairPos = new class_2338(to.method_10263(), stairY, to.method_10260());
		fillSupportColumn(world, stairPos, stairY - 1, stairY - 5, palette.foundation());
		VillageConstructionSystem.setBlock(world, stairPos, palette.stairs().method_9564().method_11657(class_2510.field_11571, facing), 3);
		clearHeadroom(world, stairPos.method_10084(), 3);
		return stairPos;
	}

	/**
	 * Keeps previous's height in current's column, fills gaps down to 8 blocks beneath, and sets
	 * fences on the two sides given by method_10160 and method_10170 of the step direction.
	 */
	private static class_2338 buildBridgeTile(class_3218 world, class_2338 previous, class_2338 current, BlockPalette palette) {
		class_2338 bridge = new class_2338(current.method_10263(), previous.method_10264(), current.method_10260());
		fillSupportColumn(world, bridge, bridge.method_10264() - 1, bridge.method_10264() - 8, palette.foundation());
		VillageConstructionSystem.setBlock(world, bridge, palette.floor().method_9564(), 3);
		clearHeadroom(world, bridge.method_10084(), 3);
		class_2350 axis = directionForStep(previous, current);
		class_2350 left = axis.method_10160();
		class_2350 right = axis.method_10170();
		VillageConstructionSystem.setBlock(world, bridge.method_10093(left), palette.fence().method_9564(), 3);
		VillageConstructionSystem.setBlock(world, bridge.method_10093(right), palette.fence().method_9564(), 3);
		return bridge;
	}

	/**
	 * Always writes class_2246.field_10194, not a palette block, with gaps filled 1 to 4 blocks
	 * below and 3 blocks cleared above.
	 */
	private static void placePathTile(class_3218 world, class_2338 pos, BlockPalette palette) {
		fillSupportColumn(world, pos, pos.method_10264() - 1, pos.method_10264() - 4, palette.foundation());
		VillageConstructionSystem.setBlock(world, pos, class_2246.field_10194.method_9564(), 3);
		clearHeadroom(world, pos.method_10084(), 3);
	}

	/**
	 * Does nothing unless both blocks above pos are empty by method_26215; this reads
	 * world.method_8320 rather than VillageConstructionSystem.plannedState.
	 */
	private static void placePathMarker(class_3218 world, class_2338 pos, BlockPalette palette) {
		class_2338 support = pos.method_10084();
		if (!world.method_8320(support).method_26215() || !world.method_8320(support.method_10084()).method_26215()) {
			return;
		}
		VillageConstructionSystem.setBlock(world, support, palette.fence().method_9564(), 3);
		VillageConstructionSystem.setBlock(world, support.method_10084(), palette.light().method_9564(), 3);
	}

	/**
	 * Counts living entities within ±10 horizontally and ±8 vertically of anchor and tops each
	 * group up to 2. Vanilla: swordsmen at X offsets -1 and 0 for counts 0 and 1, archers likewise
	 * along Z, one block up; with one swordsman present only offset 0 is used. InVillager:
	 * pillager guards to 2, then InVillagers to 2 at X offset i, Z offset 2.
	 */
	private static void ensureNaturalDefenders(class_3218 world, class_2338 anchor, SiteKind kind) {
		class_238 box = new class_238(anchor).method_1009(10.0D, 8.0D, 10.0D);
		if (kind == SiteKind.VANILLA) {
			int swords = world.method_8390(VillageGuardSwordsmanEntity.class, box, class_1309::method_5805).size();
			int archers = world.method_8390(VillageGuardArcherEntity.class, box, class_1309::method_5805).size();
			for (int i = swords; i < 2; i++) {
				spawnVillageGuard(world, anchor.method_10069(i - 1, 1, 0), true);
			}
			for (int i = archers; i < 2; i++) {
				spawnVillageGuard(world, anchor.method_10069(0, 1, i - 1), false);
			}
			return;
		}
		int pillagerGuards = world.method_8390(PillagerGuardEntity.class, box, class_1309::method_5805).size();
		for (int i = pillagerGuards; i < 2; i++) {
			spawnPillagerGuard(world, anchor.method_10069(i - 1, 1, 0));
		}
		int invCount = world.method_8390(InVillagerEntity.class, box, class_1309::method_5805).size();
		for (int i = invCount; i < 2; i++) {
			// A null from method_5883 is skipped, so the top-up can fall short of 2.
			InVillagerEntity entity = ModEntities.IN_VILLAGER.method_5883(world, class_3730.field_16474);
			if (entity != null) {
				entity.method_60949(Mc26Compat.blockPosCenter(anchor.method_10069(i, 1, 2)), world.method_8409().method_43057() * 360.0F, 0.0F);
				entity.method_5971();
				IvillagerFamilySystem.markVillageBranch(entity);
				world.method_8649(entity);
			}
		}
	}

	/**
	 * For each outpost, within ±12 horizontally and ±8 vertically, a chief is spawned if none
	 * lives there, marked to the illager branch on InVillager sites. InVillager outposts are
	 * topped up to 2 pillager guards; vanilla ones to one swordsman and one archer, at X offsets
	 * -1 and +1, one row back on Z.
	 */
	private static void ensureNaturalOutpostCommand(class_3218 world, List<class_2338> outposts, SiteKind kind) {
		if (outposts.isEmpty()) {
			return;
		}
		for (class_2338 anchor : outposts) {
			class_238 box = new class_238(anchor).method_1009(12.0D, 8.0D, 12.0D);
			if (world.method_8390(VillageChiefEntity.class, box, class_1309::method_5805).isEmpty()) {
				VillageChiefEntity chief = ModEntities.VILLAGE_CHIEF.method_5883(world, class_3730.field_16474);
				if (chief != null) {
					chief.method_60949(Mc26Compat.blockPosCenter(anchor.method_10069(0, 1, 2)), world.method_8409().method_43057() * 360.0F, 0.0F);
					chief.method_5971();
					if (kind == SiteKind.INVILLAGER) {
						IvillagerFamilySystem.markIllagerBranch(chief);
					}
					world.method_8649(chief);
				}
			}
			if (kind == SiteKind.INVILLAGER) {
				int guards = world.method_8390(PillagerGuardEntity.class, box, class_1309::method_5805).size();
				for (int guardIndex = guards; guardIndex < 2; guardIndex++) {
					spawnPillagerGuard(world, anchor.method_10069(guardIndex - 1, 1, -1));
				}
				continue;
			}
			int swords = world.method_8390(VillageGuardSwordsmanEntity.class, box, class_1309::method_5805).size();
			int archers = world.method_8390(VillageGuardArcherEntity.class, box, class_1309::method_5805).size();
			for (int i = swords; i < 1; i++) {
				spawnVillageGuard(world, anchor.method_10069(-1, 1, -1), true);
			}
			for (int i = archers; i < 1; i++) {
				spawnVillageGuard(world, anchor.method_10069(1, 1, -1), false);
			}
		}
	}

	/**
	 * Repeats fortifyVillage's lookup, so it normally finds the same record; if it must create
	 * one, the population is at least MIN_VILLAGERS. The record then goes to
	 * VillageLeadershipSystem.
	 */
	private static void ensureVillageChief(class_3218 world, class_2338 center, SiteKind kind) {
		VillagePersistentState state = VillagePersistentState.get(world);
		int population = kind == SiteKind.VANILLA ? countVanillaVillagers(world, center) : MIN_INVILLAGERS;
		VillagePersistentState.VillageRecord record = state.findByCenter(center, kind == SiteKind.INVILLAGER)
				.orElseGet(() -> state.getOrCreate(new VillageSiteScanner.VillageSnapshot(center, kind == SiteKind.INVILLAGER, Math.max(MIN_VILLAGERS, population), 2, 1, true), world.method_8510()));
		VillageLeadershipSystem.ensureVillageLeader(world, record);
	}

	/**
	 * Counts living villagers not classified as InVillager within ±48 horizontally and ±16
	 * vertically of center.
	 */
	private static int countVanillaVillagers(class_3218 world, class_2338 center) {
		class_238 villagerBox = new class_238(center).method_1009(48.0D, 16.0D, 48.0D);
		return world.method_8390(class_1646.class, villagerBox, villager -> villager.method_5805() && !VillageFaction.isInVillager(villager)).size();
	}

	/**
	 * Order: place at the block center with a random yaw from 0 to 360, call method_5971, apply
	 * the illager mark and loadout, and only then add the guard with method_8649.
	 */
	private static void spawnPillagerGuard(class_3218 world, class_2338 pos) {
		PillagerGuardEntity guard = ModEntities.PILLAGER_GUARD.method_5883(world, class_3730.field_16474);
		if (guard != null) {
			guard.method_60949(Mc26Compat.blockPosCenter(pos), world.method_8409().method_43057() * 360.0F, 0.0F);
			guard.method_5971();
			IvillagerFamilySystem.markIllagerBranch(guard);
			VillageGuardSupportSystem.ensureBasePillagerLoadout(guard);
			world.method_8649(guard);
		}
	}

	/**
	 * melee true picks the swordsman, false the archer; both get the iron loadout before
	 * method_8649 adds them.
	 */
	private static void spawnVillageGuard(class_3218 world, class_2338 pos, boolean melee) {
		if (melee) {
			VillageGuardSwordsmanEntity guard = ModEntities.VILLAGE_GUARD_SWORDSMAN.method_5883(world, class_3730.field_16474);
			if (guard != null) {
				guard.method_60949(Mc26Compat.blockPosCenter(pos), world.method_8409().method_43057() * 360.0F, 0.0F);
				guard.method_5971();
				VillageGuardSupportSystem.ensureBaseIronLoadout(guard);
				world.method_8649(guard);
			}
			return;
		}
		VillageGuardArcherEntity guard = ModEntities.VILLAGE_GUARD_ARCHER.method_5883(world, class_3730.field_16474);
		if (guard != null) {
			guard.method_60949(Mc26Compat.blockPosCenter(pos), world.method_8409().method_43057() * 360.0F, 0.0F);
			guard.method_5971();
			VillageGuardSupportSystem.ensureBaseIronLoadout(guard);
			world.method_8649(guard);
		}
	}

	/**
	 * Ids with a colon are parsed whole; others get the invillagers namespace under fortified/, so
	 * village_barracks becomes invillagers:fortified/village_barracks. Rotation and mirror are
	 * fixed, and the result is whatever anchor queueTemplate reports.
	 */
	private static Optional<class_2338> placeFortifiedTemplate(class_3218 world, String key, class_2338 center, class_2338 preferred, String templatePath) {
		class_2960 id = templatePath.contains(":") ? class_2960.method_60654(templatePath) : class_2960.method_60655("invillagers", "fortified/" + templatePath);
		return VillageConstructionSystem.queueTemplate(world, key, center, preferred, id, class_2470.field_11467, class_2415.field_11302);
	}

	/**
	 * Scans ±radius horizontally and ±6 vertically in method_25996's order and returns the
	 * method_10062 form of the first position whose state matches class_2246.field_16332.
	 */
	private static Optional<class_2338> findNearbyBell(class_3218 world, class_2338 center, int radius) {
		for (class_2338 pos : class_2338.method_25996(center, radius, 6, radius)) {
			if (!Mc26Compat.blockStateIs(world.method_8320(pos), class_2246.field_16332)) {
				continue;
			}
			return Optional.of(pos.method_10062());
		}
		return Optional.empty();
	}

	/**
	 * Tests the biome at center against four groups in order; the first group with a match wins,
	 * and any other biome falls back to PLAINS.
	 */
	private static BiomeFortificationStyle resolveBiomeStyle(class_3218 world, class_2338 center) {
		class_6880 biome = world.method_23753(center);
		if (biome.method_40225(class_1972.field_9424) || biome.method_40225(class_1972.field_9415) || biome.method_40225(class_1972.field_9443)) {
			return BiomeFortificationStyle.DESERT;
		}
		if (biome.method_40225(class_1972.field_9449) || biome.method_40225(class_1972.field_9430) || biome.method_40225(class_1972.field_35114)) {
			return BiomeFortificationStyle.SAVANNA;
		}
		if (biome.method_40225(class_1972.field_35117) || biome.method_40225(class_1972.field_9453) || biome.method_40225(class_1972.field_9454) || biome.method_40225(class_1972.field_34471)) {
			return BiomeFortificationStyle.SNOW;
		}
		if (biome.method_40225(class_1972.field_9420) || biome.method_40225(class_1972.field_35113) || biome.method_40225(class_1972.field_35119)) {
			return BiomeFortificationStyle.TAIGA;
		}
		return BiomeFortificationStyle.PLAINS;
	}

	/**
	 * Sums as long, then divides as float and rounds. The max(1, ...) guard makes an empty list
	 * give 0, 0, 0 rather than divide by zero.
	 */
	private static class_2338 averageVillagerPos(List<class_1646> villagers) {
		long x = 0L;
		long y = 0L;
		long z = 0L;
		for (class_1646 villager : villagers) {
			x += villager.method_24515().method_10263();
			y += villager.method_24515().method_10264();
			z += villager.method_24515().method_10260();
		}
		int size = Math.max(1, villagers.size());
		return new class_2338(Math.round((float)x / size), Math.round((float)y / size), Math.round((float)z / size));
	}

	/**
	 * Same averaging as averageVillagerPos, for InVillager entities.
	 */
	private static class_2338 averageInVillagerPos(List<InVillagerEntity> villagers) {
		long x = 0L;
		long y = 0L;
		long z = 0L;
		for (InVillagerEntity villager : villagers) {
			x += villager.method_24515().method_10263();
			y += villager.method_24515().method_10264();
			z += villager.method_24515().method_10260();
		}
		int size = Math.max(1, villagers.size());
		return new class_2338(Math.round((float)x / size), Math.round((float)y / size), Math.round((float)z / size));
	}

	/**
	 * Steps are the larger of the X and Z distances, Y stays at from's height, and repeated points
	 * are dropped. Example (0,0) to (4,2): i = 1..4 gives z = round(0.5) = 1, 1, round(1.5) = 2,
	 * 2, so the points are (0,0), (1,1), (2,1), (3,2), (4,2). The same column gives just from.
	 */
	private static List<class_2338> traceLine(class_2338 from, class_2338 to) {
		List<class_2338> points = new ArrayList<class_2338>();
		int steps = Math.max(Math.abs(to.method_10263() - from.method_10263()), Math.abs(to.method_10260() - from.method_10260()));
		if (steps <= 0) {
			points.add(from);
			return points;
		}
		for (int i = 0; i <= steps; i++) {
			float progress = (float)i / (float)steps;
			int x = Math.round(from.method_10263() + (to.method_10263() - from.method_10263()) * progress);
			int z = Math.round(from.method_10260() + (to.method_10260() - from.method_10260()) * progress);
			class_2338 point = new class_2338(x, from.method_10264(), z);
			if (points.isEmpty() || !points.get(points.size() - 1).equals(point)) {
				points.add(point);
			}
		}
		return points;
	}

	/**
	 * Each delta is reduced to -1, 0 or 1, so a diagonal step ties and the X direction wins; no
	 * movement yields field_11034.
	 */
	private static class_2350 directionForStep(class_2338 from, class_2338 to) {
		int dx = Integer.compare(to.method_10263(), from.method_10263());
		int dz = Integer.compare(to.method_10260(), from.method_10260());
		if (Math.abs(dx) >= Math.abs(dz)) {
			return dx >= 0 ? class_2350.field_11034 : class_2350.field_11039;
		}
		return dz >= 0 ? class_2350.field_11035 : class_2350.field_11043;
	}

	/**
	 * Treats the two Y bounds as an unordered range and fills only its air or non-solid blocks,
	 * reading blocks a running plan has already placed, so lower tower levels stay wall.
	 */
	private static void fillSupportColumn(class_3218 world, class_2338 pos, int topY, int bottomY, class_2248 block) {
		int startY = Math.min(topY, bottomY);
		int endY = Math.max(topY, bottomY);
		for (int y = startY; y <= endY; y++) {
			class_2338 target = new class_2338(pos.method_10263(), y, pos.method_10260());
			class_2680 state = VillageConstructionSystem.plannedState(world, target);
			if (state.method_26215() || !state.method_51366()) {
				VillageConstructionSystem.setBlock(world, target, block.method_9564(), 3);
			}
		}
	}

	/**
	 * Writes field_10124 to height blocks from start upward, start included.
	 */
	private static void clearHeadroom(class_3218 world, class_2338 start, int height) {
		for (int i = 0; i < height; i++) {
			VillageConstructionSystem.setBlock(world, start.method_10086(i), class_2246.field_10124.method_9564(), 3);
		}
	}

	/**
	 * The shift by 4 floors toward negative, so X -1 is chunk -1 and X 31 is chunk 1; the pair is
	 * then packed by class_1923.method_8331.
	 */
	private static long chunkKey(class_2338 pos) {
		return class_1923.method_8331(pos.method_10263() >> 4, pos.method_10260() >> 4);
	}

	/**
	 * Removes entries at or before time, so an entry ending exactly now frees its chunk on this
	 * scan.
	 */
	private static void cleanupCooldowns(Map<Long, Long> cooldowns, long time) {
		cooldowns.entrySet().removeIf(entry -> entry.getValue() <= time);
	}

	/**
	 * A detected center with the kind of cluster that produced it.
	 */
	private record VillageSite(class_2338 center, SiteKind kind) {}
	private enum SiteKind { VANILLA, INVILLAGER }
	private enum BiomeFortificationStyle { PLAINS, DESERT, SAVANNA, TAIGA, SNOW }
	private record StructurePlan(String templateId, class_2338 offset, boolean defensive, boolean storageCore) {}
	/**
	 * Eight block roles: support fill, plaza and bridge floor, walls and towers, stairs, fences
	 * for arms, rails and markers, lights, gates, and gatehouse pillar caps.
	 */
	record BlockPalette(class_2248 foundation, class_2248 floor, class_2248 wall, class_2248 stairs, class_2248 fence, class_2248 light, class_2248 gate, class_2248 accent) {
		private static BlockPalette forSite(SiteKind kind, BiomeFortificationStyle biomeStyle) {
			return kind == SiteKind.INVILLAGER ? invillager(biomeStyle) : village(biomeStyle);
		}

		/**
		 * One palette per biome style for vanilla sites.
		 */
		private static BlockPalette village(BiomeFortificationStyle biomeStyle) {
			return switch (biomeStyle) {
			case PLAINS -> new BlockPalette(class_2246.field_10056, class_2246.field_10445, class_2246.field_10056, class_2246.field_10392, class_2246.field_10620, class_2246.field_16541, class_2246.field_10188, class_2246.field_10431);
			case DESERT -> new BlockPalette(class_2246.field_10361, class_2246.field_10467, class_2246.field_9979, class_2246.field_10142, class_2246.field_10299, class_2246.field_16541, class_2246.field_10513, class_2246.field_10292);
			case SAVANNA -> new BlockPalette(class_2246.field_10445, class_2246.field_37556, class_2246.field_37557, class_2246.field_37558, class_2246.field_10144, class_2246.field_16541, class_2246.field_10457, class_2246.field_10533);
			case TAIGA -> new BlockPalette(class_2246.field_10056, class_2246.field_10445, class_2246.field_10445, class_2246.field_10596, class_2246.field_10020, class_2246.field_16541, class_2246.field_10291, class_2246.field_10037);
			case SNOW -> new BlockPalette(class_2246.field_10093, class_2246.field_10056, class_2246.field_10093, class_2246.field_10392, class_2246.field_10020, class_2246.field_22110, class_2246.field_10291, class_2246.field_10225);
			};
		}

		/**
		 * InVillager sites use this single palette for every biome style.
		 */
		private static BlockPalette invillager(BiomeFortificationStyle biomeStyle) {
			return new BlockPalette(class_2246.field_29031, class_2246.field_10075, class_2246.field_29031, class_2246.field_28889, class_2246.field_10132, class_2246.field_22110, class_2246.field_10196, class_2246.field_10244);
		}
	}
}
