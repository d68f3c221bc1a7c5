/*
 * Registers a fixed table of emerald trades for five profession keys through TradeOfferHelper,
 * guarded so registration runs once per class load. sell, sellStyled and buy each return an
 * ItemListing lambda that ignores world, entity and random and builds a new class_1914 on every
 * invocation, so a listing always yields the same offer. Every offer passes the same
 * PRICE_MULTIPLIER.
 */
package fr.pelrinia.invillagers.patch;

import fr.pelrinia.invillagers.patch.compat.OldVillagerTrades;
import fr.pelrinia.invillagers.patch.compat.TradeOfferHelper;
import fr.pelrinia.invillagers.registry.ModProfessions;

import java.util.Optional;

import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_9306;
import net.minecraft.class_1914;
import net.minecraft.class_1935;

final class VillageProfessionTradeSystem {
    /**
     * Passed as the final argument to every class_1914 built below.
     */
    private static final float PRICE_MULTIPLIER = 0.05F;
    /**
     * This static flag is not synchronized; after the first call, later initialize calls return at
     * once instead of registering the same listings again.
     */
    private static boolean initialized;

    private VillageProfessionTradeSystem() {
    }

    static void initialize() {
        if (initialized) {
            return;
        }
        initialized = true;

        // Each call adds listings for one profession key under the integer second argument, 1, 2
        // or 3 here; builder under 1 gets four sell listings.
        TradeOfferHelper.registerVillagerOffers(ModProfessions.BUILDER_PROFESSION_KEY, 1, factories -> {
            // Arguments follow sell's signature: 4 emeralds buy 24 oak planks, the offer allows 12
            // uses and gives 2 xp.
            factories.add(sell(4, class_1802.OAK_PLANKS, 24, 12, 2));
            factories.add(sell(5, class_1802.STONE_BRICKS, 16, 10, 2));
            factories.add(sell(3, class_1802.LADDER, 12, 12, 2));
            factories.add(sell(4, class_1802.TORCH, 24, 12, 2));
        });

        TradeOfferHelper.registerVillagerOffers(ModProfessions.BUILDER_PROFESSION_KEY, 2, factories -> {
            factories.add(sell(6, class_1802.COBBLESTONE_WALL, 16, 10, 5));
            factories.add(sell(7, class_1802.OAK_FENCE, 12, 10, 5));
            factories.add(sell(8, class_1802.LANTERN, 4, 8, 5));
            // buy reverses the direction: the player hands over 20 stone bricks and receives 8
            // emeralds.
            factories.add(buy(8, class_1802.STONE_BRICKS, 20, 10, 5));
        });

        TradeOfferHelper.registerVillagerOffers(ModProfessions.ACCOUNTANT_PROFESSION_KEY, 1, factories -> {
            factories.add(sell(4, class_1802.BREAD, 10, 12, 2));
            factories.add(sell(4, class_1802.PAPER, 12, 12, 2));
            factories.add(sell(5, class_1802.BARREL, 2, 10, 2));
            factories.add(buy(10, class_1802.WHEAT, 20, 12, 2));
        });

        TradeOfferHelper.registerVillagerOffers(ModProfessions.ACCOUNTANT_PROFESSION_KEY, 2, factories -> {
            // The chest stack goes through PatchItemDataHelper.createStyledVillageSupply with a
            // name key, the role "logistics" and the style "fortified" before it becomes the
            // result.
            factories.add(sellStyled(7, class_1802.CHEST, 2, "item.minecraft.chest", "logistics", "fortified", 10, 5));
            factories.add(sellStyled(9, class_1802.BARREL, 2, "item.minecraft.barrel", "logistics", "fortified", 10, 5));
            factories.add(sell(8, class_1802.EXPERIENCE_BOTTLE, 1, 6, 5));
            factories.add(buy(6, class_1802.IRON_INGOT, 8, 10, 5));
        });

        TradeOfferHelper.registerVillagerOffers(ModProfessions.ACCOUNTANT_PROFESSION_KEY, 3, factories -> {
            // Sells a PatchItems item rather than a class_1802 one, for 14 emeralds, limited to 4
            // uses.
            factories.add(sellStyled(14, PatchItems.GOOD_OMEN_DRAUGHT, 1, "item.invillagers.good_omen_draught", "support", "fortified", 4, 10));
            factories.add(sell(12, class_1802.LANTERN, 6, 6, 10));
        });

        TradeOfferHelper.registerVillagerOffers(ProfessionCompat.LUMBERJACK_PROFESSION_KEY, 1, factories -> {
            factories.add(sell(1, class_1802.OAK_LOG, 8, 16, 2));
            factories.add(sell(1, class_1802.OAK_PLANKS, 16, 16, 2));
            factories.add(sell(1, class_1802.DARK_OAK_SAPLING, 2, 12, 2));
            factories.add(sell(1, class_1802.BAMBOO, 6, 12, 2));
        });

        TradeOfferHelper.registerVillagerOffers(ProfessionCompat.MINER_PROFESSION_KEY, 1, factories -> {
            factories.add(sell(1, class_1802.STONE, 12, 16, 2));
            factories.add(sell(3, class_1802.RAW_IRON, 1, 10, 4));
            factories.add(sell(5, class_1802.RAW_GOLD, 1, 8, 5));
            factories.add(sell(20, class_1802.DIAMOND, 1, 3, 10));
        });

        TradeOfferHelper.registerVillagerOffers(ProfessionCompat.TERRASSIER_PROFESSION_KEY, 1, factories -> {
            factories.add(sell(1, class_1802.SAND, 8, 16, 2));
            factories.add(sell(1, class_1802.CLAY_BALL, 6, 16, 2));
            factories.add(sell(1, class_1802.MUD, 6, 16, 2));
            factories.add(sell(1, class_1802.PODZOL, 4, 12, 2));
            factories.add(sell(2, class_1802.SPONGE, 1, 6, 4));
        });
    }

    /**
     * The cost is the emerald count as a class_9306 with no second cost, and the result is a new
     * stack of count items built each time the lambda runs.
     */
    private static OldVillagerTrades.ItemListing sell(int emeralds, class_1935 item, int count, int maxUses, int xp) {
        return (world, entity, random) -> new class_1914(
                new class_9306(class_1802.EMERALD, emeralds),
                Optional.empty(),
                new class_1799(item, count),
                maxUses,
                xp,
                PRICE_MULTIPLIER
        );
    }

    private static OldVillagerTrades.ItemListing sellStyled(
            int emeralds,
            class_1935 item,
            int count,
            String nameKey,
            String role,
            String style,
            int maxUses,
            int xp
    ) {
        // Same shape as sell, but the result stack is rebuilt by createStyledVillageSupply on each
        // invocation.
        return (world, entity, random) -> new class_1914(
                new class_9306(class_1802.EMERALD, emeralds),
                Optional.empty(),
                PatchItemDataHelper.createStyledVillageSupply(new class_1799(item, count), nameKey, role, style),
                maxUses,
                xp,
                PRICE_MULTIPLIER
        );
    }

    /**
     * item.asItem() turns the class_1935 into the item the class_9306 cost takes; count moves into
     * the cost and emeralds into the result stack.
     */
    private static OldVillagerTrades.ItemListing buy(int emeralds, class_1935 item, int count, int maxUses, int xp) {
        return (world, entity, random) -> new class_1914(
                new class_9306(item.asItem(), count),
                Optional.empty(),
                new class_1799(class_1802.EMERALD, emeralds),
                maxUses,
                xp,
                PRICE_MULTIPLIER
        );
    }
}
