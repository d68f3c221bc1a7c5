/*
 * Sorts living entities into an illager side, a village side or neutral, and wires that split into
 * the game through reflection as a Fabric mod initializer. Game class and member names come from a
 * properties resource; name and type resolve them, while call and field reach members
 * reflectively. side classifies an entity from its tags and classes, and enemies, allied, fighter
 * and engaged build on it. Each entity load runs install, which adds goals at most once per
 * entity, and a damage hook cancels hits between allies.
 */
package fr.pelrinia.invillagers.patch;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import net.fabricmc.api.ModInitializer;

public final class War0310 implements ModInitializer {
    /**
     * Filled once by the static block; name throws a NullPointerException carrying the key as its
     * message when a key has no mapping.
     */
    private static final Properties MAPPINGS = new Properties();
    /**
     * Caches loaded classes by resolved class name, so each is loaded once; computeIfAbsent stores
     * nothing when the loader throws, so a failed lookup is retried on the next call.
     */
    private static final Map<String, Class<?>> TYPES = new ConcurrentHashMap<>();
    /**
     * Entities that already received goals; weak keys let unloaded entities be collected, and the
     * synchronized wrapper serializes access.
     */
    private static final Map<Object, Boolean> INSTALLED = Collections.synchronizedMap(new WeakHashMap<>());

    static {
        // Runs when the class is first initialized; a missing or unreadable resource fails that
        // initialization.
        try (var input = War0310.class.getResourceAsStream("/invillagers-war0310.properties")) {
            if (input == null) {
                throw new IllegalStateException("Missing war mappings");
            }
            MAPPINGS.load(input);
        } catch (Exception exception) {
            throw new ExceptionInInitializerError(exception);
        }
    }

    public static String name(String key) {
        return Objects.requireNonNull(MAPPINGS.getProperty(key), key);
    }

    public static Class<?> type(String key) {
        return TYPES.computeIfAbsent(name(key), className -> {
            try {
                return Class.forName(className);
            } catch (Exception exception) {
                throw new IllegalStateException(className, exception);
            }
        });
    }

    public static Object call(Object target, String methodName, Object... args) {
        return Faction037.call(target, methodName, args);
    }

    public static Object field(Object target, String fieldName) {
        try {
            // A Class target means a static lookup: the search starts at that class and get
            // receives null as the receiver.
            Class<?> cls = target instanceof Class<?> asClass ? asClass : target.getClass();
            // getDeclaredField sees only one class's own fields, so the loop climbs superclasses;
            // a field declared on a parent is found on the second pass.
            while (cls != null) {
                try {
                    Field declaredField = cls.getDeclaredField(fieldName);
                    declaredField.setAccessible(true);
                    return declaredField.get(target instanceof Class<?> ? null : target);
                } catch (NoSuchFieldException missingField) {
                    cls = cls.getSuperclass();
                }
            }
            throw new NoSuchFieldException(fieldName);
        } catch (Exception exception) {
            throw new IllegalStateException(fieldName, exception);
        }
    }

    private static boolean modType(Object target, String simpleName) {
        if (target == null) {
            return false;
        }
        // Any class in the hierarchy counts, so subclasses match, but only classes inside the mod
        // package, so same-named classes elsewhere do not.
        for (Class<?> cls = target.getClass(); cls != null; cls = cls.getSuperclass()) {
            if (cls.getName().startsWith("fr.pelrinia.invillagers.") && cls.getSimpleName().equals(simpleName)) {
                return true;
            }
        }
        return false;
    }

    // -1 for the illager side, 1 for the village side, 0 for neutral entities
    public static int side(Object target) {
        if (target == null || !type("living").isInstance(target)) {
            return 0;
        }
        Set<?> tags = (Set<?>) call(target, name("tags"));
        // Illager markers are tested first, so an entity carrying both an ivillager tag and the
        // village faction tag, or a raider with that tag, is -1.
        if (tags.contains("invillagers.family.ivillager") || tags.contains("invillagers.branch.ivillager_village")
            || tags.contains("invillagers.branch.ivillager_illager") || tags.contains("invillagers.faction.ivillager")
            || modType(target, "InVillagerEntity") || type("raider").isInstance(target)) {
            return -1;
        }
        if (tags.contains("invillagers.faction.village")) {
            return 1;
        }
        // These neutral checks come before the vanilla type test so such golems stay 0 even if
        // they extend the iron type, though a village faction tag already returned 1 above.
        if (modType(target, "ZombieGolemEntity")) {
            return 0;
        }
        if (modType(target, "PatchGolemEntity") && String.valueOf(field(target, "variant")).equals("ZOMBIE")) {
            return 0;
        }
        return type("villager").isInstance(target) || type("iron").isInstance(target) ? 1 : 0;
    }

    public static boolean enemies(Object target, Object other) {
        int side = side(target);
        // Needs opposite nonzero sides: -1 against 1 gives -1 == -(1), true; a neutral on either
        // end gives false.
        return side != 0 && side == -side(other);
    }

    public static boolean allied(Object target, Object other) {
        int side = side(target);
        // Needs the same nonzero side, so two neutrals are never allied.
        return side != 0 && side == side(other);
    }

    public static boolean engaged(Object target) {
        // A fighter with no current target yields side(null) == 0, so it is not engaged.
        return fighter(target) && enemies(target, call(target, name("getTarget")));
    }

    public static boolean fighter(Object target) {
        return side(target) != 0 && (type("raider").isInstance(target) || type("iron").isInstance(target)
            || modType(target, "AbstractVillageGuardEntity") || modType(target, "VillageChiefEntity"));
    }

    public static void install(Object target) {
        // put returns the previous value, so a repeated load of the same entity returns here;
        // neutrals get nothing.
        if (side(target) == 0 || INSTALLED.put(target, Boolean.TRUE) != null) {
            return;
        }
        try {
            if (fighter(target)) {
                if (modType(target, "VillageGuardArcherEntity")) {
                    Object archerGoal = Class.forName("fr.pelrinia.invillagers.patch.Archer0310Goal")
                        .getConstructor(Object.class)
                        .newInstance(target);
                    call(field(target, name("goalSelector")), name("addGoal"), 2, archerGoal);
                }
                Class<?> targetGoalType = type("targetGoal");
                Object targetGoal = null;
                // Picks the (mob, Class, boolean, filter) constructor of the native target goal
                for (Constructor<?> constructor : targetGoalType.getConstructors()) {
                    Class<?>[] parameterTypes = constructor.getParameterTypes();
                    if (parameterTypes.length != 4 || parameterTypes[1] != Class.class || parameterTypes[2] != boolean.class
                        || !parameterTypes[3].isInterface()) {
                        continue;
                    }
                    Object predicate;
                    if (parameterTypes[3] == Predicate.class) {
                        predicate = (Predicate<Object>) candidate -> enemies(target, candidate);
                    } else {
                        // Every interface method is routed to enemies, taking its first argument
                        // as the candidate.
                        predicate = Proxy.newProxyInstance(parameterTypes[3].getClassLoader(), new Class<?>[] {parameterTypes[3]},
                            (proxy, method, args) -> enemies(target, args[0]));
                    }
                    // Targets any living entity, narrowed by the filter to enemies of this one.
                    targetGoal = constructor.newInstance(target, type("living"), true, predicate);
                    break;
                }
                if (targetGoal == null) {
                    throw new IllegalStateException("No filtered native target goal constructor");
                }
                call(field(target, name("targetSelector")), name("addGoal"), 0, targetGoal);
            } else if (type("villager").isInstance(target)) {
                // Villagers that are not fighters get an avoid goal that matches only candidates
                // that are both enemies and fighters, so non-combat enemies are not fled from.
                Object avoidGoal = type("avoidGoal")
                    .getConstructor(type("pathfinder"), Class.class, float.class, double.class, double.class, Predicate.class)
                    .newInstance(target, type("living"), 8.0F, 0.6D, 1.0D,
                        (Predicate<Object>) candidate -> enemies(target, candidate) && fighter(candidate));
                call(field(target, name("goalSelector")), name("addGoal"), 0, avoidGoal);
            }
        } catch (Exception exception) {
            // Clearing the mark lets a later load of the same entity try again.
            INSTALLED.remove(target);
            throw new IllegalStateException("Faction goals for " + target.getClass().getName(), exception);
        }
    }

    /**
     * Builds a proxy for the nested listener interface named className$listenerName and registers
     * it on the event held in the static field, calling Event.register reflectively.
     */
    public static void event(String className, String fieldName, String listenerName, Callback callback)
        throws Exception {
        Class<?> eventClass = Class.forName(className);
        Class<?> listenerType = Class.forName(className + "$" + listenerName);
        Object listener = Proxy.newProxyInstance(listenerType.getClassLoader(), new Class<?>[] {listenerType},
            (proxy, method, args) -> {
                // Object methods are answered locally with identity semantics so the proxy can be
                // hashed and compared; every other call goes to the callback.
                if (method.getDeclaringClass() == Object.class) {
                    return switch (method.getName()) {
                        case "hashCode" -> System.identityHashCode(proxy);
                        case "equals" -> proxy == args[0];
                        default -> "Invillagers war listener";
                    };
                }
                return callback.run(args);
            });
        Class.forName("net.fabricmc.fabric.api.event.Event").getMethod("register", Object.class)
            .invoke(eventClass.getField(fieldName).get(null), listener);
    }

    @Override
    public void onInitialize() {
        try {
            event("net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents", "ENTITY_LOAD", "Load",
                args -> {
                    // The first listener argument is the loaded entity.
                    install(args[0]);
                    return null;
                });
            event("net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents", "ALLOW_DAMAGE", "AllowDamage",
                args -> {
                    // The second argument is the damage source; returning false cancels the
                    // damage, and a null attacker has side 0, so that damage is allowed.
                    Object attacker = call(args[1], name("damageAttacker"));
                    return !allied(args[0], attacker);
                });
        } catch (Exception exception) {
            throw new IllegalStateException("War initialization", exception);
        }
    }

    /**
     * Receives the raw listener arguments; its result becomes the listener's return value, so it
     * must fit that type, such as a Boolean for damage checks or null for void listeners.
     */
    public interface Callback {
        Object run(Object[] args) throws Exception;
    }
}
