/*
 * Moves profession-matching item stacks between the ground, a villager's carried inventory and a
 * nearby container. tickLogistics filters villagers by profession and periodically runs
 * collectNearbyItems and depositIntoNearbyChest. Both of those use matchesProfession to pick
 * stacks and insertIntoInventory to merge them. findNearbyChest scans around the villager, applies
 * a placement rule for builders, accountants and class_3852.field_17056 villagers, and keeps the
 * closest container that canInsertAll says can take one item. canInsertAll and insertIntoInventory
 * share the same slot-filling rule: the first runs it on copied slots, the second on the live
 * inventory.
 */
package fr.pelrinia.invillagers.logic;

import fr.pelrinia.invillagers.inventory.VillagerInventoryCarrier;
import fr.pelrinia.invillagers.patch.Mc26Compat;
import fr.pelrinia.invillagers.registry.ModBlocks;
import fr.pelrinia.invillagers.registry.ModProfessions;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1263;
import net.minecraft.class_1277;
import net.minecraft.class_1297;
import net.minecraft.class_1542;
import net.minecraft.class_1646;
import net.minecraft.class_1747;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_2586;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3852;
import net.minecraft.class_6880;
import net.minecraft.class_9334;

/**
 * Shared logistics routines for profession villagers.
 *
 * <p>The logic is deliberately simple and predictable:
 * <ul>
 *     <li>Lumberjacks, miners, terrassiers, accountants, builders, and farmers opportunistically
 *         pick up matching items from the ground.</li>
 *     <li>They deposit matching items into a nearby storage block that suits their profession.</li>
 * </ul>
 */
public final class VillagerLogistics {

    /**
     * Static-only holder; never instantiated.
     */
    private VillagerLogistics() {}

    /**
     * Yields the carried inventory only when method_5805 is true, method_6109 is false and the
     * villager implements VillagerInventoryCarrier. Every other case returns null, so callers must
     * null-check.
     */
    public static class_1263 constructionInventory(class_1646 villager) {
        if (!villager.method_5805() || villager.method_6109()) {
            return null;
        }

        if (villager instanceof VillagerInventoryCarrier carrier) {
            return carrier.invillagers$getInventory();
        }

        return null;
    }

    public static void tickLogistics(class_1646 villager, class_3218 world) {
        // Villagers that are not carriers, and those for which method_6109 is true, are skipped
        // before any profession lookup.
        if (!(villager instanceof VillagerInventoryCarrier carrier) || villager.method_6109()) {
            return;
        }

        class_6880<class_3852> profession = villager.method_7231().comp_3521();
        // Only builders, accountants, class_3852.field_17056 and the three gatherer professions go
        // on. Since every matchesProfession call starts here, its final branch is reached only for
        // field_17056.
        if (!profession.method_40225(ModProfessions.BUILDER_PROFESSION_KEY)
            && !profession.method_40225(ModProfessions.ACCOUNTANT_PROFESSION_KEY)
            && !profession.method_40225(class_3852.field_17056)
            && !isGatherer(profession)) {
            return;
        }

        class_1277 inventory = carrier.invillagers$getInventory();

        // Both runs are keyed on field_6012: collection when it is divisible by 40, deposit when
        // divisible by 100. At a value such as 200 both run, collection first, so items just
        // picked up can be deposited in the same call.
        if (villager.field_6012 % 40 == 0) {
            collectNearbyItems(villager, inventory, profession);
        }
        if (villager.field_6012 % 100 == 0) {
            depositIntoNearbyChest(villager, world, inventory, profession);
        }
    }

    private static void collectNearbyItems(class_1646 villager, class_1277 inventory, class_6880<class_3852> profession) {
        // The search box is the villager's box grown by 2.5 on x and z and by 1.5 on y.
        class_238 searchBox = villager.method_5829().method_1009(2.5D, 1.5D, 2.5D);
        for (class_1542 itemEntity : villager.method_73183().method_8390(
            class_1542.class,
            searchBox,
            class_1297::method_5805
        )) {
            // Skips item entities whose field_6012 is below 40 and those for which method_6977 is
            // true.
            if (itemEntity.field_6012 < 40 || itemEntity.method_6977()) {
                continue;
            }

            if (!matchesProfession(itemEntity.method_6983(), profession)) {
                continue;
            }

            // A copy is merged so the entity's own stack is untouched during insertion. Afterwards
            // the entity is removed if everything fit, is given the leftover if only part fit, and
            // is left alone if nothing moved.
            class_1799 remaining = itemEntity.method_6983().method_7972();
            remaining = insertIntoInventory(inventory, remaining);
            if (remaining.method_7960()) {
                itemEntity.method_31472();
            } else if (remaining.method_7947() != itemEntity.method_6983().method_7947()) {
                itemEntity.method_6979(remaining);
            }
        }
    }

    private static void depositIntoNearbyChest(
        class_1646 villager,
        class_3218 world,
        class_1277 inventory,
        class_6880<class_3852> profession
    ) {
        // The carried inventory is passed along so that only a container with room for a matching
        // item is chosen.
        class_2338 chestPos = findNearbyChest(world, villager.method_24515(), 10, profession, inventory);
        if (chestPos == null) {
            return;
        }

        // Re-reads the block entity at the chosen position; findNearbyChest already required it to
        // be a class_1263, and this pattern binds it for writing.
        class_2586 blockEntity = world.method_8321(chestPos);
        if (!(blockEntity instanceof class_1263 chest)) {
            return;
        }

        // Each matching slot is offered to the chest and replaced with what did not fit. A full
        // chest leaves the slot unchanged, and a partial fit shrinks it (64 offered, 10 fit, 54
        // kept).
        for (int slot = 0; slot < inventory.method_5439(); slot++) {
            class_1799 stack = inventory.method_5438(slot);
            if (stack.method_7960() || !matchesProfession(stack, profession)) {
                continue;
            }
            class_1799 remaining = insertIntoInventory(chest, stack.method_7972());
            inventory.method_5447(slot, remaining);
        }
    }

    private static class_2338 findNearbyChest(
        class_3218 world,
        class_2338 origin,
        int radius,
        class_6880<class_3852> profession,
        class_1263 carried
    ) {
        class_2338 best = null;
        double bestDistance = Double.MAX_VALUE;
        // Visits positions around origin with radius on x and z and 4 on y.
        for (class_2338 pos : class_2338.method_25996(origin, radius, 4, radius)) {
            // Positions that fail method_22340 are skipped before their block state is read.
            if (!world.method_22340(pos)) {
                continue;
            }
            class_2680 state = world.method_8320(pos);
            // Only class_2246.field_10034, field_16328 and field_10380 blocks pass.
            if (!Mc26Compat.blockStateIs(state, class_2246.field_10034) && !Mc26Compat.blockStateIs(state, class_2246.field_16328) && !Mc26Compat.blockStateIs(state, class_2246.field_10380)) {
                continue;
            }
            class_2586 be = world.method_8321(pos);
            // The block must also carry a class_1263 block entity, since canInsertAll and the
            // later deposit work on that interface.
            if (!(be instanceof class_1263)) {
                continue;
            }
            // Each placement rule applies only to its own profession; gatherers have none and
            // accept any container that passes the earlier checks.
            if (profession.method_40225(ModProfessions.BUILDER_PROFESSION_KEY) && !isBuilderStorage(world, pos)) {
                continue;
            }
            if (profession.method_40225(ModProfessions.ACCOUNTANT_PROFESSION_KEY) && !isAccountingStorage(world, pos)) {
                continue;
            }
            if (profession.method_40225(class_3852.field_17056) && !isFarmerStorage(world, pos)) {
                continue;
            }

            // Only a strictly smaller method_10262 value replaces the best, so on a tie the
            // position visited first is kept. The room check runs only for a closer candidate,
            // which skips that work for farther ones.
            double dist = pos.method_10262(origin);
            if (dist < bestDistance) {
                // Only pick a container that can take at least one of the carried matching items
                boolean hasRoom = false;
                for (int slot = 0; slot < carried.method_5439(); slot++) {
                    class_1799 stack = carried.method_5438(slot);
                    if (stack.method_7960() || !matchesProfession(stack, profession)) {
                        continue;
                    }
                    // A single item from each matching stack is tested, so a container qualifies
                    // if it has room for one item of any matching stack, even when the rest will
                    // not fit.
                    if (canInsertAll(List.of((class_1263) be), List.of(stack.method_46651(1)))) {
                        hasRoom = true;
                        break;
                    }
                }
                if (hasRoom) {
                    bestDistance = dist;
                    best = pos.method_10062();
                }
            }
        }
        // Null when no position passes every check.
        return best;
    }

    private static boolean isBuilderStorage(class_3218 world, class_2338 pos) {
        // True as soon as any block within 5 on x and z and 3 on y is ModBlocks.BUILDER_TABLE.
        for (class_2338 nearby : class_2338.method_25996(pos, 5, 3, 5)) {
            if (Mc26Compat.blockStateIs(world.method_8320(nearby), ModBlocks.BUILDER_TABLE)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isAccountingStorage(class_3218 world, class_2338 pos) {
        boolean nearBell = false;
        // Does not stop early: every position within 6 on x and z and 3 on y is checked for
        // class_2246.field_16332.
        for (class_2338 nearby : class_2338.method_25996(pos, 6, 3, 6)) {
            if (Mc26Compat.blockStateIs(world.method_8320(nearby), class_2246.field_16332)) {
                nearBell = true;
            }
        }

        boolean isDoubleChest = false;
        // Looks for a field_10034 block next to pos in each direction of
        // class_2350.class_2353.field_11062.
        for (class_2350 direction : class_2350.class_2353.field_11062) {
            if (Mc26Compat.blockStateIs(world.method_8320(pos.method_10093(direction)), class_2246.field_10034)) {
                isDoubleChest = true;
                break;
            }
        }

        // Needs a field_16332 block nearby, plus either an adjacent field_10034 or pos itself
        // being field_16328. For example, a lone field_10034 next to a field_16332 block fails.
        return nearBell && (isDoubleChest || Mc26Compat.blockStateIs(world.method_8320(pos), class_2246.field_16328));
    }

    private static boolean isFarmerStorage(class_3218 world, class_2338 pos) {
        // True when a field_17563 or field_10362 block lies within 6 on x and z and 2 on y.
        for (class_2338 nearby : class_2338.method_25996(pos, 6, 2, 6)) {
            if (Mc26Compat.blockStateIs(world.method_8320(nearby), class_2246.field_17563)
                || Mc26Compat.blockStateIs(world.method_8320(nearby), class_2246.field_10362)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Gatherers and builders accept only construction supplies. Accountants accept those, food and
     * a fixed item list. Any other profession gets food plus its own list.
     */
    private static boolean matchesProfession(class_1799 stack, class_6880<class_3852> profession) {
        if (isGatherer(profession) || profession.method_40225(ModProfessions.BUILDER_PROFESSION_KEY)) {
            return isConstructionSupply(stack);
        }

        if (profession.method_40225(ModProfessions.ACCOUNTANT_PROFESSION_KEY)) {
            if (isConstructionSupply(stack)) {
                return true;
            }
            // Stacks outside the construction supplies must be food or one of these listed items.
            return isFoodItem(stack)
                || Mc26Compat.itemStackIs(stack, class_1802.field_8861)
                || Mc26Compat.itemStackIs(stack, class_1802.field_17528)
                || Mc26Compat.itemStackIs(stack, class_1802.field_8620)
                || Mc26Compat.itemStackIs(stack, class_1802.field_27022)
                || Mc26Compat.itemStackIs(stack, class_1802.field_8695)
                || Mc26Compat.itemStackIs(stack, class_1802.field_8477)
                || Mc26Compat.itemStackIs(stack, class_1802.field_8687)
                || Mc26Compat.itemStackIs(stack, class_1802.field_8583)
                || Mc26Compat.itemStackIs(stack, class_1802.field_8684)
                || Mc26Compat.itemStackIs(stack, class_1802.field_8652)
                || Mc26Compat.itemStackIs(stack, class_1802.field_20412)
                || Mc26Compat.itemStackIs(stack, class_1802.field_20391)
                || Mc26Compat.itemStackIs(stack, class_1802.field_20390);
        }

        return isFoodItem(stack)
            || Mc26Compat.itemStackIs(stack, class_1802.field_8317)
            || Mc26Compat.itemStackIs(stack, class_1802.field_8861)
            || Mc26Compat.itemStackIs(stack, class_1802.field_8324)
            || Mc26Compat.itemStackIs(stack, class_1802.field_8179)
            || Mc26Compat.itemStackIs(stack, class_1802.field_8567)
            || Mc26Compat.itemStackIs(stack, class_1802.field_8309);
    }

    /**
     * Matches the stack's item against a fixed list with no component checks.
     */
    private static boolean isFoodItem(class_1799 stack) {
        return Mc26Compat.itemStackIs(stack, class_1802.field_8229)
            || Mc26Compat.itemStackIs(stack, class_1802.field_8179)
            || Mc26Compat.itemStackIs(stack, class_1802.field_8567)
            || Mc26Compat.itemStackIs(stack, class_1802.field_8186)
            || Mc26Compat.itemStackIs(stack, class_1802.field_8046)
            || Mc26Compat.itemStackIs(stack, class_1802.field_8176)
            || Mc26Compat.itemStackIs(stack, class_1802.field_8429)
            || Mc26Compat.itemStackIs(stack, class_1802.field_8373)
            || Mc26Compat.itemStackIs(stack, class_1802.field_8209)
            || Mc26Compat.itemStackIs(stack, class_1802.field_8509)
            || Mc26Compat.itemStackIs(stack, class_1802.field_8726)
            || Mc26Compat.itemStackIs(stack, class_1802.field_8544)
            || Mc26Compat.itemStackIs(stack, class_1802.field_8748)
            || Mc26Compat.itemStackIs(stack, class_1802.field_8347)
            || Mc26Compat.itemStackIs(stack, class_1802.field_8504)
            || Mc26Compat.itemStackIs(stack, class_1802.field_8752)
            || Mc26Compat.itemStackIs(stack, class_1802.field_8279)
            || Mc26Compat.itemStackIs(stack, class_1802.field_8741)
            || Mc26Compat.itemStackIs(stack, class_1802.field_8512);
    }

    /**
     * Lumberjack, miner and terrassier professions share the construction-supply filter and have
     * no placement rule in findNearbyChest.
     */
    private static boolean isGatherer(class_6880<class_3852> profession) {
        return profession.method_40225(ModProfessions.LUMBERJACK_PROFESSION_KEY)
            || profession.method_40225(ModProfessions.MINER_PROFESSION_KEY)
            || profession.method_40225(ModProfessions.TERRASSIER_PROFESSION_KEY);
    }

    /**
     * Also used outside the logistics tick, so it is public.
     */
    public static boolean isConstructionSupply(class_1799 stack) {
        class_1792 item = stack.method_7909();
        // Because && binds tighter than ||, any class_1747 item whose field_50075 component is
        // null qualifies, and so does any listed item whatever its components.
        return item instanceof class_1747 && stack.method_58694(class_9334.field_50075) == null
            || item == class_1802.field_33400
            || item == class_1802.field_33402
            || item == class_1802.field_33401
            || item == class_1802.field_8713
            || item == class_1802.field_8665
            || item == class_1802.field_8620
            || item == class_1802.field_8695
            || item == class_1802.field_27022
            || item == class_1802.field_8675
            || item == class_1802.field_8397
            || item == class_1802.field_8477
            || item == class_1802.field_8687
            || item == class_1802.field_8725
            || item == class_1802.field_8759
            || item == class_1802.field_8696
            || item == class_1802.field_8621
            || item == class_1802.field_8145
            || item == class_1802.field_8600
            || item == class_1802.field_8276
            || item == class_1802.field_8601
            || item == class_1802.field_8745
            || item == class_1802.field_8407
            || item == class_1802.field_8529
            || item == class_1802.field_8861;
    }

    /**
     * True only if every stack fits in the inventories taken together, filled in list order.
     * Merges stay in the copies, so later stacks see the room used by earlier ones. An empty
     * stacks list returns true.
     */
    public static boolean canInsertAll(List<class_1263> inventories, List<class_1799> stacks) {
        // Simulate on copies so the real inventories stay untouched
        List<List<class_1799>> contents = new ArrayList<>();
        for (class_1263 inventory : inventories) {
            List<class_1799> slots = new ArrayList<>();
            for (int slot = 0; slot < inventory.method_5439(); slot++) {
                slots.add(inventory.method_5438(slot).method_7972());
            }
            contents.add(slots);
        }

        for (class_1799 stack : stacks) {
            class_1799 remaining = stack.method_7972();
            for (int index = 0; index < inventories.size() && !remaining.method_7960(); index++) {
                class_1263 inventory = inventories.get(index);
                List<class_1799> slots = contents.get(index);
                for (int slot = 0; slot < slots.size() && !remaining.method_7960(); slot++) {
                    class_1799 existing = slots.get(slot);
                    // method_5437 is asked of the real inventory by slot index, since the copied
                    // lists carry no slot rules.
                    if (!inventory.method_5437(slot, remaining)) {
                        continue;
                    }
                    if (existing.method_7960() || class_1799.method_31577(existing, remaining)) {
                        // Room is method_58350 for this stack minus what the slot already holds,
                        // floored at 0. For example, capacity 64, existing 60 and remaining 10
                        // moves 4.
                        int moved = Math.min(
                            remaining.method_7947(),
                            Math.max(0, inventory.method_58350(remaining) - existing.method_7947())
                        );
                        if (moved == 0) {
                            continue;
                        }
                        if (existing.method_7960()) {
                            // An empty slot gets a new stack of the moved count, so the copied
                            // list is updated without touching remaining.
                            slots.set(slot, remaining.method_46651(moved));
                        } else {
                            existing.method_7933(moved);
                        }
                        remaining.method_7934(moved);
                    }
                }
            }
            // Leftover after all inventories means this stack cannot fit, so the check fails at
            // once without trying later stacks.
            if (!remaining.method_7960()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Works on a copy of stack and returns the leftover, which is empty when everything fit.
     */
    public static class_1799 insertIntoInventory(class_1263 inventory, class_1799 stack) {
        class_1799 remaining = stack.method_7972();
        for (int slot = 0; slot < inventory.method_5439() && !remaining.method_7960(); slot++) {
            class_1799 stored = inventory.method_5438(slot);
            // Slots whose method_5437 rejects the stack are skipped, and so are occupied slots
            // holding a different item.
            if (!inventory.method_5437(slot, remaining)) {
                continue;
            }
            // A slot is used only if it is empty or method_31577 matches stored and remaining;
            // this merge rule is the same as in canInsertAll.
            if (stored.method_7960() || class_1799.method_31577(stored, remaining)) {
                int moved = Math.min(
                    remaining.method_7947(),
                    Math.max(0, inventory.method_58350(remaining) - stored.method_7947())
                );
                // A slot already at capacity moves nothing and is skipped.
                if (moved == 0) {
                    continue;
                }
                if (stored.method_7960()) {
                    inventory.method_5447(slot, remaining.method_46651(moved));
                } else {
                    // The stored stack is grown in place and then set back through method_5447,
                    // and method_5431 is called after every move.
                    stored.method_7933(moved);
                    inventory.method_5447(slot, stored);
                }
                remaining.method_7934(moved);
                inventory.method_5431();
            }
        }
        // Callers put this leftover back in the source, such as the ground item or the villager's
        // slot.
        return remaining;
    }
}
