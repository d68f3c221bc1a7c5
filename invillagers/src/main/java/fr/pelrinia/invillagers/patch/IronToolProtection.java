/*
 * Repairs and marks a villager's main-hand item when it matches the job: a profession whose
 * registry path is miner or lumberjack, or a builder according to ProfessionRoutineSystem, holding
 * that job's item constant.
 */
package fr.pelrinia.invillagers.patch;

import net.minecraft.class_1646;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_7923;
import net.minecraft.class_9300;
import net.minecraft.class_9334;

public final class IronToolProtection {
    private IronToolProtection() {}

    public static void protect(class_1646 villager) {
        // A null, dead or baby villager is left alone.
        if (villager == null || !villager.method_5805() || villager.method_6109()) {
            return;
        }
        class_1799 main = villager.method_6047();
        boolean mine = class_7923.field_41195.method_10221(villager.method_7231().method_16924()).method_12832().equals("miner")
                && main.method_31574(class_1802.field_8403);
        boolean lumber = class_7923.field_41195.method_10221(villager.method_7231().method_16924()).method_12832().equals("lumberjack")
                && main.method_31574(class_1802.field_8475);
		boolean builder = ProfessionRoutineSystem.isBuilder(villager)
				&& main.method_31574(class_1802.field_8403);
		if (!mine && !lumber && !builder) {
            return;
        }
        // Damage is reset only when there is some, and the class_9300 component is added only when
        // field_49630 is absent, so repeated calls leave an already handled stack as it is.
        if (main.method_7919() > 0) {
            main.method_7974(0);
        }
        if (!main.method_57826(class_9334.field_49630)) {
            main.method_57379(
                    class_9334.field_49630, new class_9300(false));
        }
    }
}
