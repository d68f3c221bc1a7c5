/*
 * A golem entity that behaves as its parent class, with its variant always set to copper.
 */
package fr.pelrinia.invillagers.patch;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.golem.IronGolem;
import net.minecraft.world.level.Level;

final class CopperGolemEntity extends PatchGolemEntity {
	CopperGolemEntity(EntityType<? extends IronGolem> type, Level world) {
		// Callers pass only the entity type and level; the variant is fixed here.
		super(type, world, PatchGolemVariant.COPPER);
	}
}
