/*
 * Runs a periodic storage economy for fortified villages on the server. Every 20 game ticks it
 * takes each recorded village whose center is loaded and within 256 blocks of a player, gathers
 * the village's chests and barrels into a list of categorized storage nodes, makes sure a
 * storekeeper villager exists, and hands the nodes and nearby villagers to the routine,
 * production, field-work and guard-support systems. That node list is rebuilt on every pass, and
 * every count, insert and removal helper works on the live containers it references. Goods enter
 * through insertIntoStorages, which tries the container whose category matches classifyItem first,
 * then general and outpost containers, then any container. After the producers have run, dropped
 * supplies are picked up, outpost caches are topped up or drained, and misplaced hub contents are
 * moved to their category containers.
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
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;

final class FortifiedVillageLogisticsSystem {
    private static final long LOGISTICS_INTERVAL = 120L;
    /**
     * Half of the 480-tick cycle in guideAccountant: for the first 240 ticks of each cycle the
     * storekeeper walks to the storehouse, and for the rest to the village center.
     */
    private static final long RESTOCK_INTERVAL = 240L;

    /**
     * Entity tag that marks a villager spawned by ensureAccountant, so later passes find and reuse
     * it instead of spawning another.
     */
    private static final String FORTIFIED_ACCOUNTANT_TAG = "invillagers.fortified_accountant";

    private FortifiedVillageLogisticsSystem() {}

    /**
     * Registers one end-of-level-tick listener, so the logistics pass runs per level and after
     * that level's entities have ticked.
     */
    static void initialize() {
        ServerTickEvents.END_LEVEL_TICK.register(world -> {
            // Skips the whole pass unless the game time is a multiple of 20 (once a second at 20
            // ticks per second) and at least one player is in this level.
            if (world.getGameTime() % 20L != 0L || world.players().isEmpty()) {
                return;
            }
            for (VillagePersistentState.VillageRecord village : VillagePersistentState.get(world).villages()) {
                // A village is handled only if its center chunk is loaded and some player stands
                // strictly closer than 256 blocks; distSqr is compared with 256 squared (65536) to
                // avoid a square root.
                if (!world.hasChunkAt(village.center()) || world.players().stream().noneMatch(player -> player.blockPosition().distSqr(village.center()) < 256.0D * 256.0D)) {
                    continue;
                }
                OverworldFortificationSystem.BlockPalette palette = OverworldFortificationSystem.paletteFor(world, village.center(), village.invillagerStyle());
                String storehouseTemplate = village.invillagerStyle() ? "invillager_storehouse" : "village_storehouse";
                // The storage anchor sits two blocks above the origin of the village's storehouse
                // build, whose key is the village id plus the style-specific template name; if no
                // such build exists, the village center is used.
                BlockPos storageAnchor = VillageConstructionSystem
                    .existingOrigin(world, village.villageId() + ":fortification:building:" + storehouseTemplate)
                    .map(origin -> origin.above(2))
                    .orElse(village.center());
                // Outposts are passed as an empty list here, so the outpost-cache balancing
                // further down does nothing on this path.
                tickVillageLogistics(world, village.center(), storageAnchor, village.invillagerStyle(), palette, List.of());
            }
        });
    }

    /**
     * Runs one logistics pass for a village. The node list is built first because the chief order,
     * production, field work, guard support and the stockpile all read or fill the same containers
     * during this pass.
     */
    static void tickVillageLogistics(ServerLevel world, BlockPos center, BlockPos storageAnchor, boolean invillagerStyle, OverworldFortificationSystem.BlockPalette palette, List<BlockPos> outposts) {
        // Repeats the once-a-second gate so callers other than initialize also run only on
        // multiples of 20 ticks.
        if (world.getGameTime() % 20L != 0L) {
            return;
        }
        // May be empty when no owned container is found; the stockpile, drop collection and
        // rebalancing steps then return early.
        List<StorageNode> storages = findStorageNodes(world, center, storageAnchor, outposts);
        Villager accountant = ensureAccountant(world, center, storageAnchor, invillagerStyle);
        // Only living villagers of the village's own style take part; guards and the chief are
        // excluded even though they are villager subclasses.
        List<Villager> villagers = world.getEntitiesOfClass(
            Villager.class,
            logisticsArea(center, storageAnchor),
            villager -> villager.isAlive() && VillageFaction.isInVillager(villager) == invillagerStyle && !(villager instanceof AbstractVillageGuardEntity) && !(villager instanceof VillageChiefEntity)
        );
        VillageChiefCommandSystem.VillageOrder order = VillageChiefCommandSystem.updateOrder(world, center, storages, palette);
        ProfessionRoutineSystem.tickProfessionRoutines(world, center, storageAnchor, villagers, order);
        // The stockpile is topped up before production so producers can draw on the fresh delivery
        // in this same pass.
        maintainStockpile(world, center, invillagerStyle, accountant, storages);
        ProfessionProductionSystem.tickProfessionProduction(world, center, storageAnchor, palette, storages, villagers, order);
        ProfessionFieldWorkSystem.tickFieldWork(world, center, storages, villagers, order);
        VillageGuardSupportSystem.tickGuardSupport(world, center, storages, outposts);
        // Drops are gathered after production and field work, so items they left on the ground
        // near the anchor go into storage this pass.
        collectDroppedSupplies(world, storageAnchor, storages);
        rebalanceStorageNetwork(storages, outposts);
        // Sorting comes after every step that inserts goods, so anything added this pass is moved
        // to its category container at once.
        sortStorageHub(storages);
        guideAccountant(accountant, storageAnchor, center, world.getGameTime());
    }

    /**
     * Union of two boxes: 40 blocks horizontally and 20 vertically around the center, and 16
     * horizontally and 20 vertically around the anchor. A storehouse outside the village radius is
     * therefore still covered.
     */
    private static AABB logisticsArea(BlockPos center, BlockPos storageAnchor) {
        return new AABB(center).inflate(40.0D, 20.0D, 40.0D).minmax(new AABB(storageAnchor).inflate(16.0D, 20.0D, 16.0D));
    }

    /**
     * Returns the village's storekeeper, reusing the first matching one found in the logistics
     * area and spawning a new one otherwise. It can return null when the entity type yields no
     * entity, and every caller checks for that.
     */
    private static Villager ensureAccountant(ServerLevel world, BlockPos center, BlockPos storageAnchor, boolean invillagerStyle) {
        List<Villager> accountants = world.getEntitiesOfClass(
            Villager.class,
            logisticsArea(center, storageAnchor),
            villager -> villager.isAlive() && VillageFaction.isInVillager(villager) == invillagerStyle && isManagedAccountant(villager)
        );
        // Re-equipping on reuse restores the chest and barrel display items if anything replaced
        // them.
        if (!accountants.isEmpty()) {
            Villager accountant = accountants.getFirst();
            equipAccountant(accountant);
            return accountant;
        }
        // The spawned entity type follows the village style, so VillageFaction.isInVillager
        // matches it on the next search.
        Villager accountant = invillagerStyle
            ? ModEntities.IN_VILLAGER.create(world, EntitySpawnReason.STRUCTURE)
            : EntityTypes.VILLAGER.create(world, EntitySpawnReason.STRUCTURE);
        if (accountant == null) {
            return null;
        }
        BlockPos spawn = storageAnchor.above();
        accountant.snapTo(Mc26Compat.blockPosCenter(spawn), world.getRandom().nextFloat() * 360.0F, 0.0F);
        // Persistence keeps the storekeeper from despawning when players move away; the tag lets
        // isManagedAccountant recognise it.
        accountant.setPersistenceRequired();
        accountant.addTag(FORTIFIED_ACCOUNTANT_TAG);
        accountant.setCustomName(Component.literal(invillagerStyle ? "Magasinier In-Villager" : "Magasinier fortifie"));
        // Sets the accountant profession at level 3 alongside the tag, so the villager is matched
        // by either test in isManagedAccountant.
        accountant.setVillagerData(accountant.getVillagerData().withProfession(ModProfessions.accountantEntry(world.registryAccess())).withLevel(3));
        equipAccountant(accountant);
        world.addFreshEntity(accountant);
        return accountant;
    }

    /**
     * A villager counts as managed if it carries the tag or already has the accountant profession,
     * so a naturally employed accountant is adopted as well.
     */
    private static boolean isManagedAccountant(Villager villager) {
        return villager.entityTags().contains(FORTIFIED_ACCOUNTANT_TAG) || villager.getVillagerData().profession().value() == ModProfessions.ACCOUNTANT;
    }

    /**
     * Puts a chest in the main hand and a barrel in the off hand, replacing whatever was held.
     */
    private static void equipAccountant(Villager accountant) {
        accountant.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Blocks.CHEST));
        accountant.setItemSlot(EquipmentSlot.OFFHAND, new ItemStack(Blocks.BARREL));
    }

    /**
     * No-op when there is no storekeeper. For example, at game time 1000, 1000 mod 480 is 40,
     * below 240, so the target is the storage anchor; at time 1300 the remainder is 340, so it is
     * the center.
     */
    private static void guideAccountant(Villager accountant, BlockPos storageAnchor, BlockPos center, long worldTime) {
        if (accountant == null) {
            return;
        }
        // Alternates between the storehouse and the village center every half cycle
        BlockPos target = worldTime % 480L < RESTOCK_INTERVAL ? storageAnchor : center;
        // Navigation is only started when the villager is more than 3 blocks (squared distance 9)
        // from a point centered on the target and one block above it, so it does not keep
        // re-pathing once it has arrived.
        if (accountant.distanceToSqr(target.getX() + 0.5D, target.getY() + 1.0D, target.getZ() + 0.5D) > 9.0D) {
            accountant.getNavigation().moveTo(target.getX() + 0.5D, target.getY() + 1.0D, target.getZ() + 0.5D, 0.9D);
        }
    }

    private static void ensureStorageHub(ServerLevel world, BlockPos anchor, OverworldFortificationSystem.BlockPalette palette) {
        int storageBlocks = countStorageBlocks(world, anchor, 12);
        if (storageBlocks >= 6) {
            return;
        }
        BlockPos[] positions = new BlockPos[]{
            anchor,
            anchor.east(),
            anchor.south(),
            anchor.south().east(),
            anchor.north(),
            anchor.north().east()
        };
        for (int index = 0; index < positions.length; index++) {
            BlockPos pos = positions[index];
            ensureSupport(world, pos, palette.floor());
            if (index < 4) {
                if (world.getBlockState(pos).isAir()) {
                    world.setBlock(pos, Blocks.BARREL.defaultBlockState(), Block.UPDATE_ALL);
                }
            } else if (world.getBlockState(pos).isAir()) {
                world.setBlock(pos, Blocks.CHEST.defaultBlockState(), Block.UPDATE_ALL);
            }
        }
    }

    private static void ensureOutpostCaches(ServerLevel world, List<BlockPos> outposts, OverworldFortificationSystem.BlockPalette palette) {
        ItemStack arrows = new ItemStack(Items.ARROW, 12);
        ItemStack food = new ItemStack(Items.BREAD, 6);
        Item lightItem = palette.light().asItem() == Items.AIR ? Items.TORCH : palette.light().asItem();
        ItemStack lights = new ItemStack(lightItem, 8);
        for (BlockPos outpost : outposts) {
            BlockPos cachePos = outpost.offset(2, 0, 0);
            ensureSupport(world, cachePos, palette.floor());
            if (world.getBlockState(cachePos).isAir()) {
                world.setBlock(cachePos, Blocks.BARREL.defaultBlockState(), Block.UPDATE_ALL);
            }
            Container inventory = getInventory(world, cachePos);
            if (inventory == null) {
                continue;
            }
            insertIntoInventory(inventory, arrows.copy());
            insertIntoInventory(inventory, food.copy());
            insertIntoInventory(inventory, lights.copy());
        }
    }

    /**
     * Adds a small delivery of logs, cobblestone and bread when storage is low. It needs a living
     * storekeeper and at least one container, and VillageSupplyState.takeDelivery for this village
     * key and the current game time must return true.
     */
    private static void maintainStockpile(ServerLevel world, BlockPos center, boolean invillagerStyle, Villager accountant, List<StorageNode> storages) {
        if (storages.isEmpty() || accountant == null || !accountant.isAlive()) {
            return;
        }
        String village = VillageConstructionSystem.villageKey(world, center, invillagerStyle);
        if (!VillageSupplyState.get(world).takeDelivery(village, world.getGameTime())) {
            return;
        }
        List<ItemStack> stock = new java.util.ArrayList<>();
        // Log type follows the style: dark oak for the in-villager style and oak otherwise. The
        // second and third arguments are the reserve to keep and the most added per delivery.
        addIfLow(storages, stock, invillagerStyle ? Items.DARK_OAK_LOG : Items.OAK_LOG, 16, 4);
        addIfLow(storages, stock, Items.COBBLESTONE, 32, 8);
        addIfLow(storages, stock, Items.BREAD, 8, 2);
        for (ItemStack stack : stock) {
            insertIntoStorages(storages, stack);
        }
    }

    /**
     * Queues at most `amount` items of `item` when the stored total is under `reserve`. For
     * example, cobblestone with reserve 32 and 27 stored gives a shortage of 5, so min(8, 5) = 5
     * are added; with 40 stored nothing is added. Items for which Contracts0315.stock returns
     * false are skipped.
     */
    private static void addIfLow(List<StorageNode> storages, List<ItemStack> stock, Item item, int reserve, int amount) {
        if (!Contracts0315.stock(item)) {
            return;
        }
        int shortage = reserve - countStoredItemInStorages(storages, item);
        if (shortage > 0) {
            stock.add(new ItemStack(item, Math.min(amount, shortage)));
        }
    }

    /**
     * Picks up supply items lying within 10 blocks horizontally and 4 vertically of the anchor. A
     * drop that only partly fits stays on the ground with its count reduced to the remainder.
     */
    private static void collectDroppedSupplies(ServerLevel world, BlockPos storageAnchor, List<StorageNode> storages) {
        if (storages.isEmpty()) {
            return;
        }
        List<ItemEntity> drops = world.getEntitiesOfClass(
            ItemEntity.class,
            new AABB(storageAnchor).inflate(10.0D, 4.0D, 10.0D),
            item -> item.isAlive() && isSupplyItem(item.getItem())
        );
        for (ItemEntity drop : drops) {
            // Inserts a copy, so the entity's own stack is only changed through discard or
            // setItem.
            ItemStack remainder = insertIntoStorages(storages, drop.getItem().copy());
            if (remainder.isEmpty()) {
                drop.discard();
            } else {
                drop.setItem(remainder);
            }
        }
    }

    /**
     * Any block item counts as a supply, plus the few listed loose items.
     */
    private static boolean isSupplyItem(ItemStack stack) {
        Item item = stack.getItem();
        return item instanceof BlockItem
            || item == Items.BREAD
            || item == Items.ARROW
            || item == Items.TORCH
            || item == Items.SOUL_TORCH
            || item == Items.LADDER
            || item == Items.IRON_INGOT;
    }

    /**
     * Returns each distinct container of the village's storage nodes, outposts excluded, for
     * callers that work on plain containers.
     */
    static List<Container> findInventories(ServerLevel world, BlockPos center, BlockPos storageAnchor) {
        return inventoriesOf(findStorageNodes(world, center, storageAnchor, List.of()));
    }

    static List<StorageNode> findStorageNodes(ServerLevel world, BlockPos center, BlockPos storageAnchor) {
        return findStorageNodes(world, center, storageAnchor, List.of());
    }

    /**
     * Builds the storage nodes in a fixed order: the six hub positions around the anchor with
     * their categories, then every other chest or barrel in range as GENERAL, then outpost caches
     * as OUTPOST. Insert passes walk this list in order, so hub containers are tried before the
     * rest within each pass.
     */
    static List<StorageNode> findStorageNodes(ServerLevel world, BlockPos center, BlockPos storageAnchor, List<BlockPos> outposts) {
        List<StorageNode> storages = new java.util.ArrayList<>();
        // Depots are all storehouse origins of the village plus the storage anchor; each adds an
        // 8-block radius to the search.
        List<BlockPos> anchors = new java.util.ArrayList<>(VillageConstructionSystem.storehouseOrigins(world, center));
        anchors.add(storageAnchor);
        // The scan box starts at 48 blocks around the center and is widened to cover each depot.
        // For example, a center at x = 100 gives 52..148, and an anchor at x = 160 raises maxX to
        // 168.
        int minX = center.getX() - 48;
        int maxX = center.getX() + 48;
        int minZ = center.getZ() - 48;
        int maxZ = center.getZ() + 48;
        for (BlockPos anchor : anchors) {
            minX = Math.min(minX, anchor.getX() - 8);
            maxX = Math.max(maxX, anchor.getX() + 8);
            minZ = Math.min(minZ, anchor.getZ() - 8);
            maxZ = Math.max(maxZ, anchor.getZ() + 8);
        }
        // The same six spots that categoryForHubPosition maps; a missing or non-container block at
        // a spot simply yields no node.
        List<BlockPos> hubPositions = List.of(storageAnchor, storageAnchor.east(), storageAnchor.south(), storageAnchor.south().east(), storageAnchor.north(), storageAnchor.north().east());
        for (BlockPos pos : hubPositions) {
            Container inventory = getInventory(world, pos);
            if (inventory != null) {
                storages.add(new StorageNode(pos.immutable(), inventory, categoryForHubPosition(storageAnchor, pos)));
            }
        }
        // Shifting by 4 turns block coordinates into chunk coordinates; with x from 52 to 168 this
        // visits chunks 3 to 10.
        for (int chunkX = minX >> 4; chunkX <= maxX >> 4; chunkX++) {
            for (int chunkZ = minZ >> 4; chunkZ <= maxZ >> 4; chunkZ++) {
                // getChunkNow returns only chunks that are already loaded, so the scan never
                // forces chunk loading and unloaded areas are skipped.
                LevelChunk chunk = world.getChunkSource().getChunkNow(chunkX, chunkZ);
                if (chunk == null) {
                    continue;
                }
                for (var blockEntity : chunk.getBlockEntities().values()) {
                    BlockPos pos = blockEntity.getBlockPos();
                    // A container qualifies if it is within 48 blocks horizontally and 16
                    // vertically of the center, or within 8 horizontally and 16 vertically of any
                    // depot.
                    boolean inVillage = Math.abs(pos.getY() - center.getY()) <= 16 && Math.abs(pos.getX() - center.getX()) <= 48 && Math.abs(pos.getZ() - center.getZ()) <= 48;
                    boolean inDepot = anchors.stream().anyMatch(anchor -> Math.abs(pos.getY() - anchor.getY()) <= 16 && Math.abs(pos.getX() - anchor.getX()) <= 8 && Math.abs(pos.getZ() - anchor.getZ()) <= 8);
                    // Only plain chests and barrels are taken, and the identity check keeps hub
                    // containers from being added again as GENERAL.
                    if (blockEntity instanceof Container inventory
                        && (inVillage || inDepot)
                        && (blockEntity.getBlockState().is(Blocks.CHEST) || blockEntity.getBlockState().is(Blocks.BARREL))
                        && !containsInventory(storages, inventory)) {
                        storages.add(new StorageNode(pos.immutable(), inventory, StorageCategory.GENERAL));
                    }
                }
            }
        }
        for (BlockPos outpost : outposts) {
            // The outpost cache sits two blocks east (+x) of each outpost position.
            BlockPos cachePos = outpost.offset(2, 0, 0);
            Container inventory = getInventory(world, cachePos);
            if (inventory != null && !containsInventory(storages, inventory)) {
                storages.add(new StorageNode(cachePos.immutable(), inventory, StorageCategory.OUTPOST));
            }
        }
        // Drops every node whose position VillageFaction.ownsStorage does not grant to this
        // village, hub and outpost nodes included.
        storages.removeIf(storage -> !VillageFaction.ownsStorage(world, center, storage.pos()));
        return storages;
    }

    /**
     * Returns null for unloaded positions or blocks without a container, without loading the
     * chunk.
     */
    private static Container getInventory(ServerLevel world, BlockPos pos) {
        if (!world.hasChunkAt(pos)) {
            return null;
        }
        BlockEntity blockEntity = world.getBlockEntity(pos);
        return blockEntity instanceof Container inventory ? inventory : null;
    }

    private static int countStorageBlocks(ServerLevel world, BlockPos anchor, int radius) {
        int count = 0;
        for (BlockPos pos : BlockPos.withinManhattan(anchor, radius, 4, radius)) {
            if (Mc26Compat.blockStateIs(world.getBlockState(pos), Blocks.CHEST) || Mc26Compat.blockStateIs(world.getBlockState(pos), Blocks.BARREL)) {
                count++;
            }
        }
        return count;
    }

    private static void ensureSupport(ServerLevel world, BlockPos pos, Block block) {
        if (!world.getBlockState(pos.below()).blocksMotion()) {
            world.setBlock(pos.below(), block.defaultBlockState(), Block.UPDATE_ALL);
        }
    }

    /**
     * Sums the counts of every stack of the item across the given containers; a container listed
     * twice is counted twice.
     */
    static int countStoredItem(List<Container> inventories, Item item) {
        int count = 0;
        for (Container inventory : inventories) {
            for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
                ItemStack stack = inventory.getItem(slot);
                if (Mc26Compat.itemStackIs(stack, item)) {
                    count += stack.getCount();
                }
            }
        }
        return count;
    }

    static int countStoredItemInStorages(List<StorageNode> storages, Item item) {
        int count = 0;
        for (StorageNode storage : storages) {
            for (int slot = 0; slot < storage.inventory().getContainerSize(); slot++) {
                ItemStack stack = storage.inventory().getItem(slot);
                if (Mc26Compat.itemStackIs(stack, item)) {
                    count += stack.getCount();
                }
            }
        }
        return count;
    }

    /**
     * Removes `count` of the item across the nodes in list order, and is all-or-nothing for the
     * caller. For example, asking for 10 when the nodes hold 4 and 3 takes 7, finds no more,
     * reinserts those 7 through insertIntoStorages and returns false. A count of zero or less
     * succeeds without touching storage.
     */
    static boolean consumeFromStorages(List<StorageNode> storages, Item item, int count) {
        if (count <= 0) {
            return true;
        }
        ItemStack removed = ItemStack.EMPTY;
        int remaining = count;
        for (StorageNode storage : storages) {
            ItemStack taken = removeFromInventory(storage.inventory(), item, remaining);
            if (taken.isEmpty()) {
                continue;
            }
            if (removed.isEmpty()) {
                removed = taken;
            } else {
                removed.grow(taken.getCount());
            }
            remaining -= taken.getCount();
            if (remaining <= 0) {
                return true;
            }
        }
        // The reinserted items go through the category passes, so they may land in a different
        // container than the one they came from.
        if (!removed.isEmpty()) {
            insertIntoStorages(storages, removed);
        }
        return false;
    }

    /**
     * Fills the containers in list order and stops at the first one that takes everything; returns
     * what did not fit.
     */
    static ItemStack insertIntoInventories(List<Container> inventories, ItemStack stack) {
        ItemStack remaining = stack;
        for (Container inventory : inventories) {
            remaining = insertIntoInventory(inventory, remaining);
            if (remaining.isEmpty()) {
                return ItemStack.EMPTY;
            }
        }
        return remaining;
    }

    /**
     * Inserts in three passes: containers of the item's own category, then GENERAL and OUTPOST
     * ones, then every node in order. For example, bread goes first to the FOOD barrel at the
     * anchor. Returns the part that fit nowhere; the caller's stack is left unchanged because the
     * first pass gets a copy.
     */
    static ItemStack insertIntoStorages(List<StorageNode> storages, ItemStack stack) {
        if (stack.isEmpty()) {
            return ItemStack.EMPTY;
        }
        ItemStack remaining = insertIntoMatchingStorages(storages, stack.copy(), preferredCategories(classifyItem(stack)));
        if (remaining.isEmpty()) {
            return ItemStack.EMPTY;
        }
        remaining = insertIntoMatchingStorages(storages, remaining, EnumSet.of(StorageCategory.GENERAL, StorageCategory.OUTPOST));
        if (remaining.isEmpty()) {
            return ItemStack.EMPTY;
        }
        // The last pass also reaches containers of other categories, so nothing is refused while
        // any node has room.
        for (StorageNode storage : storages) {
            remaining = insertIntoInventory(storage.inventory(), remaining);
            if (remaining.isEmpty()) {
                return ItemStack.EMPTY;
            }
        }
        return remaining;
    }

    /**
     * Tries only the nodes whose category is in the set, keeping list order, and returns the
     * remainder.
     */
    private static ItemStack insertIntoMatchingStorages(List<StorageNode> storages, ItemStack stack, EnumSet<StorageCategory> categories) {
        ItemStack remaining = stack;
        for (StorageNode storage : storages) {
            if (!categories.contains(storage.category())) {
                continue;
            }
            remaining = insertIntoInventory(storage.inventory(), remaining);
            if (remaining.isEmpty()) {
                return ItemStack.EMPTY;
            }
        }
        return remaining;
    }

    /**
     * Returns the part of the stack that did not fit; an empty input returns EMPTY without
     * touching the container.
     */
    private static ItemStack insertIntoInventory(Container inventory, ItemStack stack) {
        if (stack.isEmpty()) {
            return ItemStack.EMPTY;
        }
        // Works on a copy so the caller's stack is never changed. Each empty slot takes at most
        // one full stack of the remainder.
        ItemStack remaining = stack.copy();
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            ItemStack existing = inventory.getItem(slot);
            if (existing.isEmpty()) {
                inventory.setItem(slot, remaining.split(Math.min(remaining.getMaxStackSize(), inventory.getMaxStackSize())));
                if (remaining.isEmpty()) {
                    return ItemStack.EMPTY;
                }
                continue;
            }
            // A partial stack is topped up only when item and components both match, up to the
            // item's own stack limit.
            if (ItemStack.isSameItemSameComponents(existing, remaining) && existing.getCount() < existing.getMaxStackSize()) {
                int moved = Math.min(remaining.getCount(), existing.getMaxStackSize() - existing.getCount());
                existing.grow(moved);
                remaining.shrink(moved);
                inventory.setItem(slot, existing);
                if (remaining.isEmpty()) {
                    return ItemStack.EMPTY;
                }
            }
        }
        return remaining;
    }

    /**
     * Moves items out of each category hub container into the container of their own category.
     * GENERAL and OUTPOST containers are never sources, and items that classify as GENERAL stay
     * where they are.
     */
    private static void sortStorageHub(List<StorageNode> storages) {
        for (StorageNode source : storages) {
            if (source.category() == StorageCategory.GENERAL || source.category() == StorageCategory.OUTPOST) {
                continue;
            }
            for (int slot = 0; slot < source.inventory().getContainerSize(); slot++) {
                ItemStack stack = source.inventory().getItem(slot);
                if (stack.isEmpty()) {
                    continue;
                }
                StorageCategory preferred = classifyItem(stack);
                if (preferred == source.category() || preferred == StorageCategory.GENERAL) {
                    continue;
                }
                // The slot is set to whatever did not fit, so a full target leaves the rest in
                // place; an unchanged count means nothing moved and the slot is not rewritten.
                ItemStack moved = insertIntoMatchingStorages(storages, stack.copy(), preferredCategories(preferred));
                if (moved.getCount() != stack.getCount()) {
                    source.inventory().setItem(slot, moved);
                }
            }
        }
    }

    /**
     * Keeps each outpost cache between bounds: at least 16 arrows, 8 bread and 6 torches, and at
     * most 48 arrows and 20 bread. It returns at once when no outposts were passed or no OUTPOST
     * node survived the ownership filter.
     */
    private static void rebalanceStorageNetwork(List<StorageNode> storages, List<BlockPos> outposts) {
        if (storages.isEmpty() || outposts.isEmpty()) {
            return;
        }
        List<StorageNode> outpostStorages = storages.stream().filter(storage -> storage.category() == StorageCategory.OUTPOST).toList();
        if (outpostStorages.isEmpty()) {
            return;
        }
        for (StorageNode outpost : outpostStorages) {
            ensureMinimum(outpost.inventory(), storages, Items.ARROW, 16);
            ensureMinimum(outpost.inventory(), storages, Items.BREAD, 8);
            ensureMinimum(outpost.inventory(), storages, Items.TORCH, 6);
            drainOverflow(outpost.inventory(), storages, Items.ARROW, 48);
            drainOverflow(outpost.inventory(), storages, Items.BREAD, 20);
        }
    }

    /**
     * Counts only the target container. For example, an outpost with 10 arrows and a minimum of 16
     * needs 6; those 6 are taken from the network and put into the target.
     */
    private static void ensureMinimum(Container target, List<StorageNode> network, Item item, int minCount) {
        int current = countStoredItem(List.of(target), item);
        if (current >= minCount) {
            return;
        }
        int needed = minCount - current;
        // When the network cannot supply the full amount, nothing is added and whatever was taken
        // has already been returned by takeFromNetwork.
        if (takeFromNetwork(network, item, needed)) {
            ItemStack leftover = insertIntoInventory(target, new ItemStack(item, needed));
            if (!leftover.isEmpty()) {
                // Whatever the target cannot hold goes back into the network, so no items are
                // lost.
                insertIntoStorages(network, leftover);
            }
        }
    }

    /**
     * For example, 60 arrows against a limit of 48 moves 12 out of the source into the other
     * nodes. Any part they cannot hold goes back into the source.
     */
    private static void drainOverflow(Container source, List<StorageNode> network, Item item, int maxCount) {
        int current = countStoredItem(List.of(source), item);
        if (current <= maxCount) {
            return;
        }
        int toMove = current - maxCount;
        if (toMove <= 0) {
            return;
        }
        ItemStack moved = removeFromInventory(source, item, toMove);
        if (!moved.isEmpty()) {
            // The source is removed from the target list, so the surplus cannot be put straight
            // back into the same container.
            ItemStack leftover = insertIntoStorages(network.stream().filter(storage -> storage.inventory() != source).toList(), moved);
            if (!leftover.isEmpty()) {
                insertIntoInventory(source, leftover);
            }
        }
    }

    /**
     * Removes `count` of the item from the network in list order and returns true only when the
     * full amount was taken.
     */
    private static boolean takeFromNetwork(List<StorageNode> network, Item item, int count) {
        int remaining = count;
        for (StorageNode storage : network) {
            ItemStack removed = removeFromInventory(storage.inventory(), item, remaining);
            remaining -= removed.getCount();
            if (remaining <= 0) {
                return true;
            }
        }
        // Return partially taken items when the network cannot cover the full amount
        if (remaining < count) {
            insertIntoStorages(network, new ItemStack(item, count - remaining));
        }
        return false;
    }

    /**
     * Takes up to `count` of the item from the container's slots in order and returns it as one
     * new stack of the item. For example, with 12 and 15 in two slots and count 20, it takes 12,
     * then 8, leaving 7.
     */
    private static ItemStack removeFromInventory(Container inventory, Item item, int count) {
        if (count <= 0) {
            return ItemStack.EMPTY;
        }
        int removed = 0;
        for (int slot = 0; slot < inventory.getContainerSize() && removed < count; slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (!Mc26Compat.itemStackIs(stack, item)) {
                continue;
            }
            int taken = Math.min(count - removed, stack.getCount());
            stack.shrink(taken);
            // A slot emptied by shrinking is written back as EMPTY.
            inventory.setItem(slot, stack.isEmpty() ? ItemStack.EMPTY : stack);
            removed += taken;
        }
        return removed <= 0 ? ItemStack.EMPTY : new ItemStack(item, removed);
    }

    /**
     * Keeps the first occurrence of each container, comparing with equals, so every container
     * appears once.
     */
    private static List<Container> inventoriesOf(List<StorageNode> storages) {
        List<Container> inventories = new java.util.ArrayList<>();
        for (StorageNode storage : storages) {
            if (inventories.contains(storage.inventory())) {
                continue;
            }
            inventories.add(storage.inventory());
        }
        return inventories;
    }

    /**
     * Compares by reference, so two nodes holding the same block entity count as one container.
     */
    private static boolean containsInventory(List<StorageNode> storages, Container inventory) {
        for (StorageNode storage : storages) {
            if (storage.inventory() == inventory) {
                return true;
            }
        }
        return false;
    }

    // Each container of the storage hub around the anchor holds one category of goods
    private static StorageCategory categoryForHubPosition(BlockPos anchor, BlockPos pos) {
        if (pos.equals(anchor)) {
            return StorageCategory.FOOD;
        }
        if (pos.equals(anchor.east())) {
            return StorageCategory.COMBAT;
        }
        if (pos.equals(anchor.south())) {
            return StorageCategory.MATERIALS;
        }
        if (pos.equals(anchor.south().east())) {
            return StorageCategory.TOOLS;
        }
        if (pos.equals(anchor.north())) {
            return StorageCategory.KNOWLEDGE;
        }
        return StorageCategory.GENERAL;
    }

    /**
     * The checks run in a fixed order, and the first match wins. A hay block is a block item but
     * goes to FOOD, while a bookshelf goes to KNOWLEDGE and chests and barrels go to TOOLS,
     * because those checks come before the block-item test for MATERIALS.
     */
    private static StorageCategory classifyItem(ItemStack stack) {
        Item item = stack.getItem();
        // Anything that has a food component counts as food, so edible items need no explicit
        // listing here.
        if (stack.has(DataComponents.FOOD) || item == Items.WHEAT || item == Items.CAKE || item == Items.HAY_BLOCK || item == Items.BOWL) {
            return StorageCategory.FOOD;
        }
        if (item == Items.ENCHANTED_BOOK || item == Items.BOOK || item == Items.BOOKSHELF || item == Items.PAPER || item == Items.MAP || item == Items.COMPASS || item == PatchItems.GOOD_OMEN_DRAUGHT || item == Items.ITEM_FRAME || item == Items.GLASS_BOTTLE || item == Items.EXPERIENCE_BOTTLE) {
            return StorageCategory.KNOWLEDGE;
        }
        if (item == Items.ARROW || item == Items.BOW || item == Items.CROSSBOW || item == Items.SHIELD || item == Items.IRON_SWORD || item == Items.DIAMOND_SWORD || item == Items.IRON_AXE || item == Items.DIAMOND_AXE || item == Items.IRON_HELMET || item == Items.IRON_CHESTPLATE || item == Items.IRON_LEGGINGS || item == Items.IRON_BOOTS || item == Items.DIAMOND_HELMET || item == Items.DIAMOND_CHESTPLATE || item == Items.DIAMOND_LEGGINGS || item == Items.DIAMOND_BOOTS || item == Items.LEATHER_BOOTS || item == Items.SADDLE) {
            return StorageCategory.COMBAT;
        }
        if (item == Items.LADDER || item == Items.BUCKET || item == Items.IRON_PICKAXE || item == Items.IRON_SHOVEL || item == Items.IRON_HOE || item == Items.GRINDSTONE || item == Items.TORCH || item == Items.SOUL_TORCH || item == Items.LANTERN || item == Items.SOUL_LANTERN || item == Items.CHEST || item == Items.BARREL) {
            return StorageCategory.TOOLS;
        }
        // Every block item not caught above, plus a few raw materials, is stored as MATERIALS.
        if (item instanceof BlockItem || item == Items.IRON_INGOT || item == Items.DIAMOND || item == Items.EMERALD || item == Items.REDSTONE || item == Items.GLOWSTONE_DUST || item == Items.LEATHER || item == Items.STICK) {
            return StorageCategory.MATERIALS;
        }
        return StorageCategory.GENERAL;
    }

    /**
     * Each category maps to a set holding only itself; the set form lets
     * insertIntoMatchingStorages also take several categories, as in the GENERAL plus OUTPOST
     * pass.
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
     * The first five values are hub container roles, GENERAL covers every other village container,
     * and OUTPOST marks outpost caches.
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
     * One container in the network: its block position, the live container, and the category that
     * decides which goods are put there first.
     */
    record StorageNode(BlockPos pos, Container inventory, StorageCategory category) {
    }
}
