/*
 * Keeps village guards equipped, healed and upgraded. On entity load it fills empty armor and
 * weapon slots with iron gear, or iron armor plus a crossbow for pillager guards. Right-clicking a
 * hurt guard with a listed food heals it, and a guard converting into a zombie villager has the
 * result tagged and discarded. Every 80 game ticks, tickGuardSupport finds living guards around a
 * village center and sorts them so higher-priority guards draw from shared storage first. Each
 * guard then heals from stored food, replaces worn gear and gains at most one diamond piece, all
 * taken through consumeStoredItem.
 */
package fr.pelrinia.invillagers.patch;

import fr.pelrinia.invillagers.entity.AbstractVillageGuardEntity;
import fr.pelrinia.invillagers.entity.PillagerGuardEntity;
import fr.pelrinia.invillagers.entity.VillageGuardArcherEntity;
import fr.pelrinia.invillagers.entity.VillageGuardSwordsmanEntity;

import java.util.LinkedHashMap;
import java.util.List;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.minecraft.class_2338;
import net.minecraft.class_3218;
import net.minecraft.class_1263;
import net.minecraft.class_1269;
import net.minecraft.class_1304;
import net.minecraft.class_1309;
import net.minecraft.class_1308;
import net.minecraft.class_1641;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_238;

final class VillageGuardSupportSystem {
    /**
     * Any guard found carrying this tag during a support tick is discarded instead of supported;
     * the conversion handler puts the same tag on the zombie villager it removes.
     */
    private static final String FORCE_GUARD_DEATH_TAG = "invillagers.guard_forced_death";
    /**
     * Support runs only on ticks where game time is an exact multiple of this value.
     */
    private static final long SUPPORT_INTERVAL = 80L;
    /**
     * Horizontal half-width of the guard search box around the center; the vertical half-height is
     * fixed at 20.
     */
    private static final int SEARCH_RADIUS = 48;

    private VillageGuardSupportSystem() {
    }

    /**
     * Registers three event handlers; each call registers them again, so it should run once.
     */
    static void initialize() {
        ServerEntityEvents.ENTITY_LOAD.register((entity, world) -> {
            if (entity instanceof AbstractVillageGuardEntity guard) {
                ensureBaseIronLoadout(guard);
                // Returning here means an entity that passes the guard check never reaches the
                // pillager branch and gets only the iron guard loadout.
                return;
            }

            if (entity instanceof PillagerGuardEntity pillagerGuard) {
                ensureBasePillagerLoadout(pillagerGuard);
            }
        });

        UseEntityCallback.EVENT.register((player, world, hand, entity, hitResult) -> {
            if (!(entity instanceof AbstractVillageGuardEntity guard)) {
                return class_1269.PASS;
            }

            // healingValue returns 0 for anything that is not a listed food, so PASS hands the
            // interaction on to other handlers.
            int healAmount = healingValue(player.getItemInHand(hand).getItem());
            if (healAmount <= 0 || guard.getHealth() >= guard.getMaxHealth()) {
                return class_1269.PASS;
            }

            // When the world is not a class_3218, SUCCESS is returned without healing or
            // consuming; the heal and item use happen only in the other branch.
            if (!(world instanceof class_3218)) {
                return class_1269.SUCCESS;
            }

            // The heal is clamped to the missing health: at 17 of 20 health, bread (4) heals 3,
            // and one bread is still used.
            guard.heal(Math.min(healAmount, guard.getMaxHealth() - guard.getHealth()));
            if (!player.isCreative()) {
                player.getItemInHand(hand).shrink(1);
            }
            return class_1269.SUCCESS;
        });

        ServerLivingEntityEvents.MOB_CONVERSION.register((previous, converted, conversionContext) -> {
            // Only a guard turning into a zombie villager is handled; the new mob is removed right
            // after conversion.
            if (previous instanceof AbstractVillageGuardEntity && converted instanceof class_1641 zombieVillager) {
                zombieVillager.addTag(FORCE_GUARD_DEATH_TAG);
                zombieVillager.discard();
            }
        });
    }

    /**
     * Meant to be called every tick; the interval check below turns most calls into no-ops.
     */
    static void tickGuardSupport(
            class_3218 world,
            class_2338 center,
            List<FortifiedVillageLogisticsSystem.StorageNode> storages,
            List<class_2338> outposts
    ) {
        if (world.getGameTime() % SUPPORT_INTERVAL != 0L) {
            return;
        }

        // distinct() makes an inventory shared by several storage nodes appear once, so each
        // search scans it once.
        List<class_1263> inventories = storages.stream()
                .map(FortifiedVillageLogisticsSystem.StorageNode::inventory)
                .distinct()
                .toList();
        // The box spans 48 blocks each way horizontally and 20 vertically from the center block,
        // and only living guards are kept.
        List<AbstractVillageGuardEntity> guards = world.getEntitiesOfClass(
                AbstractVillageGuardEntity.class,
                new class_238(center).inflate(SEARCH_RADIUS, 20.0D, SEARCH_RADIUS),
                class_1309::isAlive
        );
        // Sorts by descending score (right before left): outpost guards (3), then center guards
        // (2), then the rest (0). List.sort is stable, so ties keep their found order, and earlier
        // guards take scarce stock first.
        guards.sort((left, right) -> Integer.compare(
                priorityScore(right, center, outposts),
                priorityScore(left, center, outposts)
        ));

        for (AbstractVillageGuardEntity guard : guards) {
            // Slots emptied since the last tick are refilled with free iron before any stock is
            // drawn.
            ensureBaseIronLoadout(guard);
            if (guard.entityTags().contains(FORCE_GUARD_DEATH_TAG)) {
                guard.discard();
                continue;
            }

            healFromVillageFood(guard, inventories);
            repairFromVillageStock(guard, inventories);
            // Score is recomputed here; a guard scoring 0 gets healing and repairs but no
            // upgrades.
            upgradeFromVillageStock(guard, inventories, priorityScore(guard, center, outposts));
        }
    }

    /**
     * Fills only empty slots and never replaces an existing item. Swordsmen also get a sword and
     * shield, archers a bow, and other guard types armor only.
     */
    static void ensureBaseIronLoadout(AbstractVillageGuardEntity guard) {
        equipIfMissing(guard, class_1304.HEAD, class_1802.IRON_HELMET);
        equipIfMissing(guard, class_1304.CHEST, class_1802.IRON_CHESTPLATE);
        equipIfMissing(guard, class_1304.LEGS, class_1802.IRON_LEGGINGS);
        equipIfMissing(guard, class_1304.FEET, class_1802.IRON_BOOTS);
        if (guard instanceof VillageGuardSwordsmanEntity) {
            equipIfMissing(guard, class_1304.MAINHAND, class_1802.IRON_SWORD);
            equipIfMissing(guard, class_1304.OFFHAND, class_1802.SHIELD);
        } else if (guard instanceof VillageGuardArcherEntity) {
            equipIfMissing(guard, class_1304.MAINHAND, class_1802.BOW);
        }
    }

    /**
     * Same fill-empty-slots rule: iron armor plus a crossbow in the main hand.
     */
    static void ensureBasePillagerLoadout(PillagerGuardEntity guard) {
        equipIfMissing(guard, class_1304.HEAD, class_1802.IRON_HELMET);
        equipIfMissing(guard, class_1304.CHEST, class_1802.IRON_CHESTPLATE);
        equipIfMissing(guard, class_1304.LEGS, class_1802.IRON_LEGGINGS);
        equipIfMissing(guard, class_1304.FEET, class_1802.IRON_BOOTS);
        equipIfMissing(guard, class_1304.MAINHAND, class_1802.CROSSBOW);
    }

    private static void healFromVillageFood(AbstractVillageGuardEntity guard, List<class_1263> inventories) {
        // Guards within half a point of full health are skipped, so food is not spent on tiny
        // gaps.
        if (guard.getHealth() >= guard.getMaxHealth() - 0.5F) {
            return;
        }

        // Insertion order sets the order foods are tried, strongest first; the first food found in
        // storage is the only one eaten this tick.
        LinkedHashMap<class_1792, Float> foods = new LinkedHashMap<>();
        foods.put(class_1802.RABBIT_STEW, 8.0F);
        foods.put(class_1802.COOKED_BEEF, 6.0F);
        foods.put(class_1802.COOKED_PORKCHOP, 6.0F);
        foods.put(class_1802.COOKED_MUTTON, 6.0F);
        foods.put(class_1802.COOKED_CHICKEN, 4.0F);
        foods.put(class_1802.COOKED_COD, 4.0F);
        foods.put(class_1802.BREAD, 4.0F);
        foods.put(class_1802.CARROT, 2.0F);
        foods.put(class_1802.POTATO, 2.0F);

        for (var entry : foods.entrySet()) {
            if (consumeStoredItem(inventories, entry.getKey(), 1)) {
                // Heal is clamped to the missing health: a guard missing 3 points that eats rabbit
                // stew (8) heals 3.
                guard.heal(Math.min(entry.getValue(), guard.getMaxHealth() - guard.getHealth()));
                return;
            }
        }
    }

    /**
     * Grants at most one diamond piece per call, trying chest, legs, head, feet, then the sword
     * for swordsmen. Each success ends the call, so a guard fills one slot per support tick.
     */
    private static void upgradeFromVillageStock(
            AbstractVillageGuardEntity guard,
            List<class_1263> inventories,
            int priority
    ) {
        // Score 0 means the guard is outside 12 blocks of the center and 14 blocks of every
        // outpost.
        if (priority <= 0) {
            return;
        }

        if (tryUpgradePiece(guard, inventories, class_1304.CHEST, class_1802.DIAMOND_CHESTPLATE)) {
            return;
        }
        if (tryUpgradePiece(guard, inventories, class_1304.LEGS, class_1802.DIAMOND_LEGGINGS)) {
            return;
        }
        if (tryUpgradePiece(guard, inventories, class_1304.HEAD, class_1802.DIAMOND_HELMET)) {
            return;
        }
        if (tryUpgradePiece(guard, inventories, class_1304.FEET, class_1802.DIAMOND_BOOTS)) {
            return;
        }
        if (guard instanceof VillageGuardSwordsmanEntity) {
            tryUpgradePiece(guard, inventories, class_1304.MAINHAND, class_1802.DIAMOND_SWORD);
        }
    }

    /**
     * Each slot is checked on its own, so several worn pieces can be replaced in one tick if stock
     * allows. Archers' bows are never refreshed.
     */
    private static void repairFromVillageStock(AbstractVillageGuardEntity guard, List<class_1263> inventories) {
        tryRefreshPiece(guard, inventories, class_1304.HEAD, class_1802.IRON_HELMET, class_1802.DIAMOND_HELMET);
        tryRefreshPiece(guard, inventories, class_1304.CHEST, class_1802.IRON_CHESTPLATE, class_1802.DIAMOND_CHESTPLATE);
        tryRefreshPiece(guard, inventories, class_1304.LEGS, class_1802.IRON_LEGGINGS, class_1802.DIAMOND_LEGGINGS);
        tryRefreshPiece(guard, inventories, class_1304.FEET, class_1802.IRON_BOOTS, class_1802.DIAMOND_BOOTS);
        if (guard instanceof VillageGuardSwordsmanEntity) {
            tryRefreshPiece(guard, inventories, class_1304.MAINHAND, class_1802.IRON_SWORD, class_1802.DIAMOND_SWORD);
        }
    }

    private static void tryRefreshPiece(
            AbstractVillageGuardEntity guard,
            List<class_1263> inventories,
            class_1304 slot,
            class_1792 ironItem,
            class_1792 diamondItem
    ) {
        class_1799 equipped = guard.getItemBySlot(slot);
        // Refreshes only damageable items worn to at least half durability, using integer
        // division: with max damage 240, damage 120 qualifies and 119 does not.
        if (equipped.isEmpty() || !equipped.isDamageableItem() || equipped.getDamageValue() < equipped.getMaxDamage() / 2) {
            return;
        }

        // A diamond piece is replaced with diamond; anything else in the slot, iron or not, is
        // replaced with the iron item.
        class_1792 replacement = Mc26Compat.itemStackIs(equipped, diamondItem) ? diamondItem : ironItem;
        if (!consumeStoredItem(inventories, replacement, 1)) {
            return;
        }

        // The worn stack is overwritten by a brand-new stack; nothing from the old stack is kept
        // or returned to storage.
        guard.setItemSlot(slot, new class_1799(replacement));
    }

    private static boolean tryUpgradePiece(
            AbstractVillageGuardEntity guard,
            List<class_1263> inventories,
            class_1304 slot,
            class_1792 diamondItem
    ) {
        class_1799 equipped = guard.getItemBySlot(slot);
        // Returning false when the slot already holds diamond lets the caller move on to the next
        // slot.
        if (Mc26Compat.itemStackIs(equipped, diamondItem)) {
            return false;
        }
        if (!consumeStoredItem(inventories, diamondItem, 1)) {
            return false;
        }

        // The previous item is overwritten and not placed back into storage.
        guard.setItemSlot(slot, new class_1799(diamondItem));
        return true;
    }

    private static void equipIfMissing(AbstractVillageGuardEntity guard, class_1304 slot, class_1792 item) {
        class_1799 current = guard.getItemBySlot(slot);
        if (current.isEmpty()) {
            guard.setItemSlot(slot, new class_1799(item));
        }
    }

    /**
     * Same empty-slot rule for any class_1308.
     */
    private static void equipIfMissing(class_1308 entity, class_1304 slot, class_1792 item) {
        class_1799 current = entity.getItemBySlot(slot);
        if (current.isEmpty()) {
            entity.setItemSlot(slot, new class_1799(item));
        }
    }

    /**
     * Values mirror the food table in healFromVillageFood; changing one without the other makes
     * hand-feeding and storage-feeding heal differently.
     */
    private static int healingValue(class_1792 item) {
        if (item == class_1802.RABBIT_STEW) {
            return 8;
        }
        if (item == class_1802.COOKED_BEEF || item == class_1802.COOKED_PORKCHOP || item == class_1802.COOKED_MUTTON) {
            return 6;
        }
        if (item == class_1802.COOKED_CHICKEN || item == class_1802.COOKED_COD || item == class_1802.BREAD) {
            return 4;
        }
        if (item == class_1802.CARROT || item == class_1802.POTATO) {
            return 2;
        }
        return 0;
    }

    /**
     * Distances are squared: 144 is 12 blocks and 196 is 14, measured to the point above the
     * block's center. A guard 10 blocks from the center and 13 from an outpost scores 3, not 5.
     */
    private static int priorityScore(AbstractVillageGuardEntity guard, class_2338 center, List<class_2338> outposts) {
        int score = 0;
        if (guard.distanceToSqr(center.getX() + 0.5D, center.getY() + 1.0D, center.getZ() + 0.5D) <= 144.0D * 1.0D) {
            score += 2;
        }
        // Being near an outpost takes precedence over being near the center
        for (class_2338 outpost : outposts) {
            if (guard.distanceToSqr(outpost.getX() + 0.5D, outpost.getY() + 1.0D, outpost.getZ() + 0.5D) <= 196.0D * 1.0D) {
                score = 3;
                break;
            }
        }
        return score;
    }

    /**
     * Takes from matching stacks in inventory order and slot order, returning true once count
     * items are removed. Every caller passes 1, so the first matching stack ends the search. If
     * the total falls short, the items already taken stay removed and false is returned.
     */
    private static boolean consumeStoredItem(List<class_1263> inventories, class_1792 item, int count) {
        int remaining = count;
        for (class_1263 inventory : inventories) {
            for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
                class_1799 stack = inventory.getItem(slot);
                if (!Mc26Compat.itemStackIs(stack, item)) {
                    continue;
                }

                int taken = Math.min(remaining, stack.getCount());
                stack.shrink(taken);
                if (stack.isEmpty()) {
                    // Writing the stack back through setItem, or clearing it to EMPTY when
                    // drained, lets the container register the change.
                    inventory.setItem(slot, class_1799.EMPTY);
                } else {
                    inventory.setItem(slot, stack);
                }
                remaining -= taken;
                if (remaining <= 0) {
                    return true;
                }
            }
        }
        return false;
    }
}
