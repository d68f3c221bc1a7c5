/*
 * Runs a per-village storage economy on the server. Every 20 ticks, for each recorded village with
 * a player nearby, it gathers the storage inventories the village owns and keeps a storekeeper
 * villager present. It then drives the other village systems and its own stock-moving steps over
 * that one shared node list. Storage is modelled as StorageNode entries tagged with a
 * StorageCategory: hub nodes get their category from their position around the storage anchor,
 * scanned blocks become GENERAL and outpost caches become OUTPOST. Item movement goes through
 * insertIntoStorages, removeFromInventory and insertIntoInventory, which change the live
 * inventories in place, so each later step in a pass sees what earlier steps did. Package-level
 * helpers let other systems count, consume and insert items against the same node list.
 */
package fr.pelrinia.invillagers.patch;

import fr.pelrinia.invillagers.entity.AbstractVillageGuardEntity;
import fr.pelrinia.invillagers.entity.VillageChiefEntity;
import fr.pelrinia.invillagers.registry.ModEntities;
import fr.pelrinia.invillagers.registry.ModProfessions;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.class_1263;
import net.minecraft.class_1299;
import net.minecraft.class_1304;
import net.minecraft.class_1542;
import net.minecraft.class_1646;
import net.minecraft.class_1747;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_2561;
import net.minecraft.class_2586;
import net.minecraft.class_2818;
import net.minecraft.class_3218;
import net.minecraft.class_3730;
import net.minecraft.class_9334;

/**
 * Holds only static members; the private constructor keeps it from being instantiated.
 */
final class FortifiedVillageLogisticsSystem {
    /**
     * Tag added through method_5780 to storekeepers this class spawns; isManagedAccountant checks
     * it, so a spawned storekeeper is found again on later passes instead of a new one being
     * created.
     */
    private static final String FORTIFIED_ACCOUNTANT_TAG = "invillagers.fortified_accountant";
    private static final long LOGISTICS_INTERVAL = 120L;
    private static final long RESTOCK_INTERVAL = 240L;
    /**
     * Horizontal radius that ensureStorageHub passes to countStorageBlocks; with six or more
     * storage blocks inside it, no hub blocks are placed.
     */
    private static final int STORAGE_RADIUS = 12;
    /**
     * Horizontal half-size of the box around the village centre that logisticsArea uses to find
     * workers and storekeepers.
     */
    private static final int SEARCH_RADIUS = 40;

    private FortifiedVillageLogisticsSystem() {
    }

    /**
     * Registers a Fabric end-of-world-tick listener; it should run once at startup, since each
     * call adds another listener.
     */
    static void initialize() {
        ServerTickEvents.END_WORLD_TICK.register(world -> {
            if (world.method_8510() % 20L != 0L || world.method_18456().isEmpty()) {
                return;
            }

            for (VillagePersistentState.VillageRecord village : VillagePersistentState.get(world).villages()) {
                // A village is skipped unless its centre passes method_22340 and some player is
                // near it: 65536 is 256 squared, a 256-block limit on the squared distance from
                // method_10262.
                if (!world.method_22340(village.center())
                        || world.method_18456().stream().noneMatch(player -> player.method_24515().method_10262(village.center()) < 65536.0)) {
                    continue;
                }
                OverworldFortificationSystem.BlockPalette palette = OverworldFortificationSystem.paletteFor(world, village.center(), village.invillagerStyle());
                // The storehouse building key depends on village style; when no origin is recorded
                // under that key, the lookup falls back to the village centre.
                String storageComponent = village.invillagerStyle() ? "invillager_storehouse" : "village_storehouse";
                // A found storehouse origin is shifted by method_10086(2) to give the storage
                // anchor.
                class_2338 storageOrigin = VillageConstructionSystem.existingOrigin(world, village.villageId() + ":fortification:building:" + storageComponent)
                        .map(origin -> origin.method_10086(2))
                        .orElse(village.center());
                // Outposts are passed as an empty list from here, so on this path no OUTPOST nodes
                // are found and rebalanceStorageNetwork returns at once.
                tickVillageLogistics(world, village.center(), storageOrigin, village.invillagerStyle(), palette, List.of());
            }
        });
    }

    /**
     * Runs one logistics pass for a village. storageAnchor is the point that the six hub positions
     * and the storekeeper spawn point are measured from; outposts give cache positions at offset
     * (2, 0, 0). Step order matters: storages are found once and shared by every later step.
     * Because nodes hold live inventory references, what production, field work and drop
     * collection add is already there when rebalancing and sorting run in the same pass.
     */
    static void tickVillageLogistics(class_3218 world, class_2338 center, class_2338 storageAnchor, boolean invillagerStyle, OverworldFortificationSystem.BlockPalette palette, List<class_2338> outposts) {
        // Repeats the 20-tick guard because this method is package-visible and may be reached from
        // tick paths other than initialize.
        if (world.method_8510() % 20L != 0L) {
            return;
        }

        List<StorageNode> storages = findStorageNodes(world, center, storageAnchor, outposts);
        // May be null if the entity could not be created; maintainStockpile and guideAccountant
        // both check for that.
        class_1646 accountant = ensureAccountant(world, center, storageAnchor, invillagerStyle);
        // Workers are living villagers of the same faction as the village style; guard and chief
        // entities are left out, so they are never in the list passed to routines, production and
        // field work.
        List<class_1646> villagers = world.method_8390(class_1646.class, logisticsArea(center, storageAnchor),
                villager -> villager.method_5805()
                        && VillageFaction.isInVillager(villager) == invillagerStyle
                        && !(villager instanceof AbstractVillageGuardEntity)
                        && !(villager instanceof VillageChiefEntity));
        // The chief's order is computed from the freshly found storages and is handed to routines,
        // production and field work, so it must be updated before them.
        VillageChiefCommandSystem.VillageOrder order = VillageChiefCommandSystem.updateOrder(world, center, storages, palette);
        ProfessionRoutineSystem.tickProfessionRoutines(world, center, storageAnchor, villagers, order);

        maintainStockpile(world, center, invillagerStyle, accountant, storages);
        ProfessionProductionSystem.tickProfessionProduction(world, center, storageAnchor, palette, storages, villagers, order);
        ProfessionFieldWorkSystem.tickFieldWork(world, center, storages, villagers, order);
        VillageGuardSupportSystem.tickGuardSupport(world, center, storages, outposts);
        // Drop collection runs before rebalancing and sorting, so stacks picked up in this pass
        // are already in the network when those steps move items.
        collectDroppedSupplies(world, storageAnchor, storages);
        rebalanceStorageNetwork(storages, outposts);
        sortStorageHub(storages);
        guideAccountant(accountant, storageAnchor, center, world.method_8510());
    }

    /**
     * Builds the search box: a box around the centre sized by SEARCH_RADIUS and 20 through
     * method_1009, joined by method_991 with a box around the anchor sized 16, 20, 16, so
     * villagers near a storehouse set away from the centre are still counted.
     */
    private static class_238 logisticsArea(class_2338 center, class_2338 storageAnchor) {
        return new class_238(center).method_1009(SEARCH_RADIUS, 20.0, SEARCH_RADIUS)
                .method_991(new class_238(storageAnchor).method_1009(16.0, 20.0, 16.0));
    }

    /**
     * Returns this village's storekeeper, reusing the first matching villager in the logistics
     * area or spawning a new one at the anchor. A villager qualifies by the tag or by already
     * having the ACCOUNTANT profession, and it must match the village style's faction. Returns
     * null only when the entity factory returns null.
     */
    private static class_1646 ensureAccountant(class_3218 world, class_2338 center, class_2338 storageAnchor, boolean invillagerStyle) {
        List<class_1646> accountants = world.method_8390(class_1646.class, logisticsArea(center, storageAnchor),
                villager -> villager.method_5805()
                        && VillageFaction.isInVillager(villager) == invillagerStyle
                        && isManagedAccountant(villager));
        if (!accountants.isEmpty()) {
            // Only the first match is used. It is re-equipped on every pass, so its equipment
            // slots are reset each time.
            class_1646 accountant = accountants.getFirst();
            equipAccountant(accountant);
            return accountant;
        }

        // Village style picks the entity type: the mod's IN_VILLAGER type for in-villager
        // villages, otherwise class_1299.field_6077.
        class_1646 accountant = invillagerStyle
                ? (class_1646) ModEntities.IN_VILLAGER.method_5883(world, class_3730.field_16474)
                : (class_1646) class_1299.field_6077.method_5883(world, class_3730.field_16474);
        if (accountant == null) {
            return null;
        }

        // Spawns at storageAnchor.method_10084(), centred by Mc26Compat.blockPosCenter, with a
        // random facing from 0 to 360 degrees.
        class_2338 spawn = storageAnchor.method_10084();
        accountant.method_60949(Mc26Compat.blockPosCenter(spawn), world.method_8409().method_43057() * 360.0F, 0.0F);
        accountant.method_5971();
        // The tag is set before spawning, so isManagedAccountant finds this entity on the next
        // pass even if its profession changes later.
        accountant.method_5780(FORTIFIED_ACCOUNTANT_TAG);
        accountant.method_5665(class_2561.method_43470(invillagerStyle ? "Magasinier In-Villager" : "Magasinier fortifie"));
        // Sets the profession from the accountant registry entry, with level 3 through
        // method_16920.
        accountant.method_7195(accountant.method_7231().method_16921(ModProfessions.accountantEntry(world.method_30349())).method_16920(3));
        equipAccountant(accountant);
        // The entity is added to the world only after its tag, name, profession and equipment are
        // set.
        world.method_8649(accountant);
        return accountant;
    }

    /**
     * Either check alone is enough, so a villager that took the ACCOUNTANT profession by itself is
     * also adopted as the storekeeper.
     */
    private static boolean isManagedAccountant(class_1646 villager) {
        return villager.method_5752().contains(FORTIFIED_ACCOUNTANT_TAG)
                || villager.method_7231().comp_3521().comp_349() == ModProfessions.ACCOUNTANT;
    }

    /**
     * Puts a fresh field_10034 block stack in slot field_6173 and a fresh field_16328 block stack
     * in slot field_6171 on every call.
     */
    private static void equipAccountant(class_1646 accountant) {
        accountant.method_5673(class_1304.field_6173, new class_1799(class_2246.field_10034));
        accountant.method_5673(class_1304.field_6171, new class_1799(class_2246.field_16328));
    }

    /**
     * Walks the storekeeper toward a point half a block into the target block and one block above
     * it, at speed 0.9. A new path is requested only while method_5649 to that point exceeds 9.0,
     * so a storekeeper already at the target is not given a new path each pass. Example: at world
     * time 700, 700 % 480 = 220, which is below 240, so the target is the storage anchor.
     */
    private static void guideAccountant(class_1646 accountant, class_2338 storageAnchor, class_2338 center, long worldTime) {
        if (accountant == null) {
            return;
        }

        // Alternates between the storehouse and the village centre every 240 ticks
        class_2338 target = worldTime % 480L < 240L ? storageAnchor : center;
        if (accountant.method_5649(target.method_10263() + 0.5, target.method_10264() + 1.0, target.method_10260() + 0.5) > 9.0) {
            accountant.method_5942().method_6337(target.method_10263() + 0.5, target.method_10264() + 1.0, target.method_10260() + 0.5, 0.9);
        }
    }

    /**
     * Places the six hub blocks around anchor unless six or more storage blocks already stand
     * within STORAGE_RADIUS horizontally and 4 vertically. The positions follow the same order as
     * hubPositions in findStorageNodes, so each block lands where categoryForHubPosition expects
     * it. Each position gets a floor block under it when needed, and a block is placed only where
     * method_26215 holds, so blocks already standing there are kept.
     */
    private static void ensureStorageHub(class_3218 world, class_2338 anchor, OverworldFortificationSystem.BlockPalette palette) {
        int storageBlocks = countStorageBlocks(world, anchor, STORAGE_RADIUS);
        if (storageBlocks >= 6) {
            return;
        }

        class_2338[] positions = new class_2338[]{
                anchor,
                anchor.method_10078(),
                anchor.method_10072(),
                anchor.method_10072().method_10078(),
                anchor.method_10095(),
                anchor.method_10095().method_10078()
        };

        for (int index = 0; index < positions.length; index++) {
            class_2338 pos = positions[index];
            ensureSupport(world, pos, palette.floor());
            // The first four positions (the FOOD, COMBAT, MATERIALS and TOOLS spots) get
            // field_16328 blocks; the last two (the KNOWLEDGE and GENERAL spots) get field_10034
            // blocks.
            if (index < 4) {
                if (world.method_8320(pos).method_26215()) {
                    world.method_8652(pos, class_2246.field_16328.method_9564(), 3);
                }
            } else {
                if (world.method_8320(pos).method_26215()) {
                    world.method_8652(pos, class_2246.field_10034.method_9564(), 3);
                }
            }
        }
    }

    /**
     * Builds a cache block two blocks along X from each outpost, the same offset that
     * findStorageNodes reads as an OUTPOST node, and inserts fixed amounts of three supplies into
     * it. The three template stacks are shared by all outposts and are copied for each insert.
     */
    private static void ensureOutpostCaches(class_3218 world, List<class_2338> outposts, OverworldFortificationSystem.BlockPalette palette) {
        class_1799 arrows = new class_1799(class_1802.field_8107, 12);
        class_1799 food = new class_1799(class_1802.field_8229, 6);
        // Uses the palette's light block as an item, but falls back to field_8810 when that
        // block's item is field_8162.
        class_1792 lightItem = palette.light().method_8389() == class_1802.field_8162 ? class_1802.field_8810 : palette.light().method_8389();
        class_1799 lights = new class_1799(lightItem, 8);

        for (class_2338 outpost : outposts) {
            class_2338 cachePos = outpost.method_10069(2, 0, 0);
            ensureSupport(world, cachePos, palette.floor());
            if (world.method_8320(cachePos).method_26215()) {
                world.method_8652(cachePos, class_2246.field_16328.method_9564(), 3);
            }
            class_1263 inventory = getInventory(world, cachePos);
            // An outpost is skipped when getInventory finds no inventory at the cache position.
            if (inventory == null) {
                continue;
            }
            insertIntoInventory(inventory, arrows.method_7972());
            insertIntoInventory(inventory, food.method_7972());
            insertIntoInventory(inventory, lights.method_7972());
        }
    }

    /**
     * Adds restock deliveries to village storage. Nothing happens when there is no storage, when
     * the storekeeper is missing or dead, or when VillageSupplyState.takeDelivery returns false
     * for this village key and world time. Each of three items is raised toward a reserve by at
     * most a fixed amount per delivery; the first item depends on village style.
     */
    private static void maintainStockpile(class_3218 world, class_2338 center, boolean invillagerStyle, class_1646 accountant, List<StorageNode> storages) {
        if (storages.isEmpty() || accountant == null || !accountant.method_5805()) {
            return;
        }

        String village = VillageConstructionSystem.villageKey(world, center, invillagerStyle);
        if (!VillageSupplyState.get(world).takeDelivery(village, world.method_8510())) {
            return;
        }

        List<class_1799> stock = new ArrayList<>();
        addIfLow(storages, stock, invillagerStyle ? class_1802.field_8652 : class_1802.field_8583, 16, 4);
        addIfLow(storages, stock, class_1802.field_20412, 32, 8);
        addIfLow(storages, stock, class_1802.field_8229, 8, 2);

        for (class_1799 stack : stock) {
            insertIntoStorages(storages, stack);
        }
    }

    private static void addIfLow(List<StorageNode> storages, List<class_1799> stock, class_1792 item, int reserve, int amount) {
        // Example: reserve 16 and amount 4 with 14 stored gives a shortage of 2, so 2 are added;
        // with 5 stored the shortage is 11, so only 4 are added. Nothing is added once the reserve
        // is met.
        int shortage = reserve - countStoredItemInStorages(storages, item);
        if (shortage > 0) {
            stock.add(new class_1799(item, Math.min(amount, shortage)));
        }
    }

    /**
     * Picks up living item entities holding supply items within 10 blocks horizontally and 4
     * vertically of the anchor and stores them. A drop that fits entirely is removed with
     * method_31472; a drop that fits only partly is set to the remainder, so it keeps exactly what
     * did not fit.
     */
    private static void collectDroppedSupplies(class_3218 world, class_2338 storageAnchor, List<StorageNode> storages) {
        if (storages.isEmpty()) {
            return;
        }

        List<class_1542> drops = world.method_8390(class_1542.class, new class_238(storageAnchor).method_1009(10.0, 4.0, 10.0),
                item -> item.method_5805() && FortifiedVillageLogisticsSystem.isSupplyItem(item.method_6983()));
        for (class_1542 drop : drops) {
            class_1799 remainder = insertIntoStorages(storages, drop.method_6983().method_7972());
            if (remainder.method_7960()) {
                drop.method_31472();
            } else {
                drop.method_6979(remainder);
            }
        }
    }

    /**
     * Supply items are any item of type class_1747 plus six specific items; only these are
     * collected from the ground.
     */
    private static boolean isSupplyItem(class_1799 stack) {
        class_1792 item = stack.method_7909();
        return item instanceof class_1747
                || item == class_1802.field_8229
                || item == class_1802.field_8107
                || item == class_1802.field_8810
                || item == class_1802.field_22001
                || item == class_1802.field_8121
                || item == class_1802.field_8620;
    }

    /**
     * Returns the distinct inventories of the village's storage nodes, without outpost caches, for
     * callers that work on plain inventories.
     */
    static List<class_1263> findInventories(class_3218 world, class_2338 center, class_2338 storageAnchor) {
        return inventoriesOf(findStorageNodes(world, center, storageAnchor, List.of()));
    }

    static List<StorageNode> findStorageNodes(class_3218 world, class_2338 center, class_2338 storageAnchor) {
        return findStorageNodes(world, center, storageAnchor, List.of());
    }

    /**
     * Collects the village's storage as nodes in a fixed order: hub positions around storageAnchor
     * first, then scanned storage blocks, then outpost caches. That order decides which nodes
     * insertIntoStorages fills first. The scan box is the centre ±48 on X and Z, widened to cover
     * ±8 around every storehouse origin and the anchor. Example: centre X 0 and anchor X 60 give
     * minX -48 and maxX 68, so chunk columns -3 to 4 are read. Nodes that
     * VillageFaction.ownsStorage rejects are then removed.
     */
    static List<StorageNode> findStorageNodes(class_3218 world, class_2338 center, class_2338 storageAnchor, List<class_2338> outposts) {
        List<StorageNode> storages = new ArrayList<>();
        List<class_2338> anchors = new ArrayList<>(VillageConstructionSystem.storehouseOrigins(world, center));
        anchors.add(storageAnchor);
        int minX = center.method_10263() - 48;
        int maxX = center.method_10263() + 48;
        int minZ = center.method_10260() - 48;
        int maxZ = center.method_10260() + 48;
        for (class_2338 anchor : anchors) {
            minX = Math.min(minX, anchor.method_10263() - 8);
            maxX = Math.max(maxX, anchor.method_10263() + 8);
            minZ = Math.min(minZ, anchor.method_10260() - 8);
            maxZ = Math.max(maxZ, anchor.method_10260() + 8);
        }

        List<class_2338> hubPositions = List.of(
                storageAnchor,
                storageAnchor.method_10078(),
                storageAnchor.method_10072(),
                storageAnchor.method_10072().method_10078(),
                storageAnchor.method_10095(),
                storageAnchor.method_10095().method_10078()
        );

        // Hub positions get their positional category with no block-type check, so any inventory
        // block entity in those six spots counts.
        for (class_2338 pos : hubPositions) {
            class_1263 inventory = getInventory(world, pos);
            if (inventory == null) {
                continue;
            }
            storages.add(new StorageNode(pos.method_10062(), inventory, categoryForHubPosition(storageAnchor, pos)));
        }

        for (int chunkX = minX >> 4; chunkX <= maxX >> 4; chunkX++) {
            for (int chunkZ = minZ >> 4; chunkZ <= maxZ >> 4; chunkZ++) {
                // A null result from method_21730 skips that chunk column.
                class_2818 chunk = world.method_14178().method_21730(chunkX, chunkZ);
                if (chunk == null) {
                    continue;
                }

                for (class_2586 blockEntity : chunk.method_12214().values()) {
                    class_2338 pos = blockEntity.method_11016();
                    // A block entity counts if it lies within 16 blocks vertically and 48
                    // horizontally of the centre, or within 16 vertically and 8 horizontally of
                    // any anchor.
                    boolean inVillage = Math.abs(pos.method_10264() - center.method_10264()) <= 16
                            && Math.abs(pos.method_10263() - center.method_10263()) <= 48
                            && Math.abs(pos.method_10260() - center.method_10260()) <= 48;
                    boolean inDepot = anchors.stream().anyMatch(anchor -> Math.abs(pos.method_10264() - anchor.method_10264()) <= 16
                            && Math.abs(pos.method_10263() - anchor.method_10263()) <= 8
                            && Math.abs(pos.method_10260() - anchor.method_10260()) <= 8);
                    // Accepted only if it is an inventory, lies in one of those boxes, is a
                    // field_10034 or field_16328 block and is not already a node; the identity
                    // check keeps hub inventories from being added a second time as GENERAL.
                    if (!(blockEntity instanceof class_1263 inventory)
                            || (!inVillage && !inDepot)
                            || (!blockEntity.method_11010().method_27852(class_2246.field_10034)
                            && !blockEntity.method_11010().method_27852(class_2246.field_16328))
                            || containsInventory(storages, inventory)) {
                        continue;
                    }
                    storages.add(new StorageNode(pos.method_10062(), inventory, StorageCategory.GENERAL));
                }
            }
        }

        // Outpost caches use the same (2, 0, 0) offset as ensureOutpostCaches and are skipped if
        // that inventory is already a node.
        for (class_2338 outpost : outposts) {
            class_2338 cachePos = outpost.method_10069(2, 0, 0);
            class_1263 inventory = getInventory(world, cachePos);
            if (inventory == null || containsInventory(storages, inventory)) {
                continue;
            }
            storages.add(new StorageNode(cachePos.method_10062(), inventory, StorageCategory.OUTPOST));
        }

        storages.removeIf(storage -> !VillageFaction.ownsStorage(world, center, storage.pos()));
        return storages;
    }

    /**
     * Returns null when the position fails method_22340 or holds no block entity that is an
     * inventory.
     */
    private static class_1263 getInventory(class_3218 world, class_2338 pos) {
        if (!world.method_22340(pos)) {
            return null;
        }

        class_2586 blockEntity = world.method_8321(pos);
        return blockEntity instanceof class_1263 inventory ? inventory : null;
    }

    /**
     * Counts positions around anchor, radius blocks on X and Z and 4 on Y, whose state is either
     * of the two storage block types.
     */
    private static int countStorageBlocks(class_3218 world, class_2338 anchor, int radius) {
        int count = 0;
        for (class_2338 pos : class_2338.method_25996(anchor, radius, 4, radius)) {
            if (Mc26Compat.blockStateIs(world.method_8320(pos), class_2246.field_10034)
                    || Mc26Compat.blockStateIs(world.method_8320(pos), class_2246.field_16328)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Places block under pos with flag 3 unless the block already there passes method_51366.
     */
    private static void ensureSupport(class_3218 world, class_2338 pos, class_2248 block) {
        if (world.method_8320(pos.method_10074()).method_51366()) {
            return;
        }
        world.method_8652(pos.method_10074(), block.method_9564(), 3);
    }

    /**
     * Sums the stack counts of item over every slot of the given inventories; an inventory that is
     * listed twice is counted twice.
     */
    static int countStoredItem(List<class_1263> inventories, class_1792 item) {
        int count = 0;
        for (class_1263 inventory : inventories) {
            for (int slot = 0; slot < inventory.method_5439(); slot++) {
                class_1799 stack = inventory.method_5438(slot);
                if (Mc26Compat.itemStackIs(stack, item)) {
                    count += stack.method_7947();
                }
            }
        }
        return count;
    }

    /**
     * Same per-slot sum as countStoredItem, read through each node's inventory.
     */
    static int countStoredItemInStorages(List<StorageNode> storages, class_1792 item) {
        int count = 0;
        for (StorageNode storage : storages) {
            for (int slot = 0; slot < storage.inventory().method_5439(); slot++) {
                class_1799 stack = storage.inventory().method_5438(slot);
                if (Mc26Compat.itemStackIs(stack, item)) {
                    count += stack.method_7947();
                }
            }
        }
        return count;
    }

    /**
     * Removes exactly count of item from the nodes in list order, or removes nothing. Returns true
     * for a count of zero or less. If the nodes hold too little, everything taken is put back
     * through insertIntoStorages and false is returned; the items put back may land in other nodes
     * than they came from. Example: count 10 with nodes holding 4 and 3 takes 7, then reinserts
     * those 7 and returns false.
     */
    static boolean consumeFromStorages(List<StorageNode> storages, class_1792 item, int count) {
        if (count <= 0) {
            return true;
        }

        class_1799 removed = class_1799.field_8037;
        int remaining = count;
        for (StorageNode storage : storages) {
            class_1799 taken = removeFromInventory(storage.inventory(), item, remaining);
            if (taken.method_7960()) {
                continue;
            }
            // The first non-empty take becomes the running total; later takes only raise its
            // count, since every take is the same item.
            if (removed.method_7960()) {
                removed = taken;
            } else {
                removed.method_7933(taken.method_7947());
            }
            remaining -= taken.method_7947();
            if (remaining <= 0) {
                return true;
            }
        }

        if (!removed.method_7960()) {
            insertIntoStorages(storages, removed);
        }
        return false;
    }

    /**
     * Fills inventories in list order and returns what did not fit, or the empty stack once all of
     * it is placed.
     */
    static class_1799 insertIntoInventories(List<class_1263> inventories, class_1799 stack) {
        class_1799 remaining = stack;
        for (class_1263 inventory : inventories) {
            remaining = insertIntoInventory(inventory, remaining);
            if (remaining.method_7960()) {
                return class_1799.field_8037;
            }
        }
        return remaining;
    }

    /**
     * Stores a stack in three passes and returns what is left: first only nodes of the item's own
     * category, then GENERAL and OUTPOST nodes, then every node whatever its category. Example: a
     * FOOD item with a full FOOD hub node goes next to the scanned GENERAL blocks, and only when
     * those are full too into COMBAT or other hub nodes. An empty input returns the empty stack at
     * once.
     */
    static class_1799 insertIntoStorages(List<StorageNode> storages, class_1799 stack) {
        if (stack.method_7960()) {
            return class_1799.field_8037;
        }

        // Starts from a copy, so none of the passes changes the caller's stack.
        class_1799 remaining = insertIntoMatchingStorages(storages, stack.method_7972(), preferredCategories(classifyItem(stack)));
        if (remaining.method_7960()) {
            return class_1799.field_8037;
        }
        remaining = insertIntoMatchingStorages(storages, remaining, EnumSet.of(StorageCategory.GENERAL, StorageCategory.OUTPOST));
        if (remaining.method_7960()) {
            return class_1799.field_8037;
        }

        for (StorageNode storage : storages) {
            remaining = insertIntoInventory(storage.inventory(), remaining);
            if (remaining.method_7960()) {
                return class_1799.field_8037;
            }
        }
        return remaining;
    }

    /**
     * Inserts only into nodes whose category is in categories, in list order, and returns the
     * unplaced rest.
     */
    private static class_1799 insertIntoMatchingStorages(List<StorageNode> storages, class_1799 stack, EnumSet<StorageCategory> categories) {
        class_1799 remaining = stack;
        for (StorageNode storage : storages) {
            if (!categories.contains(storage.category())) {
                continue;
            }

            remaining = insertIntoInventory(storage.inventory(), remaining);
            if (remaining.method_7960()) {
                return class_1799.field_8037;
            }
        }
        return remaining;
    }

    /**
     * Works on a copy, so the caller's stack is never changed. Stacks are merged only when
     * method_31577 matches and the existing slot is below its limit. Each empty slot takes at
     * most one full stack of the remaining copy.
     */
    private static class_1799 insertIntoInventory(class_1263 inventory, class_1799 stack) {
        if (stack.method_7960()) {
            return class_1799.field_8037;
        }

        class_1799 remaining = stack.method_7972();
        for (int slot = 0; slot < inventory.method_5439(); slot++) {
            class_1799 existing = inventory.method_5438(slot);
            if (existing.method_7960()) {
                // method_7971 splits the placed part off remaining, so the loop goes on with only
                // what is still unplaced; the amount is capped by both the stack's limit and the
                // inventory's per-slot limit.
                inventory.method_5447(slot, remaining.method_7971(Math.min(remaining.method_7914(), inventory.method_5444())));
                if (remaining.method_7960()) {
                    return class_1799.field_8037;
                }
                continue;
            }
            if (!class_1799.method_31577(existing, remaining) || existing.method_7947() >= existing.method_7914()) {
                continue;
            }

            // Example: a slot holding 60 of a 64-limit stack, with 10 remaining, takes 4 and
            // leaves 6 for later slots.
            int moved = Math.min(remaining.method_7947(), existing.method_7914() - existing.method_7947());
            existing.method_7933(moved);
            remaining.method_7934(moved);
            // The grown stack is written back through method_5447 so the inventory registers the
            // change.
            inventory.method_5447(slot, existing);
            if (remaining.method_7960()) {
                return class_1799.field_8037;
            }
        }
        return remaining;
    }

    /**
     * Moves misplaced stacks out of categorised hub nodes into nodes of each stack's own category.
     * GENERAL and OUTPOST nodes are never sorted, and stacks classed as GENERAL stay where they
     * are. Example: a COMBAT item found in the FOOD node is offered only to COMBAT nodes; if 10 of
     * 16 fit, the slot is left holding 6. A slot is rewritten only when at least one item moved.
     */
    private static void sortStorageHub(List<StorageNode> storages) {
        for (StorageNode source : storages) {
            if (source.category() == StorageCategory.GENERAL || source.category() == StorageCategory.OUTPOST) {
                continue;
            }

            for (int slot = 0; slot < source.inventory().method_5439(); slot++) {
                class_1799 stack = source.inventory().method_5438(slot);
                if (stack.method_7960()) {
                    continue;
                }

                StorageCategory preferred = classifyItem(stack);
                if (preferred == source.category() || preferred == StorageCategory.GENERAL) {
                    continue;
                }

                class_1799 moved = insertIntoMatchingStorages(storages, stack.method_7972(), preferredCategories(preferred));
                if (moved.method_7947() != stack.method_7947()) {
                    source.inventory().method_5447(slot, moved);
                }
            }
        }
    }

    /**
     * Keeps each outpost cache within limits by pulling from and pushing to the whole network. The
     * first item is kept between 16 and 48, the second between 8 and 20, and the third at 6 or
     * more with no upper limit. Does nothing without outposts or without OUTPOST nodes among the
     * storages.
     */
    private static void rebalanceStorageNetwork(List<StorageNode> storages, List<class_2338> outposts) {
        if (storages.isEmpty() || outposts.isEmpty()) {
            return;
        }

        List<StorageNode> outpostStorages = storages.stream()
                .filter(storage -> storage.category() == StorageCategory.OUTPOST)
                .toList();
        if (outpostStorages.isEmpty()) {
            return;
        }

        for (StorageNode outpost : outpostStorages) {
            ensureMinimum(outpost.inventory(), storages, class_1802.field_8107, 16);
            ensureMinimum(outpost.inventory(), storages, class_1802.field_8229, 8);
            ensureMinimum(outpost.inventory(), storages, class_1802.field_8810, 6);
            drainOverflow(outpost.inventory(), storages, class_1802.field_8107, 48);
            drainOverflow(outpost.inventory(), storages, class_1802.field_8229, 20);
        }
    }

    /**
     * Raises target to minCount of item, all or nothing: takeFromNetwork must supply the whole
     * shortfall, otherwise nothing moves. Example: 10 in target with a minimum of 16 needs 6; if
     * the network gives 6, they go into target, and any that do not fit are returned to the
     * network.
     */
    private static void ensureMinimum(class_1263 target, List<StorageNode> network, class_1792 item, int minCount) {
        int current = countStoredItem(List.of(target), item);
        if (current >= minCount) {
            return;
        }

        int needed = minCount - current;
        if (takeFromNetwork(network, item, needed)) {
            class_1799 leftover = insertIntoInventory(target, new class_1799(item, needed));
            if (!leftover.method_7960()) {
                insertIntoStorages(network, leftover);
            }
        }
    }

    /**
     * Moves the excess above maxCount out of source. Example: 60 of item with a maximum of 48
     * removes 12 and offers them to every node except source; whatever those nodes cannot take is
     * put back into source.
     */
    private static void drainOverflow(class_1263 source, List<StorageNode> network, class_1792 item, int maxCount) {
        int current = countStoredItem(List.of(source), item);
        if (current <= maxCount) {
            return;
        }

        int toMove = current - maxCount;
        if (toMove <= 0) {
            return;
        }

        class_1799 moved = removeFromInventory(source, item, toMove);
        if (!moved.method_7960()) {
            class_1799 unplaced = insertIntoStorages(network.stream().filter(storage -> storage.inventory() != source).toList(), moved);
            if (!unplaced.method_7960()) {
                insertIntoInventory(source, unplaced);
            }
        }
    }

    /**
     * Removes count of item from nodes in list order and returns true once the full amount is
     * taken. Example: count 6 with nodes holding 2 and 3 removes 5, then reinserts those 5 and
     * returns false.
     */
    private static boolean takeFromNetwork(List<StorageNode> network, class_1792 item, int count) {
        int remaining = count;
        for (StorageNode storage : network) {
            class_1799 removed = removeFromInventory(storage.inventory(), item, remaining);
            remaining -= removed.method_7947();
            if (remaining <= 0) {
                return true;
            }
        }
        // Put back what was taken when the network cannot cover the full amount
        int collected = count - remaining;
        if (collected > 0) {
            insertIntoStorages(network, new class_1799(item, collected));
        }
        return false;
    }

    /**
     * Takes up to count of item from the slots in order, shrinking stacks in place. Returns a new
     * stack of the amount actually removed, or the empty stack when none was found or count is
     * zero or less. Example: count 10 with slots holding 3 and 16 takes 3 and then 7, leaving 9 in
     * the second slot.
     */
    private static class_1799 removeFromInventory(class_1263 inventory, class_1792 item, int count) {
        if (count <= 0) {
            return class_1799.field_8037;
        }

        int removed = 0;
        for (int slot = 0; slot < inventory.method_5439(); slot++) {
            class_1799 stack = inventory.method_5438(slot);
            if (!Mc26Compat.itemStackIs(stack, item)) {
                continue;
            }

            int taken = Math.min(count - removed, stack.method_7947());
            stack.method_7934(taken);
            // A slot that reaches zero is set to the shared empty stack rather than keeping a
            // zero-count stack.
            inventory.method_5447(slot, stack.method_7960() ? class_1799.field_8037 : stack);
            removed += taken;
            if (removed >= count) {
                break;
            }
        }

        return removed <= 0 ? class_1799.field_8037 : new class_1799(item, removed);
    }

    /**
     * Drops repeated inventories using List.contains, which compares with equals, and keeps
     * first-seen order.
     */
    private static List<class_1263> inventoriesOf(List<StorageNode> storages) {
        List<class_1263> inventories = new ArrayList<>();
        for (StorageNode storage : storages) {
            if (!inventories.contains(storage.inventory())) {
                inventories.add(storage.inventory());
            }
        }
        return inventories;
    }

    /**
     * Compares by identity, unlike inventoriesOf, which uses equals.
     */
    private static boolean containsInventory(List<StorageNode> storages, class_1263 inventory) {
        for (StorageNode storage : storages) {
            if (storage.inventory() == inventory) {
                return true;
            }
        }
        return false;
    }

    /**
     * Maps five of the six hub positions to their categories; the sixth position and any other
     * position get GENERAL. This mapping must stay in step with the hub position lists in
     * findStorageNodes and ensureStorageHub.
     */
    private static StorageCategory categoryForHubPosition(class_2338 anchor, class_2338 pos) {
        if (pos.equals(anchor)) {
            return StorageCategory.FOOD;
        }
        if (pos.equals(anchor.method_10078())) {
            return StorageCategory.COMBAT;
        }
        if (pos.equals(anchor.method_10072())) {
            return StorageCategory.MATERIALS;
        }
        if (pos.equals(anchor.method_10072().method_10078())) {
            return StorageCategory.TOOLS;
        }
        if (pos.equals(anchor.method_10095())) {
            return StorageCategory.KNOWLEDGE;
        }
        return StorageCategory.GENERAL;
    }

    /**
     * The checks run in a fixed order and the first match wins: FOOD, then KNOWLEDGE, COMBAT,
     * TOOLS and MATERIALS, with GENERAL for everything else. Any stack with the field_50075
     * component is FOOD whatever its item, and an item of type class_1747 that matches no earlier
     * list is MATERIALS.
     */
    private static StorageCategory classifyItem(class_1799 stack) {
        class_1792 item = stack.method_7909();
        if (stack.method_57826(class_9334.field_50075)
                || item == class_1802.field_8861
                || item == class_1802.field_17534
                || item == class_1802.field_17528
                || item == class_1802.field_8428) {
            return StorageCategory.FOOD;
        }
        if (item == class_1802.field_8598
                || item == class_1802.field_8529
                || item == class_1802.field_8536
                || item == class_1802.field_8407
                || item == class_1802.field_8895
                || item == class_1802.field_8251
                || item == PatchItems.GOOD_OMEN_DRAUGHT
                || item == class_1802.field_8143
                || item == class_1802.field_8469
                || item == class_1802.field_8287) {
            return StorageCategory.KNOWLEDGE;
        }
        if (item == class_1802.field_8107
                || item == class_1802.field_8102
                || item == class_1802.field_8399
                || item == class_1802.field_8255
                || item == class_1802.field_8371
                || item == class_1802.field_8802
                || item == class_1802.field_8475
                || item == class_1802.field_8556
                || item == class_1802.field_8743
                || item == class_1802.field_8523
                || item == class_1802.field_8396
                || item == class_1802.field_8660
                || item == class_1802.field_8805
                || item == class_1802.field_8058
                || item == class_1802.field_8348
                || item == class_1802.field_8285
                || item == class_1802.field_8370
                || item == class_1802.field_8175) {
            return StorageCategory.COMBAT;
        }
        if (item == class_1802.field_8121
                || item == class_1802.field_8550
                || item == class_1802.field_8403
                || item == class_1802.field_8699
                || item == class_1802.field_8609
                || item == class_1802.field_16311
                || item == class_1802.field_8810
                || item == class_1802.field_22001
                || item == class_1802.field_16539
                || item == class_1802.field_22016
                || item == class_1802.field_8106
                || item == class_1802.field_16307) {
            return StorageCategory.TOOLS;
        }
        if (item instanceof class_1747
                || item == class_1802.field_8620
                || item == class_1802.field_8477
                || item == class_1802.field_8687
                || item == class_1802.field_8725
                || item == class_1802.field_8601
                || item == class_1802.field_8745
                || item == class_1802.field_8600) {
            return StorageCategory.MATERIALS;
        }
        return StorageCategory.GENERAL;
    }

    /**
     * Returns a one-element set holding the given category; insertIntoStorages widens the search
     * in its own later passes.
     */
    private static EnumSet<StorageCategory> preferredCategories(StorageCategory category) {
        return switch (category) {
            case FOOD -> EnumSet.of(StorageCategory.FOOD);
            case COMBAT -> EnumSet.of(StorageCategory.COMBAT);
            case MATERIALS -> EnumSet.of(StorageCategory.MATERIALS);
            case TOOLS -> EnumSet.of(StorageCategory.TOOLS);
            case KNOWLEDGE -> EnumSet.of(StorageCategory.KNOWLEDGE);
            case GENERAL -> EnumSet.of(StorageCategory.GENERAL);
            case OUTPOST -> EnumSet.of(StorageCategory.OUTPOST);
        };
    }

    /**
     * Node categories: five hub categories set by position, GENERAL for the sixth hub spot and for
     * scanned storage blocks, and OUTPOST for outpost caches. sortStorageHub moves stacks out of
     * only the five hub categories.
     */
    enum StorageCategory {
        FOOD,
        COMBAT,
        MATERIALS,
        TOOLS,
        KNOWLEDGE,
        GENERAL,
        OUTPOST
    }

    /**
     * One storage location: the block entity's position, its inventory, which every insert and
     * removal changes directly, and the category that sets its insertion priority.
     */
    record StorageNode(class_2338 pos, class_1263 inventory, StorageCategory category) {
    }
}
