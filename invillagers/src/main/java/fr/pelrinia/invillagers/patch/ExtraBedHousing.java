/*
 * Every 100 ticks, checks each village whose houses are all loaded and, when its counted beds fall
 * short of its population or of its loaded matching villagers, queues a two-cell bed inside one
 * completed house as a new construction site whose key contains ":extra_bed:". find turns each
 * layer of a house's bounds into flat grids of open, candidate and door cells and asks
 * ExtraBedPlanner for a foot and head pair. allowStep checks each step of a marked site against
 * the world before work proceeds, and tick drops unstarted marked sites whose first step no longer
 * passes. All of this reads and edits the shared site list from VillageConstructionSystem.State,
 * and each change to that list in tick is followed by method_80.
 */
package fr.pelrinia.invillagers.patch;

import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_2244;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2323;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2487;
import net.minecraft.class_2680;
import net.minecraft.class_2742;
import net.minecraft.class_3218;
import net.minecraft.class_3341;
import net.minecraft.class_7923;

public final class ExtraBedHousing {
    private static final String MARK = ":extra_bed:";
    private ExtraBedHousing() {}

    /**
     * Matches housing sites by key, either a template name anywhere or one of two building
     * suffixes, and always excludes extra-bed sites so a queued bed is never scanned as a house.
     */
    static boolean house(VillageConstructionSystem.Site site) {
        return !site.key().contains(MARK)
                && (site.key().contains("expand_housing_template")
                || site.key().endsWith(":building:village_house")
                || site.key().endsWith(":building:invillager_house"));
    }

    /**
     * Walks every 16-block column that the box's x and z range touches and tests one position per
     * column at the box's minimum y; floorDiv rounds negative coordinates down, so x = -1 falls in
     * column -1, not 0.
     */
    private static boolean loaded(class_3218 world, class_3341 box) {
        for (int cx = Math.floorDiv(box.method_35415(), 16); cx <= Math.floorDiv(box.method_35418(), 16); cx++)
            for (int cz = Math.floorDiv(box.method_35417(), 16); cz <= Math.floorDiv(box.method_35420(), 16); cz++)
                if (!world.method_22340(new class_2338(cx * 16, box.method_35416(), cz * 16))) return false;
        return true;
    }

    private static boolean floor(class_3218 world, class_2338 pos) {
        return world.method_8320(pos.method_10074())
                .method_26206(world, pos.method_10074(), class_2350.field_11036);
    }

    private static boolean empty(class_3218 world, class_2338 pos) {
        return world.method_8320(pos).method_26215() && world.method_8320(pos.method_10084()).method_26215() && floor(world, pos);
    }

    /**
     * Starts at y + 2 because empty() already covers the cell and the one above it; any block that
     * is not method_26215 up to top counts as a roof.
     */
    private static boolean roof(class_3218 world, class_2338 pos, int top) {
        for (int y = pos.method_10264() + 2; y <= top; y++)
            if (!world.method_8320(new class_2338(pos.method_10263(), y, pos.method_10260())).method_26215()) return true;
        return false;
    }

    private static boolean contains(class_3341 box, class_2338 pos) { return box.method_14662(pos); }

    /**
     * Returns either an empty list or exactly two steps, foot first and head second. Boxes under 3
     * wide on x or z, or over 32 on any axis, are rejected. ignoredPattern names one site to leave
     * out of the conflict and reservation checks, so allowStep can run this again for its own site
     * without that site blocking itself.
     */
    private static List<VillageConstructionSystem.Step> find(class_3218 world, VillageConstructionSystem.Site site, String ignoredPattern) {
        class_3341 box = site.bounds();
        int width = box.method_35414(), length = box.method_14663();
        if (width < 3 || length < 3 || width > 32 || length > 32 || box.method_14660() > 32 || !loaded(world, box)) return List.of();
        // Layers run from one above the box floor up to, but not including, the top; the lowest
        // layer that yields a placement wins.
        for (int y = box.method_35416() + 1; y < box.method_35419(); y++) {
            // Grids are flat arrays indexed z * width + x, so with width 5 the cell x = 2, z = 1
            // is index 7.
            boolean[] open = new boolean[width * length], candidate = new boolean[width * length], door = new boolean[width * length];
            for (int z = 0; z < length; z++) for (int x = 0; x < width; x++) {
                int index = z * width + x;
                class_2338 pos = new class_2338(box.method_35415() + x, y, box.method_35417() + z);
                door[index] = world.method_8320(pos).method_26204() instanceof class_2323 && floor(world, pos);
                open[index] = door[index] || empty(world, pos) && roof(world, pos, box.method_35419());
                // Doors stay walkable but are never bed cells, and the outer ring of the box is
                // excluded, which keeps beds off the walls.
                candidate[index] = open[index] && !door[index] && x > 0 && x < width - 1 && z > 0
                        && z < length - 1 && roof(world, pos, box.method_35419());
                if (candidate[index]) {
                    // Reject spots next to beds, low furniture or block entities inside the house.
                    for (class_2350 dir : class_2350.class_2353.field_11062) {
                        class_2338 side = pos.method_10093(dir);
                        class_2680 state = world.method_8320(side);
                        if (box.method_14662(side) && !state.method_26215()
                                && (state.method_26204() instanceof class_2244
                                || world.method_8320(side.method_10084()).method_26215()
                                || world.method_8321(side) != null)) {
                            candidate[index] = false;
                            break;
                        }
                    }
                }
                if (candidate[index]) {
                    // A cell is also dropped when any unfinished site other than ignoredPattern
                    // has a step at the cell or directly above it.
                    for (VillageConstructionSystem.Site other : VillageConstructionSystem.State.get(world).sites)
                        if (!other.complete() && !other.key().equals(ignoredPattern)
                                && other.steps().stream().anyMatch(step -> step.pos().equals(pos) || step.pos().equals(pos.method_10084())))
                            candidate[index] = false;
                }
            }

            // Origins of other extra-bed sites for the same village center are packed with
            // method_10063, so two queued beds are steered away from the same foot cell.
            Set<Long> reservation = new HashSet<>();
            for (VillageConstructionSystem.Site other : VillageConstructionSystem.State.get(world).sites)
                if (other.key().contains(MARK) && other.center().equals(site.center())
                        && !other.key().equals(ignoredPattern)) reservation.add(other.origin().method_10063());
            final int targetY = y;
            // The filter maps a grid index back to a world position; chooseReusable may still
            // return a reserved cell when nothing else fits.
            Optional<ExtraBedPlanner.Placement> chosen = ExtraBedPlanner.chooseReusable(width, open, candidate, door,
                    index -> !reservation.contains(new class_2338(box.method_35415() + index % width, targetY,
                            box.method_35417() + index / width).method_10063()));
            if (chosen.isEmpty()) continue;
            int footIndex = chosen.get().foot(), headIndex = chosen.get().head();
            class_2338 foot = new class_2338(box.method_35415() + footIndex % width, y, box.method_35417() + footIndex / width);
            class_2338 head = new class_2338(box.method_35415() + headIndex % width, y, box.method_35417() + headIndex / width);
            // Facing points from foot to head: head at larger x gives field_11034, smaller x
            // field_11039, larger z field_11035, otherwise field_11043.
            class_2350 facing = head.method_10263() > foot.method_10263() ? class_2350.field_11034 : head.method_10263() < foot.method_10263() ? class_2350.field_11039 : head.method_10260() > foot.method_10260() ? class_2350.field_11035 : class_2350.field_11043;
            class_2680 state = class_2246.field_10120.method_9564().method_11657(class_2244.field_11177, facing);
            // Both steps share the same facing; the foot step gets field_12557 and the head step
            // gets field_12560, matching what allowStep checks for each part.
            return List.of(new VillageConstructionSystem.Step(foot, state.method_11657(class_2244.field_9967, class_2742.field_12557), new class_2487()),
                    new VillageConstructionSystem.Step(head, state.method_11657(class_2244.field_9967, class_2742.field_12560), new class_2487()));
        }
        return List.of();
    }

    static void tick(class_3218 world) {
        if (world.method_8510() % 100 != 0) return;
        VillageConstructionSystem.State state = VillageConstructionSystem.State.get(world);
        // Drops extra-bed sites that are unfinished, still at cursor 0, loaded at their origin and
        // whose first step now fails allowStep, so a room that has changed is planned again on a
        // later run.
        if (state.sites.removeIf(site -> site.key().contains(MARK) && !site.complete() && site.cursor() == 0
                && world.method_22340(site.origin()) && !site.steps().isEmpty()
                && !allowStep(world, site, site.steps().getFirst())))
            state.method_80();

        // Iterates a snapshot, so a site added below does not change what the remaining villages
        // see during this run.
        List<VillageConstructionSystem.Site> sites = List.copyOf(state.sites);
        for (VillagePersistentState.VillageRecord village : VillagePersistentState.get(world).villages()) {
            String key = village.villageId() + ":";
            // The prefix is the village id plus a colon, so a village with an extra-bed site that
            // is still workable gets no second one until that site finishes or stops passing
            // allowStep.
            if (!world.method_22340(village.center()) || sites.stream().anyMatch(site -> site.key().startsWith(key)
                    && site.key().contains(MARK) && activeJob(world, site))) continue;
            List<VillageConstructionSystem.Site> houses = sites.stream()
                    .filter(site -> site.complete() && house(site) && site.key().startsWith(key)).toList();
            // Every house must be loaded, otherwise the bed count would be partial.
            if (houses.isEmpty() || houses.stream().anyMatch(site -> !loaded(world, site.bounds()))) continue;

            Set<Object> beds = new HashSet<>();
            boolean invalid = false;
            for (VillageConstructionSystem.Site house : houses) {
                // An empty Optional from any house abandons the whole village for this run rather
                // than counting a partial total.
                var complete = HousingBeds.completeFeet(world, house.bounds());
                if (complete.isEmpty()) { invalid = true; break; }
                beds.addAll(complete.get());
            }
            if (invalid) continue;

            long villagers = BrainIntegration.loadedVillagers(world).stream()
                    .filter(villager -> villager.method_5805() && VillageFaction.matches(world, village.center(), villager))
                    .count();
            // Demand is the larger of the stored population and the live count. For example,
            // population 5 with 3 villagers and 4 beds gives 4 < 5, so a bed is planned; with 5
            // beds the village is skipped.
            if (beds.size() >= Math.max(village.population(), villagers)) continue;
            // At most 8 unfinished sites per village center; extra-bed sites count only while
            // their current step passes allowStep.
            if (sites.stream().filter(site -> !site.complete() && site.center().equals(village.center())
                    && (!site.key().contains(MARK) || activeJob(world, site))).count() >= 8) continue;

            // Houses are tried in order and the loop stops after the first queued site, so each
            // village gains at most one bed per run.
            for (VillageConstructionSystem.Site house : houses) {
                List<VillageConstructionSystem.Step> one = find(world, house, "");
                if (one.isEmpty()) continue;
                List<VillageConstructionSystem.Step> available = List.of();
                var targets = FortifiedVillageLogisticsSystem.findStorageNodes(world, house.center(), house.origin());
                // Keeps find's facing but swaps in the first class_2244 block from the registry
                // that the storage nodes can supply.
                for (class_2248 block : class_7923.field_41175) {
                    if (!(block instanceof class_2244)) continue;
                    class_2680 single = block.method_9564()
                            .method_11657(class_2244.field_11177, one.getFirst().state().method_11654(class_2244.field_11177))
                            .method_11657(class_2244.field_9967, class_2742.field_12557);
                    if (VillageConstructionMaterials.canConsume(world, targets, single)) {
                        available = List.of(
                                new VillageConstructionSystem.Step(one.getFirst().pos(), single, new class_2487()),
                                new VillageConstructionSystem.Step(one.getLast().pos(), single.method_11657(class_2244.field_9967, class_2742.field_12560), new class_2487()));
                        break;
                    }
                }
                if (available.isEmpty()) continue;
                class_2338 foot = available.getFirst().pos(), head = available.getLast().pos();
                // The village prefix ends with a colon, so the key contains ":extra_bed:" and
                // every check for MARK picks it up; the random UUID keeps keys for the same foot
                // distinct.
                String siteKey = key + "extra_bed:" + foot.method_10063() + ":" + UUID.randomUUID();
                if (state.sites.stream().anyMatch(site -> site.key().equals(siteKey))) continue;
                // Bounds cover just the two bed cells on the foot's layer.
                class_3341 bounds = new class_3341(Math.min(foot.method_10263(), head.method_10263()), foot.method_10264(),
                        Math.min(foot.method_10260(), head.method_10260()), Math.max(foot.method_10263(), head.method_10263()), foot.method_10264(),
                        Math.max(foot.method_10260(), head.method_10260()));
                state.sites.add(0, new VillageConstructionSystem.Site(siteKey, house.center(), foot, bounds, available, 0, false, false));
                state.method_80();
                break;
            }
        }
    }

    private static boolean activeJob(class_3218 world, VillageConstructionSystem.Site site) {
        return !site.complete() && site.cursor() >= 0 && site.cursor() < site.steps().size()
                && allowStep(world, site, site.steps().get(site.cursor()));
    }

    /**
     * Arguments of other types pass. A step is matched to its site by identity, not equality, and
     * steps belonging to no unfinished extra-bed site pass.
     */
    public static boolean allowWork(Object level, Object entry) {
        if (!(level instanceof class_3218 world) || !(entry instanceof VillageConstructionSystem.Step step)) return true;
        for (VillageConstructionSystem.Site site : VillageConstructionSystem.State.get(world).sites)
            if (!site.complete() && site.key().contains(MARK) && site.steps().stream().anyMatch(other -> other == step))
                return allowStep(world, site, step);
        return true;
    }

    /**
     * Counts sites whose centers lie within 64 blocks horizontally (64² = 4096); the long math
     * keeps the squares from overflowing int.
     */
    public static boolean hasPending(class_3218 world, class_2338 center) {
        for (VillageConstructionSystem.Site site : VillageConstructionSystem.State.get(world).sites) {
            long dx = (long) site.center().method_10263() - center.method_10263();
            long dz = (long) site.center().method_10260() - center.method_10260();
            if (!site.complete() && dx * dx + dz * dz <= 4096L
                    && (!site.key().contains(MARK) || activeJob(world, site))) return true;
        }
        return false;
    }
    /**
     * Non-extra-bed sites always pass, while wrong argument types for an extra-bed site fail. Both
     * bed cells need a floor and clear space above.
     */
    public static boolean allowStep(Object level, Object siteObject, Object entry) {
        if (!(siteObject instanceof VillageConstructionSystem.Site site) || !site.key().contains(MARK)) return true;
        if (!(level instanceof class_3218 world) || !(entry instanceof VillageConstructionSystem.Step step)) return false;
        if (!world.method_22340(step.pos()) || !floor(world, step.pos()) || !world.method_8320(step.pos().method_10084()).method_26215())
            return false;

        class_2680 current = world.method_8320(step.pos());
        // A step already in place passes; any other non-empty block blocks it.
        if (current.equals(step.state())) return true;
        if (!current.method_26215()) return false;
        class_2350 dir = step.state().method_11654(class_2244.field_11177);
        // For the foot, the head cell must be loaded and empty, and some completed house with the
        // same center that contains the foot must, when find runs again while ignoring this site,
        // still choose this exact foot and head.
        if (step.state().method_11654(class_2244.field_9967) == class_2742.field_12557)
            return world.method_22340(step.pos().method_10093(dir)) && empty(world, step.pos().method_10093(dir))
                    && VillageConstructionSystem.State.get(world).sites.stream().anyMatch(other -> {
                        if (!other.complete() || !house(other) || !other.center().equals(site.center())
                                || !contains(other.bounds(), step.pos())) return false;
                        List<VillageConstructionSystem.Step> found = find(world, other, site.key());
                        return !found.isEmpty() && found.getFirst().pos().equals(step.pos())
                                && found.getLast().pos().equals(step.pos().method_10093(dir));
                    });

        // For the head, the matching foot part must already stand in the opposite direction with
        // the same facing, which forces the foot to be placed first.
        if (!world.method_22340(step.pos().method_10093(dir.method_10153()))) return false;
        class_2680 neighbor = world.method_8320(step.pos().method_10093(dir.method_10153()));
        return neighbor.method_27852(step.state().method_26204())
                && neighbor.method_11654(class_2244.field_9967) == class_2742.field_12557
                && neighbor.method_11654(class_2244.field_11177) == dir;
    }
}
