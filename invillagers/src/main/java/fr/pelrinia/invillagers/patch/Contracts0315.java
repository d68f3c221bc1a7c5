/*
 * Gives the mod's contract construction sites their own crews of villagers and free materials,
 * working on game objects only by reflection and picking member names for Mojang or intermediary
 * mappings. queue registers a site through the construction manager, then spawns three builder
 * villagers tagged with a marker derived from the site key; workers and assigned use that marker
 * so a contract site takes only its own crew and other sites take none of it. place and canWork
 * run the step logic inside scoped, which sets the per-thread FREE flag that infinite and supplied
 * read. When a crew member dies, died queues a one-step replacement site, and maintain, every 20
 * ticks, turns such sites into a new villager and strips markers once a contract is complete.
 */
package fr.pelrinia.invillagers.patch;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;

public final class Contracts0315 {
    static final String PACKAGE = "fr.pelrinia.invillagers.";
    static final String TAG_PREFIX = "invillagers.contract_builder0315.";
    // True while a step of a contract site is being handled on this thread
    static final ThreadLocal<Boolean> FREE = ThreadLocal.withInitial(() -> false);

    static Object call(Object target, String name, Object... arguments) {
        return Work0311.call(target, name, arguments);
    }

    static Class<?> type(String name) {
        return Faction037.type(name);
    }

    static Object callModule(String className, String method, Object... arguments) {
        return call(type(PACKAGE + className), method, arguments);
    }

    // Picks the Mojang name when running with Mojang mappings, otherwise the intermediary one
    static String mappedName(String named, String intermediary) {
        // Work0311.name("state") resolving to "getBlockState" is taken as the sign that Mojang
        // names are in use.
        return Work0311.name("state").equals("getBlockState") ? named : intermediary;
    }

    public static boolean infinite() {
        return FREE.get();
    }

    public static boolean supplied(Object item) {
        // Scaffolding blocks count as supplied even outside a contract step.
        return infinite() || item.toString().startsWith("Block{minecraft:scaffolding}");
    }

    public static boolean contract(Object site) {
        // Contract sites are recognised only by ":contract:" inside their key, which queue builds
        // from the center position.
        return call(site, "key").toString().contains(":contract:");
    }

    /**
     * Matches the step by identity, not equals, and only among incomplete sites; returns null when
     * no such site holds it.
     */
    public static Object owner(Object level, Object step) {
        for (Object site : Work0311.sites(level))
            if (!((Boolean) call(site, "complete")))
                for (Object current : (List<?>) call(site, "steps"))
                    if (current == step)
                        return site;
        return null;
    }

    /**
     * Saves and restores the previous flag in finally so nested calls keep the outer value and an
     * exception cannot leave the thread flagged.
     */
    static boolean scoped(Object level, Object step, BooleanSupplier action) {
        Object site = owner(level, step);
        boolean previous = FREE.get();
        FREE.set(site != null && contract(site));
        try {
            return action.getAsBoolean();
        } finally {
            FREE.set(previous);
        }
    }

    /**
     * The materials pass through Migration0315.materials before the step is placed, and any check
     * of supplied items made during the call sees the contract flag.
     */
    public static boolean place(Object level, List<?> materials, Object step) {
        return scoped(level, step, () -> (Boolean) callModule("patch.VillageConstructionSystem",
                "placeStep0315", level, Migration0315.materials(level, materials, step), step));
    }

    public static boolean canWork(Object level, List<?> materials, Object step) {
        return scoped(level, step, () -> (Boolean) callModule("patch.VillageConstructionSystem",
                "canWorkStep0315", level, Migration0315.materials(level, materials, step), step));
    }

    /**
     * nameUUIDFromBytes gives the same UUID for the same key, so the marker can be recomputed from
     * the site at any time instead of being stored.
     */
    static String tag(Object site) {
        return TAG_PREFIX + UUID.nameUUIDFromBytes(call(site, "key").toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Travelling villagers are always dropped; a contract site keeps only villagers carrying its
     * own marker, and any other site drops every villager carrying any contract marker.
     */
    public static List<?> workers(List<?> nearbyVillagers, Object site) {
        boolean contract = contract(site);
        String marker = tag(site);
        return nearbyVillagers.stream().filter(villager -> {
            Set<?> tags = (Set<?>) call(villager, War0310.name("tags"));
            if (Migration0315.travelling(villager)) return false;
            if (contract) return tags.contains(marker);
            return tags.stream().noneMatch(tag -> tag.toString().startsWith(TAG_PREFIX));
        }).toList();
    }

    /**
     * Returns false and spawns nobody when the manager refuses the site.
     */
    public static boolean queue(Object manager, Object level, Object center, Object dimensions,
                                boolean reinforced, String listName, int width, int length, List<?> columns) {
        if (!(Boolean) callModule("logic.ConstructionSiteManager", "queueSite0315", manager,
                level, center, dimensions, reinforced, listName, width, length, columns)) return false;
        // Rebuilds the key suffix from the center's packed long so the site just queued can be
        // found again; orElseThrow fails if the manager stored it under another key.
        String key = ":contract:" + call(center, mappedName("asLong", "method_10063"));
        Object site = Work0311.sites(level).stream().filter(candidate -> call(candidate, "key").toString().endsWith(key)).findFirst().orElseThrow();
        List<Object> spawnPoints = new ArrayList<>();
        Object origin = call(site, "origin");
        Access0313.View view = new Access0313.View(level, List.of(), false);
        // Search rings around the origin for up to three loaded standing spots
        for (int radius = 1; radius <= 16 && spawnPoints.size() < 3; radius++)
            for (int dx = -radius; dx <= radius && spawnPoints.size() < 3; dx++)
                for (int dz = -radius; dz <= radius && spawnPoints.size() < 3; dz++) {
                    // Keeps only the square ring at this Chebyshev radius: at radius 1 the eight
                    // cells around the origin, visited with dx then dz from -1 to 1.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != radius) continue;
                    // Tries one block above down to eight below and takes at most one spot per
                    // column.
                    for (int dy = 1; dy >= -8; dy--) {
                        int x = Work0311.coord(origin, 0) + dx;
                        int y = Work0311.coord(origin, 1) + dy;
                        int z = Work0311.coord(origin, 2) + dz;
                        Object pos = Work0311.pos(x, y, z);
                        if ((Boolean) call(level, Work0311.name("loaded"), pos) && view.stand(x, y, z)) {
                            spawnPoints.add(pos);
                            break;
                        }
                    }
                }
        // With no spot within 16 blocks the queued site is removed again and the saved state
        // marked dirty, so the queue call has no lasting effect.
        if (spawnPoints.isEmpty()) {
            Work0311.sites(level).remove(site);
            call(callModule("patch.VillageConstructionSystem$State", "get", level), Work0311.name("dirty"));
            return false;
        }
        // Always three villagers, reusing spots in turn: with two spots found, indices 0, 1, 2 map
        // to spots 0, 1, 0.
        for (int index = 0; index < 3; index++)
            spawn(level, spawnPoints.get(index % spawnPoints.size()), reinforced, tag(site));
        return true;
    }

    static Object spawn(Object level, Object pos, boolean reinforced, String tag) {
        Object entityType;
        // Reinforced crews use the mod's entity type; otherwise "b" back from mappedName means
        // intermediary names, and Mojang names come last, trying the EntityTypes class before
        // EntityType.
        if (reinforced) entityType = War0310.field(type("fr.pelrinia.invillagers.registry.ModEntities"), "IN_VILLAGER");
        else if (mappedName("a", "b").equals("b")) entityType = War0310.field(type("net.minecraft.class_1299"), "field_6077");
        else {
            Class<?> holder;
            try { holder = Class.forName("net.minecraft.world.entity.EntityTypes"); }
            catch (ClassNotFoundException exception) { holder = type("net.minecraft.world.entity.EntityType"); }
            entityType = War0310.field(holder, "VILLAGER");
        }
        Object villager = Work0311.make(reinforced ? type("fr.pelrinia.invillagers.entity.InVillagerEntity") : War0310.type("villager"),
                entityType, level);
        Object data = call(villager, Work0311.name("villagerData"));
        Object builder = callModule("registry.ModProfessions", "builderEntry", call(level, mappedName("registryAccess", "method_30349")));
        // Some versions take the registry entry, others the profession itself
        boolean direct = false;
        // Scans public methods for a one-argument withProfession that accepts the registry entry
        // itself; otherwise the entry's value is passed.
        for (Method method : data.getClass().getMethods()) {
            if (method.getName().equals(mappedName("withProfession", "method_16921")) && method.getParameterCount() == 1 && method.getParameterTypes()[0].isInstance(builder))
                direct = true;
        }
        data = call(data, mappedName("withProfession", "method_16921"), direct ? builder : call(builder, mappedName("value", "comp_349")));
        // Builder profession at level 2.
        data = call(data, mappedName("withLevel", "method_16920"), 2);
        call(villager, mappedName("setVillagerData", "method_7195"), data);
        // Adds 0.5 on x and z to stand the villager in the middle of the block.
        call(villager, mappedName("setPos", "method_5814"), Work0311.coord(pos, 0) + 0.5, (double) Work0311.coord(pos, 1), Work0311.coord(pos, 2) + 0.5);
        call(villager, mappedName("setPersistenceRequired", "method_5971"));
        // The site marker is what ties this villager to its contract in workers, assigned and
        // died.
        call(villager, War0310.name("addTag"), tag);
        if (reinforced) callModule("patch.IvillagerFamilySystem", "markVillageBranch", villager);
        call(level, mappedName("addFreshEntity", "method_8649"), villager);
        return villager;
    }

    public static boolean stock(Object item) {
        // Compares by identity with the bread item constant.
        return item == War0310.field(Work0311.type("items"), mappedName("BREAD", "field_8229"));
    }

    /**
     * True only when the villager carries the marker of an incomplete contract site whose center
     * equals the given one.
     */
    public static boolean assigned(Object level, Object center, Object villager) {
        Set<?> tags = (Set<?>) call(villager, War0310.name("tags"));
        return Work0311.sites(level).stream().anyMatch(site -> !((Boolean) call(site, "complete"))
                && contract(site)
                && call(site, "center").equals(center)
                && tags.contains(tag(site)));
    }

    public static void maintain(Object level) {
        // Runs only on game times divisible by 20.
        if (((Long) call(level, Work0311.name("time"))) % 20L != 0L) return;
        // Iterates a copy because replacement sites are removed from the live list inside the
        // loop.
        for (Object site : new ArrayList<>(Work0311.sites(level))) {
            if (!call(site, "key").toString().startsWith("invillagers:crew_replacement0315:")) continue;
            Object origin = call(site, "origin");
            if (!(Boolean) call(level, Work0311.name("loaded"), origin)) continue;
            // died stores the crew marker and the dark_crew flag in the NBT of the replacement
            // site's single step.
            Object step = call(((List<?>) call(site, "steps")).getFirst(), "nbt");
            Object tagValue = call(step, mappedName("getString", "method_10558"), "crew_tag");
            // getString returns an Optional under some mappings and a plain string under others;
            // orElseThrow fails if the tag is absent.
            String tag = tagValue instanceof Optional<?> optional ? optional.orElseThrow().toString() : tagValue.toString();
            Object parent = Work0311.sites(level).stream()
                    .filter(candidate -> contract(candidate) && tag(candidate).equals(tag)
                            && !((Boolean) call(candidate, "complete")))
                    .findFirst().orElse(null);
            // When the contract is complete or gone, the replacement is dropped without spawning.
            if (parent == null) {
                Work0311.sites(level).remove(site);
                Terrain0312.dirty(level);
                continue;
            }
            Access0313.View view = new Access0313.View(level, List.of(), false);
            Object spawn = null;
            // Unlike queue, this scans the whole square at each radius up to 8, from two blocks
            // above to four below, stopping at the first spot where view.stand holds; the break
            // leaves only the dy loop and the outer conditions end the rest.
            for (int radius = 1; radius <= 8 && spawn == null; radius++)
                for (int dx = -radius; dx <= radius && spawn == null; dx++)
                    for (int dz = -radius; dz <= radius && spawn == null; dz++)
                        for (int dy = 2; dy >= -4; dy--) {
                            int x = Work0311.coord(origin, 0) + dx;
                            int y = Work0311.coord(origin, 1) + dy;
                            int z = Work0311.coord(origin, 2) + dz;
                            if (!view.stand(x, y, z)) continue;
                            spawn = Work0311.pos(x, y, z);
                            break;
                        }
            // Without a spot the replacement site stays and is retried on a later pass.
            if (spawn == null) continue;
            // A stored dark_crew flag makes the replacement a reinforced villager.
            spawn(level, spawn, (Boolean) call(step, mappedName("contains", "method_10545"), "dark_crew"), tag);
            Work0311.sites(level).remove(site);
            Terrain0312.dirty(level);
        }
        // Once a contract is complete its marker is removed from villagers that Faction037.nearby
        // returns around the origin with a 96.0 argument, so they can work on other sites again.
        for (Object site : Work0311.sites(level)) {
            if (!contract(site) || !((Boolean) call(site, "complete"))) continue;
            String tag = tag(site);
            for (Object villager : Faction037.nearby(level, call(site, "origin"), War0310.type("villager").getName(), 96.0))
                ((Set<?>) call(villager, War0310.name("tags"))).remove(tag);
        }
    }

    public static void died(Object level, Object actor) {
        Set<?> tags = (Set<?>) call(actor, War0310.name("tags"));
        // Iterates a copy because replacement sites are added to the live list inside the loop.
        for (Object site : new ArrayList<>(Work0311.sites(level))) {
            if (!contract(site) || ((Boolean) call(site, "complete")) || !tags.contains(tag(site))) continue;
            // One replacement key per dead actor; if it already exists the whole method returns,
            // so at most one replacement is queued per death.
            String key = "invillagers:crew_replacement0315:" + call(actor, Work0311.name("uuid"));
            if (Work0311.sites(level).stream().anyMatch(candidate -> call(candidate, "key").equals(key))) return;
            Object origin = call(site, "origin");
            // The replacement is a one-step site at the contract's origin, with the step built
            // from the air block.
            Object step = Terrain0312.step(origin, Terrain0312.block("airBlock"), false);
            Object nbt = call(step, "nbt");
            call(nbt, mappedName("putString", "method_10582"), "crew_tag", tag(site));
            // A negative War0310.side for the dead actor marks the replacement to spawn as
            // reinforced.
            if (War0310.side(actor) < 0) call(nbt, mappedName("putBoolean", "method_10556"), "dark_crew", true);
            // The new site copies the contract's center, origin and bounds; maintain recognises it
            // by the crew_replacement0315 key prefix.
            Work0311.sites(level).add(Work0311.make(type(PACKAGE + "patch.VillageConstructionSystem$Site"),
                    key, call(site, "center"), origin, call(site, "bounds"), List.of(step), 0, true, false));
            Terrain0312.dirty(level);
        }
    }
}
