/*
 * Golem entity that fixes its patch variant to EMERALD and otherwise behaves as PatchGolemEntity.
 */
package fr.pelrinia.invillagers.patch;

import net.minecraft.class_1299;
import net.minecraft.class_1439;
import net.minecraft.class_1937;

final class EmeraldGolemEntity extends PatchGolemEntity {
	EmeraldGolemEntity(class_1299<? extends class_1439> type, class_1937 world) {
		super(type, world, PatchGolemVariant.EMERALD);
	}
}
