/*
 * A PatchGolemEntity fixed to PatchGolemVariant.NETHERITE, passing its type and level straight to
 * the parent constructor.
 */
package fr.pelrinia.invillagers.patch;

import net.minecraft.class_1299;
import net.minecraft.class_1439;
import net.minecraft.class_1937;

final class NetheriteGolemEntity extends PatchGolemEntity {
    NetheriteGolemEntity(class_1299<? extends class_1439> type, class_1937 level) {
        super(type, level, PatchGolemVariant.NETHERITE);
    }
}
