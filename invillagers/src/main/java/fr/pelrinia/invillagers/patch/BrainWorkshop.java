/*
 * Lets a builder villager craft the block item needed for the next step of a nearby unfinished
 * construction site, when neither its own inventory nor any remembered storage it may use holds
 * that item. tick picks the site and material, then tries craft on the villager's inventory and
 * afterwards on storages standing beside a crafting table. craft walks a window of server recipes
 * from a rotating seed, uses fill to backtrack items into ingredient slots on a copy of the
 * container, checks the result with the recipe itself, and writes the copy back only on success.
 * agent.craftCursor moves by 16 per tick, so later ticks examine different recipes.
 */
package fr.pelrinia.invillagers.patch;

import fr.pelrinia.invillagers.ai.BrainCore;
import fr.pelrinia.invillagers.inventory.VillagerInventoryCarrier;
import fr.pelrinia.invillagers.logic.VillagerLogistics;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import net.minecraft.class_2338;
import net.minecraft.class_3218;
import net.minecraft.class_1263;
import net.minecraft.class_1277;
import net.minecraft.class_1646;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_9694;
import net.minecraft.class_3955;
import net.minecraft.class_1856;
import net.minecraft.class_1860;
import net.minecraft.class_8786;
import net.minecraft.class_1869;
import net.minecraft.class_1867;
import net.minecraft.class_2246;

public final class BrainWorkshop {
    /**
     * Shaped recipes keep their grid positions, including empty ones, while other recipes get one
     * present entry per placement ingredient, so their list has no gaps.
     */
    static List<Optional<class_1856>> layout(class_3955 recipe) {
        return recipe instanceof class_1869 shaped
                ? shaped.getIngredients()
                : recipe.placementInfo().ingredients().stream().map(Optional::of).toList();
    }
    /**
     * Looks within horizontal distance 2 and vertical distance 1, skipping positions whose chunk
     * is not loaded.
     */
    static boolean table(class_3218 level, class_2338 position) {
        for (class_2338 near : class_2338.withinManhattan(position, 2, 1, 2))
            if (level.hasChunkAt(near) && level.getBlockState(near).is(class_2246.CRAFTING_TABLE))
                return true;
        return false;
    }
    // Backtracking assignment of inventory items to recipe slots; budget caps the number of search steps.
    static boolean fill(List<Optional<class_1856>> ingredients, int index, class_1277 inventory,
            List<class_1799> used, int[] budget) {
        // The single-element array shares one counter across the whole recursion, and every call
        // spends one step, so once it runs out every pending branch fails.
        if (--budget[0] < 0) return false;
        if (index == ingredients.size()) return true;
        // An empty placeholder keeps used aligned index for index with the ingredient list.
        if (ingredients.get(index).isEmpty()) {
            used.add(class_1799.EMPTY);
            if (fill(ingredients, index + 1, inventory, used, budget)) return true;
            used.remove(used.size() - 1);
            return false;
        }
        class_1856 ingredient = ingredients.get(index).get();
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            class_1799 stack = inventory.getItem(slot);
            if (stack.isEmpty() || !ingredient.test(stack)) continue;
            // The stack is shrunk in place inside the working container, so previous is put back
            // when this choice leads nowhere.
            class_1799 previous = stack.copy();
            used.add(stack.copyWithCount(1));
            stack.shrink(1);
            if (fill(ingredients, index + 1, inventory, used, budget)) return true;
            inventory.setItem(slot, previous);
            used.remove(used.size() - 1);
        }
        return false;
    }
    static boolean craft(class_1646 villager, class_1263 storage, class_1792 target, int seed, int budget) {
        if (!(villager.level() instanceof class_3218 level) || !table(level, villager.blockPosition())) return false;
        // Besides a table existing nearby, the villager must also pass BrainCampaign.near for at
        // least one such table.
        boolean near = false;
        for (class_2338 table : class_2338.withinManhattan(villager.blockPosition(), 2, 1, 2))
            if (level.hasChunkAt(table) && level.getBlockState(table).is(class_2246.CRAFTING_TABLE)
                    && BrainCampaign.near(villager, table)) near = true;
        if (!near) return false;
        List<class_8786<?>> recipes = new ArrayList<>(level.getServer().getRecipeManager().getRecipes());
        if (recipes.isEmpty()) return false;
        // At most budget recipes are checked, wrapping around the list; floorMod keeps the index
        // valid for a negative seed. With 10 recipes, budget 16 and seed 23, indices 3 through 9
        // and then 0 through 2 are tried.
        for (int checked = 0; checked < Math.min(budget, recipes.size()); checked++) {
            class_1860<?> raw = recipes.get(Math.floorMod(seed + checked, recipes.size())).value();
            if (!(raw instanceof class_1869) && !(raw instanceof class_1867)) continue;
            class_3955 recipe = (class_3955) raw;
            List<Optional<class_1856>> ingredients = layout(recipe);
            if (ingredients.isEmpty() || ingredients.size() > 9) continue;
            // All changes go to this copy, so a failed recipe leaves storage untouched.
            class_1277 copy = new class_1277(storage.getContainerSize());
            for (int slot = 0; slot < storage.getContainerSize(); slot++) copy.setItem(slot, storage.getItem(slot).copy());
            List<class_1799> used = new ArrayList<>();
            // Each recipe gets a fresh budget of 256 search steps.
            if (!fill(ingredients, 0, copy, used, new int[]{256})) continue;
            // Shapeless items are packed into a grid at most 3 wide. With 5 items, width is 3 and
            // height is (5+2)/3 = 2, so one empty stack pads the grid to 6.
            int width = recipe instanceof class_1869 shaped ? shaped.getWidth() : Math.min(3, used.size());
            int height = recipe instanceof class_1869 shaped ? shaped.getHeight()
                    : (used.size() + width - 1) / width;
            while (used.size() < width * height) used.add(class_1799.EMPTY);
            class_9694 input = class_9694.of(width, height, used);
            // fill only matched ingredients one by one, so the recipe must still confirm the whole
            // arranged grid.
            if (!recipe.matches(input, level)) continue;
            class_1799 result = recipe.assemble(input);
            if (result.isEmpty() || !result.is(target)) continue;
            // Leftover items and the result must all fit into the copy before anything is
            // committed.
            List<class_1799> outputs = new ArrayList<>(recipe.getRemainingItems(input));
            outputs.removeIf(class_1799::isEmpty);
            outputs.add(result);
            if (!VillagerLogistics.canInsertAll(List.of(copy), outputs)) continue;
            for (class_1799 output : outputs)
                VillagerLogistics.insertIntoInventory(copy, output.copy());
            for (int slot = 0; slot < storage.getContainerSize(); slot++)
                storage.setItem(slot, copy.getItem(slot));
            storage.setChanged();
            return true;
        }
        return false;
    }
    /**
     * A stack counts only if it is of the item and not empty.
     */
    static boolean has(class_1263 container, class_1792 item) {
        for (int slot = 0; slot < container.getContainerSize(); slot++)
            if (container.getItem(slot).is(item) && !container.getItem(slot).isEmpty()) return true;
        return false;
    }
    /**
     * Returns true only when something was crafted; it returns false when the material is already
     * in hand or sits in a usable storage.
     */
    static boolean tick(BrainIntegration.Agent agent, class_3218 level, long time) {
        if (!(agent.mob instanceof class_1646 villager) || !(villager instanceof VillagerInventoryCarrier carrier)
                || !ProfessionRoutineSystem.isBuilder(villager)) return false;
        // Takes the first site that is unfinished, still has a step at its cursor, has its origin
        // within 64 blocks (4096 is 64 squared) and matches the villager's faction.
        var site = VillageConstructionSystem.State.get(level).sites.stream()
                .filter(candidate -> !candidate.complete() && candidate.cursor() < candidate.steps().size())
                .filter(candidate -> candidate.origin().distSqr(villager.blockPosition()) < 4096.0)
                .filter(candidate -> VillageFaction.matches(level, candidate.center(), villager)).findFirst().orElse(null);
        if (site == null) return false;
        class_1792 material = site.steps().get(site.cursor()).state().getBlock().asItem();
        if (material == class_1802.AIR) return false;
        class_1277 inventory = carrier.invillagers$getInventory();
        if (has(inventory, material)) return false;
        // Remembered, usable, unblocked storages in loaded chunks that the home's faction owns,
        // nearest first.
        List<class_2338> storages = agent.memory.locations.stream()
                .filter(location -> location.kind == BrainCore.Kind.RESOURCE_STORAGE && location.usable(time)
                        && !agent.memory.blocked(location.position, time))
                .map(location -> class_2338.of(location.position)).filter(level::hasChunkAt)
                .filter(position -> VillageFaction.ownsStorage(level, class_2338.of(agent.memory.home), position))
                .sorted(Comparator.comparingDouble(position -> position.distSqr(villager.blockPosition()))).toList();
        for (class_2338 storage : storages)
            if (level.getBlockEntity(storage) instanceof class_1263 container && has(container, material)) return false;
        // The cursor advances before crafting, whether it succeeds or not, and the inventory
        // attempt and every storage attempt share the same seed.
        int seed = agent.craftCursor;
        agent.craftCursor += 16;
        if (craft(villager, inventory, material, seed, 16)) return true;
        for (class_2338 storage : storages)
            if (table(level, storage) && level.getBlockEntity(storage) instanceof class_1263 container
                    && !container.isEmpty() && BrainCampaign.near(villager, storage)
                    && craft(villager, container, material, seed, 16)) {
                // Only crafting inside a storage records this event; crafting from the villager's
                // own inventory does not.
                agent.memory.event("crafted:construction_material");
                return true;
            }
        return false;
    }
    private BrainWorkshop() {}
}
