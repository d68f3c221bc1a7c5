/*
 * Lets the patch code reach game and mod classes through reflection alone. Runtime member names
 * come from a properties resource, and `call` resolves methods by name and runtime argument types,
 * caching each lookup. The helpers built on it decide alliance between family members, query
 * nearby entities, spawn defenders once per chief and swap block states and template ids for dark
 * variants listed in a second resource. They also test whether a planned site or template keeps
 * away from villages of the other style. Both resources load in static initializers, so a missing
 * file makes the class fail to initialize.
 */
package fr.pelrinia.invillagers.patch;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

public final class Faction037 {
    private static final String PKG = "fr.pelrinia.invillagers.";
    /**
     * Maps logical keys such as "target", "box", "inflate", "query", "tags", "addTag" and "blocks"
     * to the names the running game uses.
     */
    private static final Properties NAMES = properties("/invillagers-037.properties");
    /**
     * Keys are block ids in the form `blockId` extracts, and values are the ids of their dark
     * replacements.
     */
    private static final Properties MATERIALS = properties("/invillagers-dark-materials.properties");
    /**
     * Keyed by owner, method name and argument classes, so the same name called with different
     * argument types is cached separately.
     */
    private static final Map<String, Method> METHODS = new ConcurrentHashMap<>();
    /**
     * Original block state mapped to its dark replacement, or to itself when no replacement is
     * listed.
     */
    private static final Map<Object, Object> STATES = new HashMap<>();
    /**
     * Block id mapped to block object, filled in one pass on the first lookup of a listed state.
     */
    private static final Map<String, Object> BLOCKS = new HashMap<>();
    /**
     * Tag put on the chief once defenders have been checked, so a village is handled only once per
     * chief.
     */
    private static final String GUARD_TAG = "invillagers.defenders_checked_037";

    /**
     * Any failure, including a missing resource, becomes an IllegalStateException that names the
     * path.
     */
    private static Properties properties(String path) {
        try (InputStream input = Faction037.class.getResourceAsStream(path)) {
            if (input == null) throw new IllegalStateException("Missing " + path);
            Properties values = new Properties();
            values.load(input);
            return values;
        } catch (Exception e) {
            throw new IllegalStateException(path, e);
        }
    }

    public static Class<?> type(String name) {
        try { return Class.forName(name); }
        catch (Exception e) { throw new IllegalStateException(name, e); }
    }

    // Resolves a method by name and runtime argument types, caching the lookup; a Class target means a static call.
    public static Object call(Object target, String name, Object... args) {
        Class<?> owner = target instanceof Class<?> value ? value : target.getClass();
        // A null argument is keyed as Void.class; for example `call(x, "foo", 5, null)` keys as
        // "Owner#foo[class java.lang.Integer, class java.lang.Void]".
        String key = owner.getName() + "#" + name + Arrays.toString(Arrays.stream(args).map(v -> v == null ? Void.class : v.getClass()).toArray());
        Method method = METHODS.computeIfAbsent(key, ignored -> {
            // Public methods, including inherited ones, come first, then the declared methods of
            // every superclass, including private ones; the first match wins.
            List<Method> candidates = new ArrayList<>(Arrays.asList(owner.getMethods()));
            for (Class<?> item = owner; item != null; item = item.getSuperclass()) candidates.addAll(Arrays.asList(item.getDeclaredMethods()));
            for (Method candidate : candidates) {
                if (!candidate.getName().equals(name) || candidate.getParameterCount() != args.length) continue;
                boolean matches = true;
                Class<?>[] parameters = candidate.getParameterTypes();
                for (int index = 0; index < args.length; index++) {
                    Class<?> formal = parameters[index];
                    // Only these four primitives are boxed before the isInstance test, so a float,
                    // short, byte or char parameter never matches a boxed argument.
                    if (formal == boolean.class) formal = Boolean.class;
                    if (formal == int.class) formal = Integer.class;
                    if (formal == long.class) formal = Long.class;
                    if (formal == double.class) formal = Double.class;
                    // A null argument matches any parameter type, so with overloads of equal arity
                    // the candidate that comes first is chosen.
                    matches &= args[index] == null || formal.isInstance(args[index]);
                }
                if (matches) {
                    candidate.setAccessible(true);
                    return candidate;
                }
            }
            // Throwing inside computeIfAbsent caches nothing, so a later call searches again.
            throw new IllegalStateException("No method " + key);
        });
        try { return method.invoke(target instanceof Class<?> ? null : target, args); }
        catch (Exception e) { throw new IllegalStateException(key, e); }
    }

    public static boolean villageBranch(Object entity) {
        return (boolean) call(type(PKG + "patch.IvillagerFamilySystem"), "isVillageBranch", entity);
    }

    /**
     * True only when both entities belong to the family; a null on either side gives false.
     */
    public static boolean allied(Object first, Object second) {
        if (first == null || second == null) return false;
        Class<?> family = type(PKG + "patch.IvillagerFamilySystem");
        return (boolean) call(family, "isIvillagerFamily", first) && (boolean) call(family, "isIvillagerFamily", second);
    }

    public static void setTarget(Object mob, Object candidate) {
        if (!allied(mob, candidate)) call(mob, NAMES.getProperty("target"), candidate);
    }

    public static List<?> nearby(Object world, Object center, String className, double range) {
        try {
            // Builds a box from the center through the constructor that takes exactly the center's
            // runtime class, then inflates it by range on the horizontal axes and 24 vertically;
            // range 32 gives 32, 24, 32.
            Object box = call(type(NAMES.getProperty("box")).getConstructor(center.getClass()).newInstance(center),
                NAMES.getProperty("inflate"), range, 24d, range);
            // The predicate accepts every item, so the list holds all entities of that class
            // inside the box.
            return (List<?>) call(world, NAMES.getProperty("query"), type(className), box, (Predicate<Object>) item -> true);
        } catch (Exception e) {
            throw new IllegalStateException("Village neighbourhood", e);
        }
    }

    public static boolean invillage(Object world, Object position) {
        // A recorded village decides by its style flag; with no record, any InVillagerEntity
        // within 32 blocks counts as a village.
        Object known = ((Optional<?>) call(type(PKG + "patch.VillageReputationSystem"), "findVillage", world, position)).orElse(null);
        if (known != null) return (boolean) call(known, "invillagerStyle");
        return !nearby(world, position, PKG + "entity.InVillagerEntity", 32).isEmpty();
    }

    public static void ensureDefenders(Object world, Object village) {
        if (!(boolean) call(village, "invillagerStyle")) return;
        Object center = call(village, "center");
        // Takes the first chief within 64 blocks of the center that passes villageBranch; with
        // none, the guard tag is not set and a later call tries again.
        Object chief = nearby(world, center, PKG + "entity.VillageChiefEntity", 64).stream()
            .filter(Faction037::villageBranch).findFirst().orElse(null);
        if (chief == null) return;
        Object tags = call(chief, NAMES.getProperty("tags"));
        if (((Set<?>) tags).contains(GUARD_TAG)) return;
        // Defenders are spawned only when no PillagerGuardEntity is within 64 blocks, but the tag
        // is added in both cases.
        if (nearby(world, center, PKG + "entity.PillagerGuardEntity", 64).isEmpty()) {
            // Finds the enum constant whose toString is "INVILLAGER"; orElseThrow fails if it is
            // absent.
            Object cohort = Arrays.stream(type(PKG + "patch.OverworldFortificationSystem$SiteKind").getEnumConstants())
                .filter(item -> item.toString().equals("INVILLAGER")).findFirst().orElseThrow();
            call(type(PKG + "patch.OverworldFortificationSystem"), "ensureNaturalDefenders", world, center, cohort);
        }
        call(chief, NAMES.getProperty("addTag"), GUARD_TAG);
    }

    /**
     * Returns the text between the first '{' and the next '}' of the state's toString;
     * "Block{a:b}[x=y]" gives "a:b".
     */
    private static String blockId(Object state) {
        String value = state.toString();
        int first = value.indexOf('{');
        int end = value.indexOf('}', first);
        if (first < 0 || end < 0) throw new IllegalStateException("Unknown block state " + value);
        return value.substring(first + 1, end);
    }

    public static Object darkState(Object state) {
        // Unlisted states are cached as themselves, so each distinct state is resolved only once.
        return STATES.computeIfAbsent(state, current -> {
            String replacement = MATERIALS.getProperty(blockId(current));
            if (replacement == null) return current;
            try {
                if (BLOCKS.isEmpty()) {
                    // For each non-null static field of the blocks class, calls its first
                    // zero-argument method whose return type is exactly the state's class and
                    // indexes the field by the id of that result.
                    for (Field field : type(NAMES.getProperty("blocks")).getFields()) {
                        if (!Modifier.isStatic(field.getModifiers())) continue;
                        Object value = field.get(null);
                        if (value == null) continue;
                        for (Method method : value.getClass().getMethods()) {
                            if (method.getParameterCount() != 0 || method.getReturnType() != current.getClass()) continue;
                            BLOCKS.put(blockId(method.invoke(value)), value);
                            break;
                        }
                    }
                }
                // An id missing from the index throws a NullPointerException with the id as
                // message, which is then wrapped below.
                Object block = Objects.requireNonNull(BLOCKS.get(replacement), replacement);
                // Tries each instance method that takes and returns the state class, passing the
                // original state, and keeps the first result whose id is the replacement id.
                for (Method method : block.getClass().getMethods()) {
                    if (Modifier.isStatic(method.getModifiers()) || method.getReturnType() != current.getClass()
                        || !Arrays.equals(method.getParameterTypes(), new Class<?>[] {current.getClass()})) continue;
                    Object result = method.invoke(block, current);
                    if (blockId(result).equals(replacement)) return result;
                }
                throw new IllegalStateException("Block.withPropertiesOf missing");
            } catch (Exception e) {
                throw new IllegalStateException("Dark material " + replacement, e);
            }
        });
    }

    /**
     * A key matches a village id exactly or as a prefix followed by ':'; id "abc" matches "abc"
     * and "abc:house" but not "abcd".
     */
    public static Optional<?> owner(Object world, String key) {
        Object state = call(type(PKG + "patch.VillagePersistentState"), "get", world);
        for (Object candidate : (List<?>) call(state, "villages")) {
            String id = call(candidate, "villageId").toString();
            if (key.equals(id) || key.startsWith(id + ":")) return Optional.of(candidate);
        }
        return Optional.empty();
    }

    private static int coordinate(Object box, String axis) {
        // A blocks class name ending in ".Blocks" selects the getX/getY/getZ names; otherwise the
        // fixed method_ names are used.
        String modern = NAMES.getProperty("blocks").endsWith(".Blocks") ? "get" + axis
            : switch (axis) { case "X" -> "method_10263"; case "Y" -> "method_10264"; default -> "method_10260"; };
        return (int) call(box, modern);
    }

    /**
     * Index 0 to 5 stands for minX, minY, minZ, maxX, maxY, maxZ, or method_35415 plus the index;
     * index 3 gives maxX or method_35418.
     */
    private static int boundary(Object box, int index) {
        String name = NAMES.getProperty("blocks").endsWith(".Blocks")
            ? new String[] {"minX", "minY", "minZ", "maxX", "maxY", "maxZ"}[index]
            : "method_" + (35415 + index);
        return (int) call(box, name);
    }

    /**
     * An unowned key passes. Otherwise the bounds fail if, on X and on Z, they reach within 64 of
     * the center of any village of the other style; for a village at x=100, minX<=164 and maxX>=36
     * must both hold.
     */
    public static boolean separateSite(Object world, String key, Object bounds) {
        Object mine = owner(world, key).orElse(null);
        if (mine == null) return true;
        boolean species = (boolean) call(mine, "invillagerStyle");
        Object state = call(type(PKG + "patch.VillagePersistentState"), "get", world);
        for (Object other : (List<?>) call(state, "villages")) {
            if ((boolean) call(other, "invillagerStyle") == species) continue;
            int x = (int) call(other, "x"), z = (int) call(other, "z");
            if (boundary(bounds, 0) <= x + 64 && boundary(bounds, 3) >= x - 64
                && boundary(bounds, 2) <= z + 64 && boundary(bounds, 5) >= z - 64) return false;
        }
        // Pending construction sites are read from the private "sites" field; boxes of other-style
        // sites that come within 8 blocks on X and on Z reject the bounds, and height is ignored.
        Object construction = call(type(PKG + "patch.VillageConstructionSystem$State"), "get", world);
        try {
            Field field = construction.getClass().getDeclaredField("sites");
            field.setAccessible(true);
            for (Object item : (List<?>) field.get(construction)) {
                Object site = owner(world, (String) call(item, "key")).orElse(null);
                if (site == null || (boolean) call(site, "invillagerStyle") == species) continue;
                Object other = call(item, "bounds");
                if (boundary(bounds, 0) <= boundary(other, 3) + 8 && boundary(bounds, 3) >= boundary(other, 0) - 8
                    && boundary(bounds, 2) <= boundary(other, 5) + 8 && boundary(bounds, 5) >= boundary(other, 2) - 8)
                    return false;
            }
            return true;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Construction ownership", e);
        }
    }

    /**
     * A missing template gives false. The footprint is max(sizeX, sizeZ) + 2 + 2 * max(0,
     * padding); a 20x15 template with padding 3 gives 28, so other-style villages must lie beyond
     * 92 on X or on Z.
     */
    public static boolean separateTemplate(Object world, Object origin, Object id, boolean species, int settlementPadding) {
        boolean modern = NAMES.getProperty("blocks").endsWith(".Blocks");
        Object structures = call(world, modern ? "getStructureManager" : "method_14183");
        Object template = ((Optional<?>) call(structures, modern ? "get" : "method_15094", id)).orElse(null);
        if (template == null) return false;
        Object size = call(template, modern ? "getSize" : "method_15160");
        int footprint = Math.max(coordinate(size, "X"), coordinate(size, "Z")) + 2 + Math.max(0, settlementPadding) * 2;
        int x = coordinate(origin, "X"), z = coordinate(origin, "Z");
        Object state = call(type(PKG + "patch.VillagePersistentState"), "get", world);
        for (Object village : (List<?>) call(state, "villages")) {
            if ((boolean) call(village, "invillagerStyle") == species) continue;
            if (Math.abs(x - (int) call(village, "x")) <= footprint + 64
                && Math.abs(z - (int) call(village, "z")) <= footprint + 64) return false;
        }
        return true;
    }

    public static void darkPlan(Object world, String key, Object bounds, Map<Object, Object> plan) {
        Object site = owner(world, key).orElse(null);
        // Only plans for sites owned by a dark-style village are rewritten.
        if (site == null || !(boolean) call(site, "invillagerStyle")) return;
        for (Map.Entry<Object, Object> entry : plan.entrySet()) {
            Object step = entry.getValue();
            Object original = call(step, "state");
            Object replacement = darkState(original);
            // An identity check is enough because darkState returns the same object for unlisted
            // states.
            if (original == replacement) continue;
            try {
                // The step is rebuilt with its first declared constructor from pos, replacement
                // and nbt, in that order; setValue replaces the entry without changing the map's
                // structure during iteration.
                Constructor<?> constructor = step.getClass().getDeclaredConstructors()[0];
                constructor.setAccessible(true);
                entry.setValue(constructor.newInstance(call(step, "pos"), replacement, call(step, "nbt")));
            } catch (Exception e) {
                throw new IllegalStateException("Construction step", e);
            }
        }
    }

    // Maps a template id to its counterpart under invillagers:dark_templates/ via the id type's static String factory.
    public static Object darkTemplate(Object id) {
        // "a:b/c" becomes "invillagers:dark_templates/a/b/c"; ids already under that prefix come
        // back unchanged, so repeated calls never nest the prefix.
        String value = id.toString();
        if (value.startsWith("invillagers:dark_templates/")) return id;
        String path = "invillagers:dark_templates/" + value.replace(':', '/');
        // Factories that throw, or whose result prints differently from the path, are skipped.
        for (Method method : id.getClass().getMethods()) {
            if (!Modifier.isStatic(method.getModifiers()) || method.getReturnType() != id.getClass()
                || !Arrays.equals(method.getParameterTypes(), new Class<?>[] {String.class})) continue;
            try {
                Object result = method.invoke(null, path);
                if (result != null && result.toString().equals(path)) return result;
            } catch (ReflectiveOperationException ignored) {
            }
        }
        throw new IllegalStateException("Identifier factory missing");
    }
}
