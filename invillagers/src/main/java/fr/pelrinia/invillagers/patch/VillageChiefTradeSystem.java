/*
 * Registers the village chief profession's trade offers under three tier values (2, 3 and 4). Each
 * registered entry is a factory that builds an offer when it is invoked. `initialize` adds the
 * factories once. Every helper returns a lambda that takes the level, the trading entity and a
 * random source. It builds an offer costing emeralds plus a second item, with a use limit, an
 * experience reward and the shared price multiplier. Contract, duty and quest stacks get their
 * data from `PatchItemDataHelper` at the moment the offer is built. The quest and spawn-egg
 * helpers first look up the village around the entity through `VillageReputationSystem`, so what
 * is sold depends on where the offer is created.
 */
package fr.pelrinia.invillagers.patch;

import fr.pelrinia.invillagers.patch.compat.OldVillagerTrades;
import fr.pelrinia.invillagers.patch.compat.TradeOfferHelper;
import fr.pelrinia.invillagers.registry.ModItems;
import fr.pelrinia.invillagers.registry.ModProfessions;

import java.util.Optional;

import net.minecraft.class_9334;
import net.minecraft.class_2561;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_9306;
import net.minecraft.class_1914;
import net.minecraft.class_1935;

final class VillageChiefTradeSystem {
    /**
     * Passed as the price multiplier of every offer built in this class, so all chief trades share
     * one value.
     */
    private static final float PRICE_MULTIPLIER = 0.05f;
    /**
     * Set on the first `initialize` call; later calls return early, so the tier lists never
     * receive the same factories a second time.
     */
    private static boolean initialized;

    private VillageChiefTradeSystem() {
    }

    static void initialize() {
        if (initialized) {
            return;
        }

        initialized = true;

        // Tier value 2 holds the five diamond-loadout escort contracts, from light to elite, and
        // two bridge quest notes. For example, the first entry costs 10 emeralds plus 1 diamond,
        // allows 8 uses and gives 8 experience. The elite entry is paid with 1 diamond block
        // instead of diamonds.
        TradeOfferHelper.registerVillagerOffers(ModProfessions.VILLAGE_CHIEF_PROFESSION_KEY, 2, factories -> {
            factories.add(twoCostTrade(10, 1, class_1802.DIAMOND, ChiefEscortContractItem.EscortWave.LIGHT,
                    ChiefEscortContractItem.GuardLoadout.DIAMOND, PatchItems.DIAMOND_LIGHT_ESCORT_CONTRACT, 8, 8));
            factories.add(twoCostTrade(18, 2, class_1802.DIAMOND, ChiefEscortContractItem.EscortWave.MEDIUM,
                    ChiefEscortContractItem.GuardLoadout.DIAMOND, PatchItems.DIAMOND_MEDIUM_ESCORT_CONTRACT, 8, 8));
            factories.add(twoCostTrade(26, 4, class_1802.DIAMOND, ChiefEscortContractItem.EscortWave.HEAVY,
                    ChiefEscortContractItem.GuardLoadout.DIAMOND, PatchItems.DIAMOND_HEAVY_ESCORT_CONTRACT, 6, 10));
            factories.add(twoCostTrade(36, 6, class_1802.DIAMOND, ChiefEscortContractItem.EscortWave.SQUAD,
                    ChiefEscortContractItem.GuardLoadout.DIAMOND, PatchItems.DIAMOND_SQUAD_ESCORT_CONTRACT, 5, 12));
            factories.add(twoCostTrade(52, 1, class_1802.DIAMOND_BLOCK, ChiefEscortContractItem.EscortWave.ELITE,
                    ChiefEscortContractItem.GuardLoadout.DIAMOND, PatchItems.DIAMOND_ELITE_ESCORT_CONTRACT, 3, 15));
            // These quest notes take paper or a book as the second cost; their content is fixed by
            // the village found when the offer is built.
            factories.add(bridgeQuestTrade(14, 1, class_1802.PAPER, BridgeQuestType.WOOD_DELIVERY, 8, 10));
            factories.add(bridgeQuestTrade(18, 1, class_1802.BOOK, BridgeQuestType.STONE_DELIVERY, 8, 10));
        });

        // Tier value 3 repeats the five waves with the enchanted diamond loadout at higher prices:
        // light goes from 10 emeralds plus 1 diamond to 14 plus 2. It also adds two duty contracts
        // paid with an emerald block and two more quest notes.
        TradeOfferHelper.registerVillagerOffers(ModProfessions.VILLAGE_CHIEF_PROFESSION_KEY, 3, factories -> {
            factories.add(twoCostTrade(14, 2, class_1802.DIAMOND, ChiefEscortContractItem.EscortWave.LIGHT,
                    ChiefEscortContractItem.GuardLoadout.ENCHANTED_DIAMOND, PatchItems.ENCHANTED_LIGHT_ESCORT_CONTRACT, 8, 12));
            factories.add(twoCostTrade(24, 3, class_1802.DIAMOND, ChiefEscortContractItem.EscortWave.MEDIUM,
                    ChiefEscortContractItem.GuardLoadout.ENCHANTED_DIAMOND, PatchItems.ENCHANTED_MEDIUM_ESCORT_CONTRACT, 8, 12));
            factories.add(twoCostTrade(34, 5, class_1802.DIAMOND, ChiefEscortContractItem.EscortWave.HEAVY,
                    ChiefEscortContractItem.GuardLoadout.ENCHANTED_DIAMOND, PatchItems.ENCHANTED_HEAVY_ESCORT_CONTRACT, 6, 15));
            factories.add(twoCostTrade(46, 8, class_1802.DIAMOND, ChiefEscortContractItem.EscortWave.SQUAD,
                    ChiefEscortContractItem.GuardLoadout.ENCHANTED_DIAMOND, PatchItems.ENCHANTED_SQUAD_ESCORT_CONTRACT, 5, 18));
            factories.add(twoCostTrade(60, 2, class_1802.DIAMOND_BLOCK, ChiefEscortContractItem.EscortWave.ELITE,
                    ChiefEscortContractItem.GuardLoadout.ENCHANTED_DIAMOND, PatchItems.ENCHANTED_ELITE_ESCORT_CONTRACT, 3, 22));
            // The name key and duty type string are handed to `createDutyContractStack` together
            // with the level and the trading entity.
            factories.add(dutyTrade(22, 1, class_1802.EMERALD_BLOCK, PatchItems.SUPPLY_RELIEF_CONTRACT,
                    "item.invillagers.supply_relief_contract", "supply_relief", 6, 14));
            factories.add(dutyTrade(28, 1, class_1802.EMERALD_BLOCK, PatchItems.DEFENSE_RESPONSE_CONTRACT,
                    "item.invillagers.defense_response_contract", "defense_response", 5, 16));
            factories.add(bridgeQuestTrade(24, 1, class_1802.IRON_INGOT, BridgeQuestType.IRON_DELIVERY, 6, 14));
            factories.add(bridgeQuestTrade(20, 1, class_1802.WRITABLE_BOOK, BridgeQuestType.CHIEF_MESSAGE, 6, 14));
        });

        // Tier value 4 sells spawn eggs whose item depends on the village style, plus one more
        // duty contract and the caravan quest.
        TradeOfferHelper.registerVillagerOffers(ModProfessions.VILLAGE_CHIEF_PROFESSION_KEY, 4, factories -> {
            // In an invillager-style village this offer sells `IN_VILLAGER_SPAWN_EGG` instead of
            // the villager egg. For the two guard offers the item order is reversed: the guard egg
            // is sold in ordinary villages, and a pillager or vindicator egg in invillager-style
            // ones.
            factories.add(factionSpawnEggTrade(40, 1, class_1802.EMERALD_BLOCK, class_1802.VILLAGER_SPAWN_EGG,
                    ModItems.IN_VILLAGER_SPAWN_EGG, null, 2, 20));
            factories.add(factionSpawnEggTrade(48, 1, class_1802.EMERALD_BLOCK,
                    ModItems.VILLAGE_GUARD_SWORDSMAN_SPAWN_EGG, class_1802.PILLAGER_SPAWN_EGG, null, 2, 20));
            factories.add(factionSpawnEggTrade(48, 1, class_1802.EMERALD_BLOCK,
                    ModItems.VILLAGE_GUARD_ARCHER_SPAWN_EGG, class_1802.VINDICATOR_SPAWN_EGG, null, 2, 20));
            // Both sell items are the chief egg, so the village style only decides whether the
            // custom name key is applied.
            factories.add(factionSpawnEggTrade(64, 2, class_1802.EMERALD_BLOCK,
                    ModItems.VILLAGE_CHIEF_SPAWN_EGG, ModItems.VILLAGE_CHIEF_SPAWN_EGG,
                    "item.invillagers.ivillager_chief_spawn_egg", 1, 25));
            factories.add(dutyTrade(36, 2, class_1802.EMERALD_BLOCK, PatchItems.SUCCESSION_SUPPORT_CONTRACT,
                    "item.invillagers.succession_support_contract", "succession_support", 4, 20));
            factories.add(bridgeQuestTrade(36, 1, class_1802.CHEST, BridgeQuestType.CARAVAN_RETURN, 4, 20));
        });
    }

    /**
     * Builds a plain two-cost trade whose sold stack is a new stack of `sellItem`, delegating the
     * offer construction to `stackTrade`.
     */
    private static OldVillagerTrades.ItemListing twoCostTrade(
            int emeralds,
            int secondaryCount,
            class_1935 secondaryItem,
            class_1935 sellItem,
            int maxUses,
            int experience
    ) {
        return stackTrade(emeralds, secondaryCount, secondaryItem.asItem(), new class_1799(sellItem), maxUses, experience);
    }

    private static OldVillagerTrades.ItemListing stackTrade(
            int emeralds,
            int secondaryCount,
            class_1792 secondaryItem,
            class_1799 sellStack,
            int maxUses,
            int experience
    ) {
        // The template stack is copied on every call, so each offer gets its own stack and
        // changing one offer's result leaves the template and other offers untouched.
        return (level, entity, random) -> new class_1914(
                new class_9306(class_1802.EMERALD, emeralds),
                Optional.of(new class_9306(secondaryItem, secondaryCount)),
                sellStack.copy(),
                maxUses,
                experience,
                PRICE_MULTIPLIER
        );
    }

    // Trade contrats d'escorte
    private static OldVillagerTrades.ItemListing twoCostTrade(
            int emeralds,
            int secondaryCount,
            class_1935 secondaryItem,
            ChiefEscortContractItem.EscortWave wave,
            ChiefEscortContractItem.GuardLoadout loadout,
            class_1935 sellItem,
            int maxUses,
            int experience
    ) {
        // This overload is used when a wave and a loadout are passed. The contract stack is
        // created inside the lambda, so it is stamped with the level and entity of each offer
        // creation rather than once at registration.
        return (level, entity, random) -> new class_1914(
                new class_9306(class_1802.EMERALD, emeralds),
                Optional.of(new class_9306(secondaryItem.asItem(), secondaryCount)),
                PatchItemDataHelper.createTradeContractStack(new class_1799(sellItem), wave, loadout, level.getLevel(), entity),
                maxUses,
                experience,
                PRICE_MULTIPLIER
        );
    }

    // Trade contrats de mission
    private static OldVillagerTrades.ItemListing dutyTrade(
            int emeralds,
            int secondaryCount,
            class_1935 secondaryItem,
            class_1935 sellItem,
            String nameKey,
            String dutyType,
            int maxUses,
            int experience
    ) {
        // Like the escort contracts, the duty contract is built per offer from the current level
        // and trading entity.
        return (level, entity, random) -> new class_1914(
                new class_9306(class_1802.EMERALD, emeralds),
                Optional.of(new class_9306(secondaryItem.asItem(), secondaryCount)),
                PatchItemDataHelper.createDutyContractStack(new class_1799(sellItem), nameKey, dutyType, level.getLevel(), entity),
                maxUses,
                experience,
                PRICE_MULTIPLIER
        );
    }

    /**
     * Sells a bridge quest note of the given type for emeralds plus a second item.
     */
    private static OldVillagerTrades.ItemListing bridgeQuestTrade(
            int emeralds,
            int secondaryCount,
            class_1935 secondaryItem,
            BridgeQuestType type,
            int maxUses,
            int experience
    ) {
        return (level, entity, random) -> {
            // The village is looked up at the entity's block position each time an offer is built;
            // an empty result becomes null.
            var village = VillageReputationSystem.findVillage(level.getLevel(), entity.blockPosition()).orElse(null);
            // Without a village the offer is still created, but it sells a bare
            // `NOTE_CONTRAT_IVILLAGER` stack. This is because `createBridgeQuestNoteStack` is only
            // called when a village record exists.
            class_1799 stack = village == null
                    ? new class_1799(PatchItems.NOTE_CONTRAT_IVILLAGER)
                    : PatchItemDataHelper.createBridgeQuestNoteStack(level.getLevel(), entity, village, type);
            return new class_1914(
                    new class_9306(class_1802.EMERALD, emeralds),
                    Optional.of(new class_9306(secondaryItem.asItem(), secondaryCount)),
                    stack,
                    maxUses,
                    experience,
                    PRICE_MULTIPLIER
            );
        };
    }

    /**
     * Sells one of two spawn eggs, chosen by the style recorded for the village around the trading
     * entity.
     */
    private static OldVillagerTrades.ItemListing factionSpawnEggTrade(
            int emeralds,
            int secondaryCount,
            class_1935 secondaryItem,
            class_1935 villageSellItem,
            class_1935 invillagerSellItem,
            String invillagerNameKey,
            int maxUses,
            int experience
    ) {
        return (level, entity, random) -> {
            var village = VillageReputationSystem.findVillage(level.getLevel(), entity.blockPosition());
            // When no village is found, the style counts as not invillager, so `villageSellItem`
            // is sold.
            boolean invillagerStyle = village.map(record -> record.invillagerStyle()).orElse(false);
            class_1799 sellStack = new class_1799(invillagerStyle ? invillagerSellItem.asItem() : villageSellItem.asItem());
            // The name key is applied only in invillager-style villages and only when it is not
            // null. The first three tier-4 offers pass null, so their stacks get no custom name.
            if (invillagerStyle && invillagerNameKey != null) {
                sellStack.set(class_9334.CUSTOM_NAME, class_2561.translatable(invillagerNameKey));
            }
            return new class_1914(
                    new class_9306(class_1802.EMERALD, emeralds),
                    Optional.of(new class_9306(secondaryItem.asItem(), secondaryCount)),
                    sellStack,
                    maxUses,
                    experience,
                    PRICE_MULTIPLIER
            );
        };
    }
}
