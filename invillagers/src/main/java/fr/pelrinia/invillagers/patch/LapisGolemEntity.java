/*
 * Golem entity locked to the lapis variant; its behaviour comes from PatchGolemEntity.
 */
package fr.pelrinia.invillagers.patch;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.golem.IronGolem;
import net.minecraft.world.level.Level;

final class LapisGolemEntity extends PatchGolemEntity {
  LapisGolemEntity(EntityType<? extends IronGolem> type, Level level) {
    // The variant is fixed here, so creators supply only type and level.
    super(type, level, PatchGolemVariant.LAPIS);
  }
}
