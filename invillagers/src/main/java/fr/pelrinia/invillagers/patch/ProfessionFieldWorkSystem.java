/*
 * Runs periodic field work for villagers who are lumberjacks, miners or terrassiers. Each worker
 * with a ready routine cycle either walks toward its work target or, once it is in reach and sight
 * of the target, harvests the block into its own inventory and the village storages. A terrassier
 * may instead turn a spot beside the path block into that block. A target beyond the safe radius
 * around the village center needs two nearby guard escorts, who are told to follow the worker and
 * are written into shared escort and contract state under one id per worker and type. When the
 * village has no storage, a chest may first be placed from materials that nearby villagers carry.
 */
package fr.pelrinia.invillagers.patch;

import fr.pelrinia.invillagers.entity.AbstractVillageGuardEntity;
import fr.pelrinia.invillagers.entity.InVillagerEntity;
import fr.pelrinia.invillagers.entity.VillageGuardArcherEntity;
import fr.pelrinia.invillagers.entity.VillageGuardSwordsmanEntity;
import fr.pelrinia.invillagers.inventory.VillagerInventoryCarrier;
import fr.pelrinia.invillagers.logic.VillagerLogistics;
import fr.pelrinia.invillagers.registry.ModProfessions;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_11;
import net.minecraft.class_1263;
import net.minecraft.class_1297;
import net.minecraft.class_1646;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_2397;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3481;
import net.minecraft.class_3852;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_4140;
import net.minecraft.class_4142;
import net.minecraft.class_6880;
import net.minecraft.class_7045;

final class ProfessionFieldWorkSystem {
    /**
     * Field work runs only when the world time is divisible by this value, so all of it happens in
     * one batch every 100 ticks.
     */
    private static final long FIELD_INTERVAL = 100L;
    /**
     * Half-width in x and z of the box scanned around the villager, and also the limit on x and z
     * distance from the village center.
     */
    private static final int SEARCH_RADIUS = 28;
    /**
     * Squared, this gives 784. For example, a target at the center's height, 20 blocks east and 21
     * north, gives 400+441=841, which is outside the radius.
     */
    private static final int SAFE_VILLAGE_RADIUS = 28;
    /**
     * Each escort gets this prefix plus the contract id, passed through method_5780.
     */
    private static final String WORK_ESCORT_PREFIX = "invillagers.work_escort.";

    private ProfessionFieldWorkSystem() {
    }

    static void tickFieldWork(
            class_3218 world,
            class_2338 center,
            List<FortifiedVillageLogisticsSystem.StorageNode> storages,
            List<class_1646> villagers,
            VillageChiefCommandSystem.VillageOrder order
    ) {
        // The time gate comes first, so nothing below runs between intervals.
        if (world.method_8510() % FIELD_INTERVAL != 0L) return;
        // Storages are looked up again only when a chest was actually placed, so the local list
        // then includes it.
        if (storages.isEmpty() && bootstrapStorage(world, center, villagers)) {
            storages = FortifiedVillageLogisticsSystem.findStorageNodes(world, center, center);
        }
        for (class_1646 villager : villagers) {
            // Villagers that fail method_5805, that pass method_6109, or whose profession is not
            // lumberjack, miner or terrassier are skipped.
            if (!villager.method_5805() || villager.method_6109() || !isFieldWorker(villager)) continue;
            // The cycle is consumed further down only after successful work, so a failed attempt
            // stays ready for the next interval.
            if (!ProfessionRoutineSystem.hasReadyCycle(villager)) continue;
            class_2338 target = ProfessionRoutineSystem.workTarget(villager);
            // The stored target is checked again, since the block may have changed or been
            // reserved since it was chosen.
            if (target == null || !isWorkTarget(world, target, villager)) continue;
            // This list is empty inside the safe radius, and otherwise holds up to the two nearest
            // swordsman or archer guards.
            List<AbstractVillageGuardEntity> escorts = requiredEscorts(world, center, villager, target);
            // Targets farther than SAFE_VILLAGE_RADIUS (28) blocks from the center are skipped
            // unless two escorts are near; the radius is squared against the squared distance, so
            // no square root is taken.
            if (target.method_10262(center) > SAFE_VILLAGE_RADIUS * SAFE_VILLAGE_RADIUS && escorts.size() < 2) continue;
            // A worker out of reach paths toward a stand spot at speed 0.95 and does no work in
            // this interval.
            if (!isAtWork(villager, target)) {
                moveToWork(world, villager, target, 0.95D);
                continue;
            }
            class_6880<class_3852> profession = villager.method_7231().comp_3521();
            // Label used in the escort and contract ids. Any profession that is neither lumberjack
            // nor miner gets "terrassier", which the isFieldWorker check above makes correct.
            String type = ProfessionCompat.isLumberjack(profession) ? "lumberjack" : ProfessionCompat.isMiner(profession) ? "miner" : "terrassier";
            // Escorts are recorded before the work result is known, so they are tagged even when
            // the work then fails.
            recordWorkEscort(world, villager, target, escorts, type);
            boolean worked;
            // A terrassier repairs the path when the spot qualifies; otherwise it digs the block
            // like the other workers.
            if (ProfessionCompat.isTerrassier(profession) && isPathRepair(world, target)) {
                worked = repairPath(world, storages, target);
            } else {
                // The tool stack is created fresh for each attempt, chosen by profession, and
                // handed to the drop computation.
                class_1799 tool = new class_1799(ProfessionCompat.isMiner(profession) ? class_1802.field_8403
                        : ProfessionCompat.isLumberjack(profession) ? class_1802.field_8475 : class_1802.field_8699);
                worked = harvest(world, storages, villager, target, tool);
            }
            // On failure the cycle stays ready, and no torch, escort command or particles follow.
            if (!worked) continue;
            ProfessionRoutineSystem.consumeReadyCycle(villager);
            // Torches are only tried after a successful mining step.
            if (ProfessionCompat.isMiner(profession)) placeTorchIfNeeded(world, storages, target);
            // After each success the escorts are pointed at the worker again at speed 1.0.
            for (AbstractVillageGuardEntity escort : escorts) {
                escort.method_5942().method_6335(villager, 1.0D);
            }
            // Four particles centered on the worked block, with a spread of 0.2 on each axis.
            world.method_65096(class_2398.field_11211,
                    target.method_10263() + 0.5D,
                    target.method_10264() + 0.5D,
                    target.method_10260() + 0.5D,
                    4, 0.2D, 0.2D, 0.2D, 0.0D);
        }
    }

    /**
     * This profession test is shared by the tick loop and moveToWork.
     */
    static boolean isFieldWorker(class_1646 villager) {
        class_6880<class_3852> profession = villager.method_7231().comp_3521();
        return ProfessionCompat.isLumberjack(profession)
                || ProfessionCompat.isMiner(profession)
                || ProfessionCompat.isTerrassier(profession);
    }

    // Places a chest near a builder or accountant using materials carried by nearby villagers.
    private static boolean bootstrapStorage(
            class_3218 world,
            class_2338 center,
            List<class_1646> villagers
    ) {
        // Inventories of nearby villagers that fail method_5442 are wrapped as general storage
        // nodes at the villager's position, to serve as the material sources.
        List<FortifiedVillageLogisticsSystem.StorageNode> carried = new ArrayList<>();
        // The chest may only be placed next to a builder or an accountant.
        List<class_1646> workers = new ArrayList<>();
        for (class_1646 villager : villagers) {
            class_1263 inventory = VillagerLogistics.constructionInventory(villager);
            // Villagers with no construction inventory, or more than 40 blocks from the center
            // (squared distance above 1600), count neither as sources nor as workers.
            if (inventory == null || villager.method_24515().method_10262(center) > 40.0D * 40.0D) continue;
            if (ProfessionRoutineSystem.isBuilder(villager) || villager.method_7231().comp_3521()
                    .method_40225(ModProfessions.ACCOUNTANT_PROFESSION_KEY)) {
                workers.add(villager);
            }
            // The identity check keeps an inventory shared by two villagers from being listed
            // twice.
            if (!inventory.method_5442() && carried.stream().noneMatch(source -> source.inventory() == inventory)) {
                carried.add(new FortifiedVillageLogisticsSystem.StorageNode(villager.method_24515(), inventory,
                        FortifiedVillageLogisticsSystem.StorageCategory.GENERAL));
            }
        }
        // Placement needs both at least one material source and at least one builder or
        // accountant.
        if (carried.isEmpty() || workers.isEmpty()) return false;
        class_2680 chest = class_2246.field_10034.method_9564();
        for (class_1646 worker : workers) {
            // Scans a 5x5x5 cube around each worker in turn. The first spot that passes every
            // check ends the search, whatever the placement returns.
            for (class_2338 candidate : class_2338.method_25996(worker.method_24515(), 2, 2, 2)) {
                // The outward iteration may reuse one mutable position, so an immutable copy is
                // taken before the lambda below captures it.
                class_2338 pos = candidate.method_10062();
                // The spot must be within 16 blocks of the center's height and loaded; the spot
                // and the block above it must pass method_26215; and the spot must be unreserved
                // with no entity that passes method_5805 inside it.
                if (Math.abs(pos.method_10264() - center.method_10264()) > 16 || !world.method_22340(pos)
                        || !world.method_8320(pos).method_26215()
                        || !world.method_8320(pos.method_10084()).method_26215()
                        || VillageConstructionSystem.isReserved(world, pos)
                        || !world.method_8390(class_1297.class, new class_238(pos), class_1297::method_5805).isEmpty()) continue;
                class_2680 ground = world.method_8320(pos.method_10074());
                // The ground under the chest must be one of the earth or mineral blocks.
                if (!isEarth(ground.method_26204()) && !isMineral(ground.method_26204())) continue;
                // The ground also needs a sturdy top face, the world lookup must find nothing
                // there, and the spot needs a stand beside it with the worker already in reach and
                // sight of it.
                if (!ground.method_26206(world, pos.method_10074(), class_2350.field_11036)
                        || world.method_27056().method_57560(pos, class_7045.field_37045).method_16657()
                        || workStands(world, pos).isEmpty()
                        || !isAtWork(worker, pos)) continue;
                // Placement goes through VillageConstructionMaterials.place with the carried
                // inventories as sources, and its result becomes this method's result.
                return VillageConstructionMaterials.place(world, carried, chest, () -> world.method_8652(pos, chest, 3));
            }
        }
        return false;
    }

    /**
     * Delegates the choice of work target to BrainIntegration.findWork.
     */
    static class_2338 findWorkTarget(class_3218 world, class_2338 center, class_1646 villager) { return BrainIntegration.findWork(world, center, villager); }

    /**
     * Scans outward from the villager and returns the first valid target that the villager is
     * already at or can reach by a path. It stops after 12 failed path checks, so a single call
     * does only a bounded amount of pathfinding.
     */
    static class_2338 findWorkTargetBeforeBrain(class_3218 world, class_2338 center, class_1646 villager) {
        int pathAttempts = 0;
        // Two nearby escorts lift the safe-radius limit for the whole scan.
        boolean escorted = assignEscorts(world, villager).size() >= 2;
        // The box reaches 28 blocks horizontally and 10 vertically around the villager, and is
        // further clipped to 28 blocks in x and z from the center.
        for (class_2338 pos : class_2338.method_25996(villager.method_24515(), SEARCH_RADIUS, 10, SEARCH_RADIUS)) {
            if (Math.abs(pos.method_10263() - center.method_10263()) > SEARCH_RADIUS
                    || Math.abs(pos.method_10260() - center.method_10260()) > SEARCH_RADIUS) continue;
            if (!escorted && pos.method_10262(center) > SAFE_VILLAGE_RADIUS * SAFE_VILLAGE_RADIUS) continue;
            if (!world.method_22340(pos) || !isCandidate(world, pos, villager)) continue;
            List<class_2338> stands = workStands(world, pos);
            if (stands.isEmpty()) continue;
            if (!isWorkTarget(world, pos, villager)) continue;
            if (isAtWork(villager, pos)) return pos.method_10062();
            // A path is requested toward the whole set of stand spots, and only a path for which
            // method_21655 holds counts.
            class_11 path = villager.method_5942().method_29934(Set.copyOf(stands), 0);
            if (path != null && path.method_21655()) return pos.method_10062();
            // Only candidates that reach the path check count toward the limit of 12; the cheaper
            // rejections above do not.
            if (++pathAttempts >= 12) break;
        }
        return null;
    }

    /**
     * Used both when a target is chosen and on every interval before the villager works the
     * target.
     */
    static boolean isWorkTarget(class_3218 world, class_2338 pos, class_1646 villager) {
        if (!world.method_22340(pos) || !isCandidate(world, pos, villager)
                || VillageConstructionSystem.isReserved(world, pos)) return false;
        // A terrassier's path repair skips the world lookups and the nearby-building test below.
        if (ProfessionCompat.isTerrassier(villager.method_7231().comp_3521()) && isPathRepair(world, pos)) return true;
        // The world lookup runs at the block and three blocks above it; if either matches, or a
        // building is near, the target is refused.
        if (world.method_27056().method_57560(pos, class_7045.field_37045).method_16657()
                || world.method_27056().method_57560(pos.method_10086(3), class_7045.field_37045).method_16657()
                || nearBuilding(world, pos)) return false;
        class_2248 block = world.method_8320(pos).method_26204();
        // Blocks outside the tag class_3481.field_39030 pass directly.
        if (!block.method_40142().method_40220(class_3481.field_39030)) return true;
        // Logs only count when natural leaves are close to them.
        for (class_2338 leafPos : class_2338.method_10097(pos.method_10069(-2, 0, -2), pos.method_10069(2, 8, 2))) {
            if (!world.method_22340(leafPos)) continue;
            class_2680 leaf = world.method_8320(leafPos);
            if (leaf.method_26204() instanceof class_2397 && !leaf.method_11654(class_2397.field_11200)
                    && leaf.method_11654(class_2397.field_11199) < 7) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tests the block only by type, according to profession. Reservation, the world lookups and
     * stand spots are checked elsewhere.
     */
    private static boolean isCandidate(class_3218 world, class_2338 pos, class_1646 villager) {
        class_2680 state = world.method_8320(pos);
        class_2248 block = state.method_26204();
        class_6880<class_3852> profession = villager.method_7231().comp_3521();
        if (ProfessionCompat.isLumberjack(profession)) {
            // Besides tagged blocks and leaves with field_11200 false, a lumberjack accepts two
            // listed blocks only at the top of a column: the same block below and a different
            // block above.
            return block.method_40142().method_40220(class_3481.field_39030)
                    || block instanceof class_2397 && !state.method_11654(class_2397.field_11200)
                    || (block == class_2246.field_10211 || block == class_2246.field_10424)
                    && world.method_8320(pos.method_10074()).method_26204() == block
                    && world.method_8320(pos.method_10084()).method_26204() != block;
        }
        if (ProfessionCompat.isMiner(profession)) {
            return isMineral(block);
        }
        // Any other profession is refused unless it is terrassier, which takes earth blocks or
        // path-repair spots.
        return ProfessionCompat.isTerrassier(profession) && (isEarth(block) || isPathRepair(world, pos));
    }

    /**
     * Delegates harvesting to BrainWork.harvest.
     */
    private static boolean harvest(class_3218 world, List<FortifiedVillageLogisticsSystem.StorageNode> storages, class_1646 villager, class_2338 target, class_1799 tool) { return BrainWork.harvest(world, storages, villager, target, tool); }

    /**
     * Delegates harvesting to Work0311.harvest.
     */
    private static boolean harvestBeforeBrain(class_3218 world, List<FortifiedVillageLogisticsSystem.StorageNode> storages, class_1646 villager, class_2338 target, class_1799 tool) { return Work0311.harvest(world, storages, villager, target, tool); }

    /**
     * Computes the drops for the given tool and checks that all of them fit across the inventories
     * before the block is broken. With full storage the block therefore stays in place and false
     * is returned.
     */
    private static boolean harvest0310(class_3218 world, List<FortifiedVillageLogisticsSystem.StorageNode> storages,
                                   class_1646 villager, class_2338 target, class_1799 tool) {
        class_2680 state = world.method_8320(target);
        List<class_1799> drops = class_2248.method_9609(state, world, target, world.method_8321(target),
                villager, tool);
        List<class_1263> inventories = new ArrayList<>();
        // The villager's carried inventory comes first, so it fills before any storage.
        if (villager instanceof VillagerInventoryCarrier carrier) inventories.add(carrier.invillagers$getInventory());
        for (FortifiedVillageLogisticsSystem.StorageNode storage : storages) {
            // Inventories already listed are skipped, so none is tried twice.
            if (!inventories.contains(storage.inventory())) inventories.add(storage.inventory());
        }
        // The break call gets false, and the drops are handled by the loop below instead.
        if (!VillagerLogistics.canInsertAll(inventories, drops) || !world.method_22352(target, false)) {
            return false;
        }
        for (class_1799 drop : drops) {
            class_1799 remaining = drop;
            for (class_1263 inventory : inventories) {
                remaining = VillagerLogistics.insertIntoInventory(inventory, remaining);
                if (remaining.method_7960()) break;
            }
            // Any leftover that still did not fit is dropped at the target rather than lost.
            if (!remaining.method_7960()) class_2248.method_9577(world, target, remaining);
        }
        return true;
    }

    /**
     * In reach means a squared distance of at most 9 to the block center. For example, 2 blocks
     * across and 2 up gives 4+4=8, which is accepted, while 3 across and 1 up gives 10, which is
     * refused. The ray toward the center must also end with the field_1333 type or hit the target
     * block itself.
     */
    static boolean isAtWork(class_1646 villager, class_2338 pos) {
        if (villager.method_5649(pos.method_10263() + 0.5D, pos.method_10264() + 0.5D,
                pos.method_10260() + 0.5D) > 9.0D) return false;
        class_3965 hit = villager.method_73183().method_17742(new class_3959(villager.method_33571(),
                class_243.method_24953(pos), class_3959.class_3960.field_17558,
                class_3959.class_242.field_1348, villager));
        return hit.method_17783() == class_239.class_240.field_1333 || hit.method_17777().equals(pos);
    }

    /**
     * Alias of isAtWork.
     */
    static boolean isAtEarthwork(class_1646 villager, class_2338 pos) {
        return isAtWork(villager, pos);
    }

    /**
     * Returns false without moving when there is no stand spot or no path for which method_21655
     * holds. On success the brain memory field_18445 is set from the end of the path, and
     * navigation starts at the given speed.
     */
    static boolean moveToWork(class_3218 world, class_1646 villager, class_2338 target, double speed) {
        List<class_2338> stands = workStands(world, target);
        if (stands.isEmpty()) return false;
        class_11 path = villager.method_5942().method_29934(Set.copyOf(stands), 0);
        if (path == null || !path.method_21655()) return false;
        // Escorts are told to follow any field worker, even inside the safe radius.
        if (isFieldWorker(villager)) {
            for (AbstractVillageGuardEntity escort : assignEscorts(world, villager)) {
                escort.method_5942().method_6335(villager, 1.0D);
            }
        }
        villager.method_18868().method_18878(class_4140.field_18445,
                new class_4142(path.method_48(), (float) speed, 0));
        return villager.method_5942().method_6334(path, speed);
    }

    /**
     * Tries the four horizontal neighbours at the same level, then one up, then one down: 12 spots
     * in that order. A spot is kept when it is loaded, the spot and the block above both pass
     * method_45474 and have fluid states passing method_15769, and the block below has a sturdy
     * top face.
     */
    private static List<class_2338> workStands(class_3218 world, class_2338 target) {
        List<class_2338> stands = new ArrayList<>();
        for (int dy : new int[]{0, 1, -1}) {
            for (class_2350 direction : class_2350.class_2353.field_11062) {
                class_2338 stand = target.method_10093(direction).method_10069(0, dy, 0);
                if (!world.method_22340(stand) || !world.method_8320(stand).method_45474()
                        || !world.method_8320(stand.method_10084()).method_45474()
                        || !world.method_8316(stand).method_15769()
                        || !world.method_8316(stand.method_10084()).method_15769()
                        || !world.method_8320(stand.method_10074())
                        .method_26206(world, stand.method_10074(), class_2350.field_11036)) continue;
                stands.add(stand);
            }
        }
        return stands;
    }

    // True when any nearby block is unloaded, reserved, holds a block entity or looks placed by players.
    private static boolean nearBuilding(class_3218 world, class_2338 pos) {
        // Scans a 7x7x7 cube. An unloaded block counts as building, so targets next to unloaded
        // areas are refused.
        for (class_2338 nearby : class_2338.method_25996(pos, 3, 3, 3)) {
            if (!world.method_22340(nearby)) return true;
            class_2680 state = world.method_8320(nearby);
            class_2248 block = state.method_26204();
            // A block is passed over only when it fails method_31709, is unreserved, and either
            // fails method_51366 or is earth, mineral, tagged, leaves or one of five listed
            // blocks. Any other block ends the scan with true.
            if (!state.method_31709() && !VillageConstructionSystem.isReserved(world, nearby)
                    && (!state.method_51366() || isMineral(block) || isEarth(block)
                    || block.method_40142().method_40220(class_3481.field_15475)
                    || block instanceof class_2397
                    || block == class_2246.field_9987
                    || block == class_2246.field_10491
                    || block == class_2246.field_10295
                    || block == class_2246.field_10225
                    || block == class_2246.field_10384)) continue;
            return true;
        }
        return false;
    }

    /**
     * Fixed list of 22 blocks, accepted for mining, as chest ground and as natural in
     * nearBuilding.
     */
    private static boolean isMineral(class_2248 block) {
        return block == class_2246.field_10340 || block == class_2246.field_28888
                || block == class_2246.field_27165 || block == class_2246.field_10115
                || block == class_2246.field_10508 || block == class_2246.field_10474
                || block == class_2246.field_10418 || block == class_2246.field_29219
                || block == class_2246.field_10212 || block == class_2246.field_29027
                || block == class_2246.field_27120 || block == class_2246.field_29221
                || block == class_2246.field_10571 || block == class_2246.field_29026
                || block == class_2246.field_10442 || block == class_2246.field_29029
                || block == class_2246.field_10080 || block == class_2246.field_29030
                || block == class_2246.field_10090 || block == class_2246.field_29028
                || block == class_2246.field_10013 || block == class_2246.field_29220;
    }

    /**
     * Fixed list of 10 blocks, used for terrassier work, as chest ground and as natural in
     * nearBuilding.
     */
    private static boolean isEarth(class_2248 block) {
        return block == class_2246.field_10566 || block == class_2246.field_10219
                || block == class_2246.field_10253 || block == class_2246.field_28685
                || block == class_2246.field_10520 || block == class_2246.field_10102
                || block == class_2246.field_10534 || block == class_2246.field_10255
                || block == class_2246.field_10460 || block == class_2246.field_37576;
    }

    /**
     * The spot must pass method_26215 or be one of two earth blocks, the block above must pass
     * method_26215, the block below needs a sturdy top face, and a horizontal neighbour must be
     * the block that repairPath places.
     */
    private static boolean isPathRepair(class_3218 world, class_2338 pos) {
        class_2680 state = world.method_8320(pos);
        return (state.method_26215() || state.method_26204() == class_2246.field_10566
                || state.method_26204() == class_2246.field_10219)
                && world.method_8320(pos.method_10084()).method_26215()
                && world.method_8320(pos.method_10074())
                .method_26206(world, pos.method_10074(), class_2350.field_11036)
                && isAdjacentToPath(world, pos);
    }

    /**
     * A spot that passes method_26215 first costs one class_1802.field_8831 item from storage. If
     * placement then fails, the item goes back to storage or is dropped at the target, so a failed
     * attempt costs nothing.
     */
    private static boolean repairPath(
            class_3218 world,
            List<FortifiedVillageLogisticsSystem.StorageNode> storages,
            class_2338 target
    ) {
        boolean needsDirt = world.method_8320(target).method_26215();
        if (needsDirt && !FortifiedVillageLogisticsSystem.consumeFromStorages(storages, class_1802.field_8831, 1)) {
            return false;
        }
        // True only when the block was actually set.
        if (world.method_8652(target, class_2246.field_10194.method_9564(), 3)) return true;
        if (needsDirt) {
            class_1799 remaining = FortifiedVillageLogisticsSystem.insertIntoStorages(
                    storages, new class_1799(class_1802.field_8831));
            if (!remaining.method_7960()) class_2248.method_9577(world, target, remaining);
        }
        return false;
    }

    /**
     * Acts only when the value from method_22339 at the target is 6 or less. It takes the first of
     * the four horizontal neighbours that passes method_26215, is unreserved and can hold the
     * placed state, so at most one item is placed per call. It gives up when storage lacks the
     * item, and refunds the item or drops it if placement fails.
     */
    private static void placeTorchIfNeeded(
            class_3218 world,
            List<FortifiedVillageLogisticsSystem.StorageNode> storages,
            class_2338 target
    ) {
        if (world.method_22339(target) > 6) return;
        for (class_2338 pos : new class_2338[]{target.method_10095(), target.method_10072(),
                target.method_10078(), target.method_10067()}) {
            if (!world.method_8320(pos).method_26215() || VillageConstructionSystem.isReserved(world, pos)
                    || !class_2246.field_10336.method_9564().method_26184(world, pos)) continue;
            if (!FortifiedVillageLogisticsSystem.consumeFromStorages(storages, class_1802.field_8810, 1)) return;
            if (!world.method_8652(pos, class_2246.field_10336.method_9564(), 3)) {
                class_1799 remaining = FortifiedVillageLogisticsSystem.insertIntoStorages(
                        storages, new class_1799(class_1802.field_8810));
                if (!remaining.method_7960()) class_2248.method_9577(world, pos, remaining);
            }
            return;
        }
    }

    /**
     * Finds guards within 18 blocks horizontally and 8 vertically that are swordsmen or archers
     * passing method_5805, sorts them by squared distance and keeps at most two.
     */
    private static List<AbstractVillageGuardEntity> assignEscorts(class_3218 world, class_1646 villager) {
        class_238 box = new class_238(villager.method_24515()).method_1009(18.0D, 8.0D, 18.0D);
        // InVillagerEntity villagers never get escorts, so in tickFieldWork they only work targets
        // inside the safe radius.
        if (villager instanceof InVillagerEntity) {
            return List.of();
        }
        return world.method_8390(AbstractVillageGuardEntity.class, box,
                guard -> guard.method_5805()
                        && (guard instanceof VillageGuardSwordsmanEntity || guard instanceof VillageGuardArcherEntity))
                .stream()
                .sorted(Comparator.comparingDouble(v -> v.method_5858(villager)))
                .limit(2)
                .toList();
    }

    /**
     * Inside the safe radius (squared distance of 784 or less) no escorts are commanded or
     * recorded.
     */
    private static List<AbstractVillageGuardEntity> requiredEscorts(
            class_3218 world,
            class_2338 center,
            class_1646 villager,
            class_2338 target
    ) {
        if (target.method_10262(center) <= SAFE_VILLAGE_RADIUS * SAFE_VILLAGE_RADIUS) return List.of();
        return assignEscorts(world, villager);
    }

    /**
     * When escorts are present, this refreshes the escort record for the id work-type-uuid on
     * every call, with a window ending 2400 ticks later. For example, at time 1000 the record ends
     * at 3400. A contract is issued only when none with that id exists, and each escort is tagged.
     */
    private static void recordWorkEscort(
            class_3218 world,
            class_1646 villager,
            class_2338 target,
            List<AbstractVillageGuardEntity> escorts,
            String type
    ) {
        if (escorts.isEmpty()) return;
        String contractId = "work-" + type + "-" + villager.method_5667();
        long now = world.method_8510();
        VillageEscortState.get(world).update(new VillageEscortState.EscortRecord(
                contractId, nearestVillageId(world, target), villager.method_5845(), "profession", type,
                "active", now, now + 2400L, now));
        // orElseGet is used only for the issuing side effect, and its returned value is discarded.
        VillageContractState.get(world).find(contractId).orElseGet(() -> {
            VillageContractState.get(world).issue(new VillageContractState.ContractRecord(
                    contractId, nearestVillageId(world, target), villager.method_5845(),
                    "profession_" + type, "active", type, type, "field_work", escorts.size(), now, now, now + 2400L));
            return null;
        });
        for (AbstractVillageGuardEntity escort : escorts) {
            escort.method_5780(WORK_ESCORT_PREFIX + contractId);
        }
    }

    /**
     * Picks the village whose center is nearest by squared distance. With no villages a fresh
     * random id is returned, so each call then yields a different id.
     */
    private static String nearestVillageId(class_3218 world, class_2338 pos) {
        return VillagePersistentState.get(world).villages().stream()
                .min(Comparator.comparingDouble(v -> v.center().method_10262(pos)))
                .map(v -> v.villageId().toString())
                .orElse(UUID.randomUUID().toString());
    }

    /**
     * Checks only the four horizontal neighbours, through Mc26Compat.blockStateIs, against the
     * block that repairPath places.
     */
    private static boolean isAdjacentToPath(class_3218 world, class_2338 pos) {
        return Mc26Compat.blockStateIs(world.method_8320(pos.method_10095()), class_2246.field_10194)
                || Mc26Compat.blockStateIs(world.method_8320(pos.method_10072()), class_2246.field_10194)
                || Mc26Compat.blockStateIs(world.method_8320(pos.method_10078()), class_2246.field_10194)
                || Mc26Compat.blockStateIs(world.method_8320(pos.method_10067()), class_2246.field_10194);
    }
}
