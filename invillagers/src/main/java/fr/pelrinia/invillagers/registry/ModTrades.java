/*
 * Registers villager trade offers for the builder, village chief and accountant professions,
 * grouped by an integer tier passed to TradeOfferHelper: 1 to 5 for the builder, 1 to 3 for the
 * accountant and only 1 for the chief. Most builder and chief offers come from four private
 * factory methods that return lambdas. Each lambda builds a new offer object every time the
 * listing runs, rather than once at registration. The other offers come from OldVillagerTrades
 * classes. Lumberjack, miner and terrassier receive no offers from this class.
 */
package fr.pelrinia.invillagers.registry;

import fr.pelrinia.invillagers.InVillagersMod;
import fr.pelrinia.invillagers.logic.BuilderLogic;
import fr.pelrinia.invillagers.patch.compat.OldVillagerTrades;
import fr.pelrinia.invillagers.patch.compat.TradeOfferHelper;

import java.util.Optional;

import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1914;
import net.minecraft.class_1935;
import net.minecraft.class_2246;
import net.minecraft.class_9306;

public final class ModTrades {
    /**
     * Passed as the last argument to every offer built by the four factory methods below. The
     * OldVillagerTrades listings are never given this value.
     */
    private static final float DEFAULT_MULTIPLIER = 0.05f;

    private ModTrades() {
    }

    /**
     * Each step hands its own lists to TradeOfferHelper independently. The log line names the
     * three professions as fixed text, not from what was actually registered.
     */
    public static void register() {
        registerBuilderTrades();
        registerChiefTrades();
        registerAccountantTrades();
        InVillagersMod.LOGGER.info("Registered builder_mason, village_chief and accountant trades.");
    }

    /**
     * Registers all five escort contracts under tier 1 only, so this class gives a chief nothing
     * at higher tiers.
     */
    private static void registerChiefTrades() {
        TradeOfferHelper.registerVillagerOffers(ModProfessions.VILLAGE_CHIEF_PROFESSION_KEY, 1, factories -> {
            factories.add(twoCostTrade(8, 1, class_1802.field_8620, ModItems.LIGHT_ESCORT_CONTRACT, 6, 2));
            // For example, this asks 16 emeralds plus 4 of class_1802.field_8620 for one contract,
            // can be used 6 times and grants 3 experience.
            factories.add(twoCostTrade(16, 4, class_1802.field_8620, ModItems.MEDIUM_ESCORT_CONTRACT, 6, 3));
            factories.add(twoCostTrade(24, 1, class_1802.field_8773, ModItems.HEAVY_ESCORT_CONTRACT, 4, 5));
            factories.add(twoCostTrade(32, 2, class_1802.field_8477, ModItems.SQUAD_ESCORT_CONTRACT, 4, 8));
            factories.add(twoCostTrade(48, 1, class_1802.field_8603, ModItems.ELITE_ESCORT_CONTRACT, 2, 12));
        });
    }

    /**
     * Each of the builder's five tiers mixes contracts priced by BuilderLogic, plain emerald
     * purchases, OldVillagerTrades listings and, from tier 2 on, recovery trades. The experience
     * values passed rise from tier to tier.
     */
    private static void registerBuilderTrades() {
        TradeOfferHelper.registerVillagerOffers(ModProfessions.BUILDER_PROFESSION_KEY, 1, factories -> {
            // Both outpost contracts appear again in tier 2 with 5 experience instead of 2. Their
            // cost is recalculated by BuilderLogic each time either listing runs.
            factories.add(buildContractTrade(BuilderLogic.BuildOrder.VILLAGE_OUTPOST, ModItems.VILLAGE_OUTPOST_CONTRACT, 4, 2));
            factories.add(buildContractTrade(BuilderLogic.BuildOrder.PILLAGER_OUTPOST, ModItems.PILLAGER_OUTPOST_CONTRACT, 4, 2));
            factories.add(new OldVillagerTrades.EmeraldForItems(class_1802.field_8583, 16, 12, 2));
            factories.add(new OldVillagerTrades.EmeraldForItems(class_1802.field_20412, 24, 12, 2));
            factories.add(new OldVillagerTrades.ItemsForEmeralds(ModBlocks.BUILDER_TABLE.method_8389(), 4, 1, 6, 2));
            factories.add(new OldVillagerTrades.ItemsForEmeralds(class_2246.field_16492.method_8389(), 2, 12, 8, 2));
            // Sells the class_1802.field_8403 item that every recoveryTrade takes as its second
            // cost, so the builder itself supplies what later tiers consume.
            factories.add(simpleTrade(6, class_1802.field_8403, 4, 2));
            factories.add(simpleTrade(24, ModItems.HOUSING_STRUCTURE_CONTRACT, 2, 4));
            factories.add(simpleTrade(30, ModItems.UTILITY_STRUCTURE_CONTRACT, 2, 4));
            factories.add(simpleTrade(64, ModItems.UNIVERSAL_STRUCTURE_CONTRACT, 1, 4));
            factories.add(simpleTrade(3, class_1802.field_8699, 4, 2));
        });

        TradeOfferHelper.registerVillagerOffers(ModProfessions.BUILDER_PROFESSION_KEY, 2, factories -> {
            factories.add(buildContractTrade(BuilderLogic.BuildOrder.VILLAGE_OUTPOST, ModItems.VILLAGE_OUTPOST_CONTRACT, 4, 5));
            factories.add(buildContractTrade(BuilderLogic.BuildOrder.PILLAGER_OUTPOST, ModItems.PILLAGER_OUTPOST_CONTRACT, 4, 5));
            factories.add(new OldVillagerTrades.ItemsForEmeralds(class_1802.field_8118, 1, 16, 12, 5));
            factories.add(new OldVillagerTrades.ItemsForEmeralds(class_1802.field_8113, 1, 16, 12, 5));
            factories.add(new OldVillagerTrades.ItemsForEmeralds(class_1802.field_20390, 2, 12, 10, 5));
            // The first recovery trade: 1 emerald plus one class_1802.field_8403 returns 8 of
            // class_1802.field_8511, usable twice, for 4 experience.
            factories.add(recoveryTrade(1, class_1802.field_8511, 8, 2, 4));
            factories.add(simpleTrade(28, ModItems.CORRUPTED_HOUSING_STRUCTURE_CONTRACT, 2, 5));
            factories.add(simpleTrade(36, ModItems.CORRUPTED_UTILITY_STRUCTURE_CONTRACT, 2, 5));
            factories.add(simpleTrade(64, ModItems.UNIVERSAL_CORRUPTED_STRUCTURE_CONTRACT, 1, 5));
            factories.add(recoveryTrade(1, class_1802.field_8145, 8, 3, 4));
            factories.add(recoveryTrade(1, class_1802.field_8675, 6, 4, 4));
        });

        TradeOfferHelper.registerVillagerOffers(ModProfessions.BUILDER_PROFESSION_KEY, 3, factories -> {
            factories.add(buildContractTrade(BuilderLogic.BuildOrder.FARMLAND, ModItems.FARMLAND_CONTRACT, 6, 10));
            factories.add(buildContractTrade(BuilderLogic.BuildOrder.RAMPARTS, ModItems.RAMPART_CONTRACT, 4, 10));
            factories.add(new OldVillagerTrades.ItemsForEmeralds(class_2246.field_10620.method_8389(), 2, 12, 10, 10));
            factories.add(new OldVillagerTrades.ItemsForEmeralds(class_2246.field_10625.method_8389(), 2, 12, 10, 10));
            factories.add(new OldVillagerTrades.ItemsForEmeralds(class_2246.field_16541.method_8389(), 3, 4, 8, 10));
            factories.add(simpleTrade(40, ModItems.FORTIFICATION_STRUCTURE_CONTRACT, 1, 8));
            factories.add(simpleTrade(44, ModItems.CORRUPTED_FORTIFICATION_STRUCTURE_CONTRACT, 1, 8));
            factories.add(recoveryTrade(1, class_1802.field_8276, 10, 2, 8));
            factories.add(recoveryTrade(1, class_1802.field_8600, 16, 2, 8));
            // Because recoveryTrade's first argument is the emerald cost, this one asks 2 emeralds
            // plus the field_8403 item for 4 of class_1802.field_8620.
            factories.add(recoveryTrade(2, class_1802.field_8620, 4, 6, 8));
        });

        TradeOfferHelper.registerVillagerOffers(ModProfessions.BUILDER_PROFESSION_KEY, 4, factories -> {
            factories.add(new OldVillagerTrades.ItemsForEmeralds(class_2246.field_16332.method_8389(), 12, 1, 4, 15));
            factories.add(new OldVillagerTrades.ItemsForEmeralds(class_2246.field_22422.method_8389(), 8, 1, 6, 15));
            factories.add(new OldVillagerTrades.ItemsForEmeralds(class_1802.field_8705, 4, 1, 8, 15));
            factories.add(new OldVillagerTrades.ItemsForEmeralds(class_1802.field_8893, 3, 2, 6, 15));
            // The grand contracts go through twoCostTrade with class_1802.field_8733 as the second
            // cost. This is the same item that buildContractTrade adds when BuilderLogic reports
            // emerald blocks.
            factories.add(twoCostTrade(32, 1, class_1802.field_8733, ModItems.GRAND_STRUCTURE_CONTRACT, 1, 12));
            factories.add(twoCostTrade(36, 1, class_1802.field_8733, ModItems.CORRUPTED_GRAND_STRUCTURE_CONTRACT, 1, 12));
            factories.add(recoveryTrade(1, class_1802.field_27022, 8, 4, 12));
            factories.add(recoveryTrade(1, class_1802.field_8725, 10, 3, 12));
            factories.add(recoveryTrade(3, class_1802.field_8397, 8, 5, 12));
        });

        TradeOfferHelper.registerVillagerOffers(ModProfessions.BUILDER_PROFESSION_KEY, 5, factories -> {
            factories.add(new OldVillagerTrades.ItemsForEmeralds(class_2246.field_16333.method_8389(), 8, 1, 4, 30));
            factories.add(new OldVillagerTrades.ItemsForEmeralds(class_2246.field_16329.method_8389(), 8, 1, 4, 30));
            factories.add(new OldVillagerTrades.ItemsForEmeralds(class_2246.field_17350.method_8389(), 3, 4, 8, 30));
            factories.add(simpleTrade(18, class_1802.field_8377, 2, 30));
            // The tier-5 recovery trades pass 20 experience, while the other tier-5 offers pass
            // 30.
            factories.add(recoveryTrade(2, class_1802.field_8687, 4, 12, 20));
            factories.add(recoveryTrade(1, class_1802.field_8155, 8, 6, 20));
            factories.add(recoveryTrade(1, class_1802.field_8281, 4, 8, 20));
        });
    }

    /**
     * Accountant offers use only OldVillagerTrades listings and none of the factory methods, so
     * DEFAULT_MULTIPLIER plays no part in them.
     */
    private static void registerAccountantTrades() {
        TradeOfferHelper.registerVillagerOffers(ModProfessions.ACCOUNTANT_PROFESSION_KEY, 1, factories -> {
            factories.add(new OldVillagerTrades.EmeraldForItems(class_1802.field_8861, 20, 16, 2));
            factories.add(new OldVillagerTrades.EmeraldForItems(class_1802.field_8567, 20, 16, 2));
            factories.add(new OldVillagerTrades.EmeraldForItems(class_1802.field_8179, 20, 16, 2));
            factories.add(new OldVillagerTrades.ItemsForEmeralds(class_2246.field_10034.method_8389(), 3, 4, 4, 2));
            factories.add(new OldVillagerTrades.ItemsForEmeralds(class_2246.field_16328.method_8389(), 3, 4, 4, 2));
        });

        TradeOfferHelper.registerVillagerOffers(ModProfessions.ACCOUNTANT_PROFESSION_KEY, 2, factories -> {
            factories.add(new OldVillagerTrades.EmeraldForItems(class_1802.field_8620, 6, 10, 5));
            factories.add(new OldVillagerTrades.EmeraldForItems(class_1802.field_8687, 4, 10, 5));
            factories.add(new OldVillagerTrades.ItemsForEmeralds(class_2246.field_10312.method_8389(), 8, 1, 4, 5));
            factories.add(new OldVillagerTrades.ItemsForEmeralds(class_2246.field_10380.method_8389(), 4, 2, 4, 5));
        });

        TradeOfferHelper.registerVillagerOffers(ModProfessions.ACCOUNTANT_PROFESSION_KEY, 3, factories -> {
            factories.add(new OldVillagerTrades.ItemsForEmeralds(class_2246.field_10034.method_8389(), 5, 8, 6, 10));
            factories.add(new OldVillagerTrades.ItemsForEmeralds(class_2246.field_16328.method_8389(), 5, 8, 6, 10));
            factories.add(new OldVillagerTrades.ItemsForEmeralds(class_2246.field_17563.method_8389(), 3, 4, 6, 10));
        });
    }

    /**
     * The returned lambda ignores world, entity and random, and asks BuilderLogic for the order's
     * cost on every call, passing 0 as the second argument. The first cost is cost.emeralds()
     * emeralds, and a second cost of class_1802.field_8733 is added only when cost.emeraldBlocks()
     * is positive. For example, a cost of 20 emeralds and 0 blocks yields a one-item price, while
     * 20 and 2 yields 20 emeralds plus 2 of that item.
     */
    private static OldVillagerTrades.ItemListing buildContractTrade(BuilderLogic.BuildOrder order, class_1935 sellItem, int maxUses, int experience) {
        return (world, entity, random) -> {
            BuilderLogic.BuildCost cost = BuilderLogic.calculateBuildCost(order, 0);
            return new class_1914(
                    new class_9306(class_1802.field_8687, cost.emeralds()),
                    cost.emeraldBlocks() > 0 ? Optional.of(new class_9306(class_1802.field_8733, cost.emeraldBlocks())) : Optional.empty(),
                    new class_1799(sellItem),
                    maxUses,
                    experience,
                    DEFAULT_MULTIPLIER
            );
        };
    }

    /**
     * Builds a one-cost offer: emeraldCost emeralds for a single sellItem, with no second cost.
     * The world, entity and random arguments are unused, so every call yields an equal offer.
     */
    private static OldVillagerTrades.ItemListing simpleTrade(int emeraldCost, class_1935 sellItem, int maxUses, int experience) {
        return (world, entity, random) -> new class_1914(
                new class_9306(class_1802.field_8687, emeraldCost),
                Optional.empty(),
                new class_1799(sellItem),
                maxUses,
                experience,
                DEFAULT_MULTIPLIER
        );
    }

    /**
     * Works like simpleTrade, but always adds a second cost of secondaryCount secondaryItem. The
     * sellItem is still sold as a stack of one.
     */
    private static OldVillagerTrades.ItemListing twoCostTrade(int emeraldCost, int secondaryCount, class_1792 secondaryItem, class_1935 sellItem, int maxUses, int experience) {
        return (world, entity, random) -> new class_1914(
                new class_9306(class_1802.field_8687, emeraldCost),
                Optional.of(new class_9306(secondaryItem, secondaryCount)),
                new class_1799(sellItem),
                maxUses,
                experience,
                DEFAULT_MULTIPLIER
        );
    }

    /**
     * The buyer pays emeraldCost emeralds plus exactly one class_1802.field_8403 and receives
     * count of recoveryItem. For example, recoveryTrade(1, class_1802.field_8675, 6, 4, 4) gives 6
     * of that item for 1 emerald and one field_8403, up to 4 uses, for 4 experience.
     */
    private static OldVillagerTrades.ItemListing recoveryTrade(int emeraldCost, class_1792 recoveryItem, int count, int maxUses, int experience) {
        return (world, entity, random) -> new class_1914(
                new class_9306(class_1802.field_8687, emeraldCost),
                Optional.of(new class_9306(class_1802.field_8403, 1)),
                new class_1799(recoveryItem, count),
                maxUses,
                experience,
                DEFAULT_MULTIPLIER
        );
    }
}
