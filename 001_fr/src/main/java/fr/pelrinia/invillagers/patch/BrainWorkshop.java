package fr.pelrinia.invillagers.patch;

import fr.pelrinia.invillagers.ai.BrainCore;
import fr.pelrinia.invillagers.inventory.VillagerInventoryCarrier;
import fr.pelrinia.invillagers.logic.VillagerLogistics;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.item.crafting.ShapelessRecipe;
import net.minecraft.world.level.block.Blocks;

public final class BrainWorkshop {
    static List<Optional<Ingredient>> layout(CraftingRecipe recipe) {
        return recipe instanceof ShapedRecipe shaped
                ? shaped.getIngredients()
                : recipe.placementInfo().ingredients().stream().map(Optional::of).toList();
    }
    static boolean table(ServerLevel level, BlockPos position) {
        for (BlockPos near : BlockPos.withinManhattan(position, 2, 1, 2))
            if (level.hasChunkAt(near) && level.getBlockState(near).is(Blocks.CRAFTING_TABLE))
                return true;
        return false;
    }
    // Backtracking assignment of inventory items to recipe slots; budget caps the number of search steps.
    static boolean fill(List<Optional<Ingredient>> ingredients, int index, SimpleContainer inventory,
            List<ItemStack> used, int[] budget) {
        // The budget is shared by every branch through the array, so it bounds the whole search,
        // and running out counts as failure.
        if (--budget[0] < 0) return false;
        if (index == ingredients.size()) return true;
        if (ingredients.get(index).isEmpty()) {
            used.add(ItemStack.EMPTY);
            if (fill(ingredients, index + 1, inventory, used, budget)) return true;
            used.remove(used.size() - 1);
            return false;
        }
        Ingredient ingredient = ingredients.get(index).get();
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (stack.isEmpty() || !ingredient.test(stack)) continue;
            // Keep the stack as it was before shrinking so a failed branch can put it back
            // exactly.
            ItemStack previous = stack.copy();
            used.add(stack.copyWithCount(1));
            stack.shrink(1);
            // On success the taken items stay removed from the inventory, and used holds one
            // single item per recipe slot, in order.
            if (fill(ingredients, index + 1, inventory, used, budget)) return true;
            inventory.setItem(slot, previous);
            used.remove(used.size() - 1);
        }
        return false;
    }
    static boolean craft(Villager villager, Container storage, Item target, int seed, int budget) {
        if (!(villager.level() instanceof ServerLevel level) || !table(level, villager.blockPosition())) return false;
        boolean near = false;
        // A table within range is not enough; the villager must also be near one of them.
        for (BlockPos table : BlockPos.withinManhattan(villager.blockPosition(), 2, 1, 2))
            if (level.hasChunkAt(table) && level.getBlockState(table).is(Blocks.CRAFTING_TABLE)
                    && BrainCampaign.near(villager, table)) near = true;
        if (!near) return false;
        List<RecipeHolder<?>> recipes = new ArrayList<>(level.getServer().getRecipeManager().getRecipes());
        if (recipes.isEmpty()) return false;
        // Recipes are tried from seed onward, wrapping around, and at most budget of them per
        // call, so successive calls scan different parts of the list.
        for (int checked = 0; checked < Math.min(budget, recipes.size()); checked++) {
            Recipe<?> raw = recipes.get(Math.floorMod(seed + checked, recipes.size())).value();
            if (!(raw instanceof ShapedRecipe) && !(raw instanceof ShapelessRecipe)) continue;
            CraftingRecipe recipe = (CraftingRecipe) raw;
            List<Optional<Ingredient>> ingredients = layout(recipe);
            if (ingredients.isEmpty() || ingredients.size() > 9) continue;
            SimpleContainer copy = new SimpleContainer(storage.getContainerSize());
            for (int slot = 0; slot < storage.getContainerSize(); slot++) copy.setItem(slot, storage.getItem(slot).copy());
            List<ItemStack> used = new ArrayList<>();
            // The search works on a copy, so a failed or rejected recipe leaves storage untouched;
            // each recipe gets a fresh budget of 256 steps.
            if (!fill(ingredients, 0, copy, used, new int[]{256})) continue;
            // Shapeless inputs are laid out up to three wide, for example 5 items give width 3 and
            // height (5+2)/3 = 2, then get padded with one empty slot.
            int width = recipe instanceof ShapedRecipe shaped ? shaped.getWidth() : Math.min(3, used.size());
            int height = recipe instanceof ShapedRecipe shaped ? shaped.getHeight()
                    : (used.size() + width - 1) / width;
            while (used.size() < width * height) used.add(ItemStack.EMPTY);
            CraftingInput input = CraftingInput.of(width, height, used);
            // The filled grid is checked against the real recipe, since per-slot matching alone
            // does not prove the recipe accepts this arrangement.
            if (!recipe.matches(input, level)) continue;
            ItemStack result = recipe.assemble(input);
            if (result.isEmpty() || !result.is(target)) continue;
            List<ItemStack> outputs = new ArrayList<>(recipe.getRemainingItems(input));
            outputs.removeIf(ItemStack::isEmpty);
            outputs.add(result);
            // Leftovers such as containers and the result must all fit in the copy, which already
            // lacks the consumed items; otherwise nothing is committed.
            if (!VillagerLogistics.canInsertAll(List.of(copy), outputs)) continue;
            for (ItemStack output : outputs)
                VillagerLogistics.insertIntoInventory(copy, output.copy());
            // Commit by writing every slot of the copy back into the real storage.
            for (int slot = 0; slot < storage.getContainerSize(); slot++)
                storage.setItem(slot, copy.getItem(slot));
            storage.setChanged();
            return true;
        }
        return false;
    }
    static boolean has(Container container, Item item) {
        for (int slot = 0; slot < container.getContainerSize(); slot++)
            if (container.getItem(slot).is(item) && !container.getItem(slot).isEmpty()) return true;
        return false;
    }
    static boolean tick(BrainIntegration.Agent agent, ServerLevel level, long time) {
        if (!(agent.mob instanceof Villager villager) || !(villager instanceof VillagerInventoryCarrier carrier)
                || !ProfessionRoutineSystem.isBuilder(villager)) return false;
        var site = VillageConstructionSystem.State.get(level).sites.stream()
                .filter(candidate -> !candidate.complete() && candidate.cursor() < candidate.steps().size())
                .filter(candidate -> candidate.origin().distSqr(villager.blockPosition()) < 4096.0)
                .filter(candidate -> VillageFaction.matches(level, candidate.center(), villager)).findFirst().orElse(null);
        if (site == null) return false;
        Item material = site.steps().get(site.cursor()).state().getBlock().asItem();
        if (material == Items.AIR) return false;
        SimpleContainer inventory = carrier.invillagers$getInventory();
        // Crafting only happens when the material is in neither the villager's inventory nor any
        // usable owned storage.
        if (has(inventory, material)) return false;
        List<BlockPos> storages = agent.memory.locations.stream()
                .filter(location -> location.kind == BrainCore.Kind.RESOURCE_STORAGE && location.usable(time)
                        && !agent.memory.blocked(location.position, time))
                .map(location -> BlockPos.of(location.position)).filter(level::hasChunkAt)
                .filter(position -> VillageFaction.ownsStorage(level, BlockPos.of(agent.memory.home), position))
                .sorted(Comparator.comparingDouble(position -> position.distSqr(villager.blockPosition()))).toList();
        for (BlockPos storage : storages)
            if (level.getBlockEntity(storage) instanceof Container container && has(container, material)) return false;
        int seed = agent.craftCursor;
        // Advance the cursor by the same 16 recipes each call so the next tick continues the scan.
        agent.craftCursor += 16;
        if (craft(villager, inventory, material, seed, 16)) return true;
        // Storages are tried nearest first, and only ones with a crafting table beside them and
        // which the villager is near.
        for (BlockPos storage : storages)
            if (table(level, storage) && level.getBlockEntity(storage) instanceof Container container
                    && !container.isEmpty() && BrainCampaign.near(villager, storage)
                    && craft(villager, container, material, seed, 16)) {
                agent.memory.event("crafted:construction_material");
                return true;
            }
        return false;
    }
    private BrainWorkshop() {}
}
