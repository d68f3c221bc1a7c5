/*
 * Lets a villager craft a replacement work tool at a crafting table, using only what its own
 * container holds. craft checks the held tool with BrainWork.usableTool and looks for a nearby
 * bench. It then works on a copy of the container: it makes handle items from planks or logs,
 * stocks head material, and tries 3x3 tool grids through recipe, which matches the server's
 * crafting recipes and changes the copy only when all products fit. The real container is
 * overwritten and the tool put in hand only after a grid succeeds, so every earlier return leaves
 * the container unchanged.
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

public final class BrainCraft {

    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private BrainCraft() {}

    /**
     * Accepts non-empty stacks that also pass the method_57380().method_57848() check; find, count
     * and the consumption loop in recipe ignore every other stack.
     */
    static boolean ordinary(class_1799 stack) {
        return !stack.method_7960() && stack.method_57380().method_57848();
    }

    /**
     * Gives the path of the item's id in registry field_41178; the "_planks" and "_log" suffix
     * tests depend on this string.
     */
    static String name(class_1799 stack) {
        return class_7923.field_41178.method_10221(stack.method_7909()).method_12832();
    }

    // does the container hold both handle material and head material for a work tool
    static boolean materials(class_1263 container) {
        int handles = 0;
        int heads = 0;
        for (int i = 0; i < container.method_5439(); i++) {
            class_1799 stack = container.method_5438(i);
            if (!ordinary(stack)) {
                continue;
            }
            String path = name(stack);
            // Planks and logs add to both tallies, so a lone stack of 3 planks gives handles 3 and
            // heads 3 and the method answers true.
            if (stack.method_31574(class_1802.field_8600) || path.endsWith("_planks") || path.endsWith("_log")) {
                handles += stack.method_7947();
            }
            if (stack.method_31574(class_1802.field_8620) || stack.method_31574(class_1802.field_8477)
                    || stack.method_31574(class_1802.field_20412)
                    || path.endsWith("_planks") || path.endsWith("_log")) {
                heads += stack.method_7947();
            }
        }
        // Both tallies must be positive; no exact recipe amounts are checked here.
        return handles > 0 && heads > 0;
    }

    // crafts a new role tool at a nearby crafting table when the held one is not usable
    static boolean craft(class_1646 villager, class_1263 container) {
        // The level must be a class_3218, because recipe needs it for the recipe lookup and the
        // result assembly.
        if (!(villager.method_37908() instanceof class_3218 level)) {
            return false;
        }
        // a usable tool needs no fresh make
        if (BrainWork.usableTool(villager.method_6047(), villager)) {
            return false;
        }
        boolean nearBench = false;
        // Scans positions around the villager with ranges 2, 1, 2; a position counts only if it
        // passes method_22340, holds block field_9980 and passes BrainCampaign.near.
        for (class_2338 pos : class_2338.method_25996(villager.method_24515(), 2, 1, 2)) {
            if (level.method_22340(pos) && level.method_8320(pos).method_27852(class_2246.field_9980)
                    && BrainCampaign.near(villager, pos)) {
                nearBench = true;
                break;
            }
        }
        if (!nearBench) {
            return false;
        }
        // work on a copy of the container: make sticks from planks, sawing a log
        // into planks first when there are not enough of them
        class_1277 copy = new class_1277(container.method_5439());
        for (int i = 0; i < container.method_5439(); i++) {
            copy.method_5447(i, container.method_5438(i).method_7972());
        }
        // Fewer than 2 of item field_8600 triggers at most one log sawing and one two-plank craft;
        // there is no further retry.
        if (count(copy, class_1802.field_8600) < 2) {
            class_1792 plank = find(copy, "_planks");
            // find takes the first matching slot, so with several plank kinds only that first kind
            // is counted and used.
            if (plank == null || count(copy, plank) < 2) {
                class_1792 log = find(copy, "_log");
                if (log != null) {
                    recipe(level, copy, 1, 1, List.of(new class_1799(log)), false, villager);
                }
                plank = find(copy, "_planks");
            }
            if (plank != null && count(copy, plank) >= 2) {
                recipe(level, copy, 1, 2, List.of(new class_1799(plank), new class_1799(plank)), false, villager);
            }
        }
        // The tool grids need two of field_8600 in cells 4 and 7, so anything less aborts here.
        if (count(copy, class_1802.field_8600) < 2) {
            return false;
        }
        List<class_1792> materials = new ArrayList<>(
                List.of(class_1802.field_8477, class_1802.field_8620, class_1802.field_20412));
        // miners and lumberjacks need a larger stock of head material
        int stock = class_7923.field_41195.method_10221(villager.method_7231().method_16924())
                .method_12832().equals("miner")
                || class_7923.field_41195.method_10221(villager.method_7231().method_16924())
                        .method_12832().equals("lumberjack") ? 3 : 1;
        // Logs are sawn only when all three listed materials fall short; if any one has enough
        // stock, planks are left alone.
        if (count(copy, class_1802.field_8477) < stock && count(copy, class_1802.field_8620) < stock
                && count(copy, class_1802.field_20412) < stock) {
            // Runs at most 4 times. For example, a miner with 1 plank and several logs saws logs
            // until the first plank kind reaches 3, or until no log remains or a sawing returns
            // empty.
            for (int i = 0; i < 4; i++) {
                // saw logs into planks until enough planks are stocked
                class_1792 plank = find(copy, "_planks");
                if (plank != null && count(copy, plank) >= stock) {
                    break;
                }
                class_1792 log = find(copy, "_log");
                if (log == null || recipe(level, copy, 1, 1, List.of(new class_1799(log)), false, villager)
                        .method_7960()) {
                    break;
                }
            }
        }
        class_1792 plank = find(copy, "_planks");
        if (plank != null) {
            // Planks are appended last, so they are tried only after the three listed materials.
            materials.add(plank);
        }
        // try each material in turn, best first
        for (class_1792 material : materials) {
            List<class_1799> grid = new ArrayList<>();
            for (int i = 0; i < 9; i++) {
                grid.add(class_1799.field_8037);
            }
            // head cells of the role's tool: pickaxe for a miner, axe for a lumberjack, shovel otherwise
            boolean miner = class_7923.field_41195.method_10221(villager.method_7231().method_16924())
                    .method_12832().equals("miner");
            boolean lumberjack = class_7923.field_41195.method_10221(villager.method_7231().method_16924())
                    .method_12832().equals("lumberjack");
            // Cells are row-major in a 3x3 grid: 0,1,2 is the top row, 0,1,3 is the top-left
            // corner shape, and 1 alone is the top middle. Cells 4 and 7 below form the centre
            // column.
            int[] toolCells = miner ? new int[] {0, 1, 2} : lumberjack ? new int[] {0, 1, 3} : new int[] {1};
            for (int cell : toolCells) {
                grid.set(cell, new class_1799(material));
            }
            grid.set(4, new class_1799(class_1802.field_8600));
            grid.set(7, new class_1799(class_1802.field_8600));
            // With taking set, the output is not stored in the copy and is returned only if
            // BrainWork.usableTool accepts it; an empty result moves on to the next material.
            class_1799 result = recipe(level, copy, 3, 3, grid, true, villager);
            if (result.method_7960()) {
                continue;
            }
            // the held tool goes back into the inventory
            class_1799 worn = villager.method_6047();
            if (!worn.method_7960()) {
                // If the old held tool cannot fit in the copy, the method gives up, and the real
                // container has not been changed yet.
                if (!VillagerLogistics.canInsertAll(List.of(copy), List.of(worn))) {
                    return false;
                }
                VillagerLogistics.insertIntoInventory(copy, worn.method_7972());
            }
            // commit the copy to the real container
            for (int i = 0; i < container.method_5439(); i++) {
                // The copy's stacks are placed directly into the container rather than copied
                // again; the copy is not used afterwards.
                container.method_5447(i, copy.method_5438(i));
            }
            container.method_5431();
            // The new tool goes into equipment slot field_6173, which is the same slot method_6047
            // read the old tool from.
            villager.method_5673(class_1304.field_6173, result);
            return true;
        }
        return false;
    }

    /**
     * Answers null when no ordinary stack has the suffix; callers check for null before using the
     * item.
     */
    private static class_1792 find(class_1263 container, String suffix) {
        for (int i = 0; i < container.method_5439(); i++) {
            if (ordinary(container.method_5438(i)) && name(container.method_5438(i)).endsWith(suffix)) {
                return container.method_5438(i).method_7909();
            }
        }
        return null;
    }

    private static int count(class_1263 container, class_1792 item) {
        int total = 0;
        for (int i = 0; i < container.method_5439(); i++) {
            if (ordinary(container.method_5438(i)) && container.method_5438(i).method_31574(item)) {
                total += container.method_5438(i).method_7947();
            }
        }
        return total;
    }

    // crafts one recipe from the grid against the copy: consumes the ingredients and stores
    // the remainders, plus the output unless it is a tool to be taken in hand; answers the
    // output, or empty when an ingredient is missing or the results do not fit
    private static class_1799 recipe(class_3218 level, class_1277 copy, int width, int height,
            List<class_1799> grid, boolean taking, class_1646 villager) {
        Map<class_1792, Integer> needed = new HashMap<>();
        for (class_1799 cell : grid) {
            if (!cell.method_7960()) {
                needed.merge(cell.method_7909(), 1, Integer::sum);
            }
        }
        // Each grid cell counts as one item, so a miner's three head cells need at least 3 of that
        // material in the copy.
        if (needed.entrySet().stream().anyMatch(need -> count(copy, need.getKey()) < need.getValue())) {
            return class_1799.field_8037;
        }
        class_9694 input = class_9694.method_59986(width, height, grid);
        Optional<class_8786<class_3955>> match = level.method_8503().method_3772()
                .method_8132(class_3956.field_17545, input, level);
        if (match.isEmpty()) {
            return class_1799.field_8037;
        }
        // The output is assembled only after a recipe of type field_17545 matches the exact grid,
        // its width and its height.
        class_1799 output = match.get().comp_1933().method_8116(input, level.method_30349());
        if (output.method_7960() || (taking && !BrainWork.usableTool(output, villager))) {
            return class_1799.field_8037;
        }
        // work on a second copy so that a failed insert leaves the first untouched
        class_1277 ledger = new class_1277(copy.method_5439());
        for (int i = 0; i < copy.method_5439(); i++) {
            ledger.method_5447(i, copy.method_5438(i).method_7972());
        }
        for (Map.Entry<class_1792, Integer> need : needed.entrySet()) {
            int left = need.getValue();
            // The items are taken from slots in order, across several stacks if needed, until the
            // required count is met.
            for (int i = 0; i < ledger.method_5439() && left > 0; i++) {
                if (ordinary(ledger.method_5438(i)) && ledger.method_5438(i).method_31574(need.getKey())) {
                    int used = Math.min(left, ledger.method_5438(i).method_7947());
                    ledger.method_5438(i).method_7934(used);
                    left -= used;
                }
            }
        }
        // the recipe's remainders must fit in the inventory
        List<class_1799> products = new ArrayList<>(
                match.get().comp_1933().method_8111(input));
        if (!taking) {
            products.add(output);
        }
        products.removeIf(class_1799::method_7960);
        if (!VillagerLogistics.canInsertAll(List.of(ledger), products)) {
            return class_1799.field_8037;
        }
        for (class_1799 product : products) {
            VillagerLogistics.insertIntoInventory(ledger, product.method_7972());
        }
        for (int i = 0; i < copy.method_5439(); i++) {
            // The ledger is written back only after the fit check passes; on every earlier empty
            // return the copy is left as it was.
            copy.method_5447(i, ledger.method_5438(i));
        }
        return output;
    }
}
