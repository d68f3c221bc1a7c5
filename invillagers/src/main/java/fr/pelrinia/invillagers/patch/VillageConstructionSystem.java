/*
 * Turns building plans into per-world construction sites that matching villagers build a few
 * blocks at a time. A generator runs while PLAN is set, so its setBlock calls are recorded as
 * Steps instead of written. Each queue method finds or skips a plot, collects Steps and passes
 * them to store, which adds a Site to the saved State. Every 20 ticks, tick recruits villagers
 * near each unfinished site, walks them to a stand or scaffolding access point, checks each next
 * Step with canWorkStep and places it with placeSiteStep, and saves the advanced cursor.
 * ACCESS_GOALS is filled during those rounds and drained every tick by tickScaffoldAccess.
 */
package fr.pelrinia.invillagers.patch;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import fr.pelrinia.invillagers.registry.ModProfessions;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.class_10741;
import net.minecraft.class_11352;
import net.minecraft.class_1297;
import net.minecraft.class_1646;
import net.minecraft.class_18;
import net.minecraft.class_2244;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2259;
import net.minecraft.class_2323;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_2382;
import net.minecraft.class_2398;
import net.minecraft.class_2415;
import net.minecraft.class_2470;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2512;
import net.minecraft.class_2586;
import net.minecraft.class_2680;
import net.minecraft.class_2742;
import net.minecraft.class_2756;
import net.minecraft.class_2902;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3341;
import net.minecraft.class_3481;
import net.minecraft.class_3499;
import net.minecraft.class_3852;
import net.minecraft.class_4095;
import net.minecraft.class_4140;
import net.minecraft.class_4142;
import net.minecraft.class_7924;
import net.minecraft.class_8942;

/** Plans village structures as construction sites and lets working villagers build them step by step. */
public final class VillageConstructionSystem {
    /**
     * Work rounds run only on ticks where game time modulo 20 is 0; scaffold climbing in
     * tickScaffoldAccess still runs on every tick.
     */
    private static final int WORK_INTERVAL = 20;
    /**
     * Each worker who reaches the site advances the cursor by at most two steps per round, so
     * three workers move a site at most six steps per round.
     */
    private static final int BLOCKS_PER_WORKER = 2;
    /**
     * canQueue refuses new work once eight unfinished plot-reserving sites lie within 48 blocks of
     * the village center; infrastructure sites are not counted.
     */
    private static final int MAX_PENDING_PER_VILLAGE = 8;
    /**
     * Non-null only while a generator runs inside queueBuilding or queueInfrastructure. Being per
     * thread, a capture on one thread does not divert setBlock calls made on another.
     */
    private static final ThreadLocal<Map<class_2338, Step>> PLAN = new ThreadLocal<>();
    /**
     * Keyed by villager UUID. Work rounds add and remove goals, and tickScaffoldAccess prunes them
     * every tick; the stored dimension id keeps one world's tick from acting on another world's
     * goals.
     */
    private static final Map<UUID, AccessGoal> ACCESS_GOALS = new HashMap<>();
    // The workers given a step in each world's last work round, which the earthwork loop leaves alone.
    private static final Map<class_3218, Set<UUID>> ROUND_WORKERS = new WeakHashMap<>();

    private VillageConstructionSystem() {
    }

    /**
     * Two end-of-tick listeners are registered in this order: the site work here, then
     * Terrain0312.tick.
     */
    static void initialize() {
        ServerTickEvents.END_WORLD_TICK.register(VillageConstructionSystem::tick);
        ServerTickEvents.END_WORLD_TICK.register(Terrain0312::tick);
    }

    /**
     * True only on a thread that is currently running a generator under PLAN.
     */
    public static boolean isPlanning() {
        return PLAN.get() != null;
    }

    /**
     * With no active plan the call passes straight to the world and returns its result. While
     * planning, it records a Step with an empty tag under pos.method_10062() and reports success.
     * A second placement at the same key replaces the first Step but keeps its insertion slot in
     * the LinkedHashMap.
     */
    public static boolean setBlock(class_3218 world, class_2338 pos, class_2680 block, int flags) {
        Map<class_2338, Step> plan = PLAN.get();
        if (plan == null) {
            return world.method_8652(pos, block, flags);
        }
        plan.put(pos.method_10062(), new Step(pos.method_10062(), block, new class_2487()));
        return true;
    }

    /**
     * Lets a generator read back what it has already planned at a position. It falls back to the
     * live world when no plan is active or nothing is planned there.
     */
    static class_2680 plannedState(class_3218 world, class_2338 pos) {
        Step step = PLAN.get() != null ? PLAN.get().get(pos) : null;
        return step != null ? step.state() : world.method_8320(pos);
    }

    /**
     * Compares only X and Z, with a two-block margin, so bounds spanning x 10..20 reserve x 8..22
     * at any height. Completed plot-reserving sites still count because complete is not checked.
     */
    public static boolean isReserved(class_3218 world, class_2338 pos) {
        return State.get(world).sites.stream().anyMatch(site -> site.reservePlot() && containsXZ(site.bounds(), pos, 2));
    }

    /**
     * Counts any unfinished site, whether or not it reserves a plot. The test compares squared
     * distances, so 64L * 64L = 4096 means 64 blocks.
     */
    public static boolean hasPending(class_3218 world, class_2338 center) {
        return State.get(world).sites.stream().anyMatch(
                site -> !site.complete() && horizontalDistance(site.center(), center) <= 64L * 64L
        );
    }

    /**
     * Completed sites stay in the list, so a key that was already built still reports its origin
     * and is not queued again.
     */
    public static Optional<class_2338> existingOrigin(class_3218 world, String key) {
        return State.get(world).sites.stream().filter(site -> site.key().equals(key)).map(Site::origin).findFirst();
    }

    /**
     * Matches both storehouse key suffixes whose site center lies within 48 blocks (squared 2304)
     * of the given center.
     */
    static List<class_2338> storehouseOrigins(class_3218 world, class_2338 center) {
        return State.get(world).sites.stream()
                .filter(site -> horizontalDistance(site.center(), center) <= 48L * 48L
                        && (site.key().endsWith(":building:village_storehouse")
                        || site.key().endsWith(":building:invillager_storehouse")))
                .map(Site::origin).toList();
    }

    /**
     * The corrupted flag picks one suffix. A site qualifies if either its center or its origin is
     * within 48 blocks, and the winner is the site with the smallest of those two squared
     * distances.
     */
    public static Optional<class_2338> storehouseOrigin(class_3218 world, class_2338 position, boolean corrupted) {
        String suffix = corrupted
                ? ":building:invillager_storehouse"
                : ":building:village_storehouse";
        return State.get(world).sites.stream()
                .filter(site -> site.key().endsWith(suffix)
                        && (horizontalDistance(site.center(), position) <= 48L * 48L
                        || horizontalDistance(site.origin(), position) <= 48L * 48L))
                .min(Comparator.comparingLong(site -> Math.min(
                        horizontalDistance(site.center(), position),
                        horizontalDistance(site.origin(), position)
                )))
                .map(Site::origin);
    }

    /**
     * Reuses the village record found at this center. Otherwise it creates one from a snapshot
     * with fixed values and the current game time, and returns that record's id as a string.
     */
    public static String villageKey(class_3218 world, class_2338 center, boolean corrupted) {
        return VillagePersistentState.get(world)
                .findByCenter(center, corrupted)
                .map(village -> village.villageId().toString())
                .orElseGet(() -> VillagePersistentState.get(world).getOrCreate(
                                new VillageSiteScanner.VillageSnapshot(center, corrupted, 3, 0, 1, false),
                                world.method_8510()
                        )
                        .villageId().toString());
    }

    /** Queues a structure template on a free plot near the village, with foundations filled up to the ground level. */
    public static Optional<class_2338> queueTemplate(
            class_3218 world,
            String key,
            class_2338 center,
            class_2338 preferred,
            class_2960 templateId,
            class_2470 rotation,
            class_2415 mirror
    ) {
        // An existing key returns its origin before any other check, so repeat calls neither hit
        // the size limit nor use up the planning cooldown.
        var previous = existingOrigin(world, key);
        if (previous.isPresent()) {
            return previous;
        }

        // The checks short-circuit in order, so tryPlan only arms its cooldown when the template
        // exists and canQueue passes. Its key joins the site key and the template id. Once armed,
        // a failed plot search still blocks a retry for 1200 ticks.
        Optional<class_3499> template = world.method_14183().method_15094(templateId);
        if (template.isEmpty() || !canQueue(world, center)
                || !State.get(world).tryPlan(key + ":" + templateId, world.method_8510())) {
            return Optional.empty();
        }

        class_3499 structure = template.get();
        // The rotated size supplies the X width, Z depth and Y height used for the plot search,
        // the foundations and the bounds.
        class_2382 rotatedSize = structure.method_15166(rotation);
        var plot = findPlot(world, center, preferred, rotatedSize.method_10263(),
                rotatedSize.method_10260(), rotatedSize.method_10264());
        if (plot.isEmpty()) {
            return Optional.empty();
        }

        class_2338 origin = plot.get();
        // The plot origin is the footprint's center at ground height, so half of each size is
        // subtracted and one is added to Y. For example, a 9 by 7 footprint starts at origin.x - 4
        // and origin.z - 3, one block above the ground.
        class_2338 placementOrigin = origin.method_10069(
                -rotatedSize.method_10263() / 2,
                1,
                -rotatedSize.method_10260() / 2
        );
        // generationOrigin, not placementOrigin, is the offset that templateSteps adds to each
        // mirrored and rotated template position.
        class_2338 generationOrigin = structure.method_15167(placementOrigin, mirror, rotation);
        try {
            // Foundations go in first, so a template block at the same position replaces the fill
            // Step. The final order is decided by sorting inside store.
            Map<class_2338, Step> blocks = new LinkedHashMap<>();
            addFoundations(world, blocks, placementOrigin, rotatedSize.method_10263(), rotatedSize.method_10260(),
                    origin.method_10264());
            for (Step step : templateSteps(world, structure.method_15175(new class_2487()),
                    generationOrigin, mirror, rotation)) {
                blocks.put(step.pos(), step);
            }
            // The footprint spans the rotated X and Z sizes from placementOrigin. In Y it runs
            // from three below ground to placementOrigin.y + height. For example, ground 64 and
            // height 10 give y 61 to 75; isReserved and the plot search read these bounds.
            class_3341 bounds = new class_3341(
                    placementOrigin.method_10263(), origin.method_10264() - 3, placementOrigin.method_10260(),
                    placementOrigin.method_10263() + rotatedSize.method_10263() - 1,
                    placementOrigin.method_10264() + rotatedSize.method_10264(),
                    placementOrigin.method_10260() + rotatedSize.method_10260() - 1
            );
            return store(world, key, center, origin, bounds, blocks, true);
        } catch (Exception exception) {
            InVillagersPatch.LOGGER.warn("Cannot plan village construction {} from {}", key, templateId, exception);
            return Optional.empty();
        }
    }

    /** Runs a generator against a capture buffer and queues its placements. */
    public static Optional<class_2338> queueBuilding(
            class_3218 world,
            String key,
            class_2338 center,
            class_2338 preferred,
            int width,
            int depth,
            int height,
            Consumer<class_2338> generator
    ) {
        Optional<class_2338> previous = existingOrigin(world, key);
        if (previous.isPresent()) {
            return previous;
        }
        // Unlike queueTemplate, the cooldown key here is the site key alone.
        if (!canQueue(world, center) || !State.get(world).tryPlan(key, world.method_8510())) {
            return Optional.empty();
        }
        Optional<class_2338> plot = findPlot(world, center, preferred, width, depth, height);
        if (plot.isEmpty()) {
            return Optional.empty();
        }

        class_2338 origin = plot.get();
        Map<class_2338, Step> blocks = new LinkedHashMap<>();
        // The finally block clears PLAN even when the generator throws, so later setBlock calls on
        // this thread write to the world again. The generator's exception still propagates to the
        // caller.
        PLAN.set(blocks);
        try {
            generator.accept(origin);
        } finally {
            PLAN.remove();
        }
        // The bounds are centered on origin: width 7 gives x from origin.x - 3 to origin.x + 3. In
        // Y they run from four below origin up to origin.y + height.
        class_3341 bounds = new class_3341(
                origin.method_10263() - width / 2, origin.method_10264() - 4,
                origin.method_10260() - depth / 2,
                origin.method_10263() - width / 2 + width - 1, origin.method_10264() + height,
                origin.method_10260() - depth / 2 + depth - 1
        );
        // A generator that writes outside its reserved box causes an exception rather than an
        // empty result. Nothing is stored, but the cooldown is already armed.
        if (blocks.keySet().stream().anyMatch(pos -> !bounds.method_14662(pos))) {
            throw new IllegalArgumentException("Construction plan exceeds its reserved plot: " + key);
        }
        return store(world, key, center, origin, bounds, blocks, true);
    }

    /**
     * Unlike queueTemplate, an existing key yields empty, so a caller only gets an origin for a
     * site queued by this call. The new site is then passed through
     * VillageScaffoldingSystem.prepare.
     */
    public static Optional<class_2338> queueContractTemplate(
            class_3218 world,
            String key,
            class_2338 center,
            class_2338 preferred,
            class_2960 template,
            class_2470 rotation,
            class_2415 mirror
    ) {
        if (existingOrigin(world, key).isPresent()) {
            return Optional.empty();
        }
        Optional<class_2338> origin = queueTemplate(world, key, center, preferred, template, rotation, mirror);
        if (origin.isEmpty()) {
            return origin;
        }
        State state = State.get(world);
        for (int index = 0; index < state.sites.size(); index++) {
            Site site = state.sites.get(index);
            if (site.key().equals(key)) {
                try {
                    // The stored site is found again by key and replaced with the prepared
                    // version.
                    state.sites.set(index, VillageScaffoldingSystem.prepare(world, site));
                    state.method_80();
                    return origin;
                } catch (IllegalArgumentException noAccess) {
                    // If prepare rejects the site with IllegalArgumentException, the site just
                    // stored is removed again and empty is returned.
                    state.sites.remove(index);
                    state.method_80();
                    return Optional.empty();
                }
            }
        }
        // Reached only when no stored site carries the key after queueTemplate returned an origin.
        return Optional.empty();
    }

    /**
     * Queues infrastructure built by the generator as a site that reserves no plot,
     * dropping every column that is unloaded, reserved or obstructed.
     */
    static void queueInfrastructure(
            class_3218 world,
            String key,
            class_2338 center,
            Runnable generator
    ) {
        // Infrastructure skips canQueue and the plot search; only an existing key or an armed
        // cooldown stops it.
        if (existingOrigin(world, key).isPresent() || !State.get(world).tryPlan(key, world.method_8510())) {
            return;
        }
        Map<class_2338, Step> blocks = new LinkedHashMap<>();
        PLAN.set(blocks);
        try {
            generator.run();
        } finally {
            PLAN.remove();
        }
        // Each obstruction is stored as a long key built from X and Z with Y fixed at 0, so every
        // block in one column shares a key.
        Set<Long> obstructed = new HashSet<>();
        for (Step step : blocks.values()) {
            // A position obstructs its column if it is not loaded, lies near a plot-reserving
            // site, or holds a block that is neither clearable nor natural ground and not already
            // the target.
            class_2680 current = world.method_8320(step.pos());
            if (!world.method_22340(step.pos()) || isReserved(world, step.pos())
                    || (!clearable(current) && !naturalGround(current) && current != step.state())) {
                obstructed.add(class_2338.method_10064(step.pos().method_10263(), 0, step.pos().method_10260()));
            }
        }
        // Fixtures depend on the blocks below them. Keep the whole column together.
        blocks.entrySet().removeIf(entry -> obstructed.contains(class_2338.method_10064(
                entry.getKey().method_10263(), 0, entry.getKey().method_10260()))
                || entry.getValue().state().method_26215()
                && !clearable(world.method_8320(entry.getKey()))
                || world.method_8320(entry.getKey()) == entry.getValue().state());
        // When every column was dropped or already matched, no site is stored, but the cooldown
        // stays armed.
        if (blocks.isEmpty()) {
            return;
        }
        // The bounds tightly wrap the remaining positions, so orElseThrow cannot fire on the
        // non-empty map. The center is also used as the origin, and reservePlot is false.
        // isReserved therefore ignores these bounds, while checkPlot still avoids the site's
        // unfinished non-air steps.
        class_3341 bounds = class_3341.method_35411(blocks.keySet()).orElseThrow();
        store(world, key, center, center, bounds, blocks, false);
    }

    /**
     * Places a single block at once, outside the site queue. The target must be loaded, clearable
     * and unreserved. The actual write is passed to VillageConstructionMaterials.place as a
     * callback, together with the storage nodes found for the village, and that call's result is
     * returned.
     */
    public static boolean placeSupplyBlock(class_3218 world, class_2338 villageCenter, class_2338 pos, class_2680 block) {
        if (!world.method_22340(pos) || !clearable(world.method_8320(pos)) || isReserved(world, pos)) {
            return false;
        }
        var storages = FortifiedVillageLogisticsSystem.findStorageNodes(world, villageCenter, pos);
        return VillageConstructionMaterials.place(world, storages, block, () -> world.method_8652(pos, block, 3));
    }

    /**
     * Only unfinished plot-reserving sites within 48 blocks of the center count toward
     * MAX_PENDING_PER_VILLAGE.
     */
    private static boolean canQueue(class_3218 world, class_2338 center) {
        return State.get(world).sites.stream()
                .filter(site -> site.reservePlot() && !site.complete()
                        && horizontalDistance(site.center(), center) <= 48L * 48L)
                .count() < MAX_PENDING_PER_VILLAGE;
    }

    /**
     * Delegates to Terrain0312.store and returns its result cast to an optional position.
     */
    private static Optional<class_2338> store(class_3218 world, String key, class_2338 center, class_2338 origin, class_3341 bounds, Map<class_2338, Step> blocks, boolean reservePlot) { return (Optional<class_2338>) Terrain0312.store(world, key, center, origin, bounds, blocks, reservePlot); }

    /**
     * The first filter drops air steps where the world is already air. The second drops steps
     * below the origin's Y whose current block is natural ground. Clearing steps sort before
     * placing steps, then lower Y comes first, then Z, then X. At the same height, bed steps whose
     * part is class_2742.field_12560, the part hasPaidPartner checks for a partner, come after the
     * rest, so the partner is placed first.
     */
    private static Optional<class_2338> store0311(
            class_3218 world,
            String key,
            class_2338 center,
            class_2338 origin,
            class_3341 bounds,
            Map<class_2338, Step> blocks,
            boolean reservePlot
    ) {
        List<Step> steps = blocks.values().stream()
                .filter(step -> !step.state().method_26215() || !world.method_8320(step.pos()).method_26215())
                .filter(step -> step.pos().method_10264() >= origin.method_10264()
                        || !naturalGround(world.method_8320(step.pos())))
                .sorted(Comparator
                        .comparingInt((Step step) -> step.state().method_26215() ? 0 : 1)
                        .thenComparingInt(step -> step.pos().method_10264())
                        .thenComparingInt(step ->
                                step.state().method_26204() instanceof class_2244
                                        && step.state().method_11654(class_2244.field_9967)
                                        == class_2742.field_12560 ? 1 : 0)
                        .thenComparingInt(step -> step.pos().method_10260())
                        .thenComparingInt(step -> step.pos().method_10263()))
                .toList();
        // If filtering left nothing to do, no site is added even though a plot was found.
        if (steps.isEmpty()) {
            return Optional.empty();
        }
        State state = State.get(world);
        // A new site starts at cursor 0 and not complete.
        state.sites.add(new Site(key, center.method_10062(), origin.method_10062(), bounds, steps, 0, false, reservePlot));
        state.method_80();
        return Optional.of(origin);
    }

    /**
     * Reads a template tag. The palette comes from "palette" or, if that list is empty, from the
     * first entry of "palettes". Each block entry selects a palette state by its "state" index
     * (default 0), carries an "nbt" tag and a "pos" list, and becomes one Step at its transformed
     * position.
     */
    static List<Step> templateSteps(
            class_3218 world,
            class_2487 data,
            class_2338 origin,
            class_2415 mirror,
            class_2470 rotation
    ) throws Exception {
        class_2499 palette = data.method_68569("palette");
        if (palette.isEmpty()) {
            palette = data.method_68569("palettes").method_68588(0);
        }
        List<class_2680> states = new ArrayList<>();
        for (int i = 0; i < palette.size(); i++) {
            states.add(class_2512.method_10681(world.method_30349().method_30530(class_7924.field_41254), palette.method_68582(i)));
        }
        List<Step> steps = new ArrayList<>();
        class_2499 entries = data.method_68569("blocks");
        for (int i = 0; i < entries.size(); i++) {
            class_2487 entry = entries.method_68582(i);
            class_2680 block = states.get(entry.method_68083("state", 0));
            class_2487 nbt = entry.method_68568("nbt").method_10553();
            // Entries of these two block kinds produce no Step at all.
            if (block.method_27852(class_2246.field_10465) || block.method_27852(class_2246.field_10369)) {
                continue;
            }
            // These blocks are replaced by the state parsed from their "final_state" string, which
            // defaults to "minecraft:air", and their tag is emptied.
            if (block.method_27852(class_2246.field_16540)) {
                block = class_2259.method_41957(
                        world.method_30349().method_30530(class_7924.field_41254),
                        nbt.method_68564("final_state", "minecraft:air"),
                        false
                ).comp_622();
                nbt = new class_2487();
            }
            // These three keys are removed from every entry's tag before it is stored, so placed
            // block entities do not receive them.
            nbt.method_10551("Items");
            nbt.method_10551("LootTable");
            nbt.method_10551("LootTableSeed");
            class_2499 position = entry.method_68569("pos");
            class_2338 local = new class_2338(
                    position.method_68576(0, 0), position.method_68576(1, 0), position.method_68576(2, 0)
            );
            // The local position is mirrored and rotated about the zero pivot, then offset by the
            // generation origin. The state is mirrored and then rotated the same way.
            class_2338 placed = class_3499.method_15168(local, mirror, rotation, class_2338.field_10980).method_10081(origin);
            steps.add(new Step(placed, block.method_26185(mirror).method_26186(rotation), nbt));
        }
        return steps;
    }

    /**
     * For each footprint column, the heightmap value minus one is the top block. Columns are
     * filled with one block kind from just above it up to groundY, inclusive. For example, top
     * block 62 and groundY 64 fill y 63 and 64, while a column whose top is already at or above
     * groundY gets nothing.
     */
    private static void addFoundations(
            class_3218 world,
            Map<class_2338, Step> blocks,
            class_2338 placementOrigin,
            int width,
            int depth,
            int groundY
    ) {
        for (int x = 0; x < width; x++) {
            for (int z = 0; z < depth; z++) {
                int surface = world.method_8624(
                        class_2902.class_2903.field_13203,
                        placementOrigin.method_10263() + x,
                        placementOrigin.method_10260() + z
                ) - 1;
                for (int y = surface + 1; y <= groundY; y++) {
                    class_2338 pos = new class_2338(
                            placementOrigin.method_10263() + x, y, placementOrigin.method_10260() + z
                    );
                    blocks.put(pos, new Step(pos, class_2246.field_10445.method_9564(), new class_2487()));
                }
            }
        }
    }

    /**
     * Searches square rings around the preferred point in steps of 4 out to radius 40. Radius 0
     * tries only the point itself; radius 4 tries eight candidates on the ring's edge, and so on.
     * The first plot accepted by checkPlot wins, so at most 441 candidates are tested.
     */
    private static Optional<class_2338> findPlot(
            class_3218 world,
            class_2338 village,
            class_2338 preferred,
            int width,
            int depth,
            int height
    ) {
        // Rejects footprints wider or deeper than 48, non-positive widths or depths, and heights
        // above 64.
        if (width <= 0 || depth <= 0 || width > 48 || depth > 48 || height > 64) {
            return Optional.empty();
        }
        for (int radius = 0; radius <= 40; radius += 4) {
            for (int dx = -radius; dx <= radius; dx += 4) {
                for (int dz = -radius; dz <= radius; dz += 4) {
                    // Points strictly inside the ring were already tried at a smaller radius.
                    if (radius != 0 && Math.abs(dx) != radius && Math.abs(dz) != radius) {
                        continue;
                    }
                    Optional<class_2338> plot = checkPlot(world, village, preferred.method_10069(dx, 0, dz),
                            width, depth, height);
                    if (plot.isPresent()) {
                        return plot;
                    }
                }
            }
        }
        return Optional.empty();
    }

    /**
     * Delegates to Terrain0312.plot and returns its result cast to an optional position.
     */
    private static Optional<class_2338> checkPlot(class_3218 world, class_2338 village, class_2338 candidate, int width, int depth, int height) { return (Optional<class_2338>) Terrain0312.plot(world, village, candidate, width, depth, height); }

    /**
     * Checks a candidate footprint widened by two blocks on each side, over the full world height.
     * The plot is rejected if it overlaps any plot-reserving site's bounds, touches an unfinished
     * non-air infrastructure step, crosses an unloaded chunk, or has unsuitable ground or
     * headroom. On success it returns the candidate's X and Z at the highest surface Y found.
     */
    private static Optional<class_2338> checkPlot0311(
            class_3218 world,
            class_2338 village,
            class_2338 candidate,
            int width,
            int depth,
            int height
    ) {
        int minX = candidate.method_10263() - width / 2;
        int minZ = candidate.method_10260() - depth / 2;
        // For width 9 at candidate x 100, minX is 96 and the box spans x 94..106: the width plus a
        // two-block margin on both sides.
        class_3341 horizontal = new class_3341(
                minX - 2, world.method_31607(), minZ - 2, minX + width + 1, world.method_31600() - 1, minZ + depth + 1
        );
        // && binds tighter than ||, so this reads as reserving sites overlapping in X and Z, or
        // unfinished non-reserving sites with a non-air step inside the area.
        if (State.get(world).sites.stream().anyMatch(
                site -> site.reservePlot() && overlapsXZ(horizontal, site.bounds()) || !site.reservePlot() && !site.complete()
                        && site.steps().stream().anyMatch(step -> !step.state().method_26215()
                        && containsXZ(horizontal, step.pos(), 0))
        )) {
            return Optional.empty();
        }
        int minY = Integer.MAX_VALUE;
        int maxY = Integer.MIN_VALUE;
        for (int x = horizontal.method_35415(); x <= horizontal.method_35418(); x++) {
            for (int z = horizontal.method_35417(); z <= horizontal.method_35420(); z++) {
                // Shifting X and Z by 4 gives the 16-block chunk coordinates; any unloaded chunk
                // rejects the candidate before its blocks are read.
                if (!world.method_8393(x >> 4, z >> 4)) {
                    return Optional.empty();
                }
                int y = world.method_8624(class_2902.class_2903.field_13203, x, z) - 1;
                class_2338 surface = new class_2338(x, y, z);
                // Both the top block and the one beneath it must be natural ground, and the
                // surface may differ from the village center's Y by at most 6.
                if (!naturalGround(world.method_8320(surface)) || !naturalGround(world.method_8320(surface.method_10074()))
                        || Math.abs(y - village.method_10264()) > 6) {
                    return Optional.empty();
                }
                minY = Math.min(minY, y);
                maxY = Math.max(maxY, y);
                // The surface spread is checked as columns are scanned, so heights 64 and 67 (a
                // spread of 3) reject the plot as soon as the second is seen.
                if (maxY - minY > 2) {
                    return Optional.empty();
                }
                // Requires height + 3 clearable blocks above the surface; a height of 6 checks 9
                // blocks per column.
                for (int above = 1; above <= height + 3; above++) {
                    class_2680 block = world.method_8320(surface.method_10086(above));
                    if (!clearable(block)) {
                        return Optional.empty();
                    }
                }
            }
        }
        // The headroom above the highest surface must also end below the world's top limit.
        return (maxY + height + 3 < world.method_31600())
                ? Optional.of(new class_2338(candidate.method_10263(), maxY, candidate.method_10260()))
                : Optional.empty();
    }

    /**
     * Requires method_26227().method_15769() to hold, then accepts three block tags or eight
     * specific blocks.
     */
    public static boolean naturalGround(class_2680 block) {
        return block.method_26227().method_15769() &&
                (block.method_26164(class_3481.field_29822)
                        || block.method_26164(class_3481.field_15466)
                        || block.method_26164(class_3481.field_36265)
                        || block.method_27852(class_2246.field_10340)
                        || block.method_27852(class_2246.field_28888)
                        || block.method_27852(class_2246.field_10474)
                        || block.method_27852(class_2246.field_10508)
                        || block.method_27852(class_2246.field_10115)
                        || block.method_27852(class_2246.field_10255)
                        || block.method_27852(class_2246.field_10460)
                        || block.method_27852(class_2246.field_10491));
    }

    /**
     * Shares the first condition with naturalGround, then accepts air, blocks passing
     * method_45474, or one block tag.
     */
    private static boolean clearable(class_2680 block) {
        return block.method_26227().method_15769()
                && (block.method_26215() || block.method_45474()
                || block.method_26164(class_3481.field_15503));
    }

    /**
     * Inclusive on both axes and ignores Y, so boxes that merely share the edge x = 10 count as
     * overlapping.
     */
    static boolean overlapsXZ(class_3341 a, class_3341 b) {
        return a.method_35415() <= b.method_35418() && a.method_35418() >= b.method_35415()
                && a.method_35417() <= b.method_35420() && a.method_35420() >= b.method_35417();
    }

    /**
     * The margin widens the box equally on all four sides in X and Z.
     */
    private static boolean containsXZ(class_3341 bounds, class_2338 pos, int margin) {
        return pos.method_10263() >= bounds.method_35415() - margin
                && pos.method_10263() <= bounds.method_35418() + margin
                && pos.method_10260() >= bounds.method_35417() - margin
                && pos.method_10260() <= bounds.method_35420() + margin;
    }

    /**
     * Returns the squared horizontal distance in long arithmetic, so large coordinates do not
     * overflow int. For example, points 3 and 4 apart give 25, which callers compare against a
     * squared radius.
     */
    private static long horizontalDistance(class_2338 a, class_2338 b) {
        long dx = (long) a.method_10263() - b.method_10263();
        long dz = (long) a.method_10260() - b.method_10260();
        return dx * dx + dz * dz;
    }

    /**
     * Returns an empty immutable set before this world's first work round; afterwards it returns
     * the live set from the latest round.
     */
    static Set<UUID> roundWorkers(class_3218 world) {
        return ROUND_WORKERS.getOrDefault(world, Set.of());
    }

    private static void tick(class_3218 world) {
        // Scaffold movement runs before the interval check, so climbing is updated every tick.
        tickScaffoldAccess(world);
        if (world.method_8510() % WORK_INTERVAL != 0) {
            return;
        }
        State state = State.get(world);
        // A fresh set is registered before sites are walked. A villager can serve only one site
        // per round, and sites earlier in the list recruit first.
        Set<UUID> working = new HashSet<>();
        ROUND_WORKERS.put(world, working);
        for (int index = 0; index < state.sites.size(); index++) {
            Site site = state.sites.get(index);
            // Finished sites and sites whose origin is not loaded are skipped this round.
            if (site.complete() || !world.method_22340(site.origin())) {
                continue;
            }
            // Recruit workers near the village center or around the site itself.
            class_238 workArea = new class_238(site.center())
                    .method_1009(64.0, 24.0, 64.0)
                    .method_991(new class_238(
                            site.bounds().method_35415(), site.bounds().method_35416(), site.bounds().method_35417(),
                            site.bounds().method_35418() + 1, site.bounds().method_35419() + 1,
                            site.bounds().method_35420() + 1
                    ).method_1014(24.0));
            // Keeps villagers that pass two entity checks, are not already working this round,
            // match the site's faction, and hold the builder profession key or
            // class_3852.field_17061.
            List<class_1646> workers = world.method_8390(
                    class_1646.class,
                    workArea,
                    villager -> villager.method_5805()
                            && !villager.method_6109()
                            && !working.contains(villager.method_5667())
                            && VillageFaction.matches(world, site.center(), villager)
                            && (villager.method_7231().comp_3521()
                            .method_40225(ModProfessions.BUILDER_PROFESSION_KEY)
                            || villager.method_7231().comp_3521().method_40225(class_3852.field_17061))
            );
            if (workers.isEmpty()) {
                continue;
            }
            // Storage nodes are looked up once per site per round and shared by every worker's
            // checks and placements.
            var storages = FortifiedVillageLogisticsSystem.findStorageNodes(world, site.center(), site.origin());
            // A local cursor advances across all workers and is written back only if it changed.
            int cursor = site.cursor();
            for (class_1646 worker : workers) {
                if (cursor >= site.steps().size()) {
                    break;
                }
                Step next = site.steps().get(cursor);
                class_2338 workPos = next.pos();
                // An unloaded step or one that cannot be worked ends the site's round for every
                // remaining worker. Cleanup steps skip the material check.
                if (!world.method_22340(workPos)) {
                    break;
                }
                if (!VillageScaffoldingSystem.isCleanup(next)
                        && !canWorkStep(world, storages, next)) {
                    break;
                }
                // Plot sites send workers to a point one above the origin, shifted toward negative
                // Z by half of bounds.method_14663() plus one. A value of 9 gives an offset of -5.
                // Infrastructure picks a stand beside the step instead.
                class_2338 stand = site.reservePlot()
                        ? site.origin().method_10069(0, 1, -(site.bounds().method_14663() / 2 + 1))
                        : infrastructureStand(world, workPos);
                class_2338 access = VillageScaffoldingSystem.accessStand(world, site, next);
                // When the step needs scaffolding access and none exists, the scaffolding is
                // repaired, the state is saved, and the site waits until the next round.
                if (access == null && VillageScaffoldingSystem.needsAccess(site, next)) {
                    VillageScaffoldingSystem.repair(world, storages, site);
                    state.method_80();
                    break;
                }
                // A worker is marked busy only once it is given a destination, even if it is still
                // too far away to place anything.
                working.add(worker.method_5667());
                if (access != null) {
                    // The goal expires 40 ticks after now; with rounds every 20 ticks, it is
                    // renewed while the worker keeps this assignment.
                    ACCESS_GOALS.put(worker.method_5667(), new AccessGoal(world.method_27983().method_29177(), access,
                            world.method_8510() + 40L));
                    rememberWorkDestination(worker, new class_2338(access.method_10263(),
                            site.origin().method_10264() + 1, access.method_10260()));
                    worker.method_5942().method_6337(access.method_10263() + 0.5,
                            site.origin().method_10264() + 1, access.method_10260() + 0.5, 0.9);
                    // Placement needs the worker within squared distance 2 of the access column
                    // (one block, diagonals included) and within 1.5 blocks vertically. Otherwise
                    // the next worker tries the same step.
                    if (horizontalDistance(worker.method_24515(), access) > 2L
                            || Math.abs(worker.method_23318() - access.method_10264()) > 1.5) {
                        continue;
                    }
                } else {
                    ACCESS_GOALS.remove(worker.method_5667());
                    rememberWorkDestination(worker, stand);
                    worker.method_5942().method_6337(
                            stand.method_10263() + 0.5, stand.method_10264(), stand.method_10260() + 0.5, 0.9
                    );
                    // Without scaffolding, any worker within 16 blocks of the stand may place.
                    if (horizontalDistance(worker.method_24515(), stand) > 16L * 16L) {
                        continue;
                    }
                }
                worker.method_5988().method_20248(workPos.method_10263() + 0.5,
                        workPos.method_10264() + 0.5, workPos.method_10260() + 0.5);
                // The loop update runs only after a successful iteration, so a failed or unloaded
                // step leaves the cursor on it. Starting at 10, two successes reach 12, while a
                // first failure stays at 10.
                for (int placed = 0; placed < BLOCKS_PER_WORKER && cursor < site.steps().size(); cursor++, placed++) {
                    Step step = site.steps().get(cursor);
                    if (!world.method_22340(step.pos()) || !placeSiteStep(world, storages, site, step)) {
                        break;
                    }
                }
            }
            // On completion the stored site drops its steps, resets its cursor and is marked
            // complete. The local site still holds the steps, so each loaded position is
            // re-evaluated with class_2248.method_9510 and rewritten only where the result
            // differs. Particles are then spawned above the origin.
            if (cursor != site.cursor()) {
                boolean completed = cursor >= site.steps().size();
                state.sites.set(index, new Site(site.key(), site.center(), site.origin(), site.bounds(),
                        completed ? List.of() : site.steps(), completed ? 0 : cursor, completed,
                        site.reservePlot()));
                state.method_80();
                if (completed) {
                    for (Step step : site.steps()) {
                        if (!world.method_22340(step.pos())) {
                            continue;
                        }
                        class_2680 current = world.method_8320(step.pos());
                        class_2680 connected = class_2248.method_9510(current, world, step.pos());
                        if (connected != current) {
                            world.method_8652(step.pos(), connected, 18);
                        }
                    }
                    world.method_65096(class_2398.field_11211,
                            site.origin().method_10263() + 0.5, site.origin().method_10264() + 2,
                            site.origin().method_10260() + 0.5, 12, 1.0, 1.0, 1.0, 0.0);
                }
            }
        }
    }

    /**
     * Stores the destination in the villager's brain memory with speed 0.9 and distance 1, when
     * the villager has a brain.
     */
    private static void rememberWorkDestination(class_1646 worker, class_2338 destination) {
        class_4095<class_1646> brain = worker.method_18868();
        if (brain != null) {
            brain.method_18878(class_4140.field_18445,
                    new class_4142(destination, 0.9F, 1));
        }
    }

    /**
     * Tries each horizontal direction two blocks away at the heightmap Y. It accepts the first
     * spot where that block and the one above are clearable and the block below passes
     * method_26216; otherwise it returns the position above the work step.
     */
    private static class_2338 infrastructureStand(class_3218 world, class_2338 workPos) {
        for (class_2350 direction : class_2350.class_2353.field_11062) {
            class_2338 beside = workPos.method_10079(direction, 2);
            if (!world.method_22340(beside)) {
                continue;
            }
            int y = world.method_8624(class_2902.class_2903.field_13203,
                    beside.method_10263(), beside.method_10260());
            class_2338 stand = new class_2338(beside.method_10263(), y, beside.method_10260());
            if (clearable(world.method_8320(stand))
                    && clearable(world.method_8320(stand.method_10084()))
                    && world.method_8320(stand.method_10074()).method_26216()) {
                return stand;
            }
        }
        return workPos.method_10084();
    }

    /**
     * A scaffolding target for one villager, tagged with its dimension id and the game tick after
     * which it is dropped.
     */
    private record AccessGoal(
            class_2960 dimension,
            class_2338 target,
            long expires
    ) {
    }

    /**
     * Moves workers that have reached their scaffolding tower up or down it at a
     * limited speed, dropping goals that expired or whose scaffolding is gone.
     */
    private static void tickScaffoldAccess(class_3218 world) {
        Iterator<Map.Entry<UUID, AccessGoal>> iterator = ACCESS_GOALS.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, AccessGoal> entry = iterator.next();
            AccessGoal goal = entry.getValue();
            // Goals from other dimensions are left for their own world's tick.
            if (!goal.dimension().equals(world.method_27983().method_29177())) {
                continue;
            }
            class_1297 entity = world.method_66347(entry.getKey());
            // Expired goals, and goals whose entity is missing, not a villager or fails
            // method_5805, are removed.
            if (goal.expires() < world.method_8510()
                    || !(entity instanceof class_1646 worker) || !worker.method_5805()) {
                iterator.remove();
                continue;
            }
            class_2338 target = goal.target();
            // The goal is also dropped once its target is unloaded or no longer holds
            // class_2246.field_16492.
            if (!world.method_22340(target)
                    || !world.method_8320(target).method_27852(class_2246.field_16492)) {
                iterator.remove();
                continue;
            }
            double dx = target.method_10263() + 0.5 - worker.method_23317();
            double dz = target.method_10260() + 0.5 - worker.method_23321();
            // Only acts within a squared horizontal distance of 1.5, about 1.22 blocks, of the
            // column's center.
            if (dx * dx + dz * dz > 1.5) {
                continue;
            }
            // The worker must be inside or standing on the scaffolding column at its current height.
            class_2338 atHeight = new class_2338(target.method_10263(),
                    worker.method_24515().method_10264(), target.method_10260());
            if (!world.method_8320(atHeight).method_27852(class_2246.field_16492)
                    && !world.method_8320(atHeight.method_10074()).method_27852(class_2246.field_16492)) {
                continue;
            }
            // Navigation is stopped and the velocity is set directly. Horizontal speed is 0.3
            // times the offset, capped at ±0.12. Vertical speed is zero within 0.1 of the target,
            // otherwise capped between -0.18 and 0.25: a gap of 2 climbs at 0.25 and a gap of -1
            // descends at -0.18.
            worker.method_5942().method_6340();
            double dy = target.method_10264() - worker.method_23318();
            worker.method_18800(
                    Math.max(-0.12, Math.min(0.12, dx * 0.3)),
                    Math.abs(dy) < 0.1 ? 0.0 : Math.max(-0.18, Math.min(0.25, dy * 0.3)),
                    Math.max(-0.12, Math.min(0.12, dz * 0.3))
            );
            worker.method_38785();
        }
    }

    /**
     * Delegates to Terrain0312.placeSite.
     */
    private static boolean placeSiteStep(class_3218 world, List<FortifiedVillageLogisticsSystem.StorageNode> storages, Site site, Step step) { return Terrain0312.placeSite(world, storages, site, step); }

    private static boolean placeSiteStep0311(
            class_3218 world,
            List<FortifiedVillageLogisticsSystem.StorageNode> storages,
            Site site,
            Step step
    ) {
        // Cleanup steps go to the scaffolding system instead of being placed.
        if (VillageScaffoldingSystem.isCleanup(step)) {
            return VillageScaffoldingSystem.cleanup(world, storages, site, step);
        }
        // Checking before placing ensures markPlaced only sees temporary blocks that this call
        // actually put into the world.
        boolean existing = world.method_8320(step.pos()) == step.state();
        boolean placed = placeStep(world, storages, step);
        if (placed && !existing && VillageScaffoldingSystem.isTemporary(step)) {
            VillageScaffoldingSystem.markPlaced(step);
        }
        return placed;
    }

    /**
     * Delegates to Contracts0315.canWork.
     */
    private static boolean canWorkStep(class_3218 world, List<FortifiedVillageLogisticsSystem.StorageNode> storages, Step step) { return Contracts0315.canWork(world, storages, step); }

    /**
     * Delegates to Terrain0312.canWork.
     */
    private static boolean canWorkStep0315(class_3218 world, List<FortifiedVillageLogisticsSystem.StorageNode> storages, Step step) { return Terrain0312.canWork(world, storages, step); }

    /**
     * Follows the same decision ladder as placeStep0315 without writing anything. An already
     * matching block passes and a blocking block fails. An air target needs a clearable block, so
     * natural ground that is not clearable cannot be dug. A block shaped from dirt is free;
     * anything else needs a placed partner and available materials.
     */
    private static boolean canWorkStep0311(
            class_3218 world,
            List<FortifiedVillageLogisticsSystem.StorageNode> storages,
            Step step
    ) {
        class_2680 current = world.method_8320(step.pos());
        if (current == step.state()) {
            return true;
        }
        if (!clearable(current) && !naturalGround(current)) {
            return false;
        }
        if (step.state().method_26215()) {
            return clearable(current);
        }
        if (shapesExistingDirt(current, step.state())) {
            return true;
        }
        return hasPaidPartner(world, step)
                && VillageConstructionMaterials.canConsume(world, storages, step.state());
    }

    /**
     * Whether the target block can be shaped from the existing dirt-like block
     * without consuming materials.
     */
    private static boolean shapesExistingDirt(class_2680 current, class_2680 target) {
        // The target must be class_2246.field_10194 and the current block one of six listed kinds;
        // such steps consume no materials.
        return target.method_27852(class_2246.field_10194)
                && (current.method_27852(class_2246.field_10566)
                || current.method_27852(class_2246.field_10219)
                || current.method_27852(class_2246.field_10253)
                || current.method_27852(class_2246.field_10520)
                || current.method_27852(class_2246.field_10402)
                || current.method_27852(class_2246.field_28685));
    }

    /**
     * Delegates to Contracts0315.place.
     */
    private static boolean placeStep(class_3218 world, List<FortifiedVillageLogisticsSystem.StorageNode> storages, Step step) { return Contracts0315.place(world, storages, step); }

    /**
     * Writes directly for air targets and dirt shaping. Every other block goes through
     * VillageConstructionMaterials.place, and only once hasPaidPartner succeeds.
     */
    private static boolean placeStep0315(
            class_3218 world,
            List<FortifiedVillageLogisticsSystem.StorageNode> storages,
            Step step
    ) {
        class_2680 current = world.method_8320(step.pos());
        if (current == step.state()) {
            return true;
        }
        if (!clearable(current) && !naturalGround(current)) {
            return false;
        }
        if (step.state().method_26215()) {
            return clearable(current) && world.method_8652(step.pos(), step.state(), 18);
        }
        if (shapesExistingDirt(current, step.state())) {
            return world.method_8652(step.pos(), step.state(), 18);
        }
        if (!hasPaidPartner(world, step)) {
            return false;
        }
        try {
            // Inside the callback, the block is written, the step's tag is loaded into a block
            // entity if one exists and the tag is non-empty, and particles are spawned. If that
            // work throws, the previous block is restored and the failure rethrown. A
            // RuntimeException is then logged and returns false, so the cursor stays on this step.
            return VillageConstructionMaterials.place(world, storages, step.state(), () -> {
                if (!world.method_8652(step.pos(), step.state(), 18)) {
                    return false;
                }
                try {
                    class_2586 entity = world.method_8321(step.pos());
                    if (entity != null && !step.nbt().method_33133()) {
                        entity.method_58690(class_11352.method_71417(class_8942.field_60348,
                                world.method_30349(), step.nbt()));
                        entity.method_5431();
                    }
                    world.method_65096(class_2398.field_17741,
                            step.pos().method_10263() + 0.5, step.pos().method_10264() + 0.5,
                            step.pos().method_10260() + 0.5, 2, 0.1, 0.1, 0.1, 0.0);
                    return true;
                } catch (RuntimeException | Error failure) {
                    world.method_8652(step.pos(), current, 18);
                    throw failure;
                }
            });
        } catch (RuntimeException failure) {
            InVillagersPatch.LOGGER.warn("Village construction paused at {}", step.pos(), failure);
            return false;
        }
    }

    /**
     * A door step whose half is class_2756.field_12609 needs the block below to be the same door
     * with half field_12607 and the same class_2323.field_10938 value. A bed step with part
     * field_12560 needs the block opposite its facing to be the same bed with part field_12557 and
     * the same facing. All other steps pass.
     */
    private static boolean hasPaidPartner(class_3218 world, Step step) {
        if (step.state().method_26204() instanceof class_2323
                && step.state().method_11654(class_2323.field_10946) == class_2756.field_12609) {
            class_2680 lower = world.method_8320(step.pos().method_10074());
            return lower.method_27852(step.state().method_26204())
                    && lower.method_11654(class_2323.field_10946) == class_2756.field_12607
                    && lower.method_11654(class_2323.field_10938)
                    == step.state().method_11654(class_2323.field_10938);
        }
        if (step.state().method_26204() instanceof class_2244
                && step.state().method_11654(class_2244.field_9967) == class_2742.field_12560) {
            class_2680 foot = world.method_8320(step.pos()
                    .method_10093(step.state().method_11654(class_2244.field_11177).method_10153()));
            return foot.method_27852(step.state().method_26204())
                    && foot.method_11654(class_2244.field_9967) == class_2742.field_12557
                    && foot.method_11654(class_2244.field_11177)
                    == step.state().method_11654(class_2244.field_11177);
        }
        return true;
    }

    /**
     * Serialized as "pos", "block" and an optional "nbt" that defaults to an empty tag.
     */
    record Step(class_2338 pos, class_2680 state, class_2487 nbt) {
        static final Codec<Step> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                class_2338.field_25064.fieldOf("pos").forGetter(Step::pos),
                class_2680.field_24734.fieldOf("block").forGetter(Step::state),
                class_2487.field_25128.optionalFieldOf("nbt", new class_2487()).forGetter(Step::nbt)
        ).apply(instance, Step::new));
    }

    /**
     * When absent, cursor loads as 0, complete as false and reserve_plot as true.
     */
    record Site(
            String key,
            class_2338 center,
            class_2338 origin,
            class_3341 bounds,
            List<Step> steps,
            int cursor,
            boolean complete,
            boolean reservePlot
    ) {
        static final Codec<Site> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.STRING.fieldOf("key").forGetter(Site::key),
                class_2338.field_25064.fieldOf("center").forGetter(Site::center),
                class_2338.field_25064.fieldOf("origin").forGetter(Site::origin),
                class_3341.field_29325.fieldOf("bounds").forGetter(Site::bounds),
                Step.CODEC.listOf().fieldOf("steps").forGetter(Site::steps),
                Codec.INT.optionalFieldOf("cursor", 0).forGetter(Site::cursor),
                Codec.BOOL.optionalFieldOf("complete", false).forGetter(Site::complete),
                Codec.BOOL.optionalFieldOf("reserve_plot", true).forGetter(Site::reservePlot)
        ).apply(instance, Site::new));
    }

    /**
     * Saved per world through TYPE. Only the site list is encoded, so planning cooldowns in
     * nextPlanAt start empty after each load.
     */
    static final class State extends class_18 {
        static final Codec<State> CODEC = Site.CODEC.listOf().fieldOf("sites").codec()
                .xmap(State::new, state -> state.sites);
        private static final class_10741<State> TYPE = new class_10741<>(
                "invillagers_construction_sites",
                () -> new State(List.of()), State.CODEC, null
        );
        final List<Site> sites;
        private final Map<String, Long> nextPlanAt = new HashMap<>();

        State(List<Site> sites) {
            // Copied into an ArrayList because sites is changed in place, and the default factory
            // supplies the immutable List.of().
            this.sites = new ArrayList<>(sites);
        }

        /**
         * The first call for a key passes because the default is 0. Each pass re-arms a 1200-tick
         * wait, so a plan at tick 5000 blocks the same key until 6200.
         */
        boolean tryPlan(String key, long now) {
            if (now < nextPlanAt.getOrDefault(key, 0L)) {
                return false;
            }
            nextPlanAt.put(key, now + 1_200L);
            return true;
        }

        /**
         * Fetches this world's State from method_17983() through TYPE, whose factory creates an
         * empty site list.
         */
        static State get(class_3218 world) {
            return world.method_17983().method_17924(TYPE);
        }
    }
}
