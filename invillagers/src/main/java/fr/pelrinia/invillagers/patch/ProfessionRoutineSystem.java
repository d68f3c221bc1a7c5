/*
 * Moves villagers through a repeating cycle: walk to a workplace, work there until enough progress
 * builds up, then deliver to a storage anchor. Each villager's progress lives in a static map
 * keyed by its UUID, and tickProfessionRoutines0310 advances every listed villager once per
 * routine interval. A finished work session sets one ready cycle that other code reads through
 * hasReadyCycle and spends through consumeReadyCycle. Spending it moves the villager into
 * delivery, where field workers empty their inventory into storage nodes.
 */
package fr.pelrinia.invillagers.patch;

import fr.pelrinia.invillagers.inventory.VillagerInventoryCarrier;
import fr.pelrinia.invillagers.registry.ModBlocks;
import fr.pelrinia.invillagers.registry.ModProfessions;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2398;
import net.minecraft.class_3852;

/**
 * All state is static, so every caller of this class shares the same ROUTINES map across every
 * world and village.
 */
final class ProfessionRoutineSystem {
    /**
     * The routine runs only on passes where world.method_8510() is a multiple of 20, so work
     * progress accrues in 20-step jumps.
     */
    private static final long ROUTINE_INTERVAL = 20L;
    private static final int SEARCH_RADIUS = 20;
    /**
     * Work target for villagers that are neither field workers nor builders; they gain 1 per pass
     * (2 if prioritised), so they need 40 passes, or 20 with priority.
     */
    private static final int REQUIRED_WORK_TICKS = 40;
    /**
     * Work target for field workers and builders, who gain elapsed time per pass: at 20 per pass
     * that is 10 passes, or 5 when the profession has priority.
     */
    private static final int REQUIRED_RESOURCE_WORK_TICKS = 200;

    /**
     * Entries are created lazily on the first put and are removed when a villager fails the
     * liveness checks, loses its work target, or is a builder whose table has gone.
     */
    private static final Map<UUID, RoutineState> ROUTINES = new HashMap<>();

    private ProfessionRoutineSystem() {
    }

    /**
     * Forwards all arguments unchanged to Work0311.routines and does no work itself.
     */
    static void tickProfessionRoutines(net.minecraft.class_3218 world, net.minecraft.class_2338 center, net.minecraft.class_2338 storageAnchor, List<net.minecraft.class_1646> villagers, VillageChiefCommandSystem.VillageOrder order) { Work0311.routines(world, center, storageAnchor, villagers, order); }

    static void tickProfessionRoutines0310(net.minecraft.class_3218 world, net.minecraft.class_2338 center, net.minecraft.class_2338 storageAnchor, List<net.minecraft.class_1646> villagers, VillageChiefCommandSystem.VillageOrder order) {
        // The whole list is skipped unless the time value is an exact multiple of
        // ROUTINE_INTERVAL, so calling this every tick is expected.
        if (world.method_8510() % ROUTINE_INTERVAL != 0L) {
            return;
        }

        for (net.minecraft.class_1646 villager : villagers) {
            if (!villager.method_5805() || villager.method_6109()) {
                ROUTINES.remove(villager.method_5667());
                continue;
            }
            // A builder with pending construction near it has its routine dropped, so construction
            // takes precedence over the workstation cycle.
            if (isBuilder(villager) && VillageConstructionSystem.hasPending(world, villager.method_24515())) {
                ROUTINES.remove(villager.method_5667());
                continue;
            }

            long now = world.method_8510();
            boolean fieldWorker = ProfessionFieldWorkSystem.isFieldWorker(villager);
            // The default state is not stored here; it only reaches the map through one of the
            // puts further down.
            RoutineState state = ROUTINES.getOrDefault(villager.method_5667(), new RoutineState(RoutinePhase.SEEK_WORK, null, 0, 0, now));
            net.minecraft.class_2338 workTarget = state.workTarget();
            // Delivery targets storageAnchor, not workTarget, so the check is skipped while
            // delivering, except for builders holding a ready cycle, whose builder table must
            // still exist.
            if (state.phase() != RoutinePhase.DELIVERING || (isBuilder(villager) && state.readyCycles() > 0)) {
                if (workTarget != null) {
                    // For villagers that are neither field workers nor builders the target is
                    // always kept, which covers the center fallback from findWorkstation.
                    boolean stillValid = fieldWorker
                            ? ProfessionFieldWorkSystem.isWorkTarget(world, workTarget, villager)
                            : !isBuilder(villager) || world.method_8320(workTarget).method_26204() == ModBlocks.BUILDER_TABLE;
                    if (!stillValid) {
                        state = new RoutineState(RoutinePhase.SEEK_WORK, null, 0, 0, now);
                        workTarget = null;
                    }
                }
                if (workTarget == null) {
                    workTarget = findWorkstation(world, center, villager);
                }
                // With no workstation found, the entry is removed and the villager is ignored
                // until a later pass finds one.
                if (workTarget == null) {
                    ROUTINES.remove(villager.method_5667());
                    continue;
                }
            }
            // A non-field worker holding a ready cycle sits idle here until consumeReadyCycle
            // spends it; the cycle was set together with DELIVERING, so the villager then walks to
            // storage.
            if (!fieldWorker && state.readyCycles() > 0) {
                continue;
            }

            switch (state.phase()) {
                case SEEK_WORK -> {
                    if (!ProfessionFieldWorkSystem.isAtWork(villager, workTarget)) {
                        if (!ProfessionFieldWorkSystem.moveToWork(world, villager, workTarget, routineSpeed(order, villager))) {
                            // A failed move clears the stored target, so the next pass searches
                            // for a workstation again instead of retrying an unreachable one.
                            workTarget = null;
                        }
                        ROUTINES.put(villager.method_5667(), new RoutineState(RoutinePhase.SEEK_WORK, workTarget, 0, state.readyCycles(), now));
                    } else {
                        world.method_65096(class_2398.field_11211, villager.method_23317(), villager.method_23323(0.5D), villager.method_23321(), 2, 0.2D, 0.2D, 0.2D, 0.0D);
                        villager.method_6092(new class_1293(class_1294.field_5917, 60, 0, false, false, true));
                        ROUTINES.put(villager.method_5667(), new RoutineState(RoutinePhase.WORKING, workTarget, 0, state.readyCycles(), now));
                    }
                }
                // Being pulled away from the workstation sends the villager back to SEEK_WORK with
                // workTicks reset to 0, so all progress on the current session is lost.
                case WORKING -> {
                    if (!ProfessionFieldWorkSystem.isAtWork(villager, workTarget)) {
                        ProfessionFieldWorkSystem.moveToWork(world, villager, workTarget, routineSpeed(order, villager));
                        ROUTINES.put(villager.method_5667(), new RoutineState(RoutinePhase.SEEK_WORK, workTarget, 0, state.readyCycles(), now));
                        continue;
                    }
                    // A field worker that already holds an unspent ready cycle stays at its work
                    // but gains no further progress.
                    if (state.readyCycles() > 0) {
                        continue;
                    }
                    // Elapsed time is clamped to 0..120: a pass 20 after the last gives 20, while
                    // a villager not updated for 500 is credited only 120.
                    int elapsed = (int) Math.max(0L, Math.min(ROUTINE_INTERVAL * 6L, now - state.lastWorkAt()));
                    boolean resourceWorker = fieldWorker || isBuilder(villager);
                    // Example: a prioritised builder with elapsed 20 gains 20 * 2 = 40 per pass; a
                    // non-resource worker gains 1 or 2 regardless of elapsed.
                    int worked = state.workTicks() + (resourceWorker ? elapsed : 1) * (VillageChiefCommandSystem.isPriorityProfession(order, villager) ? 2 : 1);
                    // The +0.5 offsets give the centre of the target block as the point passed to
                    // the villager's method_5988() call.
                    villager.method_5988().method_20248(workTarget.method_10263() + 0.5D, workTarget.method_10264() + 0.5D, workTarget.method_10260() + 0.5D);
                    if (worked >= (resourceWorker ? REQUIRED_RESOURCE_WORK_TICKS : REQUIRED_WORK_TICKS)) {
                        // Completion sets readyCycles to 1 rather than adding to it, so ready
                        // cycles never stack; field workers stay in WORKING, and everyone else
                        // moves to DELIVERING and waits for consumeReadyCycle.
                        ROUTINES.put(villager.method_5667(), new RoutineState(fieldWorker ? RoutinePhase.WORKING : RoutinePhase.DELIVERING, workTarget, 0, 1, now));
                    } else {
                        ROUTINES.put(villager.method_5667(), new RoutineState(RoutinePhase.WORKING, workTarget, worked, state.readyCycles(), now));
                    }
                }
                case DELIVERING -> {
                    // The value from method_5649, measured to a point one block above the anchor's
                    // centre, is compared against 6.0; until it is within that, the villager keeps
                    // walking toward the anchor.
                    if (villager.method_5649(storageAnchor.method_10263() + 0.5D, storageAnchor.method_10264() + 1.0D, storageAnchor.method_10260() + 0.5D) > 6.0D) {
                        ProfessionFieldWorkSystem.moveToWork(world, villager, storageAnchor, routineSpeed(order, villager));
                    } else {
                        // Only field workers carrying an inventory hand items over; the other
                        // professions just show particles and restart the cycle.
                        if (fieldWorker && villager instanceof VillagerInventoryCarrier carrier) {
                            net.minecraft.class_1277 inventory = carrier.invillagers$getInventory();
                            List<FortifiedVillageLogisticsSystem.StorageNode> storages = FortifiedVillageLogisticsSystem.findStorageNodes(world, center, storageAnchor);
                            for (int slot = 0; slot < inventory.method_5439(); slot++) {
                                net.minecraft.class_1799 stack = inventory.method_5438(slot);
                                if (!stack.method_7960()) {
                                    // Each non-empty slot offers a copy to the storages, and
                                    // whatever insertIntoStorages returns replaces the slot's
                                    // contents.
                                    inventory.method_5447(slot, FortifiedVillageLogisticsSystem.insertIntoStorages(storages, stack.method_7972()));
                                }
                            }
                        }
                        world.method_65096(class_2398.field_17741, villager.method_23317(), villager.method_23323(0.5D), villager.method_23321(), 3, 0.2D, 0.2D, 0.2D, 0.0D);
                        // Field workers drop their target so the next pass picks a fresh one;
                        // other professions keep their workstation.
                        ROUTINES.put(villager.method_5667(), new RoutineState(RoutinePhase.SEEK_WORK, fieldWorker ? null : workTarget, 0, state.readyCycles(), now));
                    }
                }
            }
        }
    }

    /**
     * Spends one ready cycle and returns 1, or returns 0 when there is no entry, nothing is ready,
     * or the villager fails the liveness checks. The state switches to DELIVERING and lastWorkAt
     * is left unchanged.
     */
    static int consumeReadyCycle(net.minecraft.class_1646 villager) {
        RoutineState state = ROUTINES.get(villager.method_5667());
        if (state == null || state.readyCycles() <= 0 || !villager.method_5805() || villager.method_6109()) {
            return 0;
        }
        // A builder whose table is missing or replaced loses its whole routine entry instead of
        // spending the cycle.
        if (isBuilder(villager) && (state.workTarget() == null || villager.method_73183().method_8320(state.workTarget()).method_26204() != ModBlocks.BUILDER_TABLE)) {
            ROUTINES.remove(villager.method_5667());
            return 0;
        }
        ROUTINES.put(villager.method_5667(), new RoutineState(RoutinePhase.DELIVERING, state.workTarget(), 0, state.readyCycles() - 1, state.lastWorkAt()));
        return 1;
    }

    static boolean hasReadyCycle(net.minecraft.class_1646 villager) {
        RoutineState state = ROUTINES.get(villager.method_5667());
        return state != null && state.readyCycles() > 0;
    }

    static net.minecraft.class_2338 workTarget(net.minecraft.class_1646 villager) {
        RoutineState state = ROUTINES.get(villager.method_5667());
        return state == null ? null : state.workTarget();
    }

    /**
     * Matches either the mod's builder key or class_3852.field_17061; workstationBlocks maps both
     * to ModBlocks.BUILDER_TABLE.
     */
    static boolean isBuilder(net.minecraft.class_1646 villager) {
        net.minecraft.class_6880<class_3852> profession = villager.method_7231().comp_3521();
        return profession.method_40225(ModProfessions.BUILDER_PROFESSION_KEY) || profession.method_40225(class_3852.field_17061);
    }

    /**
     * Prioritised professions walk at 1.05 and all others at 0.82; both the SEEK_WORK and
     * DELIVERING moves use this speed.
     */
    private static double routineSpeed(VillageChiefCommandSystem.VillageOrder order, net.minecraft.class_1646 villager) {
        return VillageChiefCommandSystem.isPriorityProfession(order, villager) ? 1.05D : 0.82D;
    }

    /**
     * Field workers defer entirely to ProfessionFieldWorkSystem. Other villagers scan a box 20
     * blocks out horizontally and 6 vertically around center, take the first matching block in
     * iteration order, and skip positions that fail world.method_22340.
     */
    private static net.minecraft.class_2338 findWorkstation(net.minecraft.class_3218 world, net.minecraft.class_2338 center, net.minecraft.class_1646 villager) {
        if (ProfessionFieldWorkSystem.isFieldWorker(villager)) {
            return ProfessionFieldWorkSystem.findWorkTarget(world, center, villager);
        }

        net.minecraft.class_6880<class_3852> profession = villager.method_7231().comp_3521();
        class_2248[] preferred = workstationBlocks(profession);

        for (net.minecraft.class_2338 pos : net.minecraft.class_2338.method_25996(center, SEARCH_RADIUS, 6, SEARCH_RADIUS)) {
            if (!world.method_22340(pos)) {
                continue;
            }
            class_2248 block = world.method_8320(pos).method_26204();
            for (class_2248 candidate : preferred) {
                if (block == candidate) {
                    return pos.method_10062();
                }
            }
        }

        // Builders without a table get null, which removes their routine; every other profession
        // falls back to center, so it always has a target.
        return isBuilder(villager) ? null : center;
    }

    /**
     * The checks run in a fixed order and the first match wins, so a profession caught by an
     * earlier vanilla key never reaches the mod or compat checks below. Anything unmatched gets
     * the single default block.
     */
    private static class_2248[] workstationBlocks(net.minecraft.class_6880<class_3852> profession) {
        if (profession.method_40225(class_3852.field_17056)) {
            return new class_2248[]{class_2246.field_17563};
        }
        if (profession.method_40225(class_3852.field_17057)) {
            return new class_2248[]{class_2246.field_16328};
        }
        if (profession.method_40225(class_3852.field_17058)) {
            return new class_2248[]{class_2246.field_16331};
        }
        if (profession.method_40225(class_3852.field_17063)) {
            return new class_2248[]{class_2246.field_10083};
        }
        if (profession.method_40225(class_3852.field_17061)) {
            return new class_2248[]{ModBlocks.BUILDER_TABLE};
        }
        if (profession.method_40225(class_3852.field_17060)) {
            return new class_2248[]{class_2246.field_16330};
        }
        if (profession.method_40225(class_3852.field_17054)) {
            return new class_2248[]{class_2246.field_16336};
        }
        if (profession.method_40225(class_3852.field_17055)) {
            return new class_2248[]{class_2246.field_10333};
        }
        if (profession.method_40225(class_3852.field_17052)) {
            return new class_2248[]{class_2246.field_16333};
        }
        if (profession.method_40225(class_3852.field_17065)) {
            return new class_2248[]{class_2246.field_16337};
        }
        if (profession.method_40225(class_3852.field_17064)) {
            return new class_2248[]{class_2246.field_16329};
        }
        if (profession.method_40225(class_3852.field_17059)) {
            return new class_2248[]{class_2246.field_10593};
        }
        if (profession.method_40225(class_3852.field_17053)) {
            return new class_2248[]{class_2246.field_16334};
        }
        if (ProfessionCompat.isLumberjack(profession)) {
            return new class_2248[]{
                    class_2246.field_10431,
                    class_2246.field_10037,
                    class_2246.field_10010
            };
        }
        if (ProfessionCompat.isMiner(profession)) {
            return new class_2248[]{
                    class_2246.field_10212,
                    class_2246.field_29027,
                    class_2246.field_10340,
                    class_2246.field_10445
            };
        }
        if (ProfessionCompat.isTerrassier(profession)) {
            return new class_2248[]{
                    class_2246.field_37557,
                    class_2246.field_10194,
                    class_2246.field_10566
            };
        }
        if (profession.comp_349() == ModProfessions.BUILDER_MASON) {
            return new class_2248[]{ModBlocks.BUILDER_TABLE};
        }
        if (profession.comp_349() == ModProfessions.ACCOUNTANT) {
            return new class_2248[]{class_2246.field_10034, class_2246.field_16328};
        }
        if (profession.comp_349() == ModProfessions.VILLAGE_CHIEF) {
            return new class_2248[]{class_2246.field_16332, class_2246.field_23261};
        }
        return new class_2248[]{class_2246.field_9980};
    }

    private enum RoutinePhase {
        SEEK_WORK,
        WORKING,
        DELIVERING
    }

    /**
     * Immutable snapshot; every change stores a new record in ROUTINES. Within this class
     * readyCycles is only ever set to 0 or 1, or decremented by consumeReadyCycle.
     */
    private record RoutineState(RoutinePhase phase, net.minecraft.class_2338 workTarget, int workTicks, int readyCycles, long lastWorkAt) {
    }
}
