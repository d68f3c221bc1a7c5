/*
 * Crafts a replacement tool for a villager whose held item fails BrainWork.usableTool, but only
 * when a field_9980 block lies within two blocks horizontally and one vertically and
 * BrainCampaign.near accepts it. craft does all its work on a separate recipeInventory. It first
 * turns logs into planks and planks into field_8600 until it has two of them. It then tries each
 * head material in a 3x3 shaped pattern through recipe. recipe checks counts, asks the level's
 * recipe manager for a match, removes one item per pattern cell and adds the remainders only if
 * they all fit. The villager's inventory is rewritten from recipeInventory only when a tool is
 * produced and the previously held item fits back in.
 */
package fr.pelrinia.invillagers.patch;

import fr.pelrinia.invillagers.logic.VillagerLogistics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.class_1263;
import net.minecraft.class_1277;
import net.minecraft.class_1304;
import net.minecraft.class_1646;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_3218;
import net.minecraft.class_3955;
import net.minecraft.class_3956;
import net.minecraft.class_7923;
import net.minecraft.class_8786;
import net.minecraft.class_9694;

/** Lets a villager craft itself a replacement tool at a nearby crafting table from the materials it carries. */
public final class BrainCraft {
    private BrainCraft() {
    }

    /**
     * A stack counts only when it is non-empty and method_57848 holds on its method_57380 result;
     * find, count and recipe all skip any other stack.
     */
    static boolean ordinary(class_1799 stack) {
        return !stack.method_7960() && stack.method_57380().method_57848();
    }

    /**
     * Returns the item's registry id text (method_12832 of its identifier), which the callers test
     * by suffix such as _planks or _log.
     */
    static String name(class_1799 stack) {
        return class_7923.field_41178.method_10221(stack.method_7909()).method_12832();
    }

    /**
     * Reports whether the inventory could feed both kinds of ingredient. field_8600, planks or
     * logs add to sticks, and field_8620, field_8477, field_20412, planks or logs add to planks,
     * so a single stack whose id ends in _log makes both counts positive and returns true.
     */
    static boolean materials(class_1263 inventory) {
        int sticks = 0;
        int planks = 0;
        for (int i = 0; i < inventory.method_5439(); i++) {
            class_1799 stack = inventory.method_5438(i);
            if (!ordinary(stack)) continue;
            String name = name(stack);
            if (stack.method_31574(class_1802.field_8600) || name.endsWith("_planks") || name.endsWith("_log")) sticks += stack.method_7947();
            if (stack.method_31574(class_1802.field_8620) || stack.method_31574(class_1802.field_8477) || stack.method_31574(class_1802.field_20412)
                || name.endsWith("_planks") || name.endsWith("_log")) planks += stack.method_7947();
        }
        return sticks > 0 && planks > 0;
    }

    static boolean craft(class_1646 villager, class_1263 inventory) {
        // Stops when the villager is not in a class_3218 level, or when its held item already
        // passes usableTool, so a working tool is never replaced.
        if (!(villager.method_73183() instanceof class_3218 level) || BrainWork.usableTool(villager.method_6047(), villager)) return false;
        boolean near = false;
        // Scans the box two out horizontally and one vertically around the villager. A position
        // counts only if it passes method_22340, holds field_9980 and BrainCampaign.near accepts
        // it.
        for (class_2338 near1 : class_2338.method_25996(villager.method_24515(), 2, 1, 2)) {
            if (level.method_22340(near1) && level.method_8320(near1).method_27852(class_2246.field_9980) && BrainCampaign.near(villager, near1)) {
                near = true;
                break;
            }
        }
        if (!near) return false;
        // Every crafting step writes into this same-sized container, so a failed attempt discards
        // its partial progress.
        class_1277 recipeInventory = new class_1277(inventory.method_5439());
        for (int i = 0; i < inventory.method_5439(); i++)
            recipeInventory.method_5447(i, inventory.method_5438(i).method_7972());

        // Stage one needs at least two field_8600. If the first planks type found has fewer than
        // two items, one log is crafted in a 1x1 grid first. Then two planks are crafted in a 1x2
        // grid; if the total still stays below two, the check below gives up.
        if (count(recipeInventory, class_1802.field_8600) < 2) {
            class_1792 rawPlanks = find(recipeInventory, "_planks");
            if (rawPlanks == null || count(recipeInventory, rawPlanks) < 2) {
                class_1792 log = find(recipeInventory, "_log");
                if (log != null)
                    recipe(level, recipeInventory, 1, 1, List.of(new class_1799(log)),
                        false, villager);
                rawPlanks = find(recipeInventory, "_planks");
            }
            if (rawPlanks != null && count(recipeInventory, rawPlanks) >= 2)
                recipe(level, recipeInventory, 1, 2, List.of(new class_1799(rawPlanks), new class_1799(rawPlanks)),
                    false, villager);
        }
        if (count(recipeInventory, class_1802.field_8600) < 2) return false;

        List<class_1792> heads = new ArrayList<>(List.of(class_1802.field_8477, class_1802.field_8620, class_1802.field_20412));
        // Miners and lumberjacks need three head items and everyone else needs one, which matches
        // the number of head cells in the pattern built below.
        int headGoal = ProfessionCompat.isMiner(villager.method_7231().comp_3521()) || ProfessionCompat.isLumberjack(villager.method_7231().comp_3521()) ? 3 : 1;
        // Runs only if none of the three fixed head items reaches headGoal. It converts at most
        // four single logs, stopping once the first planks type reaches headGoal, when no log is
        // left, or when a conversion returns empty.
        if (count(recipeInventory, class_1802.field_8477) < headGoal && count(recipeInventory, class_1802.field_8620) < headGoal && count(recipeInventory, class_1802.field_20412) < headGoal)
            for (int i = 0; i < 4; i++) {
                class_1792 planks = find(recipeInventory, "_planks");
                if (planks != null && count(recipeInventory, planks) >= headGoal) break;
                class_1792 logs = find(recipeInventory, "_log");
                if (logs == null) break;
                class_1799 converted = recipe(level, recipeInventory, 1, 1, List.of(new class_1799(logs)),
                    false, villager);
                if (converted.method_7960()) break;
            }
        // Planks are tried last, after the three fixed head items, and only the first planks type
        // found is used.
        class_1792 planks = find(recipeInventory, "_planks");
        if (planks != null) heads.add(planks);

        for (class_1792 head : heads) {
            List<class_1799> byStackSlot = new ArrayList<>();
            // Builds a fresh nine-cell pattern for each head, read as three rows of three. Heads
            // go in cells 0,1,2 for miners, 0,1,3 for lumberjacks and 1 otherwise; field_8600
            // fills cells 4 and 7, the middle column of rows two and three.
            for (int i = 0; i < 9; i++)
                byStackSlot.add(class_1799.field_8037);
            boolean miner = ProfessionCompat.isMiner(villager.method_7231().comp_3521());
            boolean lumberjack = ProfessionCompat.isLumberjack(villager.method_7231().comp_3521());
            int[] columns = miner ? new int[] { 0, 1, 2 } : lumberjack ? new int[] { 0, 1, 3 } : new int[] { 1 };
            for (int column : columns)
                byStackSlot.set(column, new class_1799(head));
            byStackSlot.set(4, new class_1799(class_1802.field_8600));
            byStackSlot.set(7, new class_1799(class_1802.field_8600));
            // With needsFinalTool set, recipe rejects results that fail usableTool and keeps the
            // result out of the container, and a rejected head simply moves on to the next one.
            class_1799 tool = recipe(level, recipeInventory, 3, 3, byStackSlot, true, villager);
            if (tool.method_7960()) continue;
            class_1799 held = villager.method_6047();
            // The replaced item must fit into recipeInventory, or the whole craft is abandoned
            // before anything is written back.
            if (!held.method_7960()) {
                if (!VillagerLogistics.canInsertAll(List.of(recipeInventory), List.of(held))) return false;
                VillagerLogistics.insertIntoInventory(recipeInventory, held.method_7972());
            }
            // Commits the contents slot by slot, marks the inventory changed, and only then puts
            // the tool into equipment slot field_6173.
            for (int i = 0; i < inventory.method_5439(); i++)
                inventory.method_5447(i, recipeInventory.method_5438(i));
            inventory.method_5431();
            villager.method_5673(class_1304.field_6173, tool);
            return true;
        }
        return false;
    }

    /**
     * Scans slots in order and returns the item of the first ordinary stack whose id ends with
     * suffix, or null; stacks of other matching types are never considered.
     */
    private static class_1792 find(class_1263 container, String suffix) {
        for (int i = 0; i < container.method_5439(); i++)
            if (ordinary(container.method_5438(i)) && name(container.method_5438(i)).endsWith(suffix))
                return container.method_5438(i).method_7909();
        return null;
    }

    /**
     * Sums the sizes of ordinary stacks of the item across all slots, so a supply split over
     * several slots adds up.
     */
    private static int count(class_1263 container, class_1792 item) {
        int count = 0;
        for (int i = 0; i < container.method_5439(); i++)
            if (ordinary(container.method_5438(i)) && container.method_5438(i).method_31574(item))
                count += container.method_5438(i).method_7947();
        return count;
    }

    /**
     * Performs one crafting step on container. required counts one per non-empty cell, so the
     * miner pattern needs three of the head and two of field_8600. An empty stack is returned,
     * with container left as it was, when any count falls short, no recipe matches the width by
     * height input, or the result is empty or fails usableTool under needsFinalTool.
     */
    private static class_1799 recipe(class_3218 level, class_1277 container, int width, int height, List<class_1799> slots, boolean needsFinalTool, class_1646 villager) {
        Map<class_1792, Integer> required = new HashMap<>();
        for (class_1799 stack : slots)
            if (!stack.method_7960())
                required.merge(stack.method_7909(), 1, Integer::sum);
        for (Map.Entry<class_1792, Integer> entry : required.entrySet())
            if (count(container, entry.getKey()) < entry.getValue()) return class_1799.field_8037;
        class_9694 input = class_9694.method_59986(width, height, slots);
        Optional<class_8786<class_3955>> match = level.method_8503().method_3772()
            .method_8132(class_3956.field_17545, input, level);
        if (match.isEmpty()) return class_1799.field_8037;
        class_1799 result = match.get().comp_1933().method_8116(input, level.method_30349());
        if (result.method_7960() || (needsFinalTool && !BrainWork.usableTool(result, villager))) return class_1799.field_8037;
        // Consumption happens on a second container, so failing to fit the leftovers later cannot
        // leave container half used up.
        class_1277 result1 = new class_1277(container.method_5439());
        for (int i = 0; i < container.method_5439(); i++)
            result1.method_5447(i, container.method_5438(i).method_7972());
        for (Map.Entry<class_1792, Integer> requirement : required.entrySet()) {
            int need = requirement.getValue();
            // Takes from slots in order until need reaches zero; the earlier count check ensures
            // enough is there.
            for (int i = 0; i < result1.method_5439() && need > 0; i++)
                if (ordinary(result1.method_5438(i)) && result1.method_5438(i).method_31574(requirement.getKey())) {
                    int used = Math.min(need, result1.method_5438(i).method_7947());
                    result1.method_5438(i).method_7934(used);
                    need -= used;
                }
        }
        // The recipe's remainders (method_17704) and, for intermediate steps, the result itself
        // must all fit into result1 after consumption, or the step fails.
        List<class_1799> leftovers = new ArrayList<>(match.get().comp_1933().method_17704(input));
        if (!needsFinalTool) leftovers.add(result);
        leftovers.removeIf(class_1799::method_7960);
        if (!VillagerLogistics.canInsertAll(List.of(result1), leftovers)) return class_1799.field_8037;
        for (class_1799 stack : leftovers)
            VillagerLogistics.insertIntoInventory(result1, stack.method_7972());
        // container is overwritten only at this point. Callers learn of success from the returned
        // stack, since an empty stack means nothing changed.
        for (int i = 0; i < container.method_5439(); i++)
            container.method_5447(i, result1.method_5438(i));
        return result;
    }
}
