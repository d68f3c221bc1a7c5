/*
 * Samples terrain heights around a point and classifies what lies on top of a column. profile
 * walks a square grid of columns, asks findStableSurfaceY for each one, and reduces the heights to
 * a TerrainProfile: platformY is a trimmed mean, and minY and maxY bound the spread.
 * findStableSurfaceY scans a column downward from the heightmap value and stops at the first block
 * that isStableGround accepts. isReasonableSurface reuses that scan and then rejects a fixed list
 * of blocks. No state is kept between calls.
 */
package fr.pelrinia.invillagers.patch;

import java.util.ArrayList;
import java.util.Collections;

import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_2902;
import net.minecraft.class_3218;

final class PatchTerrainHelper {
    private PatchTerrainHelper() {}

    /**
     * Samples both axes from center minus radius to center plus radius inclusive, moving by step.
     * For example, radius 8 and step 4 give 5 columns per axis, so 25 heights; min, max and the
     * plain total are gathered in the same pass.
     */
    static TerrainProfile profile(class_3218 world, class_2338 center, int radius, int step) {
        ArrayList<Integer> heights = new ArrayList<>();
        int minY = Integer.MAX_VALUE;
        int maxY = Integer.MIN_VALUE;
        int total = 0;
        for (int x = center.method_10263() - radius; x <= center.method_10263() + radius; x += step) {
            for (int z = center.method_10260() - radius; z <= center.method_10260() + radius; z += step) {
                int surfaceY = findStableSurfaceY(world, x, z);
                heights.add(surfaceY);
                minY = Math.min(minY, surfaceY);
                maxY = Math.max(maxY, surfaceY);
                total += surfaceY;
            }
        }
        // The list is empty only when radius is negative and neither loop runs; the center column
        // then gives a flat profile whose spread is zero.
        if (heights.isEmpty()) {
            int fallbackY = findStableSurfaceY(world, center.method_10263(), center.method_10260());
            return new TerrainProfile(fallbackY, fallbackY, fallbackY);
        }
        Collections.sort(heights);
        int platformY;
        // With 5 or more samples, the lowest and highest fifth (at least one each side) are
        // dropped so single outliers cannot drag the platform height. 25 samples give trim 5 and a
        // mean of the middle 15, and 5 samples give trim 1 and a mean of the middle 3. Smaller
        // sets use the plain mean. Math.round on the float rounds halves up, so a sum of 190 over
        // 3 gives 63.
        if (heights.size() >= 5) {
            int trim = Math.max(1, heights.size() / 5);
            int trimmedTotal = 0;
            int count = 0;
            for (int i = trim; i < heights.size() - trim; i++) {
                trimmedTotal += heights.get(i);
                count++;
            }
            platformY = Math.round((float) trimmedTotal / count);
        } else {
            platformY = Math.round((float) total / heights.size());
        }
        return new TerrainProfile(platformY, minY, maxY);
    }

    /**
     * Starts one below the field_13203 heightmap value and moves down. bottomY itself is never
     * tested, so when no block is accepted the result is bottomY, one above the world's
     * method_31607 value.
     */
    static int findStableSurfaceY(class_3218 world, int x, int z) {
        int bottomY = world.method_31607() + 1;
        for (int y = world.method_8624(class_2902.class_2903.field_13203, x, z) - 1; y > bottomY; y--) {
            class_2680 state = world.method_8320(new class_2338(x, y, z));
            if (isStableGround(state)) {
                return y;
            }
        }
        return bottomY;
    }

    /**
     * Only the x and z of pos are used; its y plays no part, because the surface is found again by
     * the column scan.
     */
    static boolean isReasonableSurface(class_3218 world, class_2338 pos) {
        class_2680 surfaceState = world.method_8320(new class_2338(pos.method_10263(), findStableSurfaceY(world, pos.method_10263(), pos.method_10260()), pos.method_10260()));
        return isStableGround(surfaceState)
                && !Mc26Compat.blockStateIs(surfaceState, class_2246.field_10382)
                && !Mc26Compat.blockStateIs(surfaceState, class_2246.field_10164)
                && !Mc26Compat.blockStateIs(surfaceState, class_2246.field_9993)
                && !Mc26Compat.blockStateIs(surfaceState, class_2246.field_10463)
                && !Mc26Compat.blockStateIs(surfaceState, class_2246.field_10376)
                && !Mc26Compat.blockStateIs(surfaceState, class_2246.field_10238);
    }

    /**
     * Every condition must hold: not method_26215, a fluid state that reports method_15769,
     * method_51366 true, and none of the three listed blocks.
     */
    private static boolean isStableGround(class_2680 state) {
        return !state.method_26215()
                && state.method_26227().method_15769()
                && state.method_51366()
                && !Mc26Compat.blockStateIs(state, class_2246.field_10029)
                && !Mc26Compat.blockStateIs(state, class_2246.field_17350)
                && !Mc26Compat.blockStateIs(state, class_2246.field_23860);
    }

    record TerrainProfile(int platformY, int minY, int maxY) {
        int spread() {
            return maxY - minY;
        }
    }
}
