// Stand-in for Minecraft's ServerRecipeManager (Mojang: RecipeManager): the server's recipes, starting with a small vanilla set (planks, sticks, basic tools, stone bricks); the host may add more.
package net.minecraft;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

/**
 * Unlike Minecraft's manager, which fills itself from data packs on each reload and indexes
 * recipes by type, this one keeps one list scanned in the order recipes were added. So method_8132
 * returns whichever matching recipe of the type was added first, after a linear pass over every
 * recipe of every type.
 */
public class class_1863 {
	private final List<class_8786<?>> recipes = new ArrayList<>();
	/** The same collection object until a recipe is added, as callers cache by identity. */
	private Collection<class_8786<?>> view = List.of();

	public class_1863() {
		for (String wood : new String[] {"oak", "spruce", "dark_oak"}) {
			add(wood + "_planks", new class_1867(List.of(ingredient(wood + "_log")), stack(wood + "_planks", 4)));
		}
		class_1856 planks = ingredient("oak_planks", "spruce_planks", "dark_oak_planks");
		class_1856 stick = ingredient("stick");
		add("stick", new class_1869(1, 2, List.of(Optional.of(planks), Optional.of(planks)), stack("stick", 4)));
		String[][] materials = {{"wooden", null}, {"stone", "cobblestone"}, {"iron", "iron_ingot"}, {"diamond", "diamond"}};
		for (String[] material : materials) {
			Optional<class_1856> head = Optional.of(material[1] == null ? planks : material[0].equals("stone") ? ingredient("cobblestone", "cobbled_deepslate") : ingredient(material[1]));
			Optional<class_1856> handle = Optional.of(stick);
			add(material[0] + "_pickaxe", new class_1869(3, 3, List.of(head, head, head, Optional.empty(), handle, Optional.empty(), Optional.empty(), handle, Optional.empty()), stack(material[0] + "_pickaxe", 1)));
			add(material[0] + "_axe", new class_1869(2, 3, List.of(head, head, head, handle, Optional.empty(), handle), stack(material[0] + "_axe", 1)));
			add(material[0] + "_shovel", new class_1869(1, 3, List.of(head, handle, handle), stack(material[0] + "_shovel", 1)));
		}
		class_1856 stone = ingredient("stone");
		add("stone_bricks", new class_1869(2, 2, List.of(Optional.of(stone), Optional.of(stone), Optional.of(stone), Optional.of(stone)), stack("stone_bricks", 4)));
		add("stone", new class_3861(ingredient("cobblestone"), stack("stone", 1), 200));
		add("stone_bricks_from_stone_stonecutting", new class_3975(stone, stack("stone_bricks", 1)));
	}

	private static class_1792 item(String id) {
		return class_7923.field_41178.method_63535(class_2960.method_60655("minecraft", id));
	}

	private static class_1856 ingredient(String... ids) {
		return class_1856.method_8101(java.util.Arrays.stream(ids).map(class_1863::item).toArray(class_1935[]::new));
	}

	private static class_1799 stack(String id, int count) {
		return new class_1799(item(id), count);
	}

	private void add(String id, class_1860<?> recipe) {
		add(new class_8786<>(class_5321.method_29179(class_5321.method_29180(class_2960.method_60655("minecraft", "recipe")), class_2960.method_60655("minecraft", id)), recipe));
	}

	/** Adds a recipe, as the host loading a data pack would. */
	public void add(class_8786<?> recipe) {
		recipes.add(recipe);
		view = List.copyOf(recipes);
	}

	public Collection<class_8786<?>> method_8126() {
		return view;
	}

	public Collection<class_8786<?>> getRecipes() {
		return method_8126();
	}

	/** The first recipe of the type that matches the input. */
	@SuppressWarnings("unchecked")
	public <I, T extends class_1860<I>> Optional<class_8786<T>> method_8132(class_3956<T> type, I input, class_1937 world) {
		for (class_8786<?> entry : view) {
			if (entry.comp_1933().method_17716() == type && ((T) entry.comp_1933()).method_8115(input, world)) {
				return Optional.of((class_8786<T>) entry);
			}
		}
		return Optional.empty();
	}
}
