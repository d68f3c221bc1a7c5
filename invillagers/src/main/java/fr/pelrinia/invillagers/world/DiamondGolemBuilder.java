/*
 * Builds a golem from a block pattern found near players. Once register has hooked tickWorld to
 * the end of each world tick, every eighth tick it walks the positions around each player and
 * passes each one to tryCreateDiamondGolem as a possible head. That method checks the head block,
 * the two stacked blocks beneath it, and a pair of arms on opposite sides of the body. On a match,
 * spawnFromPattern removes those five blocks and adds the entity.
 */
package fr.pelrinia.invillagers.world;

import fr.pelrinia.invillagers.entity.DiamondGolemEntity;
import fr.pelrinia.invillagers.patch.Mc26Compat;
import fr.pelrinia.invillagers.registry.ModEntities;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3730;

/**
 * Spawns a {@link DiamondGolemEntity} when a carved pumpkin or jack o'lantern sits on top of
 * an Iron-Golem-shaped pattern of diamond blocks near a player.
 */
public final class DiamondGolemBuilder {

    private DiamondGolemBuilder() {}

    public static void register() {
        // Call this once at startup; a second call would add another listener, and every scan
        // would then run twice per tick.
        ServerTickEvents.END_WORLD_TICK.register(DiamondGolemBuilder::tickWorld);
    }

    private static void tickWorld(class_3218 world) {
        // Runs every 8 ticks and scans +-6/+-4/+-6 blocks around each player;
        // at most one golem is built per player per scan.
        long time = world.method_8510();
        // The low three bits are zero only on multiples of 8, so time 16 scans while times 17
        // through 23 return here.
        if ((time & 7L) != 0L) return;
        for (class_3222 player : world.method_18456()) {
            class_2338 center = player.method_24515();
            for (class_2338 near : class_2338.method_25996(center, 6, 4, 6)) {
                if (tryCreateDiamondGolem(world, near.method_10062())) {
                    // Stops at the first position that yields a golem, so one scan never builds
                    // two around the same player; another player's scan may still reach other
                    // patterns.
                    break;
                }
            }
        }
    }

    private static boolean tryCreateDiamondGolem(class_3218 world, class_2338 pumpkinPos) {
        if (!Mc26Compat.blockStateIs(world.method_8320(pumpkinPos), class_2246.field_10147)
                && !Mc26Compat.blockStateIs(world.method_8320(pumpkinPos), class_2246.field_10009)) {
            return false;
        }
        class_2338 body = pumpkinPos.method_10074();
        class_2338 legs = body.method_10074();
        if (!Mc26Compat.blockStateIs(world.method_8320(body), class_2246.field_10201)
                || !Mc26Compat.blockStateIs(world.method_8320(legs), class_2246.field_10201)) {
            return false;
        }
        // Arms are tried on one axis pair and then the other; if both pairs match, only the first
        // is used and the other pair's blocks stay.
        for (class_2350 dir : new class_2350[]{class_2350.field_11034, class_2350.field_11035}) {
            class_2338 armA = body.method_10093(dir);
            class_2338 armB = body.method_10093(dir.method_10153());
            if (Mc26Compat.blockStateIs(world.method_8320(armA), class_2246.field_10201)
                    && Mc26Compat.blockStateIs(world.method_8320(armB), class_2246.field_10201)) {
                spawnFromPattern(world, pumpkinPos, body, legs, armA, armB);
                return true;
            }
        }
        return false;
    }

    /**
     * Clears the blocks that formed the pattern, then spawns the golem at the legs block position.
     */
    private static void spawnFromPattern(class_3218 world, class_2338 pumpkinPos, class_2338 body,
                                         class_2338 legs, class_2338 armA, class_2338 armB) {
        // The pattern is cleared before spawning, so later scans no longer find it and the same
        // blocks cannot make a second golem.
        world.method_22352(pumpkinPos, false);
        world.method_22352(body, false);
        world.method_22352(legs, false);
        world.method_22352(armA, false);
        world.method_22352(armB, false);

        DiamondGolemEntity golem = ModEntities.DIAMOND_GOLEM.method_5883(world, class_3730.field_16471);
        if (golem == null) {
            return;
        }
        // Centers the golem on the body column and just above the base of the legs block, e.g.
        // body at (10, 65, -3) with legs at y 64 gives (10.5, 64.05, -2.5).
        golem.method_5808(body.method_10263() + 0.5, legs.method_10264() + 0.05, body.method_10260() + 0.5, 0.0f, 0.0f);
        golem.method_6499(true);
        world.method_8649(golem);

        world.method_8396(null, body, class_3417.field_21077, class_3419.field_15245, 1.0f, 0.8f);
        world.method_20290(2001, body, class_2248.method_9507(class_2246.field_10201.method_9564()));
    }
}
