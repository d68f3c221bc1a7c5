/*
 * Turns village projects that have reached progress 70 into queued structure builds.
 * applyProjectTemplate asks TemplatePlan for an offset from the village centre, a rotation and an
 * ordered list of structure identifiers. It offers the identifiers to
 * VillageConstructionSystem.queueTemplate one at a time and stops at the first one accepted. The
 * candidate lists depend on the project type, the village's invillagerStyle flag and the result of
 * world.method_23753 at the centre. The remaining helpers fill a footprint column by column, place
 * a template centred on an anchor and measure how much of an area is already filled.
 */
package fr.pelrinia.invillagers.patch;

import java.util.List;

import net.minecraft.class_1972;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2382;
import net.minecraft.class_2415;
import net.minecraft.class_2470;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3492;
import net.minecraft.class_3499;

final class VillageTemplateConstructionSystem {
    private VillageTemplateConstructionSystem() {}

    /**
     * Returns early below progress 70 and for types without a plan. The key is the village id, a
     * colon and the project type, so repeated calls for one project reuse one key. An empty
     * Optional from queueTemplate moves on to the next candidate; if none is accepted, nothing is
     * queued and a later call retries in the same order.
     */
    static void applyProjectTemplate(class_3218 world, VillagePersistentState.VillageRecord village, VillageProjectState.ProjectRecord project) {
        if (project.progress() < 70) {
            return;
        }
        TemplatePlan plan = TemplatePlan.forProject(project.type(), world, village);
        if (plan == null) {
            return;
        }
        // For example, a centre at (100, 64, 200) with expand_housing_template in a village that
        // is not invillagerStyle gives an anchor at (124, 64, 218).
        class_2338 anchor = village.center().method_10081(plan.offset());
        for (class_2960 candidate : plan.candidates()) {
            if (VillageConstructionSystem.queueTemplate(world, village.villageId() + ":" + project.type(), village.center(), anchor, candidate, plan.rotation(), class_2415.field_11302).isPresent()) {
                return;
            }
        }
    }

    /**
     * Samples from anchor up to 8 layers, or fewer for a shorter size, and returns true when at
     * least a quarter of the sampled blocks give false from method_26215. A 5x5 footprint 4 high
     * checks 100 blocks, and 25 are enough. A zero x or z still samples one column, but a zero
     * height samples nothing and returns false.
     */
    private static boolean alreadyBuilt(class_3218 world, class_2338 anchor, class_2382 size) {
        int solid = 0;
        int checked = 0;
        int maxY = Math.min(size.method_10264(), 8);
        for (int x = 0; x < Math.max(1, size.method_10263()); x++) {
            for (int z = 0; z < Math.max(1, size.method_10260()); z++) {
                for (int y = 0; y < maxY; y++) {
                    checked++;
                    if (!world.method_8320(anchor.method_10069(x, y, z)).method_26215()) {
                        solid++;
                    }
                }
            }
        }
        return checked > 0 && solid >= checked / 4;
    }

    /**
     * Centres the template on anchor in x and z by moving origin back by half of each size, using
     * integer division, so a 9-wide template starts 4 blocks before the anchor. The footprint is
     * filled before placement so that any fill reaching template layers is then overwritten by the
     * template, not the other way round.
     */
    private static void placeTemplate(class_3218 world, class_2338 anchor, class_3499 template, class_2470 rotation) {
        class_2382 size = template.method_15160();
        class_2338 origin = anchor.method_10069(-(size.method_10263() / 2), 0, -(size.method_10260() / 2));
        stabilizeFootprint(world, origin, size, anchor.method_10264());
        class_3492 placementData = new class_3492()
                .method_15125(class_2415.field_11302)
                .method_15123(rotation)
                .method_15133(false)
                .method_15131(true);
        template.method_15172(world, origin, origin, placementData, world.method_8409(), 3);
    }

    /**
     * In each column, sets every block from the stable surface height to anchorY - 1, inclusive in
     * either direction, to class_2246.field_10056. With surface 60 and anchorY 64 it fills 60 to
     * 63. With surface 66 it fills 63 to 66, which reaches into layers the template then replaces.
     */
    private static void stabilizeFootprint(class_3218 world, class_2338 origin, class_2382 size, int anchorY) {
        for (int x = 0; x < size.method_10263(); x++) {
            for (int z = 0; z < size.method_10260(); z++) {
                class_2338 floor = origin.method_10069(x, 0, z);
                int surfaceY = PatchTerrainHelper.findStableSurfaceY(world, floor.method_10263(), floor.method_10260());
                int minY = Math.min(surfaceY, anchorY - 1);
                int maxY = Math.max(surfaceY, anchorY - 1);
                for (int y = minY; y <= maxY; y++) {
                    world.method_8652(new class_2338(floor.method_10263(), y, floor.method_10260()), class_2246.field_10056.method_9564(), 3);
                }
            }
        }
    }

    /**
     * offset is added to the village centre, rotation is passed to queueTemplate and candidates
     * are tried in list order.
     */
    private record TemplatePlan(class_2382 offset, class_2470 rotation, List<class_2960> candidates) {
        /**
         * Only three project types have a plan; any other returns null. Housing flips its x offset
         * by style (-24 for invillagerStyle, 24 otherwise) and swaps to darkForestCandidates for
         * invillagerStyle villages. The manor always uses the civic lists 28 blocks along z, and
         * the ancient district always uses darkForestCandidates 30 blocks along negative x with a
         * different rotation.
         */
        private static TemplatePlan forProject(String projectType, class_3218 world, VillagePersistentState.VillageRecord village) {
            boolean invillagerStyle = village.invillagerStyle();
            return switch (projectType) {
                case "expand_housing_template" -> new TemplatePlan(new class_2382(invillagerStyle ? -24 : 24, 0, 18), class_2470.field_11467,
                        invillagerStyle ? darkForestCandidates() : villageHouseCandidates(world, village.center()));
                case "build_manor_template" -> new TemplatePlan(new class_2382(0, 0, 28), class_2470.field_11467,
                        villageCivicCandidates(world, village.center()));
                case "build_ancient_district_template" -> new TemplatePlan(new class_2382(-30, 0, 0), class_2470.field_11463,
                        darkForestCandidates());
                default -> null;
            };
        }

        /**
         * Tests the centre against four class_1972 entries in a fixed order and returns the first
         * list that matches, falling back to the plains houses. Each list holds three
         * minecraft-namespace identifiers.
         */
        private static List<class_2960> villageHouseCandidates(class_3218 world, class_2338 center) {
            if (world.method_23753(center).method_40225(class_1972.field_9424)) {
                return List.of(
                        class_2960.method_60655("minecraft", "village/desert/houses/desert_small_house_1"),
                        class_2960.method_60655("minecraft", "village/desert/houses/desert_small_house_2"),
                        class_2960.method_60655("minecraft", "village/desert/houses/desert_medium_house_1")
                );
            }
            if (world.method_23753(center).method_40225(class_1972.field_9449)) {
                return List.of(
                        class_2960.method_60655("minecraft", "village/savanna/houses/savanna_small_house_1"),
                        class_2960.method_60655("minecraft", "village/savanna/houses/savanna_small_house_2"),
                        class_2960.method_60655("minecraft", "village/savanna/houses/savanna_medium_house_1")
                );
            }
            if (world.method_23753(center).method_40225(class_1972.field_35117)) {
                return List.of(
                        class_2960.method_60655("minecraft", "village/snowy/houses/snowy_small_house_1"),
                        class_2960.method_60655("minecraft", "village/snowy/houses/snowy_small_house_2"),
                        class_2960.method_60655("minecraft", "village/snowy/houses/snowy_medium_house_1")
                );
            }
            if (world.method_23753(center).method_40225(class_1972.field_9420)) {
                return List.of(
                        class_2960.method_60655("minecraft", "village/taiga/houses/taiga_small_house_1"),
                        class_2960.method_60655("minecraft", "village/taiga/houses/taiga_small_house_2"),
                        class_2960.method_60655("minecraft", "village/taiga/houses/taiga_medium_house_1")
                );
            }
            return List.of(
                    class_2960.method_60655("minecraft", "village/plains/houses/plains_small_house_1"),
                    class_2960.method_60655("minecraft", "village/plains/houses/plains_small_house_3"),
                    class_2960.method_60655("minecraft", "village/plains/houses/plains_medium_house_1")
            );
        }

        /**
         * Same test order and plains fallback as villageHouseCandidates, with temple, weaponsmith
         * and armorer structures in each branch.
         */
        private static List<class_2960> villageCivicCandidates(class_3218 world, class_2338 center) {
            if (world.method_23753(center).method_40225(class_1972.field_9424)) {
                return List.of(
                        class_2960.method_60655("minecraft", "village/desert/houses/desert_temple_1"),
                        class_2960.method_60655("minecraft", "village/desert/houses/desert_weaponsmith_1"),
                        class_2960.method_60655("minecraft", "village/desert/houses/desert_armorer_1")
                );
            }
            if (world.method_23753(center).method_40225(class_1972.field_9449)) {
                return List.of(
                        class_2960.method_60655("minecraft", "village/savanna/houses/savanna_temple_1"),
                        class_2960.method_60655("minecraft", "village/savanna/houses/savanna_weaponsmith_1"),
                        class_2960.method_60655("minecraft", "village/savanna/houses/savanna_armorer_1")
                );
            }
            if (world.method_23753(center).method_40225(class_1972.field_35117)) {
                return List.of(
                        class_2960.method_60655("minecraft", "village/snowy/houses/snowy_temple_1"),
                        class_2960.method_60655("minecraft", "village/snowy/houses/snowy_weaponsmith_1"),
                        class_2960.method_60655("minecraft", "village/snowy/houses/snowy_armorer_house_1")
                );
            }
            if (world.method_23753(center).method_40225(class_1972.field_9420)) {
                return List.of(
                        class_2960.method_60655("minecraft", "village/taiga/houses/taiga_temple_1"),
                        class_2960.method_60655("minecraft", "village/taiga/houses/taiga_weaponsmith_1"),
                        class_2960.method_60655("minecraft", "village/taiga/houses/taiga_armorer_house_1")
                );
            }
            return List.of(
                    class_2960.method_60655("minecraft", "village/plains/houses/plains_temple_3"),
                    class_2960.method_60655("minecraft", "village/plains/houses/plains_weaponsmith_1"),
                    class_2960.method_60655("minecraft", "village/plains/houses/plains_armorer_house_1")
            );
        }

        /**
         * Returned whatever surrounds the village centre, so these identifiers do not vary with
         * the result of method_23753.
         */
        private static List<class_2960> darkForestCandidates() {
            return List.of(
                    class_2960.method_60655("minecraft", "woodland_mansion/entrance"),
                    class_2960.method_60655("minecraft", "woodland_mansion/1x2_c1"),
                    class_2960.method_60655("minecraft", "woodland_mansion/1x1_a3")
            );
        }
    }
}
