/*
 * Each tick, an adult villager of the checked profession looks for the closest entity of
 * class_1588 within 10 blocks. When one is found and alive, the villager is given the defence
 * item, moves toward it at speed 1.15 and faces it. Within 4.5 it swings every 12 ticks and deals
 * 5 damage every 20 ticks with a sound. With no target, the item is removed from the main hand on
 * ticks divisible by 100.
 */
package fr.pelrinia.invillagers.logic;

import fr.pelrinia.invillagers.patch.Mc26Compat;

import net.minecraft.class_1268;
import net.minecraft.class_1304;
import net.minecraft.class_1309;
import net.minecraft.class_1588;
import net.minecraft.class_1646;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_3218;
import net.minecraft.class_3417;
import net.minecraft.class_3852;
import net.minecraft.class_4051;

public final class NitwitDefenseLogic {
   private NitwitDefenseLogic() {
   }

   public static void tickNitwitDefense(class_1646 villager, class_3218 world) {
      if (villager.method_6109() || !villager.method_7231().comp_3521().method_40225(class_3852.field_17062)) {
         return;
      }

      class_1309 hostile = world.method_64391(
         class_1588.class,
         class_4051.method_36625().method_18418(10.0D),
         villager,
         villager.method_23317(),
         villager.method_23318(),
         villager.method_23321(),
         villager.method_5829().method_1009(10.0D, 4.0D, 10.0D)
      );
      if (hostile != null && hostile.method_5805()) {
         // Equips only when the hand item differs, so a fresh stack is not created every tick.
         if (!Mc26Compat.itemStackIs(villager.method_6047(), class_1802.field_8371)) {
            villager.method_5673(class_1304.field_6173, new class_1799(class_1802.field_8371));
         }

         villager.method_5942().method_6335(hostile, 1.15D);
         villager.method_5951(hostile, 30.0F, 30.0F);

         double distance = villager.method_5858(hostile);
         if (distance <= 4.5D) {
            // Swing and damage timers are independent; at a tick count of 60 both fire.
            if (villager.field_6012 % 12 == 0) {
               villager.method_6104(class_1268.field_5808);
            }

            if (villager.field_6012 % 20 == 0) {
               hostile.method_64397(world, villager.method_48923().method_48812(villager), 5.0F);
               // Pitch is 0.9 plus a random fraction of 0.2, so it varies between 0.9 and 1.1.
               villager.method_5783(class_3417.field_14840, 0.8F, 0.9F + villager.method_59922().method_43057() * 0.2F);
            }
         }
         return;
      }

      // Clears the hand only when it holds the defence item, so other held items stay, and removal
      // can lag up to 100 ticks after the threat is gone.
      if (villager.field_6012 % 100 == 0 && Mc26Compat.itemStackIs(villager.method_6047(), class_1802.field_8371)) {
         villager.method_5673(class_1304.field_6173, class_1799.field_8037);
      }
   }
}
