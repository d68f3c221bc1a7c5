/*
 * Defines a class_1604 subtype that adds a class_1400 goal aimed at class_1588, overrides four
 * attribute values, and refuses InVillagerEntity or PillagerGuardEntity targets.
 */
package fr.pelrinia.invillagers.entity;

import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1400;
import net.minecraft.class_1588;
import net.minecraft.class_1604;
import net.minecraft.class_1937;
import net.minecraft.class_5132;
import net.minecraft.class_5134;

public class PillagerGuardEntity extends class_1604 {
   public PillagerGuardEntity(class_1299<? extends class_1604> entityType, class_1937 world) {
      super(entityType, world);
   }

   protected void method_5959() {
      super.method_5959();
      // Added after the inherited goals are registered, at priority 1.
      this.field_6185.method_6277(1, new class_1400(this, class_1588.class, true));
   }

   public static class_5132.class_5133 createPillagerGuardAttributes() {
      return class_1604.method_26919()
         .method_26868(class_5134.field_23716, 30.0)
         .method_26868(class_5134.field_23721, 6.0)
         .method_26868(class_5134.field_23719, 0.38)
         .method_26868(class_5134.field_23717, 40.0);
   }

   public boolean method_18395(class_1309 target) {
      // Both exclusions short-circuit before super, so a guard never targets another guard or an
      // InVillagerEntity, even where the parent would allow it.
      return !(target instanceof InVillagerEntity) && !(target instanceof PillagerGuardEntity) && super.method_18395(target);
   }

   public boolean method_5974(double distanceSquared) {
      // The answer is false for every distanceSquared.
      return false;
   }
}
