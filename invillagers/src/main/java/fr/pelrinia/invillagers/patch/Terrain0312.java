/*
 * Plans and runs earthwork for village construction sites: it checks that a footprint can be dug
 * out above a floor height and filled down to solid ground, and turns that into clearing and
 * filling steps whose data carries MARK. When a plan is stored progressively, those steps and the
 * support steps from Access0313 go in front of the site's own steps. Calls into the game and the
 * rest of the mod go through helpers whose member names come from a bundled properties resource.
 * The ADMIT and DARK thread-locals carry state from queuePlan and store into the nested store0311
 * and accept calls. The thread-local plan map from plans() collects captured block placements
 * while template or builder logic runs. tick keeps recorded workers in place until their time runs
 * out, and when the game time is a multiple of 20 it assigns nearby builders to the marked steps
 * at each site's cursor.
 */
package fr.pelrinia.invillagers.patch;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.Predicate;

/** Earthwork steps for village construction sites. */
public final class Terrain0312 {
    static final String PREFIX = "fr.pelrinia.invillagers.patch.";
    static final String BUILDER_LOGIC = "fr.pelrinia.invillagers.logic.BuilderLogic";
    /**
     * Boolean key written into a step's data by step(clear = true); earth() treats any step whose
     * data contains this key as an earthwork step.
     */
    static final String MARK = "invillagers_earthwork0312";
    /**
     * Filled once in the static initializer and only read afterwards through mapped().
     */
    static final Properties NAMES = new Properties();
    /**
     * Default block states cached by properties key, so each key is resolved through
     * reflection-style calls only once.
     */
    static final Map<String, Object> BLOCKS = new HashMap<>();
    /**
     * Per level, maps each worker to the game time until which tick keeps holding it; both maps
     * are weak-keyed, so entries go once a level or worker is no longer strongly referenced
     * elsewhere.
     */
    static final Map<Object, Map<Object, Long>> WORKING = new WeakHashMap<>();
    /**
     * True only while store runs its nested store0311 call, so accept admits that placement
     * without the Work0311 check.
     */
    static final ThreadLocal<Boolean> ADMIT = ThreadLocal.withInitial(() -> false);
    /**
     * Set by queuePlan to its bridge flag for the duration of store; while true, store swaps each
     * planned support step's state through Faction037.darkState.
     */
    static final ThreadLocal<Boolean> DARK = ThreadLocal.withInitial(() -> false);

    static {
        // A missing resource makes requireNonNull throw, and that error is rethrown as
        // ExceptionInInitializerError, so the class cannot load at all.
        try (InputStream in = Terrain0312.class.getResourceAsStream("/invillagers-terrain0312.properties")) {
            NAMES.load(Objects.requireNonNull(in));
        } catch (Exception error) {
            throw new ExceptionInInitializerError(error);
        }
    }

    /** Looks up a mapped member or class name from the bundled properties. */
    static String mapped(String key) {
        // A missing key throws NullPointerException with the key itself as the message, which
        // names the absent entry.
        return Objects.requireNonNull(NAMES.getProperty(key), key);
    }

    static Class<?> type(String text) {
        // Any lookup failure is rethrown unchecked with the class name as the message.
        try { return Class.forName(text); } catch (Exception error) { throw new IllegalStateException(text, error); }
    }
    static Object call(Object target, String name, Object... args) {
        return Work0311.call(target, name, args);
    }
    static Object call(String type, String name, Object... args) {
        return call(type(type), name, args);
    }
    static Object pos(int x, int y, int z) { return Work0311.pos(x, y, z); }
    static int coord(Object pos, int axis) { return Work0311.coord(pos, axis); }
    /**
     * Box axes follow the argument order of box(): 0 to 2 are the minimum x, y and z and 3 to 5
     * the maximum x, y and z, as the width checks in earthworks rely on.
     */
    static int bound(Object box, int axis) { return Work0311.bound(box, axis); }
    static Object box(int x0, int y0, int z0, int x1, int y1, int z1) {
        return Work0311.make(Work0311.type("bounds"), x0, y0, z0, x1, y1, z1);
    }
    /**
     * One-letter and short aliases that only forward to the helpers above.
     */
    static Object c(Object target, String name, Object... args) { return call(target, name, args); }
    static Object p(int x, int y, int z) { return pos(x, y, z); }
    static int xyz(Object pos, int axis) { return coord(pos, axis); }
    static int b(Object box, int axis) { return bound(box, axis); }
    static String n(String key) { return mapped(key); }
    static Class<?> cls(String text) { return type(text); }
    static Object mod(String type, String name, Object... args) { return Work0311.mod(type, name, args); }
    static Object state(Object level, Object pos) { return call(level, Work0311.name("state"), pos); }
    static boolean air(Object state) { return (boolean) call(state, mapped("air")); }
    static Object block(String name) {
        // Reads the static field named by the mapped key from the blocks class and asks it for its
        // default state; computeIfAbsent stores the result under the unmapped key.
        return BLOCKS.computeIfAbsent(name, key -> call(War0310.field(type(War0310.name("blocks")), mapped(key)),
                mapped("defaultState")));
    }
    static boolean fluidFree(Object state) {
        return (boolean) call(call(state, mapped("fluid")), mapped("fluidEmpty"));
    }
    /** Natural ground or mineral blocks without block entities or fluids. */
    static boolean isTerrain(Object state) {
        // A state counts as terrain only if it has no block entity and no fluid, and it is either
        // natural ground by VillageConstructionSystem's test or its block is a mineral by
        // ProfessionFieldWorkSystem's test.
        return !(boolean) call(state, Work0311.name("blockEntity")) && fluidFree(state)
                && ((boolean) call("fr.pelrinia.invillagers.patch.VillageConstructionSystem",
                        "naturalGround", state)
                || (boolean) call("fr.pelrinia.invillagers.patch."
                        + "ProfessionFieldWorkSystem", "isMineral", call(state, mapped("block"))));
    }
    static boolean isClearable(Object state) {
        return (boolean) call("fr.pelrinia.invillagers.patch.VillageConstructionSystem",
                "clearable", state);
    }
    static boolean isBedrock(Object state) {
        // Compares the block objects by identity, so any state of the bedrock block matches.
        return call(state, mapped("block")) == call(block("bedrock"), mapped("block"));
    }
    static boolean terrain(Object state) { return isTerrain(state); }
    static boolean clearable(Object state) { return isClearable(state); }
    static boolean bedrock(Object state) { return isBedrock(state); }

    /**
     * Wraps a new data compound in a Step record; only clear = true adds MARK, and without MARK
     * the step is not treated as earthwork anywhere in this class.
     */
    static Object step(Object pos, Object state, boolean clear) {
        Object data = Work0311.make(type(mapped("nbt")));
        if (clear) call(data, mapped("putBoolean"), MARK, true);
        return Work0311.make(type("fr.pelrinia.invillagers.patch."
                + "VillageConstructionSystem$Step"), pos, state, data);
    }
    public static boolean earth(Object step) {
        return (boolean) call(call(step, "nbt"), mapped("contains"), MARK);
    }
    static void markDirty(Object level) {
        // Flags the level's construction state through its mapped dirty member, and is called
        // after a site list entry is replaced.
        call(call("fr.pelrinia.invillagers.patch."
                + "VillageConstructionSystem$State", "get", level), Work0311.name("dirty"));
    }
    static void dirty(Object level) { markDirty(level); }
    /**
     * Rebuilds a Site record that keeps the source's key, center, origin and reservePlot but takes
     * a new area, step list, cursor and reserve flag.
     */
    static Object site(Object source, Object area, List<?> steps, int cursor, boolean reserve) {
        return Work0311.make(type("fr.pelrinia.invillagers.patch."
                + "VillageConstructionSystem$Site"), call(source, "key"), call(source, "center"),
                call(source, "origin"), area, steps, cursor, reserve, call(source, "reservePlot"));
    }

    /**
     * Returns null whenever the earthwork is out of bounds or blocked; with create false it only
     * checks feasibility and returns an empty list. The floor is the origin's y, and the cut
     * reaches wanted + 3. For example, origin y 70 and area max y 80 give wanted 80, and blocks y
     * 71 to 83 must be clearable. Footprints 48 or more across, cuts over 64 high, cuts that reach
     * the level's max y and floors at or below min y are all refused.
     */
    static List<Object> earthworks(Object level, Object origin, Object area,
            Map<?, ?> structure, boolean create) {
        int floor = coord(origin, 1);
        int wanted = Math.max(floor + 1, bound(area, 4));
        int lowest = (int) call(level, mapped("minY"));
        if (wanted + 3 >= (int) call(level, mapped("maxY")) || floor <= lowest
                || bound(area, 3) - bound(area, 0) >= 48 || bound(area, 5) - bound(area, 2) >= 48
                || wanted - floor > 64) return null;
        // The claimed region is two blocks wider than the footprint on each side and runs from 64
        // below the floor to the top of the cut.
        Object affected = box(bound(area, 0) - 2, floor - 64, bound(area, 2) - 2,
                bound(area, 3) + 2, wanted + 3, bound(area, 5) + 2);
        if (!Work0311.free(level, affected, null)) return null;
        // Any step of another incomplete, non-reserve site inside the claimed x/z columns blocks
        // the plan, whatever its height.
        for (Object site : Work0311.sites(level)) {
            if (!(boolean) call(site, "reservePlot") && !(boolean) call(site, "complete")) {
                for (Object step : (List<?>) call(site, "steps")) {
                    Object pos = call(step, "pos");
                    if (coord(pos, 0) >= bound(affected, 0) && coord(pos, 0) <= bound(affected, 3)
                            && coord(pos, 2) >= bound(affected, 2)
                            && coord(pos, 2) <= bound(affected, 5)) return null;
                }
            }
        }
        // Keyed by position, so a block found both by the column scan and by the structure pass
        // gets a single clearing step; insertion order is kept for the stable sort below.
        Map<Object, Object> removals = new LinkedHashMap<>();
        List<Object> fill = new ArrayList<>();
        // In check-only mode no block states are resolved and no steps are built.
        Object clear = create ? block("airBlock") : null;
        Object material = create ? block("foundation") : null;
        for (int x = bound(area, 0); x <= bound(area, 3); x++) {
            for (int z = bound(area, 2); z <= bound(area, 5); z++) {
                Object surface = pos(x, floor, z);
                // A footprint column that is not loaded makes the whole plan fail rather than be
                // partly checked.
                if (!(boolean) call(level, Work0311.name("loaded"), surface)) return null;
                // Clearing pass: every cell from floor + 1 through wanted + 3 must be terrain or
                // clearable, and in create mode each non-air cell becomes an air step.
                for (int y = floor + 1; y <= wanted + 3; y++) {
                    Object pos = pos(x, y, z);
                    Object state = state(level, pos);
                    if (!isTerrain(state) && !isClearable(state)) return null;
                    if (create && !air(state)) removals.put(pos, step(pos, clear, true));
                }
                List<Object> column = new ArrayList<>();
                boolean grounded = false;
                // Scans down from the floor itself, at most 64 blocks or to the level's min y. The
                // column is grounded at bedrock, or at a terrain cell resting on terrain or
                // bedrock. Clearable cells above that point are queued for foundation, except
                // where the structure places its own block. Any other block aborts.
                for (int y = floor; y >= Math.max(lowest, floor - 64); y--) {
                    Object pos = pos(x, y, z);
                    Object state = state(level, pos);
                    if (isBedrock(state)) { grounded = true; break; }
                    if (isTerrain(state)) {
                        Object below = state(level, pos(x, y - 1, z));
                        if (isTerrain(below) || isBedrock(below)) { grounded = true; break; }
                    } else if (isClearable(state)) {
                        if (create && !structure.containsKey(pos)) column.add(step(pos, material, true));
                    } else return null;
                }
                // A column with no solid ground within the scan range fails the whole plan.
                if (!grounded) return null;
                if (create) {
                    // The scan collects cells top-down, so reversing fills bottom-up. For example,
                    // air at y 70 and 69 over ground at 68 gives [70, 69], which becomes [69, 70].
                    Collections.reverse(column);
                    fill.addAll(column);
                }
            }
        }
        if (create) {
            // Structure positions at or above the floor where existing terrain differs from the
            // planned state are also cleared first; states are compared by identity.
            for (Object step : structure.values()) {
                Object pos = call(step, "pos");
                Object state = state(level, pos);
                if (coord(pos, 1) >= floor && isTerrain(state) && state != call(step, "state"))
                    removals.put(pos, step(pos, clear, true));
            }
        }
        List<Object> out = new ArrayList<>(removals.values());
        // Highest removals first so digging goes top-down; List.sort is stable, so cells at the
        // same height keep their scan order. All fills come after every removal.
        out.sort(Comparator.comparingInt(step -> -coord(call(step, "pos"), 1)));
        out.addAll(fill);
        return out;
    }

    /**
     * First trusts checkPlot0311 when its answer sits at the center's height, or within one block
     * when the center is not terrain. Otherwise it accepts the center only if a check-only
     * earthwork over the plot would succeed.
     */
    public static Optional<?> plot(Object level, Object salter, Object center, int x, int z, int clearance) {
        Optional<?> standard = (Optional<?>) call("fr.pelrinia.invillagers.patch."
                + "VillageConstructionSystem", "checkPlot0311",
                level, salter, center, x, z, clearance);
        if (standard.isPresent() && (coord(standard.get(), 1) == coord(center, 1)
                || !isTerrain(state(level, center))
                && Math.abs(coord(standard.get(), 1) - coord(center, 1)) <= 1)) return standard;
        // Mirrors the size limits in earthworks and also requires the center to be within 6 blocks
        // of salter vertically.
        if (x <= 0 || z <= 0 || x > 48 || z > 48 || clearance > 64
                || Math.abs(coord(center, 1) - coord(salter, 1)) > 6) return Optional.empty();
        // Centers the footprint: for x = 9 and center x 100, x0 = 96 and the far edge is 96 + 9 -
        // 1 = 104.
        int x0 = coord(center, 0) - x / 2;
        int z0 = coord(center, 2) - z / 2;
        Object area = box(x0, coord(center, 1) - 4, z0, x0 + x - 1,
                coord(center, 1) + clearance, z0 + z - 1);
        return earthworks(level, center, area, Map.of(), false) == null ? Optional.empty() : Optional.of(center);
    }

    public static boolean accept(Object level, String key, Object name, Object area,
            Map<?, ?> structure, boolean bridge) {
        // While ADMIT is set, the Work0311 acceptance test is skipped entirely.
        return ADMIT.get() || Work0311.accept(level, key, name, area, structure, bridge);
    }

    public static Optional<?> store(Object level, String key, Object name, Object origin,
            Object area, Map<?, ?> structure, boolean progressive) {
        // Non-progressive stores pass straight through with no earthwork.
        if (!progressive) return (Optional<?>) call("fr.pelrinia.invillagers.patch."
                + "VillageConstructionSystem", "store0311", level, key, name, origin, area, structure, false);
        // Stabilisation, earthwork planning and support preparation must each succeed, or nothing
        // is stored; a null from either planner means failure.
        if (!Access0313.stabilize(level, origin, structure)) return Optional.empty();
        List<Object> gravel = earthworks(level, origin, area, structure, true);
        if (gravel == null) return Optional.empty();
        List<?> support = Access0313.prepare(level, origin, area, structure, gravel);
        if (support == null) return Optional.empty();
        List<Object> planned = new ArrayList<>();
        for (Object step : support) {
            Map<Object, Object> single = new LinkedHashMap<>();
            single.put(call(step, "pos"), step);
            // darkPlan works on a one-entry map and may replace its value, so the step is read
            // back from the map afterwards.
            Faction037.darkPlan(level, key, name, single);
            Object planStep = single.values().iterator().next();
            if (DARK.get()) {
                planStep = Work0311.make(type("fr.pelrinia.invillagers.patch."
                        + "VillageConstructionSystem$Step"), call(planStep, "pos"),
                        Faction037.darkState(call(planStep, "state")), call(planStep, "nbt"));
            }
            planned.add(planStep);
        }
        for (Object step : structure.values()) {
            Object pos = call(step, "pos");
            Object state = state(level, pos);
            // Fails if a structure position is unloaded, or if it holds something that is neither
            // terrain nor clearable.
            if (!(boolean) call(level, Work0311.name("loaded"), pos) || !isTerrain(state)
                    && !isClearable(state)) return Optional.empty();
        }
        // ADMIT makes the accept hook pass during this nested store, and remove() in finally
        // clears it even when store0311 throws.
        ADMIT.set(true);
        Optional<?> result;
        try {
            result = (Optional<?>) call("fr.pelrinia.invillagers.patch."
                    + "VillageConstructionSystem", "store0311", level, key, name, origin, area, structure, true);
        } finally {
            ADMIT.remove();
        }
        // With nothing planned, the site stays exactly as store0311 created it.
        if (result.isEmpty() || planned.isEmpty()) return result;
        List<Object> sites = Work0311.sites(level);
        for (int i = 0; i < sites.size(); i++) {
            // Finds the site just stored by its key; the loop stops at the first match.
            if (!call(sites.get(i), "key").equals(key)) continue;
            Object source = sites.get(i);
            // Planned earthwork and support steps go in front of the stored site's own steps
            // before Access0313.finish orders the combined list.
            List<Object> steps = new ArrayList<>(planned);
            steps.addAll((List<?>) call(source, "steps"));
            // The vertical bounds start from the area and widen to cover every planned step, which
            // may lie below the area.
            int floor = bound(area, 1);
            int top = bound(area, 4);
            for (Object step : planned) {
                floor = Math.min(floor, coord(call(step, "pos"), 1));
                top = Math.max(top, coord(call(step, "pos"), 1));
            }
            List<?> ordered = Access0313.finish(steps);
            // The horizontal bounds are one block outside the area and widen only for steps tagged
            // as stairs.
            int x0 = bound(area, 0) - 1, x1 = bound(area, 3) + 1;
            int z0 = bound(area, 2) - 1, z1 = bound(area, 5) + 1;
            for (Object step : planned) if (Access0313.tagged(step,
                    "invillagers_stair0313")) {
                Object pos = call(step, "pos");
                x0 = Math.min(x0, coord(pos, 0)); x1 = Math.max(x1, coord(pos, 0));
                z0 = Math.min(z0, coord(pos, 2)); z1 = Math.max(z1, coord(pos, 2));
            }
            // The cursor is reset to 0 so work starts with the first ordered step.
            sites.set(i, site(source, box(x0, floor, z0, x1, top, z1), List.copyOf(ordered),
                    0, false));
            markDirty(level);
            break;
        }
        return result;
    }

    public static boolean canWork(Object level, List<?> logistics, Object step) {
        // Earthwork steps are never handed to the standard work check; other steps also need
        // Access0313.vacant before canWorkStep0311 runs.
        return !earth(step) && Access0313.vacant(level, step) && (boolean) call("fr.pelrinia.invillagers.patch."
                + "VillageConstructionSystem", "canWorkStep0311", level, logistics, step);
    }

    public static boolean placeSite(Object level, List<?> logistics, Object worker, Object step) {
        return !earth(step) && Access0313.vacant(level, step) && (boolean) call("fr.pelrinia.invillagers.patch."
                + "VillageConstructionSystem", "placeSiteStep0311", level, logistics, worker, step);
    }

    /** Sites with earthwork steps skip scaffolding preparation. */
    public static Object scaffolds(Object level, Object site) {
        // If any step at all carries MARK, the site is returned unchanged.
        if (((List<?>) call(site, "steps")).stream().anyMatch(Terrain0312::earth)) return site;
        return call("fr.pelrinia.invillagers.patch."
                + "VillageScaffoldingSystem", "prepare0311", level, site);
    }

    static ThreadLocal<Map<Object, Object>> plans() {
        // Reads the static PLAN thread-local of VillageConstructionSystem, whose per-thread map is
        // non-null only while a plan is being captured.
        return (ThreadLocal<Map<Object, Object>>) War0310.field(type("fr.pelrinia"
                + ".invillagers.patch.VillageConstructionSystem"), "PLAN");
    }

    /**
     * Returns false when no plan is being captured, so the caller places the block itself;
     * otherwise the placement goes to VillageConstructionSystem.setBlock and true is returned.
     */
    public static boolean capture(Object level, Object pos, Object state) {
        if (plans().get() == null) return false;
        call("fr.pelrinia.invillagers.patch.VillageConstructionSystem",
                "setBlock", level, pos, state, 3);
        return true;
    }
    public static boolean captureClear(Object level, Object pos) {
        return capture(level, pos, block("airBlock"));
    }
    /** Captures the state only where the planned or current block is clearable or terrain. */
    public static boolean captureIfAir(Object level, Object pos, Object state) {
        Map<Object, Object> structure = plans().get();
        if (structure == null) return false;
        // Judges the planned state at the position if one is already captured, otherwise the block
        // in the world.
        Object existing = structure.containsKey(pos) ? call(structure.get(pos), "state") : state(level, pos);
        if (isClearable(existing) || isTerrain(existing)) capture(level, pos, state);
        // Returns true whenever a plan is active, even when nothing was captured, so the caller
        // does not place the block either.
        return true;
    }
    static boolean queuePlan(Object level, Object origin, Map<Object, Object> structure,
            boolean bridge) {
        if (structure.isEmpty() || !(boolean) call("fr.pelrinia.invillagers.patch."
                + "VillageConstructionSystem", "canQueue", level, origin)) return false;
        // Starts from the integer extremes; the empty check above guarantees at least one step
        // updates them.
        int x0 = Integer.MAX_VALUE, z0 = x0, y0 = x0;
        int x1 = Integer.MIN_VALUE, z1 = x1, y1 = x1;
        for (Object step : structure.values()) {
            Object pos = call(step, "pos");
            x0 = Math.min(x0, coord(pos, 0)); z0 = Math.min(z0, coord(pos, 2));
            y0 = Math.min(y0, coord(pos, 1));
            x1 = Math.max(x1, coord(pos, 0)); z1 = Math.max(z1, coord(pos, 2));
            y1 = Math.max(y1, coord(pos, 1));
        }
        // The name position is the middle of the footprint at the origin's height; x from 10 to 19
        // gives 10 + 10 / 2 = 15.
        Object name = pos(x0 + (x1 - x0 + 1) / 2, coord(origin, 1), z0 + (z1 - z0 + 1) / 2);
        Object city = origin;
        String key = "invillagers:terrain";
        // Squared-distance limit: only villages with a matching style closer than 4097 squared
        // blocks, so at most 64 blocks away on x/z, replace the default key and city.
        long best = 4097L;
        for (Object centre : (List<?>) call(call("fr.pelrinia.invillagers.patch."
                + "VillagePersistentState", "get", level), "villages")) {
            if ((boolean) call(centre, "invillagerStyle") != bridge) continue;
            Object centrePos = call(centre, "center");
            long dx = coord(centrePos, 0) - coord(origin, 0);
            long dz = coord(centrePos, 2) - coord(origin, 2);
            long distance = dx * dx + dz * dz;
            if (distance < best) { best = distance; city = centrePos; key = call(centre, "villageId").toString(); }
        }
        DARK.set(bridge);
        try {
            // A random UUID makes each queued key unique, which store uses to find its own site.
            // The area's lower y reaches at least 4 below the name position.
            return store(level, key + ":terrain0312:" + UUID.randomUUID(), city, name,
                    box(x0, Math.min(y0, coord(name, 1) - 4), z0, x1, y1, z1), structure, true).isPresent();
        } finally {
            DARK.remove();
        }
    }
    /**
     * Puts a template into a captured plan instead of the world. Faction037 may refuse or, for
     * bridge, swap the key, and Work0311 must allow the placement. The template's steps become the
     * plan that builder post-processing adds to through the capture methods. Scaffolding steps are
     * then dropped. A nested call merges into the outer plan; a top-level call queues the plan.
     */
    public static boolean directTemplate(Object level, Object origin, Object key, boolean bridge,
            Object owner, int rotation, int height) {
        if (!Faction037.separateTemplate(level, origin, key, bridge, height)) return false;
        if (bridge) key = Faction037.darkTemplate(key);
        if (!Work0311.directTemplate(level, origin, key, height)) return false;
        Optional<?> maybe = (Optional<?>) call(call(level, Work0311.name("templates")),
                Work0311.name("templateGet"), key);
        if (maybe.isEmpty()) return false;
        Object template = maybe.get();
        // Steps are placed one block above the origin.
        Object name = pos(coord(origin, 0), coord(origin, 1) + 1, coord(origin, 2));
        Object[] turns = type(mapped("rotation")).getEnumConstants();
        // A negative rotation derives the turn from the origin's packed long, so the same origin
        // always gets the same turn; otherwise, for example, 5 with four constants gives index 1.
        Object turn = rotation < 0
                ? turns[(int) Math.floorMod(((Long) call(origin, mapped("asLong"))).longValue(), turns.length)]
                : turns[Math.floorMod(rotation, turns.length)];
        Object mirror = War0310.field(type(mapped("mirror")),
                mapped(bridge ? "mirrorBack" : "mirrorNone"));
        Object marker = Work0311.make(type(mapped("nbt")));
        Object saved = call(template, mapped("saveTemplate"), marker);
        Map<Object, Object> structure = new LinkedHashMap<>();
        for (Object step : (List<?>) call("fr.pelrinia.invillagers.patch."
                + "VillageConstructionSystem", "templateSteps", level, saved, name, mirror, turn)) {
            structure.put(call(step, "pos"), step);
        }
        // The outer plan, if any, is saved and put back in finally, so nested template placements
        // do not lose it.
        Map<Object, Object> previous = plans().get();
        plans().set(structure);
        try {
            call(type(BUILDER_LOGIC), "postProcessPlacedTemplate", level, name, template,
                    key, bridge, owner, height);
        } finally {
            if (previous == null) plans().remove(); else plans().set(previous);
        }
        // Compares block identity, so every scaffolding state is removed, including those that
        // builder post-processing captured.
        structure.values().removeIf(step -> call(call(step, "state"), mapped("block"))
                == call(block("scaffolding"), mapped("block")));
        if (previous == null) return queuePlan(level, origin, structure, bridge);
        previous.putAll(structure);
        return true;
    }
    public static boolean procedure(Object level, Object origin, Object owner, boolean variant,
            int height, String mode) {
        // Inside an active plan, the builder method with the 0311 suffix runs directly and
        // captures into the outer plan; only modes starting with buildScaled take the height
        // argument.
        if (plans().get() != null) return (boolean) (mode.startsWith("buildScaled")
                ? call(BUILDER_LOGIC, mode + "0311", level, origin, owner, variant, height)
                : call(BUILDER_LOGIC, mode + "0311", level, origin, owner, variant));
        if (!Work0311.directProject(level, origin, height)) return false;
        Map<Object, Object> structure = new LinkedHashMap<>();
        // A fresh plan map collects every block the builder method places; finally clears it even
        // on failure.
        plans().set(structure);
        try {
            if (mode.startsWith("buildScaled")) call(BUILDER_LOGIC, mode + "0311", level, origin, owner, variant, height);
            else call(BUILDER_LOGIC, mode + "0311", level, origin, owner, variant);
        } finally { plans().remove(); }
        structure.values().removeIf(step -> call(call(step, "state"), mapped("block"))
                == call(block("scaffolding"), mapped("block")));
        return queuePlan(level, origin, structure, variant);
    }
    /** The position directly above the hit block. */
    public static Object clickedSurface(Object level, Object clicked, Object hit) {
        return pos(coord(hit, 0), coord(hit, 1) + 1, coord(hit, 2));
    }

    /**
     * Searches a box extending 64 blocks past the span of the site's origin and center on x and z,
     * and 64 above and below the origin. It keeps living adult builders of the site's faction who
     * are not reserved and not in danger, then returns the result of Contracts0315.workers for
     * that list and the site.
     */
    static List<?> builders(Object level, Object site, Set<Object> reserved) {
        Object source = call(site, "origin");
        Object target = call(site, "center");
        Object area = Work0311.make(type(mapped("aabb")),
                Math.min(coord(source, 0), coord(target, 0)) - 64.0, coord(source, 1) - 64.0,
                Math.min(coord(source, 2), coord(target, 2)) - 64.0,
                Math.max(coord(source, 0), coord(target, 0)) + 64.0, coord(source, 1) + 64.0,
                Math.max(coord(source, 2), coord(target, 2)) + 64.0);
        return Contracts0315.workers((List) call(level, mapped("entities"),
                War0310.type("villager"), area, (Predicate<Object>) villager ->
                (boolean) call(villager, mapped("alive")) && !(boolean) call(villager, mapped("baby"))
                && !reserved.contains(call(villager, Work0311.name("uuid")))
                && (boolean) call("fr.pelrinia.invillagers.patch."
                        + "ProfessionRoutineSystem", "isBuilder", villager)
                && (boolean) call("fr.pelrinia.invillagers.patch."
                        + "VillageFaction", "matches", level, target, villager)
                && !Work0311.danger(villager)), site);
    }

    public static boolean perform0315(Object level, Object worker, List<?> logistics,
            Object site, Object step) {
        // Only marked steps are handled here, and only while the site continues and the worker is
        // not in danger.
        if (!earth(step) || !Work0311.continueSite(level, site, step)
                || Work0311.danger(worker)) return false;
        Object pos = call(step, "pos");
        Object current = state(level, pos);
        Object target = call(step, "state");
        if (!Work0311.free(level, box(coord(pos, 0), coord(pos, 1), coord(pos, 2), coord(pos, 0),
                coord(pos, 1), coord(pos, 2)), (String) call(site, "key"))) return false;
        // A block already in its target state counts as done without any work; states are compared
        // by identity.
        if (current == target) return true;
        if (!Access0313.vacant(level, step)) return false;
        if (!(boolean) call("fr.pelrinia.invillagers.patch."
                + "ProfessionFieldWorkSystem", "isAtEarthwork", worker, pos)) return false;
        // Air targets are dug with a fresh pickaxe stack through harvest0310, and the worker
        // swings its main hand only when the harvest succeeds.
        if (air(target)) {
            if (!isTerrain(current) && !isClearable(current)
                    && !Access0313.owned(site, pos, current)) return false;
            Object tool = Work0311.make(Work0311.type("stack"), War0310.field(
                    Work0311.type("items"), Work0311.name("pickaxe")));
            boolean done = (boolean) call("fr.pelrinia.invillagers."
                    + "patch.ProfessionFieldWorkSystem", "harvest0310", level, List.of(),
                    worker, pos, tool);
            if (done) call(worker, Work0311.name("swing"), War0310.field(Work0311.type("hand"),
                    Work0311.name("mainHand")));
            return done;
        }
        // Placing needs a clearable block, or existing dirt that shapesExistingDirt accepts for
        // the target.
        if (!isClearable(current) && !(boolean) call("fr.pelrinia.invillagers.patch."
                + "VillageConstructionSystem", "shapesExistingDirt", current, target)) return false;
        // The worker's own inventory is appended as an extra storage node, using the first
        // StorageCategory constant, so it can supply the block too.
        List<Object> points = new ArrayList<>(logistics);
        points.add(Work0311.make(type("fr.pelrinia.invillagers.patch."
                + "FortifiedVillageLogisticsSystem$StorageNode"), call(worker,
                Work0311.name("blockPos")), call(worker, "invillagers$getInventory"),
                type("fr.pelrinia.invillagers.patch."
                        + "FortifiedVillageLogisticsSystem$StorageCategory").getEnumConstants()[0]));
        boolean placed = (boolean) call("fr.pelrinia.invillagers."
                + "patch.VillageConstructionSystem", "placeStep", level, points, step);
        // Temporary scaffold steps are reported to the scaffolding system only after a successful
        // placement.
        if (placed && Access0313.tagged(step, "invillagers_temporary_scaffold")) {
            call("fr.pelrinia.invillagers.patch."
                    + "VillageScaffoldingSystem", "markPlaced", step);
        }
        return placed;
    }

    public static void tick(Object level) {
        Access0313.resetClimbing(level);
        long now = (long) call(level, Work0311.name("time"));
        Map<Object, Long> working = WORKING.computeIfAbsent(level, ignored -> new WeakHashMap<>());
        // Drops entries whose hold time has passed or whose worker is dead or in danger; every
        // remaining worker is held on each call.
        working.entrySet().removeIf(entry -> entry.getValue() <= now
                || !(boolean) call(entry.getKey(), mapped("alive")) || Work0311.danger(entry.getKey()));
        for (Object worker : working.keySet()) hold(worker);
        // Assignment runs only when the game time is a multiple of 20, for example at 40 but not
        // 41.
        if (now % 20L != 0L) return;
        List<Object> sites = Work0311.sites(level);
        // Builders that the construction tick gave a step in this same round stay with it.
        Set<Object> reserved = new HashSet<>((Set<?>) call("fr.pelrinia.invillagers.patch."
                + "VillageConstructionSystem", "roundWorkers", level));
        for (int i = 0; i < sites.size(); i++) {
            Object site = sites.get(i);
            if ((boolean) call(site, "complete")) continue;
            int cursor = (int) call(site, "cursor");
            List<?> currentSteps = (List<?>) call(site, "steps");
            // Only sites whose cursor step is earthwork and whose origin is loaded are handled.
            if (cursor >= currentSteps.size() || !earth(currentSteps.get(cursor))
                    || !(boolean) call(level, Work0311.name("loaded"), call(site, "origin"))) continue;
            // Works on a copy whose order changes through swaps; the site is rewritten only if the
            // cursor moved.
            List<Object> steps = new ArrayList<>(currentSteps);
            int start = cursor;
            List<?> logistics = (List<?>) call("fr.pelrinia.invillagers.patch."
                    + "FortifiedVillageLogisticsSystem", "findStorageNodes", level, call(site,
                    "center"), call(site, "origin"));
            for (Object worker : builders(level, site, reserved)) {
                // Each builder takes up to two steps per round through lap; it is reserved so
                // later sites skip it.
                if (cursor >= steps.size() || !earth(steps.get(cursor))) break;
                reserved.add(call(worker, Work0311.name("uuid")));
                for (int lap = 0; lap < 2 && cursor < steps.size()
                        && earth(steps.get(cursor)); lap++, cursor++) {
                    boolean clearing = air(call(steps.get(cursor), "state"));
                    int select = -1;
                    int end = cursor;
                    int fixedHeight = coord(call(steps.get(cursor), "pos"), 1);
                    // Run of consecutive earthwork steps of the same kind (and same height when filling).
                    while (end < steps.size() && earth(steps.get(end))
                            && air(call(steps.get(end), "state")) == clearing
                            && (clearing || coord(call(steps.get(end), "pos"), 1) == fixedHeight)) end++;
                    // Picks the first step in the run that is already finished or that the worker
                    // is at, so the nearest reachable step goes first.
                    for (int scan = cursor; scan < end; scan++) {
                        Object scanPos = call(steps.get(scan), "pos");
                        if (state(level, scanPos) == call(steps.get(scan), "state")
                                || (boolean) call("fr.pelrinia.invillagers.patch."
                                + "ProfessionFieldWorkSystem", "isAtEarthwork", worker, scanPos)) {
                            select = scan; break;
                        }
                    }
                    // When nothing is reachable, the worker is released and sent toward the cursor
                    // step. Failing that, it tries up to 12 steps of the run, each also at origin
                    // height plus one. Either way its turn ends.
                    if (select < 0) {
                        working.remove(worker);
                        if (Access0313.move(level, worker, site, call(steps.get(cursor), "pos"))
                                || Access0313.approach(level, worker, site, call(steps.get(cursor), "pos"))) break;
                        for (int profile = cursor; profile < Math.min(end, cursor + 12); profile++) {
                            Object next = call(steps.get(profile), "pos");
                            if ((boolean) call("fr.pelrinia.invillagers.patch."
                                    + "ProfessionFieldWorkSystem", "moveToWork", level, worker, next, 0.9)
                                    || Access0313.walk(level, worker, next)) break;
                            Object top = pos(coord(next, 0), coord(call(site, "origin"), 1) + 1,
                                    coord(next, 2));
                            if ((boolean) call("fr.pelrinia.invillagers.patch."
                                    + "ProfessionFieldWorkSystem", "moveToWork", level, worker, top, 0.9)) break;
                        }
                        break;
                    }
                    // A failed step ends this worker's turn. A success holds the worker for 20
                    // ticks and swaps the step to the cursor, so finished steps always sit before
                    // it.
                    if (!perform(level, worker, logistics, site, steps.get(select))) break;
                    hold(worker);
                    working.put(worker, now + 20L);
                    Collections.swap(steps, cursor, select);
                }
            }
            if (cursor != start) {
                // Keeps the site's bounds, stores the reordered steps and the advanced cursor, and
                // sets reserve to false.
                sites.set(i, site(site, call(site, "bounds"), List.copyOf(steps), cursor, false));
                markDirty(level);
            }
        }
    }

    static void hold(Object worker) {
        // Erases the walk memory and stops navigation so the villager stays at its step instead of
        // wandering off.
        call(call(worker, Work0311.name("brain")), Work0311.name("erase"),
                War0310.field(Work0311.type("memory"), Work0311.name("walk")));
        call(call(worker, Work0311.name("navigation")), Work0311.name("stop"));
    }

    public static boolean perform(Object level, Object worker, List logistics,
            Object site, Object step) {
        // Step execution is handed to Masonry0315.earth with the same arguments.
        return Masonry0315.earth(level, worker, logistics, site, step);
    }
}
