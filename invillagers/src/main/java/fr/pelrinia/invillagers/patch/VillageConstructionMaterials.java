/*
 * Works out, without changing the world, whether the stockpiles behind a list of storage nodes can
 * provide an item or the items a block state costs, crafting missing ones through the world's
 * recipes, AxeStripping pairs and fuel-burning class_3861 recipes, and then writes the planned
 * contents back. A Snapshot copies every slot of each distinct container, and an Inventory is a
 * working copy of those slots plus stacks appended during planning. A Planner runs a depth-first,
 * continuation-passing search: each step hands an Inventory copy to the next predicate, and a
 * false result backtracks to the next choice. The first plan whose appended stacks fit back into
 * the real slots is committed, and only if the containers still match the snapshot. A shared step
 * budget, a depth limit and a batch limit bound each search, and recipe indexes are cached per
 * recipe manager.
 */
package fr.pelrinia.invillagers.patch;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.BiPredicate;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import net.minecraft.class_1263;
import net.minecraft.class_1743;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1856;
import net.minecraft.class_1860;
import net.minecraft.class_1863;
import net.minecraft.class_1867;
import net.minecraft.class_1869;
import net.minecraft.class_2244;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2323;
import net.minecraft.class_2404;
import net.minecraft.class_2482;
import net.minecraft.class_2680;
import net.minecraft.class_2741;
import net.minecraft.class_2742;
import net.minecraft.class_2756;
import net.minecraft.class_2758;
import net.minecraft.class_2771;
import net.minecraft.class_3218;
import net.minecraft.class_3861;
import net.minecraft.class_3955;
import net.minecraft.class_3975;
import net.minecraft.class_8786;
import net.minecraft.class_9694;
import net.minecraft.class_9696;
import net.minecraft.class_9886;
import net.minecraft.class_9887;

/**
 * Crafts missing village-block building materials from villager stockpiles using the world recipe
 * registry, then supplies the requested block from the same stockpile.
 */
final class VillageConstructionMaterials {

    /**
     * Longest crafting chain produce will follow; it is checked against the ancestor set, so once
     * 24 items are on the path, further nesting fails.
     */
    private static final int MAX_RECIPE_DEPTH = 24;
    /**
     * Upper bound on Inventory.batches, the number of crafts and strip results in one plan; fuel
     * also uses it to cap how many fuel items one heated recipe may burn.
     */
    private static final int MAX_BATCHES = 64;
    /**
     * Step budget for one Planner: produce, assemble, fuel and each stored candidate tried spend
     * one, and once it drops below zero the search unwinds with false.
     */
    private static final int MAX_SEARCH_STEPS = 4096;

    /**
     * Recipe indexes keyed by recipe manager; weak keys let an index be dropped along with its
     * manager, and all access goes through the synchronized recipes method.
     */
    private static final Map<class_1863, RecipeIndex> RECIPE_INDEXES =
            new WeakHashMap<class_1863, RecipeIndex>();
    /**
     * Integer state properties whose value, when present, can raise the number of items consume
     * charges for a state.
     */
    private static final List<class_2758> ITEM_COUNTS = List.of(
            class_2741.field_12536,
            class_2741.field_27220,
            class_2741.field_12543,
            class_2741.field_12509,
            class_2741.field_42835,
            class_2741.field_55829
    );

    private VillageConstructionMaterials() {
    }

    /**
     * Plans producing item into the stockpiles and commits the packed result. It returns false if
     * item is field_8162 or not enabled per method_45382, if no plan is found within the limits,
     * or if the containers changed since the snapshot. Extra items from a recipe that yields more
     * than one stay in storage.
     */
    static boolean craft(
            class_3218 level,
            List<FortifiedVillageLogisticsSystem.StorageNode> storages,
            class_1792 item
    ) {
        // Only the item itself is checked here; produce checks each ingredient as it reaches it.
        if (item == class_1802.field_8162 || !item.method_45382(level.method_45162())) {
            return false;
        }
        Snapshot snapshot = new Snapshot(storages);
        Planner planner = new Planner(level);
        // produce starts with no ancestors, and && short-circuits, so commit runs only after a
        // successful plan has set planner.result.
        return planner.produce(
                new Inventory(snapshot),
                item,
                Set.of(),
                planner::finish
        ) && snapshot.commit(planner.result);
    }

    /**
     * Removes what placing state costs from the stockpiles and writes the change back.
     */
    static boolean consume(
            class_3218 level,
            List<FortifiedVillageLogisticsSystem.StorageNode> storages,
            class_2680 state
    ) {
        return consume(level, storages, state, true);
    }

    /**
     * Runs the same plan as consume but never commits, so the containers are left as they are.
     */
    static boolean canConsume(
            class_3218 level,
            List<FortifiedVillageLogisticsSystem.StorageNode> storages,
            class_2680 state
    ) {
        return consume(level, storages, state, false);
    }

    /**
     * Turns a block state into an item and a count, pays them one unit at a time (crafting units
     * that are missing), and adds back any stacks the payment returns.
     */
    private static boolean consume(
            class_3218 level,
            List<FortifiedVillageLogisticsSystem.StorageNode> storages,
            class_2680 state,
            boolean commit
    ) {
        class_2248 block = state.method_26204();
        // States that need no items count as paid: those method_26215 flags, and one half of a
        // class_2323 or class_2244 block picked by the checked property value, so only the other
        // half is charged.
        if (state.method_26215()
                || block instanceof class_2323
                && state.method_11654(class_2323.field_10946) == class_2756.field_12609
                || block instanceof class_2244
                && state.method_11654(class_2244.field_9967) == class_2742.field_12560) {
            return true;
        }

        // The block's own item is used by default: fluid blocks take their fluid's method_15774
        // item and set bucket, field_27879 also sets bucket, field_10194 is mapped directly, and
        // three blocks without an item get a fixed substitute.
        class_1792 item = block.method_8389();
        boolean bucket = false;
        if (block instanceof class_2404) {
            item = state.method_26227().method_15772().method_15774();
            bucket = true;
        } else if (block == class_2246.field_27879) {
            item = class_1802.field_27876;
            bucket = true;
        } else if (block == class_2246.field_10194) {
            item = class_1802.field_8831;
        } else if (item == class_1802.field_8162) {
            if (block == class_2246.field_10099) {
                item = class_1802.field_8810;
            } else if (block == class_2246.field_22093) {
                item = class_1802.field_22001;
            } else if (block == class_2246.field_10301) {
                item = class_1802.field_8530;
            }
        }
        // Fails when no item was found for the block or the item is not enabled.
        if (item == class_1802.field_8162 || !item.method_45382(level.method_45162())) {
            return false;
        }
        // Two for a class_2482 state whose field_11501 is field_12682, otherwise one; the
        // ITEM_COUNTS loop can only raise this, e.g. a property with value 4 makes count 4.
        int count = block instanceof class_2482
                && state.method_11654(class_2482.field_11501) == class_2771.field_12682 ? 2 : 1;
        for (class_2758 property : ITEM_COUNTS) {
            if (state.method_28498(property)) {
                count = Math.max(count, state.method_11654(property));
            }
        }
        // Only non-bucket states can carry the extra field_8705 payment made below.
        boolean waterlogged = !bucket
                && state.method_28498(class_2741.field_12508)
                && state.method_11654(class_2741.field_12508);
        // Effectively final copy of bucket so the lambda can read it.
        boolean refundBucket = bucket;

        Snapshot snapshot = new Snapshot(storages);
        Planner planner = new Planner(level);
        return planner.pay(
                new Inventory(snapshot),
                item,
                count,
                paid -> {
                    // A bucket-type payment hands one field_8550 back to storage, and pack must
                    // then find room for it.
                    if (refundBucket) {
                        paid.add(new class_1799(class_1802.field_8550));
                    }
                    // A waterlogged state also costs one field_8705, which may itself be crafted,
                    // and returns one field_8550 for it.
                    if (waterlogged) {
                        return planner.pay(
                                paid,
                                class_1802.field_8705,
                                1,
                                filled -> {
                                    filled.add(new class_1799(class_1802.field_8550));
                                    return planner.finish(filled);
                                }
                        );
                    }
                    return planner.finish(paid);
                }
        ) && (!commit || snapshot.commit(planner.result));
    }

    /**
     * Consumes the materials for state, then runs placer. If placer returns false or anything
     * throws, the containers are returned to how they were before consume.
     */
    static boolean place(
            class_3218 level,
            List<FortifiedVillageLogisticsSystem.StorageNode> storages,
            class_2680 state,
            BooleanSupplier placer
    ) {
        // This is taken before consume commits, so restore undoes consume's writes along with
        // anything placer changed in these containers.
        Snapshot snapshot = new Snapshot(storages);
        try {
            if (!consume(level, storages, state)) {
                return false;
            }
            if (placer.getAsBoolean()) {
                return true;
            }
        } catch (RuntimeException | Error failure) {
            // Rollback errors are attached to the original failure rather than replacing it.
            snapshot.restoreAfter(failure);
            throw failure;
        }
        // Reached only when placer returns false.
        snapshot.restore();
        return false;
    }

    /**
     * Returns the cached index for the level's recipe manager and rebuilds it when method_8126
     * returns a different collection object. The comparison is by identity, so an equal but new
     * collection still causes a rebuild.
     */
    private static synchronized RecipeIndex recipes(class_3218 level) {
        class_1863 manager = level.method_64577();
        Collection<class_8786<?>> recipes = manager.method_8126();
        RecipeIndex index = RECIPE_INDEXES.get(manager);
        if (index == null || index.source != recipes) {
            index = new RecipeIndex(recipes, level);
            RECIPE_INDEXES.put(manager, index);
        }
        return index;
    }

    /**
     * Groups the usable RecipePlans of one recipe collection by output item, with item keys
     * compared by identity.
     */
    private static final class RecipeIndex {
        final Collection<class_8786<?>> source;
        final Map<class_1792, List<RecipePlan>> byOutput = new IdentityHashMap<class_1792, List<RecipePlan>>();

        RecipeIndex(Collection<class_8786<?>> source, class_3218 level) {
            this.source = source;
            List<class_8786<?>> ordered = new ArrayList<class_8786<?>>(source);
            // Sorting by recipe id string gives the same order of choices on every build.
            ordered.sort(Comparator.comparing(recipeHolder -> recipeHolder.comp_1932().toString()));
            for (class_8786<?> holder : ordered) {
                RecipePlan plan = RecipePlan.of(holder.comp_1933(), level);
                if (plan != null) {
                    byOutput.computeIfAbsent(plan.output, key -> new ArrayList<RecipePlan>()).add(plan);
                }
            }
            // This stable sort puts class_3975 recipes first, class_3861 last and all others
            // between, keeping id order inside each group; produce tries choices in this order.
            for (List<RecipePlan> choices : byOutput.values()) {
                choices.sort(Comparator.comparingInt(choice -> choice.recipe instanceof class_3975 ? 0
                        : choice.recipe instanceof class_3861 ? 2 : 1));
            }
        }
    }

    /**
     * One recipe reduced to a grid size, the item it yields and its filled slots.
     */
    private record RecipePlan(
            class_1860<?> recipe,
            class_1792 output,
            int width,
            int height,
            List<Requirement> requirements
    ) {
        /**
         * Returns null for a recipe that is not class_1869, class_1867, class_3975 or class_3861.
         * It also returns null when the result is empty, either grid side falls outside 1 to 3,
         * placement method_61687 is true, placement has more slots than the grid, or no filled
         * slot is usable.
         */
        static RecipePlan of(class_1860<?> recipe, class_3218 level) {
            int width;
            int height;
            class_1799 result;
            if (recipe instanceof class_1869 shaped) {
                width = shaped.method_8150();
                height = shaped.method_8158();
                // The output item is read using the fixed input class_9694.field_51631; assemble
                // later checks that the real result matches it.
                result = shaped.method_17727(class_9694.field_51631, level.method_30349());
            } else if (recipe instanceof class_1867 shapeless) {
                // A shapeless recipe is laid out at most three wide: 5 slots give width 3 and
                // height (5+2)/3 = 2, 2 slots give 2 by 1, and 0 slots give height 0, which is
                // rejected below.
                int size = recipe.method_61671().method_65800().size();
                width = Math.min(3, Math.max(1, size));
                height = (size + width - 1) / width;
                result = shapeless.method_17729(class_9694.field_51631, level.method_30349());
            } else if (recipe instanceof class_3975 || recipe instanceof class_3861) {
                width = 1;
                height = 1;
                // Single-input recipes are 1 by 1, and their output item is read from an input
                // built on class_1799.field_8037.
                class_9696 input = new class_9696(class_1799.field_8037);
                result = recipe instanceof class_3861
                        ? ((class_3861) recipe).method_59998(input, level.method_30349())
                        : ((class_3975) recipe).method_59998(input, level.method_30349());
            } else {
                return null;
            }

            class_9887 placement = recipe.method_61671();
            if (result.method_7960()
                    || width < 1
                    || width > 3
                    || height < 1
                    || height > 3
                    || placement.method_61687()
                    || placement.method_65800().size() > width * height) {
                return null;
            }

            List<Requirement> requirements = new ArrayList<Requirement>();
            for (int slot = 0; slot < placement.method_65800().size(); slot++) {
                int index = placement.method_65800().getInt(slot);
                // -1 marks an empty grid slot
                if (index == -1) {
                    continue;
                }
                // An index outside the ingredient list makes the whole recipe unusable rather than
                // just skipping the slot.
                if (index < 0 || index >= placement.method_64675().size()) {
                    return null;
                }
                Requirement requirement = new Requirement(slot, placement.method_64675().get(index));
                // An ingredient that lists no items could never be filled, so the recipe is
                // dropped.
                if (requirement.alternatives.isEmpty()) {
                    return null;
                }
                requirements.add(requirement);
            }
            // Slots with the fewest alternatives are filled first, so dead ends show up before
            // wider branching.
            requirements.sort(Comparator.comparingInt(req -> req.alternatives.size()));
            // A recipe with no filled slot is rejected.
            return requirements.isEmpty()
                    ? null
                    : new RecipePlan(recipe, result.method_7909(), width, height, requirements);
        }
    }

    /**
     * Holds the state of one search: the level, a recipe index fetched on first need, the
     * remaining step budget, and the packed contents of the plan that succeeded. Each method takes
     * an Inventory and a continuation, passes changes on through copies so a failed branch leaves
     * the caller's Inventory as it was, and returns true as soon as a continuation does.
     */
    private static final class Planner {
        final class_3218 level;
        RecipeIndex index;
        int steps = MAX_SEARCH_STEPS;
        /**
         * Set only by finish, and read by the caller after a successful search.
         */
        List<class_1799> result;

        Planner(class_3218 level) {
            this.level = level;
        }

        /**
         * Final continuation: it succeeds only if every appended stack fits into the snapshot's
         * slots.
         */
        boolean finish(Inventory inventory) {
            List<class_1799> packed = inventory.pack();
            if (packed == null) {
                return false;
            }
            result = packed;
            return true;
        }

        /**
         * Pays one unit at a time and recurses with count - 1, so each unit may come from storage
         * or from its own crafting chain; e.g. count 2 means two nested take calls before next
         * runs. Ancestors start empty for each unit.
         */
        boolean pay(
                Inventory inventory,
                class_1792 item,
                int count,
                Predicate<Inventory> next
        ) {
            if (count == 0) {
                return next.test(inventory);
            }
            return take(
                    inventory,
                    new Requirement(0, class_1856.method_8101(item)),
                    Set.of(),
                    (paid, taken) -> pay(paid, item, count - 1, next)
            );
        }

        /**
         * Adds output to the inventory before calling next: one item when stripping, or the full
         * recipe result otherwise. It fails at once when the budget is spent, output is already on
         * the path (a cycle), the path holds MAX_RECIPE_DEPTH items, the batch limit is reached,
         * or output is not enabled.
         */
        boolean produce(
                Inventory inventory,
                class_1792 output,
                Set<class_1792> ancestors,
                Predicate<Inventory> next
        ) {
            if (--steps < 0
                    || ancestors.contains(output)
                    || ancestors.size() >= MAX_RECIPE_DEPTH
                    || inventory.batches >= MAX_BATCHES
                    || !output.method_45382(level.method_45162())) {
                return false;
            }

            // path is a fresh copy, so sibling branches do not see each other's ancestors.
            Set<class_1792> path = new HashSet<class_1792>(ancestors);
            path.add(output);
            // Each stripping input is taken (and may itself be produced), then one output is added
            // as a batch.
            for (class_1792 input : AxeStripping.inputs(output)) {
                if (take(
                        inventory,
                        new Requirement(0, class_1856.method_8101(input)),
                        path,
                        (paid, raw) -> {
                            // Checked again because producing the input may have used up batches.
                            if (paid.batches >= MAX_BATCHES) {
                                return false;
                            }
                            Inventory stripped = paid.copy();
                            stripped.batches++;
                            stripped.add(new class_1799(output));
                            return next.test(stripped);
                        }
                )) {
                    return true;
                }
                // Once a nested call has spent the budget, the loop stops instead of trying
                // further choices.
                if (steps < 0) {
                    return false;
                }
            }
            // The index is fetched only when stripping did not succeed, then reused for the rest
            // of this planner's search.
            if (index == null) {
                index = recipes(level);
            }
            for (RecipePlan recipe : index.byOutput.getOrDefault(output, List.of())) {
                // Every grid slot starts as class_1799.field_8037; fill writes only the slots the
                // recipe needs.
                List<class_1799> grid = new ArrayList<class_1799>(Collections.nCopies(
                        recipe.width * recipe.height,
                        class_1799.field_8037
                ));
                if (fill(inventory, recipe, 0, grid, path, next)) {
                    return true;
                }
                if (steps < 0) {
                    return false;
                }
            }
            return false;
        }

        /**
         * Fills requirements in order from position, writing each chosen stack to its recorded
         * slot in a fresh grid copy, and calls assemble once all are filled. A failure further on
         * makes take try the next stack for the same slot.
         */
        boolean fill(
                Inventory inventory,
                RecipePlan recipe,
                int position,
                List<class_1799> grid,
                Set<class_1792> path,
                Predicate<Inventory> next
        ) {
            if (position == recipe.requirements.size()) {
                return assemble(inventory, recipe, grid, next);
            }
            Requirement requirement = recipe.requirements.get(position);
            return take(inventory, requirement, path, (paid, ingredient) -> {
                List<class_1799> selected = new ArrayList<class_1799>(grid);
                selected.set(requirement.slot, ingredient);
                return fill(paid, recipe, position + 1, selected, path, next);
            });
        }

        /**
         * Prefers stored stacks that match the ingredient. Only if none of them leads to success
         * does it produce each alternative item in turn and then take a stored stack of exactly
         * that item.
         */
        boolean take(
                Inventory inventory,
                Requirement requirement,
                Set<class_1792> path,
                BiPredicate<Inventory, class_1799> next
        ) {
            if (takeStored(inventory, requirement.ingredient, next)) {
                return true;
            }
            for (class_1792 item : requirement.alternatives) {
                if (produce(
                        inventory,
                        item,
                        path,
                        crafted -> takeStored(
                                crafted,
                                stored -> stored.method_7909() == item
                                        && requirement.ingredient.method_8093(stored),
                                next
                        )
                )) {
                    return true;
                }
                if (steps < 0) {
                    return false;
                }
            }
            return false;
        }

        /**
         * Tries every matching slot the container allows taking from, taking one item from a copy
         * and passing it on; each candidate tried spends one step.
         */
        boolean takeStored(
                Inventory inventory,
                Predicate<class_1799> ingredient,
                BiPredicate<Inventory, class_1799> next
        ) {
            List<Integer> candidates = new ArrayList<Integer>();
            for (int slot = 0; slot < inventory.stacks.size(); slot++) {
                class_1799 stack = inventory.stacks.get(slot);
                if (!stack.method_7960() && ingredient.test(stack) && inventory.canTake(slot)) {
                    candidates.add(slot);
                }
            }
            // Smallest stacks are tried first; List.sort is stable, so equal counts keep slot
            // order.
            candidates.sort(Comparator.comparingInt(slot -> inventory.stacks.get(slot).method_7947()));
            for (int slot : candidates) {
                if (--steps < 0) {
                    return false;
                }
                Inventory paid = inventory.copy();
                class_1799 taken = paid.removeOne(slot);
                if (next.test(paid, taken)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Runs the chosen recipe on the filled grid in a copy that counts one more batch.
         * class_3955 recipes use a width by height input and add their remainders; others use the
         * first grid stack as a single input. The result must be non-empty and of the planned
         * item, and class_3861 recipes must be paid for with fuel before the result is added.
         */
        boolean assemble(
                Inventory inventory,
                RecipePlan recipe,
                List<class_1799> grid,
                Predicate<Inventory> next
        ) {
            if (--steps < 0 || inventory.batches >= MAX_BATCHES) {
                return false;
            }
            Inventory crafted = inventory.copy();
            crafted.batches++;
            class_1799 output;
            if (recipe.recipe instanceof class_3955) {
                class_3955 craftable = (class_3955) recipe.recipe;
                class_9694 input = class_9694.method_59986(recipe.width, recipe.height, grid);
                // The full match check can still reject stacks that each matched their ingredient;
                // the branch then fails, and take moves on to other stacks.
                if (!craftable.method_8115(input, level)) {
                    return false;
                }
                output = craftable.method_8116(input, level.method_30349());
                for (class_1799 remainder : craftable.method_17704(input)) {
                    crafted.add(remainder);
                }
            } else {
                @SuppressWarnings("unchecked")
                class_1860<class_9696> single = (class_1860<class_9696>) recipe.recipe;
                // Single-input plans are 1 by 1, so the first grid entry is the only filled slot.
                class_9696 input = new class_9696(grid.getFirst());
                if (!single.method_8115(input, level)) {
                    return false;
                }
                output = single.method_8116(input, level.method_30349());
            }
            // Rejects a recipe whose real result differs from the item it was indexed under, since
            // the caller then takes only that item.
            if (output.method_7960() || output.method_7909() != recipe.output) {
                return false;
            }
            // The output is added only after fuel succeeds, so it cannot be burned as fuel for its
            // own recipe.
            if (recipe.recipe instanceof class_3861) {
                class_3861 heated = (class_3861) recipe.recipe;
                return fuel(crafted, heated.method_8167(), 0, heatedInventory -> {
                    heatedInventory.add(output);
                    return next.test(heatedInventory);
                });
            }
            crafted.add(output);
            return next.test(crafted);
        }

        /**
         * Covers ticks of burn time, one fuel item at a time: each adds its method_61755 duration,
         * any method_7858 remainder goes back into the inventory, and the method recurses. used
         * counts items burned in this chain and stops at MAX_BATCHES, and a non-positive ticks
         * fails. Example: ticks 200 with burnTicks 0 and a fuel of duration 1600 leaves burnTicks
         * 1400 for later recipes in the same plan.
         */
        boolean fuel(
                Inventory inventory,
                int ticks,
                int used,
                Predicate<Inventory> next
        ) {
            if (--steps < 0 || ticks <= 0) {
                return false;
            }
            // Leftover burn time is spent before any new fuel item is taken.
            if (inventory.burnTicks >= ticks) {
                Inventory heated = inventory.copy();
                heated.burnTicks -= ticks;
                return next.test(heated);
            }
            if (used >= MAX_BATCHES) {
                return false;
            }
            for (int slot = 0; slot < inventory.stacks.size(); slot++) {
                class_1799 stack = inventory.stacks.get(slot);
                int duration = level.method_61269().method_61755(stack);
                if (stack.method_7960() || duration <= 0 || !inventory.canTake(slot)) {
                    continue;
                }
                Inventory burning = inventory.copy();
                class_1799 fuel = burning.removeOne(slot);
                burning.burnTicks += duration;
                class_1799 remainder = fuel.method_7909().method_7858();
                if (!remainder.method_7960()) {
                    burning.add(remainder.method_7972());
                }
                if (fuel(burning, ticks, used + 1, next)) {
                    return true;
                }
                if (steps < 0) {
                    return false;
                }
            }
            return false;
        }
    }

    /**
     * Copies every slot of each distinct container, so a plan can be checked against, written to
     * and rolled back from one baseline. The slot order defines the index layout shared by
     * Inventory.stacks and the list given to commit.
     */
    private static final class Snapshot {
        final List<Slot> slots = new ArrayList<Slot>();
        final Map<class_1263, Integer> sizes = new IdentityHashMap<class_1263, Integer>();

        Snapshot(List<FortifiedVillageLogisticsSystem.StorageNode> storages) {
            for (FortifiedVillageLogisticsSystem.StorageNode storage : storages) {
                class_1263 container = storage.inventory();
                // A container reached through more than one storage node is recorded once,
                // compared by identity.
                if (sizes.containsKey(container)) {
                    continue;
                }
                int size = container.method_5439();
                sizes.put(container, size);
                for (int slot = 0; slot < size; slot++) {
                    slots.add(new Slot(container, slot, container.method_5438(slot).method_7972()));
                }
            }
        }

        /**
         * Writes contents, one stack per snapshot slot in slot order, only if every container
         * still has its recorded size and every slot still equals its copy per method_7973;
         * otherwise it returns false and writes nothing. Only differing slots are written, and
         * then method_5431 is called once per changed container.
         */
        boolean commit(List<class_1799> contents) {
            for (Map.Entry<class_1263, Integer> entry : sizes.entrySet()) {
                if (entry.getKey().method_5439() != entry.getValue()) {
                    return false;
                }
            }
            // Any slot changed in the world since the snapshot aborts the commit, so a plan built
            // on stale contents is not written.
            for (Slot slot : slots) {
                if (!class_1799.method_7973(slot.original, slot.container.method_5438(slot.index))) {
                    return false;
                }
            }
            try {
                Set<class_1263> changed = Collections.newSetFromMap(new IdentityHashMap<class_1263, Boolean>());
                for (int index = 0; index < slots.size(); index++) {
                    Slot slot = slots.get(index);
                    class_1799 stack = contents.get(index);
                    if (!class_1799.method_7973(slot.original, stack)) {
                        slot.container.method_5447(slot.index, stack.method_7972());
                        changed.add(slot.container);
                    }
                }
                changed.forEach(class_1263::method_5431);
                return true;
            } catch (RuntimeException | Error failure) {
                // A partial write is undone before the failure propagates.
                restoreAfter(failure);
                throw failure;
            }
        }

        /**
         * Puts the snapshot copy back into any slot that differs from it, then calls method_5431
         * on each container touched; matching slots are left alone.
         */
        void restore() {
            Set<class_1263> changed = Collections.newSetFromMap(new IdentityHashMap<class_1263, Boolean>());
            for (Slot slot : slots) {
                if (!class_1799.method_7973(slot.original, slot.container.method_5438(slot.index))) {
                    slot.container.method_5447(slot.index, slot.original.method_7972());
                    changed.add(slot.container);
                }
            }
            changed.forEach(class_1263::method_5431);
        }

        /**
         * Runs restore while a failure is in flight and attaches any rollback failure as
         * suppressed, unless it is the same object, which addSuppressed would reject.
         */
        void restoreAfter(Throwable failure) {
            try {
                restore();
            } catch (RuntimeException | Error rollbackFailure) {
                if (rollbackFailure != failure) {
                    failure.addSuppressed(rollbackFailure);
                }
            }
        }
    }

    private record Slot(class_1263 container, int index, class_1799 original) {
    }

    /**
     * Working copy for the planner. Its first entries line up with Snapshot.slots, and entries
     * past them are stacks produced or returned during planning that pack must later fit into
     * those slots. batches counts crafts and strip results; burnTicks is fuel time left from
     * earlier burns.
     */
    private static final class Inventory {
        final Snapshot snapshot;
        final List<class_1799> stacks;
        int batches;
        long burnTicks;

        Inventory(Snapshot snapshot) {
            this.snapshot = snapshot;
            stacks = new ArrayList<class_1799>();
            for (Slot slot : snapshot.slots) {
                stacks.add(slot.original.method_7972());
            }
        }

        private Inventory(Inventory source) {
            snapshot = source.snapshot;
            // Copies the list, so set and add on the copy leave the source's list as it was.
            stacks = new ArrayList<class_1799>(source.stacks);
            batches = source.batches;
            burnTicks = source.burnTicks;
        }

        Inventory copy() {
            return new Inventory(this);
        }

        /**
         * Appended entries have no container and can always be taken; real slots defer to the
         * container's method_49104 check for the current stack.
         */
        boolean canTake(int index) {
            if (index >= snapshot.slots.size()) {
                return true;
            }
            Slot slot = snapshot.slots.get(index);
            return slot.container.method_49104(slot.container, slot.index, stacks.get(index));
        }

        /**
         * Returns a one-item stack and leaves one fewer in the slot, or field_8037 when the slot
         * held exactly one.
         */
        class_1799 removeOne(int index) {
            class_1799 stack = stacks.get(index);
            stacks.set(
                    index,
                    stack.method_7947() == 1 ? class_1799.field_8037 : stack.method_46651(stack.method_7947() - 1)
            );
            return stack.method_46651(1);
        }

        void add(class_1799 stack) {
            if (!stack.method_7960()) {
                stacks.add(stack.method_7972());
            }
        }

        /**
         * Fits every appended stack into the snapshot's slots and returns the slot contents, or
         * null when something does not fit. Only slots the container's method_5437 accepts are
         * used, and room per slot is the lower of the stack's method_7914 and the container's
         * method_58350. Example: 10 items against a slot holding 60 with room 64 move 4, leaving 6
         * for later slots.
         */
        List<class_1799> pack() {
            int size = snapshot.slots.size();
            // Starts from the planned contents of the real slots; entries past them must be merged
            // in.
            List<class_1799> packed = new ArrayList<class_1799>(stacks.subList(0, size));
            for (int index = size; index < stacks.size(); index++) {
                class_1799 remaining = stacks.get(index).method_7972();
                // Pass 0 only tops up non-empty slots that method_31577 allows merging with, and
                // pass 1 only uses empty slots, so existing stacks fill up before new slots are
                // opened.
                for (int pass = 0; pass < 2 && !remaining.method_7960(); pass++) {
                    for (int position = 0; position < size && !remaining.method_7960(); position++) {
                        Slot slot = snapshot.slots.get(position);
                        class_1799 existing = packed.get(position);
                        if (pass == 0 && existing.method_7960()
                                || pass == 1 && !existing.method_7960()
                                || !existing.method_7960() && !class_1799.method_31577(existing, remaining)
                                || !slot.container.method_5437(slot.index, remaining)) {
                            continue;
                        }
                        int capacity = Math.min(remaining.method_7914(), slot.container.method_58350(remaining));
                        int moved = Math.min(remaining.method_7947(), capacity - existing.method_7947());
                        if (moved > 0) {
                            packed.set(position, remaining.method_46651(existing.method_7947() + moved));
                            remaining = remaining.method_7947() == moved
                                    ? class_1799.field_8037
                                    : remaining.method_46651(remaining.method_7947() - moved);
                        }
                    }
                }
                if (!remaining.method_7960()) {
                    return null;
                }
            }
            return packed;
        }
    }

    /**
     * Abstract subclass of class_1743 with a private constructor; its one member, inputs, reads
     * the inherited static map field_7898.
     */
    private static abstract class AxeStripping extends class_1743 {
        private AxeStripping(class_9886 pickaxeMaterial, class_1792.class_1793 settings) {
            super(pickaxeMaterial, 0.0F, 0.0F, settings);
        }

        /**
         * Lists the item of every key block whose mapped block has output as its item, skipping
         * keys whose item is field_8162; the order follows the map's iteration order.
         */
        static List<class_1792> inputs(class_1792 output) {
            List<class_1792> inputs = new ArrayList<class_1792>();
            for (Map.Entry<class_2248, class_2248> entry : field_7898.entrySet()) {
                class_1792 input = entry.getKey().method_8389();
                if (entry.getValue().method_8389() == output && input != class_1802.field_8162) {
                    inputs.add(input);
                }
            }
            return inputs;
        }
    }

    /**
     * One filled grid slot: where the chosen stack goes, the ingredient it must match, and the
     * distinct items from method_8105 that take may try to produce.
     */
    private record Requirement(int slot, class_1856 ingredient, List<class_1792> alternatives) {
        Requirement(int slot, class_1856 ingredient) {
            this(slot, ingredient, ingredient.method_8105().map(holder -> holder.comp_349()).distinct().toList());
        }
    }
}
