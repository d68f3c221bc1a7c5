/*
 * Handles a barter between a player and an InVillagerEntity trader in a given village record.
 * tryTrade first checks the player's village reputation and the held item. It then asks
 * BarterOffer.match for the best tier that the held count plus the trader's cured bonus can pay
 * for. On a match it takes the cost, gives a copy of the reward, raises reputation by 1 and
 * reports the trade. BarterOffer builds a fresh reward stack on each call and enchants some
 * rewards through the level's registry.
 */
package fr.pelrinia.invillagers.patch;

import fr.pelrinia.invillagers.entity.InVillagerEntity;

import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1887;
import net.minecraft.class_1893;
import net.minecraft.class_2378;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_5321;
import net.minecraft.class_7924;

final class InVillagerTradeSystem {
    private InVillagerTradeSystem() {
    }

    static class_1269 tryTrade(class_3218 level, class_3222 player, class_1268 hand, InVillagerEntity trader,
            VillagePersistentState.VillageRecord village) {
        int reputation = VillageReputationSystem.getReputation(level, village.villageId(), player.method_5667());
        // Reputation is checked before the held item, so a player at -25 or lower gets
        // trade_refused and class_1269.field_5814 whatever they hold, while a player at -24 goes
        // on.
        if (reputation <= -25) {
            player.method_43502(class_2561.method_43471("message.invillagers.trade_refused"), true);
            return class_1269.field_5814;
        }

        class_1799 heldItem = player.method_5998(hand);
        // Any other item returns class_1269.field_5811 with no message and no reputation change.
        if (!Mc26Compat.itemStackIs(heldItem, class_1802.field_8687)) {
            return class_1269.field_5811;
        }

        // The bonus is added to the held count when a tier is chosen and subtracted from that
        // tier's cost, so it both unlocks higher tiers and makes them cheaper.
        int curedDiscount = VillageChiefZombieSystem.getHealedTradeBonus(trader, player, level);
        BarterOffer offer = BarterOffer.match(level, heldItem.method_7947(), reputation, curedDiscount);
        // Null means the held count plus the bonus is under 4, the lowest tier; the hint is shown
        // and field_5812 is still returned, with nothing consumed.
        if (offer == null) {
            player.method_43502(class_2561.method_43471("message.invillagers.invillager_trade_hint"), true);
            return class_1269.field_5812;
        }
        // When method_68878() is true the stack keeps its full count, but the reward and the
        // reputation gain still happen.
        if (!player.method_68878()) {
            heldItem.method_7934(offer.cost());
        }

        class_1799 reward = offer.reward();
        // Copies are given so the offer's stack is never handed out itself; whatever part of
        // the copy the inventory cannot take is dropped at the player.
        class_1799 given = reward.method_7972();
        if (!player.method_7270(given) || !given.method_7960()) {
            player.method_7328(given, false);
        }
        // Each completed trade adds exactly 1 reputation, whatever tier was paid.
        VillageReputationSystem.adjustReputation(level, village, player, 1, null);
        // Reports offer.cost(), the amount actually charged, not the tier threshold.
        player.method_43502(class_2561.method_43469("message.invillagers.invillager_trade_done", offer.cost(), reward.method_7964()), true);
        trader.method_6104(hand);
        return class_1269.field_5812;
    }

    /**
     * match tests tiers from the top down and returns the first one met, and the two top tiers
     * also need reputation 35 and 20. A player at 25 reputation holding 20 with no bonus fails the
     * first test and meets the second, so they pay 10 for 14 of field_8176 and never reach the 16
     * tier. Cost is the threshold minus the bonus, with a floor of 1. Holding 9 with a bonus of 2
     * at low reputation gives 11, which first meets the 8 tier and costs 6.
     */
    private record BarterOffer(int cost, class_1799 reward) {
        static BarterOffer match(class_3218 level, int emeraldCount, int reputation, int curedDiscount) {
            if (reputation >= 35 && emeraldCount + curedDiscount >= 18) {
                return new BarterOffer(Math.max(1, 18 - curedDiscount), PatchItemDataHelper.createStyledVillageSupply(enchanted(level, new class_1799(class_1802.field_8377),
                        class_1893.field_9131, 3, class_1893.field_9119, 2), "item.minecraft.diamond_pickaxe",
                        "trusted_builder", "invillager", class_2561.method_43471("tooltip.invillagers.invillager_supply"),
                        class_2561.method_43471("tooltip.invillagers.reputation_trade_bonus")));
            }
            if (reputation >= 20 && emeraldCount + curedDiscount >= 10) {
                return new BarterOffer(Math.max(1, 10 - curedDiscount), PatchItemDataHelper.createStyledVillageSupply(new class_1799(class_1802.field_8176, 14),
                        "item.minecraft.cooked_beef", "trusted_supply", "invillager",
                        class_2561.method_43471("tooltip.invillagers.invillager_supply"),
                        class_2561.method_43471("tooltip.invillagers.reputation_trade_bonus")));
            }
            if (emeraldCount + curedDiscount >= 16) {
                return new BarterOffer(Math.max(1, 16 - curedDiscount), PatchItemDataHelper.createStyledVillageSupply(enchanted(level, new class_1799(class_1802.field_8523),
                        class_1893.field_9111, 3, class_1893.field_9119, 2), "item.minecraft.iron_chestplate",
                        "armory", "invillager", class_2561.method_43471("tooltip.invillagers.invillager_supply")));
            }
            if (emeraldCount + curedDiscount >= 12) {
                return new BarterOffer(Math.max(1, 12 - curedDiscount), PatchItemDataHelper.createStyledVillageSupply(new class_1799(class_1802.field_20395, 24),
                        "item.minecraft.stone_bricks", "builder", "invillager",
                        class_2561.method_43471("tooltip.invillagers.invillager_supply")));
            }
            if (emeraldCount + curedDiscount >= 8) {
                return new BarterOffer(Math.max(1, 8 - curedDiscount), PatchItemDataHelper.createStyledVillageSupply(new class_1799(class_1802.field_8107, 32),
                        "item.minecraft.arrow", "defense", "invillager", class_2561.method_43471("tooltip.invillagers.invillager_supply")));
            }
            if (emeraldCount + curedDiscount >= 4) {
                return new BarterOffer(Math.max(1, 4 - curedDiscount), PatchItemDataHelper.createStyledVillageSupply(new class_1799(class_1802.field_8229, 12),
                        "item.minecraft.bread", "supply", "invillager", class_2561.method_43471("tooltip.invillagers.invillager_supply")));
            }
            return null;
        }

        /**
         * Adds both enchantments to the passed stack itself and returns that same stack; the keys
         * are resolved against the level's class_7924.field_41265 registry on each call.
         */
        private static class_1799 enchanted(class_3218 level, class_1799 stack, class_5321<class_1887> firstKey,
                int firstLevel, class_5321<class_1887> secondKey, int secondLevel) {
            class_2378<class_1887> registry = level.method_30349().method_30530(class_7924.field_41265);
            stack.method_7978(registry.method_46747(firstKey), firstLevel);
            stack.method_7978(registry.method_46747(secondKey), secondLevel);
            return stack;
        }
    }
}
