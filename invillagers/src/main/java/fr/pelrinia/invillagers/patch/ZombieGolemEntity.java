/*
 * A golem built with PatchGolemVariant.ZOMBIE whose goals attack class_1657 entities and any
 * class_1309 that isMonsterAlly rejects. method_18395 and method_5980 refuse the same allies, so a
 * target set from elsewhere is filtered as well. When method_5943 runs for a reason
 * shouldSpawnEscort accepts, the golem also tries to spawn a few class_1641 entities close around
 * it. The size of that group is capped by how many class_1641 entities are already within 16
 * blocks.
 */
package fr.pelrinia.invillagers.patch;

import net.minecraft.class_1266;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1311;
import net.minecraft.class_1315;
import net.minecraft.class_1347;
import net.minecraft.class_1361;
import net.minecraft.class_1366;
import net.minecraft.class_1376;
import net.minecraft.class_1394;
import net.minecraft.class_1400;
import net.minecraft.class_1439;
import net.minecraft.class_1569;
import net.minecraft.class_1641;
import net.minecraft.class_1657;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_3218;
import net.minecraft.class_3730;
import net.minecraft.class_5425;

final class ZombieGolemEntity extends PatchGolemEntity implements class_1569 {
    ZombieGolemEntity(class_1299<? extends class_1439> type, class_1937 world) {
        super(type, world, PatchGolemVariant.ZOMBIE);
    }

    /**
     * Lower priority numbers win, so the melee goal (1) outranks wandering and looking, and
     * class_1657 targets (1) are picked before other class_1309 targets (2).
     */
    @Override
    protected void method_5959() {
        field_6201.method_6277(0, new class_1347(this));
        field_6201.method_6277(1, new class_1366(this, 1.0D, true));
        field_6201.method_6277(5, new class_1394(this, 0.8D));
        field_6201.method_6277(6, new class_1361(this, class_1657.class, 8.0F));
        field_6201.method_6277(7, new class_1376(this));
        field_6185.method_6277(1, new class_1400(this, class_1657.class, true));
        field_6185.method_6277(2, new class_1400(this, class_1309.class, 10, true, false, (target, world) -> !isMonsterAlly(target)));
    }

    @Override
    public boolean method_18395(class_1309 target) {
        return target != null && !isMonsterAlly(target) && super.method_18395(target);
    }

    /**
     * Anything implementing class_1569, as this class does, counts as an ally, so two
     * ZombieGolemEntity instances never target each other.
     */
    static boolean isMonsterAlly(class_1309 target) {
        return target instanceof class_1569 || target.method_5864().method_5891() == class_1311.field_6302;
    }

    @Override
    public void method_5980(class_1309 target) {
        // An ally target becomes null, which clears the current target instead of keeping the old
        // one.
        super.method_5980(target != null && isMonsterAlly(target) ? null : target);
    }

    @Override
    public class_1315 method_5943(class_5425 access, class_1266 difficulty, class_3730 reason, class_1315 group) {
        class_1315 result = super.method_5943(access, difficulty, reason, group);
        if (shouldSpawnEscort(reason)) {
            spawnZombieEscort(access.method_8410());
        }
        return result;
    }

    static boolean shouldSpawnEscort(class_3730 reason) {
        return reason == class_3730.field_16459
                || reason == class_3730.field_16469
                || reason.name().equals("SPAWN_EGG")
                || reason.name().equals("SPAWN_ITEM_USE");
    }

    /**
     * Caps the group at 3 and at the room left under 8 nearby, never below 0. Requested 3 with 6
     * nearby gives min(3, 2) = 2, and with 9 nearby 8 - 9 = -1 gives 0.
     */
    static int escortSize(int requested, int nearby) {
        return Math.max(0, Math.min(Math.min(requested, 3), 8 - nearby));
    }

    /**
     * Requests 2 or 3 and tries up to 24 random offsets of -4..4 on x and z and -1..1 on y. A
     * failed block check, fit check or method_8649 uses up a try but not the quota, and a null
     * from method_5883 ends the whole loop.
     */
    private void spawnZombieEscort(class_3218 world) {
        int nearby = world.method_8390(class_1641.class, method_5829().method_1014(16.0D), class_1309::method_5805).size();
        int remaining = escortSize(2 + field_5974.method_43048(2), nearby);
        for (int attempt = 0; attempt < 24 && remaining > 0; attempt++) {
            class_2338 pos = method_24515().method_10069(field_5974.method_43048(9) - 4, field_5974.method_43048(3) - 1, field_5974.method_43048(9) - 4);
            if (world.method_22340(pos)
                    && world.method_8320(pos.method_10074()).method_51366()
                    && world.method_8316(pos).method_15769()) {
                class_1641 zombie = (class_1641)class_1299.field_6054.method_5883(world, class_3730.field_16467);
                if (zombie == null) {
                    return;
                }
                zombie.method_5808(pos.method_10263() + 0.5D, pos.method_10264(), pos.method_10260() + 0.5D, method_36454(), 0.0F);
                if (world.method_17892(zombie) && !zombie.method_5829().method_994(method_5829())) {
                    zombie.method_5943(world, world.method_8404(pos), class_3730.field_16467, null);
                    zombie.method_7217(false);
                    if (world.method_8649(zombie)) {
                        remaining--;
                    }
                }
            }
        }
    }
}
