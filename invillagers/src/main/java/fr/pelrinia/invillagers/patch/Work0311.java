/*
 * Reflective helpers for village building plots and field workers, which find classes and members
 * through names read from a properties resource. Names resolve through name and type, calls go
 * through call and mod (the latter targets classes in this package by simple name), and make
 * builds objects by picking a constructor by argument count. Plot checks funnel into available,
 * which rejects bounds on player columns, protection, other owners' reserved sites, unloaded
 * chunks or structure pieces. Worker ticking runs every 20th tick: routines picks a target per
 * worker, then animate records cracking progress in CRACKS, which holdWork reads from a world-tick
 * callback that register installs once. Shared static state is PROPERTIES, the lazily built
 * groundBlocks set, the registered flag and CRACKS.
 */
package fr.pelrinia.invillagers.patch;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Predicate;

public final class Work0311 {
	/**
	 * Prepended by mod and by the ROUTINES lookups; the trailing dot lets a simple name such as
	 * "VillageConstructionSystem$State" join into a full class name.
	 */
	static final String PACKAGE_PREFIX = "fr.pelrinia.invillagers.patch.";

	/**
	 * Filled once by the static initializer; every name lookup reads from it, so a missing
	 * resource aborts class initialization instead of failing at first use.
	 */
	static final Properties PROPERTIES = new Properties();
	/**
	 * Null until groundCompat first runs and builds it.
	 */
	static Set<Object> groundBlocks;
	/**
	 * Set only after register succeeds, so a failed registration is attempted again on the next
	 * call.
	 */
	static boolean registered;
	/**
	 * One cracking record per worker, weakly keyed by the worker object; holdWork and animate loop
	 * over a copy of the key set because clear removes entries during those loops.
	 */
	static final Map<Object, Crack> CRACKS = new WeakHashMap<>();

	static {
		// requireNonNull turns a missing resource, which yields a null stream, into an exception
		// that is wrapped in ExceptionInInitializerError.
		try (InputStream input = Work0311.class.getResourceAsStream("/invillagers-work0311.properties")) {
			PROPERTIES.load(Objects.requireNonNull(input));
		} catch (final Exception e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	/**
	 * The at field holds the world time of the last refresh, which animate compares with the
	 * current time to expire stale records.
	 */
	record Crack(Object world, Object pos, long at) {
	}

	public static String name(final String key) {
		// A missing key fails with a NullPointerException whose message is the key itself.
		return Objects.requireNonNull(PROPERTIES.getProperty(key), key);
	}

	public static Class<?> type(final String key) {
		try {
			// A missing key and a class that fails to load both surface as IllegalStateException
			// carrying the key.
			return Class.forName(name(key));
		} catch (final Exception e) {
			throw new IllegalStateException(key, e);
		}
	}

	public static Object call(final Object target, final String method, final Object... arguments) {
		// Every reflective call in this class ends here; mod passes a Class object as the target
		// for static methods.
		return Faction037.call(target, method, arguments);
	}

	static Object mod(final String type, final String method, final Object... arguments) {
		try {
			// For example, type "ProfessionFieldWorkSystem" resolves to
			// fr.pelrinia.invillagers.patch.ProfessionFieldWorkSystem; any failure is rethrown
			// with the message type.method.
			return Work0311.call(Class.forName(Work0311.PACKAGE_PREFIX + type), method, arguments);
		} catch (final Exception e) {
			throw new IllegalStateException(type + "." + method, e);
		}
	}

	public static Object make(final Class<?> type, final Object... arguments) {
		// Constructors are tried in declared order; an IllegalArgumentException, such as argument
		// types that do not fit that overload, moves on to the next one with the same count, while
		// other failures abort at once.
		for (final Constructor<?> constructor : type.getDeclaredConstructors()) {
			if (constructor.getParameterCount() == arguments.length) {
				try {
					// Allows non-public constructors to be used.
					constructor.setAccessible(true);
					return constructor.newInstance(arguments);
				} catch (final IllegalArgumentException ignored) {
				} catch (final Exception e) {
					throw new IllegalStateException(type.getName(), e);
				}
			}
		}
		// Reached when no constructor has the right parameter count or every matching one rejected
		// the arguments.
		throw new IllegalStateException("Constructor " + type);
	}

	public static Object pos(final int x, final int y, final int z) {
		return Work0311.make(Work0311.type("pos"), x, y, z);
	}

	public static int coord(final Object pos, final int axis) {
		// Axis 0, 1 and 2 map to the keys x, y and z; any other axis throws
		// ArrayIndexOutOfBoundsException.
		return (int) Work0311.call(pos, Work0311.name(new String[] { "x", "y", "z" } [axis]));
	}

	public static int bound(final Object box, final int index) {
		// Indexes 0 to 2 are read as minimum X, Y and Z and 3 to 5 as maximum X, Y and Z, matching
		// the argument order of box.
		return (int) Work0311.call(box, Work0311.name("bound" + index));
	}

	/** Tests whether two boxes overlap horizontally (X and Z only). */
	static boolean overlaps(final Object first, final Object second) {
		// The comparisons are inclusive, so boxes that share one edge coordinate count as
		// overlapping: X 0..5 against 5..9 overlaps because 0 <= 9 and 5 >= 5.
		return Work0311.bound(first, 0) <= Work0311.bound(second, 3) && Work0311.bound(first, 3) >= Work0311.bound(second, 0)
				&& Work0311.bound(first, 2) <= Work0311.bound(second, 5) && Work0311.bound(first, 5) >= Work0311.bound(second, 2);
	}

	static Object state(final Object level, final Object pos) {
		return Work0311.call(level, Work0311.name("state"), pos);
	}

	/**
	 * Returns the site list stored in the level's village construction state.
	 */
	public static List<Object> sites(final Object level) {
		// rememberTemplate appends to the returned list and then marks the state dirty.
		return (List<Object>) War0310.field(Work0311.mod("VillageConstructionSystem$State", "get", level), "sites");
	}

	static Object box(final int minX, final int minY, final int minZ, final int maxX, final int maxY, final int maxZ) {
		// Bounds are inclusive; a single block has equal minimum and maximum, as continueSite
		// builds.
		return Work0311.make(Work0311.type("bounds"), minX, minY, minZ, maxX, maxY, maxZ);
	}

	/**
	 * Returns whether the bounds are free of other reserved sites, protection and
	 * structure pieces, comparing horizontal extents only.
	 */
	public static boolean free(final Object level, final Object bounds, final String owner) {
		// riskCheck is false, so sites and structure pieces are compared horizontally only.
		return Work0311.available(level, bounds, owner, false);
	}

	/**
	 * Tests whether two conservative volumes intersect, optionally including their
	 * vertical extents.
	 */
	static boolean intersects(final Object first, final Object second, final boolean strict) {
		// The Y test uses bounds 1 and 4 with the same inclusive rule and runs only when strict is
		// set.
		return Work0311.overlaps(first, second)
				&& (!strict || Work0311.bound(first, 1) <= Work0311.bound(second, 4) && Work0311.bound(first, 4) >= Work0311.bound(second, 1));
	}

	/**
	 * Checks player columns, protection, sites reserved by other owners, chunk
	 * loading and structure pieces.
	 */
	static boolean available(final Object level, final Object bounds, final String owner, final boolean riskCheck) {
		// Each check returns early, so the costlier chunk and structure scan runs last.
		if (!Wall0315.playerColumns(level, bounds, riskCheck)) {
			return false;
		}
		if (!Protection0313.free(level, bounds)) {
			return false;
		}
		for (final Object site : Work0311.sites(level)) {
			// Unreserved sites never block; a site whose key equals owner is skipped, which lets a
			// site revalidate against its own reservation. With a null owner, only sites with a
			// null key are skipped.
			if ((boolean) Work0311.call(site, "reservePlot") && !Objects.equals(Work0311.call(site, "key"), owner)
					&& Work0311.intersects(bounds, Work0311.call(site, "bounds"), riskCheck)) {
				return false;
			}
		}
		final Object structures = Work0311.call(level, Work0311.name("structures"));
		// Identity set, because one structure start that spans several chunks is returned for each
		// of them; its pieces are checked only once.
		final Set<Object> visitedStarts = Collections.newSetFromMap(new IdentityHashMap<>());
		// The shift turns block coordinates into chunk coordinates and floors negatives: -1 >> 4
		// is -1, so chunk -1 covers blocks -16 to -1.
		for (int x = Work0311.bound(bounds, 0) >> 4; x <= Work0311.bound(bounds, 3) >> 4; x++) {
			for (int z = Work0311.bound(bounds, 2) >> 4; z <= Work0311.bound(bounds, 5) >> 4; z++) {
				// The chunk is probed at its minimum corner at the box's lowest Y; any unloaded
				// chunk fails the whole check.
				if (!(boolean) Work0311.call(level, Work0311.name("loaded"), Work0311.pos(x * 16, Work0311.bound(bounds, 1), z * 16))) {
					return false;
				}
				final Object chunk = Work0311.make(Work0311.type("chunk"), x, z);
				// The predicate accepts every start, so no kind of structure is filtered out.
				for (final Object start : (List<?>) Work0311.call(structures, Work0311.name("starts"), chunk, (Predicate<Object>) (value -> true))) {
					if (!visitedStarts.add(start)) {
						continue;
					}
					for (final Object piece : (List<?>) Work0311.call(start, Work0311.name("pieces"))) {
						if (Work0311.intersects(bounds, Work0311.call(piece, Work0311.name("pieceBounds")), riskCheck)) {
							return false;
						}
					}
				}
			}
		}
		return true;
	}

	/**
	 * Returns whether the planning footprint around the village center is
	 * available.
	 */
	public static boolean plot(final Object level, final Object center, final int width, final int depth, final int hillScale) {
		// Example: center X 100 with width 9 gives minX 96, and the box spans X 94 to 106, the
		// footprint 96..104 plus two columns each side; Y runs from y-4 to y+hillScale+3.
		final int minX = Work0311.coord(center, 0) - width / 2;
		final int minZ = Work0311.coord(center, 2) - depth / 2;
		final int y = Work0311.coord(center, 1);
		return Work0311.free(level, Work0311.box(minX - 2, y - 4, minZ - 2, minX + width + 1, y + hillScale + 3, minZ + depth + 1), null);
	}

	/// Accepts only fluid-free natural ground blocks such as grass, podzol, moss
	/// and mud.
	public static boolean groundCompat(final Object state) {
		// Fluid is checked first, so any block with fluid fails whatever its type.
		if (!(boolean) Work0311.call(Work0311.call(state, "getFluidState"), "isEmpty")) {
			return false;
		}
		// The block constants are read once from the registry class named by
		// War0310.name("blocks"); matching compares against the state's getBlock result.
		if (Work0311.groundBlocks == null) {
			final Set<Object> blocks = new HashSet<>();
			final Class<?> registry = Work0311.load(War0310.name("blocks"));
			for (final String block : List.of("GRASS_BLOCK", "PODZOL", "MYCELIUM", "MOSS_BLOCK", "PALE_MOSS_BLOCK",
					"MUD", "MUDDY_MANGROVE_ROOTS")) {
				blocks.add(War0310.field(registry, block));
			}
			Work0311.groundBlocks = blocks;
		}
		return Work0311.groundBlocks.contains(Work0311.call(state, "getBlock"));
	}

	/// Checks a square plot at the exact center and requires the found site to
	/// stay at the center's height.
	public static boolean directPlot(final Object level, final Object center, final int radius, final int hillScale) {
		// The center is passed as both positions and the side as radius*2+1, so radius 10 checks a
		// 21 by 21 square.
		final Optional<?> site = (Optional<?>) Work0311.mod("VillageConstructionSystem", "checkPlot", level, center, center, radius * 2 + 1, radius * 2 + 1,
				hillScale);
		// The found site must keep the center's Y, so a plot placed higher or lower is rejected.
		return site.isPresent() && Work0311.coord(site.get(), 1) == Work0311.coord(center, 1);
	}

	public static boolean directProject(final Object level, final Object center, final int phase) {
		// phase 0 gives 8, raised to the floor of 10; phase 1 gives 16; a negative phase counts as
		// 0. The hill scale is fixed at 14.
		return Work0311.directPlot(level, center, Math.max(10, Math.max(0, phase) * 8 + 8), 14);
	}

	public static boolean directTemplate(final Object level, final Object center, final Object templateId, final int phase) {
		final Optional<?> template = (Optional<?>) Work0311
				.call(Work0311.call(level, Work0311.name("templates")), Work0311.name("templateGet"), templateId);
		if (template.isEmpty()) {
			return false;
		}
		final Object size = Work0311.call(template.get(), Work0311.name("templateSize"));
		// For a template of size 7, 5, 9 at phase 1: radius max(7, 9) + 4 + 2 = 15, and hill scale
		// max(8, 5 + 5) = 10.
		return Work0311.directPlot(level, center, Math.max(Work0311.coord(size, 0), Work0311.coord(size, 2)) + 4 + Math.max(0, phase) * 2,
				Math.max(8, Work0311.coord(size, 1) + 5));
	}

	/**
	 * Revalidates a candidate plot and its snapshot blocks immediately before
	 * reservation.
	 */
	public static boolean accept(final Object level, final String key, final Object center, final Object bounds,
			final Map<?, ?> snapshot, final boolean full) {
		if (full) {
			// Width and depth come from inclusive bounds (max - min + 1); the hill scale is the
			// box top above the center, at least 1.
			final Optional<?> current = (Optional<?>) Work0311.mod("VillageConstructionSystem", "checkPlot", level, center, center,
					Work0311.bound(bounds, 3) - Work0311.bound(bounds, 0) + 1, Work0311.bound(bounds, 5) - Work0311.bound(bounds, 2) + 1,
					Math.max(1, Work0311.bound(bounds, 4) - Work0311.coord(center, 1)));
			if (current.isEmpty() || Work0311.coord(current.get(), 1) != Work0311.coord(center, 1)) {
				return false;
			}
		}
		for (final Object entry : snapshot.values()) {
			final Object pos = Work0311.call(entry, "pos");
			final Object state = Work0311.state(level, pos);
			// Without the full plot check, each snapshot block is instead checked on its own, with
			// vertical overlap, through resourceSafe.
			if (!full && !Work0311.resourceSafe(level, pos)) {
				return false;
			}
			if (!(boolean) Work0311.call(level, Work0311.name("loaded"), pos)) {
				return false;
			}
			// A block holding a block entity is never accepted.
			if ((boolean) Work0311.call(state, Work0311.name("blockEntity"))) {
				return false;
			}
			// A block that cannot be cleared is accepted only at or below center height and as
			// natural ground; one block above the center fails even if it is natural.
			if (!(boolean) Work0311.mod("VillageConstructionSystem", "clearable", state)
					&& (Work0311.coord(pos, 1) > Work0311.coord(center, 1)
					|| !(boolean) Work0311.mod("VillageConstructionSystem", "naturalGround", state))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Checks that the site's reserved bounds, or the entry position for an
	 * unreserved site, are still free.
	 */
	public static boolean continueSite(final Object level, final Object site, final Object entry) {
		if ((boolean) Work0311.call(site, "reservePlot")) {
			// Passing the site's own key keeps its reservation from blocking itself.
			return Work0311.free(level, Work0311.call(site, "bounds"), (String) Work0311.call(site, "key"));
		}
		final Object pos = Work0311.call(entry, "pos");
		// A one-block box at the entry position, checked horizontally only.
		return Work0311.free(level, Work0311.box(Work0311.coord(pos, 0), Work0311.coord(pos, 1), Work0311.coord(pos, 2), Work0311.coord(pos, 0),
				Work0311.coord(pos, 1), Work0311.coord(pos, 2)), (String) Work0311.call(site, "key"));
	}

	/**
	 * Returns whether a single block is free, including vertical overlap checks.
	 */
	public static boolean resourceSafe(final Object level, final Object pos) {
		final int x = Work0311.coord(pos, 0);
		final int y = Work0311.coord(pos, 1);
		final int z = Work0311.coord(pos, 2);
		// A null owner and riskCheck true: every reserved site with a non-null key counts, and Y
		// extents are compared too.
		return Work0311.available(level, Work0311.box(x, y, z, x, y, z), null, true);
	}

	/**
	 * Harvests the target only when the worker is out of danger, at work on its
	 * target, and the block is free.
	 */
	public static boolean harvest(final Object level, final List<?> ignored, final Object worker, final Object target, final Object actor) {
		// Danger is tested first, so no work-system calls are made for a threatened worker.
		if (Work0311.danger(worker)) {
			return false;
		}
		if (!(boolean) Work0311.mod("ProfessionFieldWorkSystem", "isAtWork", worker, target)
				|| !(boolean) Work0311.mod("ProfessionFieldWorkSystem", "isWorkTarget", level, target, worker)
				|| !Work0311.resourceSafe(level, target)) {
			return false;
		}
		// A successful harvest removes the worker's crack; a failed one consumes a ready cycle
		// instead.
		final boolean harvested = (boolean) Work0311.mod("ProfessionFieldWorkSystem", "harvest0310", level, List.of(), worker, target, actor);
		if (harvested) {
			Work0311.clear(worker);
		} else {
			Work0311.mod("ProfessionRoutineSystem", "consumeReadyCycle", worker);
		}
		return harvested;
	}

	static long distance(final Object first, final Object second) {
		final long dx = Work0311.coord(first, 0) - Work0311.coord(second, 0);
		final long dy = Work0311.coord(first, 1) - Work0311.coord(second, 1);
		final long dz = Work0311.coord(first, 2) - Work0311.coord(second, 2);
		// Squared distance computed in long; callers compare it with 9, a radius of 3. Example:
		// (0,0,0) to (2,2,0) gives 8 and qualifies, (3,0,1) gives 10 and does not.
		return dx * dx + dy * dy + dz * dz;
	}

	/**
	 * Field workers must be within three blocks of the deposit; others always
	 * qualify.
	 */
	public static boolean nearDeposit(final Object worker, final Object center) {
		return center == null || !(boolean) Work0311.mod("ProfessionFieldWorkSystem", "isFieldWorker", worker)
				|| Work0311.distance(Work0311.call(worker, Work0311.name("blockPos")), center) <= 9;
	}

	public static List<?> localStorages(final Object level, final Object workers, final Object center) {
		return ((List<?>) Work0311.mod("FortifiedVillageLogisticsSystem", "findStorageNodes", level, workers, center)).stream()
				.filter(node -> Work0311.distance(Work0311.call(node, "pos"), center) <= 9).toList();
	}

	public static void routines(final Object level, final Object workers, final Object center, final List<?> candidates,
			final Object allowed) {
		final List<?> workersList = Migration0315.available(candidates);
		// Called on every invocation but installs the callback only once, before any crack is
		// recorded.
		Work0311.register();
		// Everything after this runs only on every 20th world tick.
		if ((long) Work0311.call(level, Work0311.name("time")) % 20L != 0) {
			return;
		}
		// The routine system's static map keyed by worker UUID; removing from it here drops the
		// worker's routine directly.
		final Map<Object, Object> routines = (Map<Object, Object>) War0310.field(Work0311.load(Work0311.PACKAGE_PREFIX + "ProfessionRoutineSystem"),
				"ROUTINES");
		for (final Object worker : workersList) {
			// An endangered field worker loses its routine and its crack and is skipped this
			// round.
			if ((boolean) Work0311.mod("ProfessionFieldWorkSystem", "isFieldWorker", worker) && Work0311.danger(worker)) {
				routines.remove(Work0311.call(worker, Work0311.name("uuid")));
				Work0311.clear(worker);
				continue;
			}
			// The village center is the default target; only delivering field workers get a
			// storage position instead.
			Object assigned = center;
			final Object workerRoutine = routines.get(Work0311.call(worker, Work0311.name("uuid")));
			if ((boolean) Work0311.mod("ProfessionFieldWorkSystem", "isFieldWorker", worker) && workerRoutine != null
					&& Work0311.call(workerRoutine, "phase").toString().equals("DELIVERING")) {
				final List<?> storages = (List<?>) Work0311.mod("FortifiedVillageLogisticsSystem", "findStorageNodes", level, workers, center);
				final Object position = Work0311.call(worker, Work0311.name("blockPos"));
				final Object inventory = Work0311.call(worker, "invillagers$getInventory");
				final List<Object> items = new ArrayList<>();
				// Every inventory slot is copied so that canInsertAll tests the whole load.
				for (int slot = 0; slot < (int) Work0311.call(inventory, Work0311.name("inventorySize")); slot++) {
					items.add(Work0311.call(inventory, Work0311.name("inventoryItem"), slot));
				}
				// Sorted by squared distance from the worker; the nearest is kept as a fallback
				// when no storage can take everything.
				final List<?> ordered = storages.stream().sorted(Comparator.comparingLong(node -> Work0311.distance(position, Work0311.call(node, "pos"))))
						.toList();
				if (!ordered.isEmpty()) {
					assigned = Work0311.call(ordered.getFirst(), "pos");
				}
				// Prefer the nearest storage that can take the whole inventory.
				for (final Object storage : ordered) {
					if ((boolean) Work0311.call(Work0311.load("fr.pelrinia.invillagers.logic.VillagerLogistics"), "canInsertAll",
							List.of(Work0311.call(storage, "inventory")), items)) {
						assigned = Work0311.call(storage, "pos");
						break;
					}
				}
			}
			// Each worker is ticked alone, in a one-element list, so it can receive its own
			// assigned position.
			Work0311.mod("ProfessionRoutineSystem", "tickProfessionRoutines0310", level, workers, assigned, List.of(worker), allowed);
		}
		// animate repeats the 20-tick test, which passes for this same tick.
		Work0311.animate(level, workersList);
	}

	/**
	 * Returns whether the worker is hurt, remembers a non-allied hostile, or is
	 * running an avoid goal.
	 */
	public static boolean danger(final Object worker) {
		final Object brain = Work0311.call(worker, Work0311.name("brain"));
		// Any one of the three conditions below is enough.
		if ((boolean) Work0311.call(brain, Work0311.name("hasMemory"), War0310.field(Work0311.type("memory"), Work0311.name("hurt")))) {
			return true;
		}
		final Optional<?> hostile = (Optional<?>) Work0311.call(brain, Work0311.name("getMemory"), War0310.field(Work0311.type("memory"), Work0311.name("hostile")));
		// A remembered hostile that War0310.allied accepts does not count.
		if (hostile.isPresent() && !War0310.allied(worker, hostile.get())) {
			return true;
		}
		for (final Object goal : (Set<?>) Work0311.call(War0310.field(worker, War0310.name("goalSelector")), Work0311.name("goals"))) {
			// Only running goals count, and only if the wrapped goal is an instance of the
			// avoidGoal type.
			if ((boolean) Work0311.call(goal, Work0311.name("running")) && War0310.type("avoidGoal").isInstance(Work0311.call(goal, Work0311.name("goal")))) {
				return true;
			}
		}
		return false;
	}

	static void register() {
		if (Work0311.registered) {
			return;
		}
		try {
			// If END_WORLD_TICK is missing from this event class, the END_LEVEL_TICK field and
			// EndLevelTick callback are used instead.
			String event = "net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents";
			String field = "END_WORLD_TICK";
			String callback = "EndWorldTick";
			try {
				Work0311.load(event).getField(field);
			} catch (final NoSuchFieldException ignored) {
				field = "END_LEVEL_TICK";
				callback = "EndLevelTick";
			}
			War0310.event(event, field, callback, arguments -> {
				// The callback's first argument is taken as the ticking world.
				Work0311.holdWork(arguments[0]);
				return null;
			});
			Work0311.registered = true;
		} catch (final Exception e) {
			// On failure registered stays false.
			throw new IllegalStateException("Worker tick registration", e);
		}
	}

	/**
	 * Stops walking and navigation for workers still at their cracking target;
	 * clears the others.
	 */
	static void holdWork(final Object world) {
		for (final Object worker : new ArrayList<>(Work0311.CRACKS.keySet())) {
			final Crack state = Work0311.CRACKS.get(worker);
			// Records are compared by identity with the ticking world; other worlds' records are
			// left alone.
			if (state.world != world) {
				continue;
			}
			// Erasing the walk memory and stopping navigation on every world tick keeps the worker
			// at its target between the 20-tick animate passes.
			if (!Work0311.danger(worker) && (boolean) Work0311.mod("ProfessionFieldWorkSystem", "isAtWork", worker, state.pos)) {
				Work0311.call(Work0311.call(worker, Work0311.name("brain")), Work0311.name("erase"),
						War0310.field(Work0311.type("memory"), Work0311.name("walk")));
				Work0311.call(Work0311.call(worker, Work0311.name("navigation")), Work0311.name("stop"));
			} else {
				Work0311.clear(worker);
			}
		}
	}

	static void clear(final Object worker) {
		// The record is removed first; progress -1 is then sent for the worker's id at the
		// recorded world and position, the same call animate makes with values 0 to 9.
		final Crack state = Work0311.CRACKS.remove(worker);
		if (state != null) {
			Work0311.call(state.world, Work0311.name("cracks"), Work0311.call(worker, Work0311.name("id")), state.pos, -1);
		}
	}

	public static void animate(final Object world, final List<?> workersList) {
		final long time = (long) Work0311.call(world, Work0311.name("time"));
		// Same 20-tick gate as routines.
		if (time % 20L != 0) {
			return;
		}
		final Map<Object, Object> routines = (Map<Object, Object>) War0310.field(Work0311.load(Work0311.PACKAGE_PREFIX + "ProfessionRoutineSystem"),
				"ROUTINES");
		for (final Object worker : workersList) {
			final Object routine = routines.get(Work0311.call(worker, Work0311.name("uuid")));
			// Only field workers in the WORKING phase whose target passes both work checks keep a
			// crack; all others are cleared.
			if ((boolean) Work0311.mod("ProfessionFieldWorkSystem", "isFieldWorker", worker) && routine != null
					&& Work0311.call(routine, "phase").toString().equals("WORKING")) {
				final Object target = Work0311.call(routine, "workTarget");
				if (target != null && (boolean) Work0311.mod("ProfessionFieldWorkSystem", "isAtWork", worker, target)
						&& (boolean) Work0311.mod("ProfessionFieldWorkSystem", "isWorkTarget", world, target, worker)) {
					Work0311.call(worker, Work0311.name("swing"), War0310.field(Work0311.type("hand"), Work0311.name("mainHand")));
					final Crack previous = Work0311.CRACKS.get(worker);
					// When the target changes, the old position is cleared first so it does not
					// keep showing progress.
					if (previous != null && !previous.pos.equals(target)) {
						Work0311.clear(worker);
					}
					// Ready cycles show full progress 9; otherwise one step per 20 work ticks,
					// capped: 65 ticks gives 3, and 200 gives 10, capped to 9.
					final int progress = (int) Work0311.call(routine, "readyCycles") > 0 ? 9
							: Math.min(9, (int) Work0311.call(routine, "workTicks") / 20);
					Work0311.call(world, Work0311.name("cracks"), Work0311.call(worker, Work0311.name("id")), target, progress);
					// The current time becomes the record's refresh time for the expiry pass
					// below.
					Work0311.CRACKS.put(worker, new Crack(world, target, time));
					continue;
				}
				Work0311.clear(worker);
			} else {
				Work0311.clear(worker);
			}
		}
		// Drop cracks in this world that were not refreshed within the last 40 ticks.
		for (final Object worker : new ArrayList<>(Work0311.CRACKS.keySet())) {
			final Crack state = Work0311.CRACKS.get(worker);
			// With passes every 20 ticks, a record refreshed at 100 survives at 140 (difference
			// 40) and is dropped at 160.
			if (state.world == world && time - state.at > 40L) {
				Work0311.clear(worker);
			}
		}
	}

	static Class<?> load(final String name) {
		try {
			// Takes a full class name, unlike type, which reads it from the properties.
			return Class.forName(name);
		} catch (final Exception e) {
			throw new IllegalStateException(name, e);
		}
	}

	public static void rememberTemplate(final Object manager, final Object world, final Object origin, final Object template) {
		// Only instances of the server type are handled, and nothing is recorded while planning is
		// running.
		if (!Work0311.type("server").isInstance(world)) {
			return;
		}
		if ((boolean) Work0311.mod("VillageConstructionSystem", "isPlanning")) {
			return;
		}
		final Object bounds = Work0311.call(manager, Work0311.name("templateBounds"), template, origin);
		// The key joins all six bounds, so a placement with the same bounds is recorded only once;
		// bounds 0,64,0,9,70,9 give "invillagers:placed_nbt_0311:0:64:0:9:70:9".
		final String key = "invillagers:placed_nbt_0311:" + Work0311.bound(bounds, 0) + ":" + Work0311.bound(bounds, 1) + ":" + Work0311.bound(bounds, 2) + ":"
				+ Work0311.bound(bounds, 3) + ":" + Work0311.bound(bounds, 4) + ":" + Work0311.bound(bounds, 5);
		final List<Object> sites = Work0311.sites(world);
		if (sites.stream().anyMatch(site -> Work0311.call(site, "key").equals(key))) {
			return;
		}
		// make picks the eight-argument Site constructor; after the append the state is marked
		// dirty.
		sites.add(Work0311.make(Work0311.load("fr.pelrinia.invillagers.patch.VillageConstructionSystem$Site"), key, origin, origin, bounds, List.of(), 0, true, true));
		Work0311.call(Work0311.mod("VillageConstructionSystem$State", "get", world), Work0311.name("dirty"));
	}

}
