/*
 * Runs the superclass goal for a mob given as a plain object, clearing the mob's attacking flag
 * once the goal stops.
 */
package fr.pelrinia.invillagers.patch;

import net.minecraft.class_1308;
import net.minecraft.class_1381;
import net.minecraft.class_1603;

public final class Archer0310Goal extends class_1381 {
   private final class_1308 archer;

   public Archer0310Goal(Object mob) {
      // Both casts throw ClassCastException unless the object is both a class_1603 and a
      // class_1308.
      super((class_1603)mob, 1.0, 40, 15.0F);
      this.archer = (class_1308)mob;
   }

   // Flags the archer as attacking while the goal runs.
   public void method_6269() {
      super.method_6269();
      this.archer.method_19540(true);
   }

   public void method_6270() {
      super.method_6270();
      this.archer.method_19540(false);
   }
}
