package fr.pelrinia.invillagers.compat;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntList;

import java.util.List;

import net.minecraft.class_1856;
import net.minecraft.class_1860;

/**
 * Ingredient layout of a recipe.
 * @param ingredients The recipe's ingredients
 * @param slotsToIngredientIndex Per slot, the index into {@code ingredients}, or {@link #EMPTY_SLOT} for an empty ingredient
 */
public record PlacementInfo(List<class_1856> ingredients, IntList slotsToIngredientIndex) {
    public static final int EMPTY_SLOT = -1;

    /**
     * Slot n maps to index n, or to EMPTY_SLOT when the ingredient reports empty; the list is
     * copied, so later changes to the recipe's list are not seen.
     */
    public static PlacementInfo of(class_1860<?> recipe) {
        List<class_1856> ingredients = List.copyOf(recipe.method_8117());
        IntArrayList list = new IntArrayList(ingredients.size());
        for (int slot = 0; slot < ingredients.size(); slot++)
            list.add(ingredients.get(slot).method_8103() ? EMPTY_SLOT : slot);
        return new PlacementInfo(ingredients, list);
    }

    /**
     * Only a recipe with no ingredients at all counts as impossible; all-empty slots do not.
     */
    public boolean isImpossibleToPlace() {
        return ingredients.isEmpty();
    }
}
