/*
 * Picks a standing order for a village from nearby raid activity and the supplies counted in its
 * storages. The order is cached per village center and refreshed every 120 ticks, and each refresh
 * also updates the leader's title. isPriorityProfession tells callers which villager professions
 * serve the current order.
 */
package fr.pelrinia.invillagers.patch;

import fr.pelrinia.invillagers.registry.ModProfessions;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_1646;
import net.minecraft.class_1802;
import net.minecraft.class_2338;
import net.minecraft.class_3218;
import net.minecraft.class_3852;
import net.minecraft.class_6880;

final class VillageChiefCommandSystem {
    private static final long COMMAND_INTERVAL = 120L;
    private static final int COMMAND_RADIUS = 48;
    /**
     * Keyed by the packed long of the village center. The cache is held only in memory and shared
     * by all villages.
     */
    private static final Map<Long, VillageOrder> ACTIVE_ORDERS = new HashMap<>();

    private VillageChiefCommandSystem() {
    }

    /**
     * The order is recomputed on every call, but it is stored and shown only when the world time
     * is a multiple of 120. Between refreshes the stored order is returned. Before the first
     * refresh, the fresh result is returned.
     */
    static VillageOrder updateOrder(class_3218 world, class_2338 center, List<FortifiedVillageLogisticsSystem.StorageNode> storages, OverworldFortificationSystem.BlockPalette palette) {
        long key = center.method_10063();
        VillageOrder order = determineOrder(world, center, storages, palette);
        if (world.method_8510() % COMMAND_INTERVAL == 0L) {
            ACTIVE_ORDERS.put(key, order);
            updateChiefDisplay(world, center, order);
        }
        return ACTIVE_ORDERS.getOrDefault(key, order);
    }

    private static VillageOrder determineOrder(class_3218 world, class_2338 center, List<FortifiedVillageLogisticsSystem.StorageNode> storages, OverworldFortificationSystem.BlockPalette palette) {
        boolean raidThreat = InVillagerRaidSystem.hasActiveRaidNearby(world, center, 96);
        int food = FortifiedVillageLogisticsSystem.countStoredItemInStorages(storages, class_1802.field_8229)
                + FortifiedVillageLogisticsSystem.countStoredItemInStorages(storages, class_1802.field_8176)
                + FortifiedVillageLogisticsSystem.countStoredItemInStorages(storages, class_1802.field_8261);
        int arrows = FortifiedVillageLogisticsSystem.countStoredItemInStorages(storages, class_1802.field_8107);
        int ironArmor = FortifiedVillageLogisticsSystem.countStoredItemInStorages(storages, class_1802.field_8523)
                + FortifiedVillageLogisticsSystem.countStoredItemInStorages(storages, class_1802.field_8743);
        int materials = FortifiedVillageLogisticsSystem.countStoredItemInStorages(storages, palette.wall().method_8389())
                + FortifiedVillageLogisticsSystem.countStoredItemInStorages(storages, palette.floor().method_8389())
                + FortifiedVillageLogisticsSystem.countStoredItemInStorages(storages, class_1802.field_20395);
        // The checks run in priority order. For example, with 30 arrows, 3 iron armor pieces and
        // 10 food the result is SUPPLY, and with 20 arrows it is DEFENSE whatever the food.
        if (raidThreat || arrows < 24 || ironArmor < 2) {
            return VillageOrder.DEFENSE;
        }
        if (food < 24) {
            return VillageOrder.SUPPLY;
        }
        // BALANCE needs at least 24 building materials and no wall gaps. Too few materials or
        // visible damage both lead to CONSTRUCTION.
        if (materials >= 24 && !hasDamageSigns(world, center)) {
            return VillageOrder.BALANCE;
        }
        return VillageOrder.CONSTRUCTION;
    }

    /**
     * Counts air blocks with solid ones below and above (gaps in walls) within 16
     * horizontally and 4 vertically of the center. The scan stops early once 14 are found.
     */
    private static boolean hasDamageSigns(class_3218 world, class_2338 center) {
        int airGaps = 0;
        for (class_2338 pos : class_2338.method_25996(center, 16, 4, 16)) {
            if (world.method_8320(pos).method_26215() && world.method_8320(pos.method_10074()).method_51366()
                    && world.method_8320(pos.method_10084()).method_51366()) {
                airGaps++;
                if (airGaps >= 14) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void updateChiefDisplay(class_3218 world, class_2338 center, VillageOrder order) {
        VillageLeadershipSystem.refreshLeaderTitle(world, center, order);
    }

    static boolean isPriorityProfession(VillageOrder order, class_1646 villager) {
        class_6880<class_3852> professionEntry = villager.method_7231().comp_3521();
        return switch (order) {
            case DEFENSE -> professionEntry.method_40225(class_3852.field_17052)
                    || professionEntry.method_40225(class_3852.field_17065)
                    || professionEntry.method_40225(class_3852.field_17058)
                    || professionEntry.comp_349() == ModProfessions.VILLAGE_CHIEF;
            case SUPPLY -> professionEntry.method_40225(class_3852.field_17056)
                    || professionEntry.method_40225(class_3852.field_17057)
                    || professionEntry.method_40225(class_3852.field_17053)
                    || professionEntry.comp_349() == ModProfessions.ACCOUNTANT
                    || ProfessionCompat.isLumberjack(professionEntry);
            case CONSTRUCTION -> professionEntry.comp_349() == ModProfessions.BUILDER_MASON
                    || professionEntry.method_40225(class_3852.field_17061)
                    || professionEntry.method_40225(class_3852.field_17064)
                    || ProfessionCompat.isMiner(professionEntry)
                    || ProfessionCompat.isTerrassier(professionEntry);
            // No profession is preferred under BALANCE, so this returns false for every villager.
            case BALANCE -> false;
        };
    }

    enum VillageOrder {
        DEFENSE("command.invillagers.defense"),
        SUPPLY("command.invillagers.supply"),
        CONSTRUCTION("command.invillagers.construction"),
        BALANCE("command.invillagers.balance");

        private final String translationKey;

        VillageOrder(String translationKey) {
            this.translationKey = translationKey;
        }

        String translationKey() {
            return this.translationKey;
        }
    }
}
