/*
 * Every 100 ticks, adult villagers of the checked profession convert at most one nearby block into
 * farmland. Candidates come from a box 5 blocks wide and 1 high around the villager. A block
 * qualifies only if it is one of three block types, has air above it, and has one of two block
 * types within 4 blocks horizontally and 1 vertically.
 */
package fr.pelrinia.invillagers.logic;

import fr.pelrinia.invillagers.patch.Mc26Compat;

import net.minecraft.class_1646;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3852;

public final class FarmerLogic {
   private FarmerLogic() {
   }

   public static void tickFarmer(class_1646 villager, class_3218 world) {
      if (villager.method_6109() || !villager.method_7231().comp_3521().method_40225(class_3852.field_17056)) {
         return;
      }

      if (villager.field_6012 % 100 != 0) {
         return;
      }

      class_2338 center = villager.method_24515();
      for (class_2338 pos : class_2338.method_25996(center, 5, 1, 5)) {
         // Stopping at the first success limits each pass to one changed block.
         if (tryMakeFarmland(world, pos)) {
            return;
         }
      }
   }

   private static boolean tryMakeFarmland(class_3218 world, class_2338 pos) {
      class_2680 state = world.method_8320(pos);
      if (!Mc26Compat.blockStateIs(state, class_2246.field_10566)
         && !Mc26Compat.blockStateIs(state, class_2246.field_10219)
         && !Mc26Compat.blockStateIs(state, class_2246.field_10253)) {
         return false;
      }

      if (!world.method_8320(pos.method_10084()).method_26215()) {
         return false;
      }

      boolean nearWater = false;
      for (class_2338 check : class_2338.method_25996(pos, 4, 1, 4)) {
         if (Mc26Compat.blockStateIs(world.method_8320(check), class_2246.field_10382) || Mc26Compat.blockStateIs(world.method_8320(check), class_2246.field_17563)) {
            nearWater = true;
            break;
         }
      }

      if (!nearWater) {
         return false;
      }

      // Flag 3 is passed along with the new state when the block is replaced.
      world.method_8652(pos, class_2246.field_10362.method_9564(), 3);
      return true;
   }
}
