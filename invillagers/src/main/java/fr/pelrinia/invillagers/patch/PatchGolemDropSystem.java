/*
 * Drops one or two of item field_8477 where each DiamondGolemEntity dies on a class_3218 level,
 * using a Fabric AFTER_DEATH listener that initialize registers only once.
 */
package fr.pelrinia.invillagers.patch;

import fr.pelrinia.invillagers.entity.DiamondGolemEntity;

final class PatchGolemDropSystem {
    private static boolean initialized;

    private PatchGolemDropSystem() {
    }

    static void initialize() {
        if (initialized) {
            return;
        }
        initialized = true;
        net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents.AFTER_DEATH.register((entity, source) -> {
            if (entity instanceof DiamondGolemEntity) {
                var level = entity.method_73183();
                if (level instanceof net.minecraft.class_3218 world) {
                    // method_43048(2) gives 0 or 1, so the count is 1 or 2.
                    entity.method_5775(world, new net.minecraft.class_1799(net.minecraft.class_1802.field_8477, 1 + world.method_8409().method_43048(2)));
                }
            }
        });
    }
}
