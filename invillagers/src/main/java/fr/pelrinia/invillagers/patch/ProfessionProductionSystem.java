/*
 * Refills village storages on a fixed schedule by having working villagers produce the items their
 * profession covers. tickProfessionProduction builds one VillageDemand per run. Its formulas turn
 * population, defender, builder, support and logistician counts into per-item stock thresholds.
 * For each eligible villager, productionFor maps the profession to StockTarget entries. Any target
 * below its threshold is either inserted directly in a capped batch or handed to
 * VillageConstructionMaterials.craft to be made from stored materials, and field_17060 villagers
 * may then turn one stored field_8529 into an enchanted book.
 */
package fr.pelrinia.invillagers.patch;

import fr.pelrinia.invillagers.entity.CompanionIronGolemEntity;
import fr.pelrinia.invillagers.entity.DiamondGolemEntity;
import fr.pelrinia.invillagers.entity.VillageChiefEntity;
import fr.pelrinia.invillagers.entity.VillageGuardArcherEntity;
import fr.pelrinia.invillagers.entity.VillageGuardSwordsmanEntity;
import fr.pelrinia.invillagers.logic.VillagerLogistics;
import fr.pelrinia.invillagers.registry.ModProfessions;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1309;
import net.minecraft.class_1439;
import net.minecraft.class_1646;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1887;
import net.minecraft.class_1893;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2378;
import net.minecraft.class_238;
import net.minecraft.class_3218;
import net.minecraft.class_3852;
import net.minecraft.class_5321;
import net.minecraft.class_6880;
import net.minecraft.class_7924;
import net.minecraft.class_9304;
import net.minecraft.class_9334;

final class ProfessionProductionSystem {
    /**
     * Production runs only when world.method_8510() is a multiple of this value, e.g. at 400 but
     * not at 401.
     */
    private static final long PRODUCTION_INTERVAL = 200L;
    /**
     * Horizontal half-width of the box that countDefenders searches; the vertical half-height is
     * fixed at 20.
     */
    private static final int SEARCH_RADIUS = 48;

    private ProfessionProductionSystem() {
    }

    /**
     * Every count, insertion and consumption goes through storages, so all villagers handled in
     * one run share the same storage state.
     */
    static void tickProfessionProduction(class_3218 world, class_2338 center, class_2338 storageAnchor,
                                         OverworldFortificationSystem.BlockPalette palette,
                                         List<FortifiedVillageLogisticsSystem.StorageNode> storages,
                                         List<class_1646> villagers,
                                         VillageChiefCommandSystem.VillageOrder order) {
        if (world.method_8510() % PRODUCTION_INTERVAL != 0L) {
            return;
        }

        // Without storages nothing could be counted or stored, and returning here also skips the
        // entity searches in VillageDemand.scan.
        if (storages.isEmpty()) {
            return;
        }

        // Demand is computed once and reused for every villager, but stored counts below are
        // re-read for each target. Items one villager adds are therefore seen by the next villager
        // that has the same targets.
        VillageDemand demand = VillageDemand.scan(world, center, villagers, storages, palette, order);

        for (class_1646 villager : villagers) {
            // Field workers and builders never produce in this loop.
            if (ProfessionFieldWorkSystem.isFieldWorker(villager) || ProfessionRoutineSystem.isBuilder(villager)) {
                continue;
            }

            // Villagers outside the order's priority professions go on only when method_43057
            // yields at most 0.75F; priority villagers always pass this check.
            if (!VillageChiefCommandSystem.isPriorityProfession(order, villager) && world.method_8409().method_43057() > 0.75F) {
                continue;
            }

            // Reached only by villagers that passed both filters above. A non-positive result
            // means no work cycle is ready, so the villager skips both production and the
            // enchanted book step.
            if (ProfessionRoutineSystem.consumeReadyCycle(villager) <= 0) {
                continue;
            }

            for (StockTarget target : productionFor(villager, palette, demand)) {
                // Shortfall against the target's reserve, counted across all storages; a target
                // already at or above its reserve produces nothing.
                int needed = target.reserve() - FortifiedVillageLogisticsSystem.countStoredItemInStorages(storages, target.item());
                if (needed <= 0) {
                    continue;
                }

                // The stack exists only to test the item: construction supplies always go to
                // crafting, even when they carry component field_50075.
                class_1799 output = new class_1799(target.item());
                // Simple goods are produced directly; everything else goes through crafting from stored materials
                if (!VillagerLogistics.isConstructionSupply(output)
                        && (output.method_58694(class_9334.field_50075) != null
                        || target.item() == class_1802.field_8287
                        || target.item() == PatchItems.GOOD_OMEN_DRAUGHT)) {
                    // The batch is about half the shortfall, capped by the target amount, with the
                    // order's bonus added to both sides and a floor of 1. Example: amount 6,
                    // needed 10 and bonus 2 give min(8, 5 + 2) = 7, while needed 1 with no bonus
                    // gives 1.
                    int batch = Math.max(1, Math.min(target.amount() + demand.priorityBonus(villager), Math.max(1, (needed + 1) / 2) + demand.priorityBonus(villager)));
                    FortifiedVillageLogisticsSystem.insertIntoStorages(storages,
                            new class_1799(target.item(), batch));
                    continue;
                }

                // The target amount and priority bonus play no part here; what gets made depends
                // only on the item and the materials VillageConstructionMaterials.craft finds in
                // storages.
                VillageConstructionMaterials.craft(world, storages, target.item());
            }

            // Runs for every villager with a ready cycle, even when productionFor returned no
            // targets; the method filters by profession itself.
            maybeProduceEnchantedBook(world, villager, storages, demand);
        }
    }

    /**
     * Professions are checked in order and only the first match counts, and villagers matching
     * none get an empty list. Vanilla professions match by registry key through method_40225, mod
     * professions by identity with ModProfessions constants. The same item can appear under
     * several professions, e.g. field_8143 under three, and each producer checks the shared stock
     * on its own.
     */
    private static List<StockTarget> productionFor(class_1646 villager, OverworldFortificationSystem.BlockPalette palette, VillageDemand demand) {
        ArrayList<StockTarget> outputs = new ArrayList<>();
        class_6880<class_3852> professionEntry = villager.method_7231().comp_3521();
        class_3852 profession = professionEntry.comp_349();

        if (professionEntry.method_40225(class_3852.field_17056)) {
            outputs.add(new StockTarget(class_1802.field_8229, demand.foodReserve(), 6));
            outputs.add(new StockTarget(class_1802.field_8179, demand.cropReserve(), 5));
            outputs.add(new StockTarget(class_1802.field_8567, demand.cropReserve(), 5));
            outputs.add(new StockTarget(class_1802.field_8861, demand.wheatReserve(), 6));
        } else if (professionEntry.method_40225(class_3852.field_17057)) {
            outputs.add(new StockTarget(class_1802.field_8429, demand.fishReserve(), 4));
            outputs.add(new StockTarget(class_1802.field_8209, demand.fishReserve(), 4));
            outputs.add(new StockTarget(class_1802.field_8373, demand.cookedFoodReserve(), 3));
            outputs.add(new StockTarget(class_1802.field_16307, demand.barrelReserve(), 1));
        } else if (professionEntry.method_40225(class_3852.field_17058)) {
            outputs.add(new StockTarget(class_1802.field_8107, demand.arrowReserve(), 16));
            outputs.add(new StockTarget(class_1802.field_8102, demand.rangedWeaponReserve(), 1));
            outputs.add(new StockTarget(class_1802.field_8399, demand.crossbowReserve(), 1));
            // Uses the palette's fence item, or field_8600 when the palette block has no item
            // form.
            outputs.add(new StockTarget(itemOrFallback(palette.fence(), class_1802.field_8600), demand.stickReserve(), 4));
        } else if (professionEntry.method_40225(class_3852.field_17063)) {
            outputs.add(new StockTarget(class_1802.field_19044, demand.woolReserve(), 4));
            outputs.add(new StockTarget(class_1802.field_8850, demand.carpetReserve(), 3));
            outputs.add(new StockTarget(class_1802.field_8258, demand.bedReserve(), 1));
        } else if (professionEntry.method_40225(class_3852.field_17060)) {
            outputs.add(new StockTarget(class_1802.field_8529, demand.bookReserve(), 3));
            outputs.add(new StockTarget(class_1802.field_8536, demand.bookshelfReserve(), 1));
            outputs.add(new StockTarget(class_1802.field_8407, demand.paperReserve(), 6));
            outputs.add(new StockTarget(class_1802.field_16539, demand.lightReserve(), 1));
        } else if (professionEntry.method_40225(class_3852.field_17054)) {
            outputs.add(new StockTarget(class_1802.field_8895, demand.mapReserve(), 2));
            outputs.add(new StockTarget(class_1802.field_8407, demand.paperReserve(), 5));
            outputs.add(new StockTarget(class_1802.field_8251, demand.compassReserve(), 1));
            outputs.add(new StockTarget(class_1802.field_8143, demand.frameReserve(), 1));
        } else if (professionEntry.method_40225(class_3852.field_17055)) {
            outputs.add(new StockTarget(class_1802.field_8725, demand.redstoneReserve(), 3));
            outputs.add(new StockTarget(class_1802.field_8601, demand.glowstoneReserve(), 2));
            outputs.add(new StockTarget(class_1802.field_8469, demand.bottleReserve(), 3));
            outputs.add(new StockTarget(class_1802.field_8287, demand.experienceBottleReserve(), 1));
        } else if (professionEntry.method_40225(class_3852.field_17052)) {
            outputs.add(new StockTarget(class_1802.field_8743, demand.armorPieceReserve(), 1));
            outputs.add(new StockTarget(class_1802.field_8523, demand.armorPieceReserve(), 1));
            outputs.add(new StockTarget(class_1802.field_8396, demand.armorPieceReserve(), 1));
            outputs.add(new StockTarget(class_1802.field_8660, demand.armorPieceReserve(), 1));
        } else if (professionEntry.method_40225(class_3852.field_17065)) {
            outputs.add(new StockTarget(class_1802.field_8371, demand.meleeWeaponReserve(), 1));
            outputs.add(new StockTarget(class_1802.field_8475, demand.axeReserve(), 1));
            outputs.add(new StockTarget(class_1802.field_8255, demand.shieldReserve(), 1));
            outputs.add(new StockTarget(class_1802.field_16311, demand.grindstoneReserve(), 1));
        } else if (professionEntry.method_40225(class_3852.field_17064)) {
            outputs.add(new StockTarget(class_1802.field_8403, demand.pickaxeReserve(), 1));
            outputs.add(new StockTarget(class_1802.field_8699, demand.shovelReserve(), 1));
            outputs.add(new StockTarget(class_1802.field_8609, demand.hoeReserve(), 1));
            outputs.add(new StockTarget(class_1802.field_8550, demand.bucketReserve(), 1));
        } else if (professionEntry.method_40225(class_3852.field_17059)) {
            outputs.add(new StockTarget(class_1802.field_8745, demand.leatherReserve(), 4));
            outputs.add(new StockTarget(class_1802.field_8370, demand.lightArmorReserve(), 1));
            outputs.add(new StockTarget(class_1802.field_8143, demand.frameReserve(), 1));
            outputs.add(new StockTarget(class_1802.field_8175, demand.saddleReserve(), 1));
        } else if (professionEntry.method_40225(class_3852.field_17053)) {
            outputs.add(new StockTarget(class_1802.field_8176, demand.cookedFoodReserve(), 4));
            outputs.add(new StockTarget(class_1802.field_8261, demand.cookedFoodReserve(), 4));
            outputs.add(new StockTarget(class_1802.field_8308, demand.stewReserve(), 1));
            outputs.add(new StockTarget(class_1802.field_8745, demand.leatherReserve(), 2));
        } else if (profession == ModProfessions.ACCOUNTANT) {
            outputs.add(new StockTarget(class_1802.field_8106, demand.chestReserve(), 1));
            outputs.add(new StockTarget(class_1802.field_16307, demand.barrelReserve(), 1));
            outputs.add(new StockTarget(class_1802.field_8407, demand.paperReserve(), 4));
            outputs.add(new StockTarget(class_1802.field_8529, demand.bookReserve(), 2));
            outputs.add(new StockTarget(class_1802.field_8143, demand.frameReserve(), 1));
        } else if (profession == ModProfessions.VILLAGE_CHIEF) {
            outputs.add(new StockTarget(class_1802.field_16539, demand.lightReserve(), 2));
            outputs.add(new StockTarget(class_1802.field_8229, demand.foodReserve(), 4));
            outputs.add(new StockTarget(class_1802.field_8255, demand.shieldReserve(), 1));
            outputs.add(new StockTarget(class_1802.field_8251, demand.compassReserve(), 1));
            // This item is named in the direct-production test, so it is inserted rather than
            // crafted unless it counts as a construction supply.
            outputs.add(new StockTarget(PatchItems.GOOD_OMEN_DRAUGHT, demand.ominousBottleReserve(), 1));
        }

        return outputs;
    }

    /**
     * Returns the block's item form unless that is field_8162, in which case the caller's fallback
     * is used.
     */
    private static class_1792 itemOrFallback(class_2248 block, class_1792 fallback) {
        class_1792 item = block.method_8389();
        return item == class_1802.field_8162 ? fallback : item;
    }

    /**
     * Only field_17060 villagers run this, and only while stored field_8598 is below
     * enchantedBookReserve and method_43057 yields at most 0.18F. The steps are ordered so that a
     * book is built and its room confirmed before any input is taken.
     */
    private static void maybeProduceEnchantedBook(class_3218 world, class_1646 villager,
                                                  List<FortifiedVillageLogisticsSystem.StorageNode> storages,
                                                  VillageDemand demand) {
        class_6880<class_3852> profession = villager.method_7231().comp_3521();
        if (!profession.method_40225(class_3852.field_17060)) {
            return;
        }

        if (FortifiedVillageLogisticsSystem.countStoredItemInStorages(storages, class_1802.field_8598) >= demand.enchantedBookReserve()) {
            return;
        }

        if (world.method_8409().method_43057() > 0.18F) {
            return;
        }

        class_1799 book = createStoredEnchantedBook(world);
        // An empty result from createStoredEnchantedBook, or storages with no room for the book,
        // end the attempt before anything is consumed.
        if (book.method_7960() || !VillagerLogistics.canInsertAll(
                storages.stream().map(FortifiedVillageLogisticsSystem.StorageNode::inventory).toList(), List.of(book))) {
            return;
        }

        // One field_8529, the same item these villagers stock through productionFor, is taken only
        // after the room check passed. If it cannot be taken, no book is added.
        boolean consumed = FortifiedVillageLogisticsSystem.consumeFromStorages(storages, class_1802.field_8529, 1);
        if (!consumed) {
            return;
        }

        class_1799 remainder = FortifiedVillageLogisticsSystem.insertIntoStorages(storages, book);
        // Anything the insert could not place is dropped at the villager's block position through
        // class_2248.method_9577 instead of being lost.
        if (!remainder.method_7960()) {
            class_2248.method_9577(world, villager.method_24515(), remainder);
        }
    }

    /**
     * Picks one of six enchantment keys by index method_43048(options.length) and resolves it in
     * the registry from world.method_30349(). It then stores it at the chosen level in component
     * field_49643 of a new field_8598 stack.
     */
    @SuppressWarnings("unchecked")
    private static class_1799 createStoredEnchantedBook(class_3218 world) {
        class_5321<class_1887>[] options = new class_5321[] {
                class_1893.field_9119,
                class_1893.field_9131,
                class_1893.field_9118,
                class_1893.field_9103,
                class_1893.field_9111,
                class_1893.field_9101
        };
        class_2378<class_1887> registry = world.method_30349().method_30530(class_7924.field_41265);
        var enchantment = registry.method_29107(options[world.method_8409().method_43048(options.length)]);
        // A key the registry cannot resolve yields class_1799.field_8037, which the caller screens
        // with method_7960 before consuming anything.
        if (enchantment == null) {
            return class_1799.field_8037;
        }

        var entry = registry.method_47983(enchantment);
        // field_9101 always gets level 1; every other option gets 1 plus method_43048(3).
        int level = entry.method_40225(class_1893.field_9101) ? 1 : 1 + world.method_8409().method_43048(3);
        // The builder starts from class_9304.field_49385, receives the single chosen entry, and
        // its result becomes the book's component.
        class_9304.class_9305 builder = new class_9304.class_9305(class_9304.field_49385);
        builder.method_57547(entry, level);
        class_1799 book = new class_1799(class_1802.field_8598);
        book.method_57379(class_9334.field_49643, builder.method_57549());
        return book;
    }

    /**
     * Snapshot of village composition and the chief's order, taken by scan, from which the
     * accessor methods derive stock thresholds. urgencyBonus is extra batch size that priority
     * professions get under the current order.
     */
    private record VillageDemand(int population, int defenders, int builders, int supportVillagers,
                                 int logisticians, int storageBlocks, VillageChiefCommandSystem.VillageOrder order,
                                 int urgencyBonus) {
        static VillageDemand scan(class_3218 world, class_2338 center, List<class_1646> villagers,
                                  List<FortifiedVillageLogisticsSystem.StorageNode> storages,
                                  OverworldFortificationSystem.BlockPalette palette,
                                  VillageChiefCommandSystem.VillageOrder order) {
            // Defenders come from living entities near center, not from the villagers list.
            int defenders = countDefenders(world, center);
            int builders = 0;
            int support = 0;
            int logisticians = 0;
            // Categories overlap, so one villager can add to several counts. An ACCOUNTANT or a
            // field_17054 villager adds to both logisticians and support, and a profession passing
            // both builder tests adds two.
            for (class_1646 villager : villagers) {
                class_6880<class_3852> profession = villager.method_7231().comp_3521();
                if (profession.comp_349() == ModProfessions.BUILDER_MASON
                        || profession.method_40225(class_3852.field_17061)) {
                    builders++;
                }
                if (ProfessionCompat.isLumberjack(profession) || ProfessionCompat.isMiner(profession) || ProfessionCompat.isTerrassier(profession)) {
                    builders++;
                }
                if (profession.comp_349() == ModProfessions.ACCOUNTANT
                        || profession.method_40225(class_3852.field_17054)) {
                    logisticians++;
                }
                if (profession.method_40225(class_3852.field_17060)
                        || profession.method_40225(class_3852.field_17054)
                        || profession.method_40225(class_3852.field_17055)
                        || profession.comp_349() == ModProfessions.ACCOUNTANT
                        || profession.comp_349() == ModProfessions.VILLAGE_CHIEF) {
                    support++;
                }
            }

            // Stored totals of three food items and of the palette's wall and floor items drive
            // the urgency choice below.
            int food = FortifiedVillageLogisticsSystem.countStoredItemInStorages(storages, class_1802.field_8229)
                    + FortifiedVillageLogisticsSystem.countStoredItemInStorages(storages, class_1802.field_8176)
                    + FortifiedVillageLogisticsSystem.countStoredItemInStorages(storages, class_1802.field_8261);
            int materials = FortifiedVillageLogisticsSystem.countStoredItemInStorages(storages, itemOrFallback(palette.wall(), class_1802.field_20412))
                    + FortifiedVillageLogisticsSystem.countStoredItemInStorages(storages, itemOrFallback(palette.floor(), class_1802.field_8118));
            int arrows = FortifiedVillageLogisticsSystem.countStoredItemInStorages(storages, class_1802.field_8107);
            // Urgency is 2 when the resource tied to the order is short, 1 otherwise, and 0 under
            // BALANCE. Example: DEFENSE with 35 stored field_8107 gives 2, with 40 gives 1.
            int urgency = switch (order) {
                case DEFENSE -> arrows < 40 ? 2 : 1;
                case SUPPLY -> food < 32 ? 2 : 1;
                case CONSTRUCTION -> materials < 40 ? 2 : 1;
                case BALANCE -> 0;
            };

            // storageBlocks records the number of storage nodes, not the blocks or slots inside
            // them.
            return new VillageDemand(villagers.size(), defenders, builders, support, logisticians, storages.size(), order, urgency);
        }

        /**
         * Counts entities of six types inside a box grown from center by SEARCH_RADIUS
         * horizontally and 20 vertically, keeping only those for which method_5805 holds.
         */
        private static int countDefenders(class_3218 world, class_2338 center) {
            class_238 searchBox = new class_238(center).method_1009(SEARCH_RADIUS, 20, SEARCH_RADIUS);
            return world.method_8390(VillageGuardSwordsmanEntity.class, searchBox, class_1309::method_5805).size()
                    + world.method_8390(VillageGuardArcherEntity.class, searchBox, class_1309::method_5805).size()
                    + world.method_8390(CompanionIronGolemEntity.class, searchBox, class_1309::method_5805).size()
                    + world.method_8390(DiamondGolemEntity.class, searchBox, class_1309::method_5805).size()
                    + world.method_8390(class_1439.class, searchBox, class_1309::method_5805).size()
                    + world.method_8390(VillageChiefEntity.class, searchBox, class_1309::method_5805).size();
        }

        /**
         * Example: population 10 and 3 defenders give 24 + 80 + 15 = 119.
         */
        int foodReserve() {
            return 24 + population * 8 + defenders * 5;
        }

        int cookedFoodReserve() {
            return 16 + population * 4 + defenders * 4;
        }

        int cropReserve() {
            return 16 + population * 4;
        }

        int wheatReserve() {
            return 24 + population * 6;
        }

        int fishReserve() {
            return 12 + population * 3;
        }

        int arrowReserve() {
            return 32 + defenders * 24;
        }

        int rangedWeaponReserve() {
            // Integer division, then a floor of 4: 5 defenders give max(4, 4) = 4, and 10 give 7.
            return Math.max(4, defenders / 2 + 2);
        }

        int crossbowReserve() {
            return Math.max(2, defenders / 3 + 1);
        }

        int stickReserve() {
            return 16 + builders * 4 + defenders * 2;
        }

        int woolReserve() {
            return 12 + population * 2;
        }

        int carpetReserve() {
            return 8 + population;
        }

        int bedReserve() {
            return Math.max(6, population / 2 + 2);
        }

        int wallReserve() {
            // Construction reserves grow mostly with builders: 2 builders and 4 defenders give 40
            // + 64 + 24 = 128.
            return 40 + builders * 32 + defenders * 6;
        }

        int floorReserve() {
            return 40 + builders * 28;
        }

        int stairsReserve() {
            return 16 + builders * 10;
        }

        int stoneBrickReserve() {
            return 24 + builders * 20;
        }

        int andesiteReserve() {
            return 16 + builders * 12;
        }

        int fenceReserve() {
            return 12 + builders * 10 + defenders * 2;
        }

        int gateReserve() {
            // With 6 storage nodes and 2 builders this gives max(4, 2 + 2) = 4.
            return Math.max(4, builders + storageBlocks / 3);
        }

        int ladderReserve() {
            return 8 + builders * 6;
        }

        int logReserve() {
            return 24 + builders * 6 + population * 2;
        }

        int saplingReserve() {
            return 10 + builders * 3;
        }

        int bambooReserve() {
            return 12 + builders * 2;
        }

        int scaffoldingReserve() {
            return 16 + builders * 4;
        }

        int stoneReserve() {
            return 24 + builders * 10 + defenders * 2;
        }

        int rawIronReserve() {
            return 10 + defenders * 2 + builders * 2;
        }

        int rawGoldReserve() {
            return Math.max(4, builders + 2);
        }

        int diamondReserve() {
            return Math.max(2, defenders / 3 + 1);
        }

        int torchReserve() {
            return 18 + builders * 4 + defenders * 2;
        }

        int terrainReserve() {
            return 16 + builders * 8;
        }

        int spongeReserve() {
            return Math.max(1, builders / 2 + 1);
        }

        int pathReserve() {
            return 12 + builders * 4;
        }

        int bookshelfReserve() {
            return Math.max(4, supportVillagers + 2);
        }

        int paperReserve() {
            return 20 + supportVillagers * 10 + logisticians * 6;
        }

        int bookReserve() {
            return 10 + supportVillagers * 4;
        }

        int mapReserve() {
            return Math.max(4, supportVillagers * 2 + 2);
        }

        int compassReserve() {
            return Math.max(4, supportVillagers + defenders / 3 + 2);
        }

        int frameReserve() {
            return Math.max(4, supportVillagers + logisticians + 1);
        }

        int redstoneReserve() {
            return 10 + supportVillagers * 4;
        }

        int glowstoneReserve() {
            return 8 + supportVillagers * 3;
        }

        int bottleReserve() {
            return 12 + supportVillagers * 4;
        }

        int experienceBottleReserve() {
            return Math.max(2, supportVillagers);
        }

        /**
         * All four armor targets share this one threshold, so 6 defenders ask for max(2, 4) = 4 of
         * each piece.
         */
        int armorPieceReserve() {
            return Math.max(2, defenders / 2 + 1);
        }

        int lightArmorReserve() {
            return Math.max(2, defenders / 3 + 1);
        }

        int meleeWeaponReserve() {
            return Math.max(4, defenders / 2 + 2);
        }

        int axeReserve() {
            return Math.max(3, builders + 2);
        }

        int shieldReserve() {
            return Math.max(4, defenders / 2 + 2);
        }

        int grindstoneReserve() {
            return Math.max(2, builders + 1);
        }

        int pickaxeReserve() {
            return Math.max(3, builders * 2 + 2);
        }

        int shovelReserve() {
            return Math.max(3, builders * 2 + 2);
        }

        int hoeReserve() {
            return Math.max(2, population / 4 + 1);
        }

        int bucketReserve() {
            return Math.max(3, population / 4 + builders + 1);
        }

        int leatherReserve() {
            return 12 + defenders * 2;
        }

        int saddleReserve() {
            return Math.max(2, defenders / 4 + 1);
        }

        int stewReserve() {
            return Math.max(4, population / 3 + 1);
        }

        int chestReserve() {
            // 5 storage nodes and 1 logistician give max(6, 8) = 8.
            return Math.max(6, storageBlocks + logisticians + 2);
        }

        int barrelReserve() {
            // 10 storage nodes, 2 logisticians and 6 defenders give max(8, 10 + 4 + 2) = 16.
            return Math.max(8, storageBlocks + logisticians * 2 + defenders / 3);
        }

        int lightReserve() {
            return 12 + population + defenders;
        }

        int enchantedBookReserve() {
            // Clamped between 2 and 6: 1 support villager gives 2, and 9 give 6.
            return Math.min(6, Math.max(2, supportVillagers));
        }

        int ominousBottleReserve() {
            // Clamped between 1 and 3: 6 support villagers give 6 / 2 + 1 = 4, which is capped to
            // 3.
            return Math.max(1, Math.min(3, supportVillagers / 2 + 1));
        }

        /**
         * Only the order's priority professions get urgencyBonus; under BALANCE it is 0 for
         * everyone.
         */
        int priorityBonus(class_1646 villager) {
            return VillageChiefCommandSystem.isPriorityProfession(order, villager) ? urgencyBonus : 0;
        }
    }

    /**
     * reserve is the stock level below which the item is wanted. amount caps one direct batch
     * before the priority bonus and has no effect when the item is crafted.
     */
    private record StockTarget(class_1792 item, int reserve, int amount) {
    }
}
