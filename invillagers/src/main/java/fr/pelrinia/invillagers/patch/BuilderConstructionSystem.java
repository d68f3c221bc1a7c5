/*
 * Every 80 ticks, builder villagers with a ready routine cycle each place at most one block from a
 * target list around the village, paying one item per block from the storage nodes. The list is
 * rebuilt on each run from fixed offsets around the center and the storage anchor, plus a walkway
 * between them while the village order is CONSTRUCTION. Targets that already hold their block, or
 * whose item cannot be paid for, are passed over. Each placed block also makes its builder walk to
 * it and spawns particles above it.
 */
package fr.pelrinia.invillagers.patch;

import fr.pelrinia.invillagers.registry.ModProfessions;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1646;
import net.minecraft.class_1792;
import net.minecraft.class_1802;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2398;
import net.minecraft.class_3218;
import net.minecraft.class_3852;
import net.minecraft.class_6880;

final class BuilderConstructionSystem {
    /**
     * Runs only when the world time is a multiple of this: time 160 runs, 170 does not.
     */
    private static final long BUILD_INTERVAL = 80L;

    private BuilderConstructionSystem() {
    }

    static void tickBuilders(class_3218 world, class_2338 center, class_2338 storageAnchor, OverworldFortificationSystem.BlockPalette palette, List<FortifiedVillageLogisticsSystem.StorageNode> storages, List<class_1646> villagers, VillageChiefCommandSystem.VillageOrder order) {
        // Without storages no block can be paid for, so targets are not even collected.
        if (world.method_8510() % BUILD_INTERVAL != 0L || storages.isEmpty()) {
            return;
        }
        List<class_1646> builders = villagers.stream().filter(BuilderConstructionSystem::isBuilder).toList();
        if (builders.isEmpty()) {
            return;
        }

        List<ConstructionTarget> targets = collectTargets(world, center, storageAnchor, palette, order);
        if (targets.isEmpty()) {
            return;
        }

        // Targets are shared across builders so each one works on a different block this cycle.
        int targetIndex = 0;
        for (class_1646 builder : builders) {
            // A builder whose cycle result is zero or less is skipped and does not advance the
            // shared target index.
            if (ProfessionRoutineSystem.consumeReadyCycle(builder) <= 0) {
                continue;
            }
            // The index only moves forward: targets already built or not affordable are not
            // retried by later builders this cycle, and each builder stops after its first
            // placement.
            while (targetIndex < targets.size()) {
                ConstructionTarget target = targets.get(targetIndex++);
                if (!needsBuild(world, target)) {
                    continue;
                }
                if (FortifiedVillageLogisticsSystem.consumeFromStorages(storages, target.item(), 1)) {
                    placeTarget(world, target);
                    // The builder walks to the point above the new block, at speed 0.92.
                    builder.method_5942().method_6337(target.pos().method_10263() + 0.5D, target.pos().method_10264() + 1.0D, target.pos().method_10260() + 0.5D, 0.92D);
                    world.method_65096(class_2398.field_17741, target.pos().method_10263() + 0.5D, target.pos().method_10264() + 1.1D, target.pos().method_10260() + 0.5D, 6, 0.15D, 0.15D, 0.15D, 0.0D);
                    break;
                }
            }
        }
    }

    private static boolean isBuilder(class_1646 villager) {
        class_6880<class_3852> profession = villager.method_7231().comp_3521();
        // Builders are villagers with the BUILDER_MASON profession or the class_3852.field_17061
        // profession.
        return profession.comp_349() == ModProfessions.BUILDER_MASON || profession.method_40225(class_3852.field_17061);
    }

    private static List<ConstructionTarget> collectTargets(class_3218 world, class_2338 center, class_2338 storageAnchor, OverworldFortificationSystem.BlockPalette palette, VillageChiefCommandSystem.VillageOrder order) {
        ArrayList<ConstructionTarget> targets = new ArrayList<>();
        addPerimeterTargets(world, center, palette, targets);
        addStorageTargets(world, storageAnchor, palette, targets);
        if (order == VillageChiefCommandSystem.VillageOrder.CONSTRUCTION) {
            addWalkwayTargets(world, center, storageAnchor, palette, targets);
        }
        return targets;
    }

    private static void addPerimeterTargets(class_3218 world, class_2338 center, OverworldFortificationSystem.BlockPalette palette, List<ConstructionTarget> targets) {
        // dx and dz take -7, 0 and 7, giving nine posts, including one at the center itself; each
        // post is a wall block at the surface with a fence above.
        for (int dx = -7; dx <= 7; dx += 7) {
            for (int dz = -7; dz <= 7; dz += 7) {
                class_2338 base = surface(world, center.method_10069(dx, 0, dz));
                targets.add(new ConstructionTarget(base, palette.wall(), itemForBlock(palette.wall(), class_1802.field_20412)));
                targets.add(new ConstructionTarget(base.method_10084(), palette.fence(), itemForBlock(palette.fence(), class_1802.field_8792)));
            }
        }
        // dx takes -4, -2, 0, 2 and 4, giving ten floor targets on the rows z = -5 and z = 5.
        for (int dx = -4; dx <= 4; dx += 2) {
            targets.add(new ConstructionTarget(surface(world, center.method_10069(dx, 0, -5)), palette.floor(), itemForBlock(palette.floor(), class_1802.field_8118)));
            targets.add(new ConstructionTarget(surface(world, center.method_10069(dx, 0, 5)), palette.floor(), itemForBlock(palette.floor(), class_1802.field_8118)));
        }
    }

    private static void addStorageTargets(class_3218 world, class_2338 storageAnchor, OverworldFortificationSystem.BlockPalette palette, List<ConstructionTarget> targets) {
        // The four horizontal neighbours of the anchor each get a floor block with a fence on top.
        for (class_2338 offset : new class_2338[]{
                new class_2338(1, 0, 0),
                new class_2338(-1, 0, 0),
                new class_2338(0, 0, 1),
                new class_2338(0, 0, -1)
        }) {
            class_2338 floor = surface(world, storageAnchor.method_10081(offset));
            targets.add(new ConstructionTarget(floor, palette.floor(), itemForBlock(palette.floor(), class_1802.field_8118)));
            targets.add(new ConstructionTarget(floor.method_10084(), palette.fence(), itemForBlock(palette.fence(), class_1802.field_8792)));
        }
    }

    private static void addWalkwayTargets(class_3218 world, class_2338 center, class_2338 storageAnchor, OverworldFortificationSystem.BlockPalette palette, List<ConstructionTarget> targets) {
        class_2338 cursor = center;
        // Steps is the larger of the X and Z distances: center (0,0) and anchor (6,3) give 6
        // steps, so points i = 0..6, with z = round(3 * i / 6), e.g. i = 1 gives round(0.5) = 1.
        int steps = Math.max(Math.abs(storageAnchor.method_10263() - center.method_10263()), Math.abs(storageAnchor.method_10260() - center.method_10260()));
        for (int i = 0; i <= steps; i++) {
            int x = lerp(center.method_10263(), storageAnchor.method_10263(), steps, i);
            int z = lerp(center.method_10260(), storageAnchor.method_10260(), steps, i);
            cursor = surface(world, new class_2338(x, center.method_10264(), z));
            targets.add(new ConstructionTarget(cursor, palette.floor(), itemForBlock(palette.floor(), class_1802.field_8118)));
        }
    }

    private static int lerp(int start, int end, int total, int current) {
        // When the anchor shares the center's column, total is 0; returning start avoids dividing
        // by zero and yields the single point i = 0.
        if (total <= 0) {
            return start;
        }
        return start + Math.round((end - start) * (current / (float) total));
    }

    /**
     * The rough Y is dropped; only X and Z feed PatchTerrainHelper.findStableSurfaceY.
     */
    private static class_2338 surface(class_3218 world, class_2338 rough) {
        return new class_2338(rough.method_10263(), PatchTerrainHelper.findStableSurfaceY(world, rough.method_10263(), rough.method_10260()), rough.method_10260());
    }

    /**
     * An identical block needs nothing; otherwise a build is needed when the spot holds
     * field_10124 or when Mc26Compat.blockStateIs rejects the state there.
     */
    private static boolean needsBuild(class_3218 world, ConstructionTarget target) {
        class_2248 existing = world.method_8320(target.pos()).method_26204();
        if (existing == target.block()) {
            return false;
        }
        return existing == class_2246.field_10124 || !Mc26Compat.blockStateIs(world.method_8320(target.pos()), target.block());
    }

    private static void placeTarget(class_3218 world, ConstructionTarget target) {
        // If the block below fails method_51366, it is first set to the same block so the placed
        // one has a base.
        if (!world.method_8320(target.pos().method_10074()).method_51366()) {
            world.method_8652(target.pos().method_10074(), target.block().method_9564(), 3);
        }
        world.method_8652(target.pos(), target.block().method_9564(), 3);
    }

    private static class_1792 itemForBlock(class_2248 block, class_1792 fallback) {
        // Blocks whose item is field_8162 use the given fallback, so consumption always names some
        // item.
        class_1792 item = block.method_8389();
        return item == class_1802.field_8162 ? fallback : item;
    }

    /**
     * One block to place at a position, with the item taken from storage to pay for it.
     */
    private record ConstructionTarget(class_2338 pos, class_2248 block, class_1792 item) {
    }
}
