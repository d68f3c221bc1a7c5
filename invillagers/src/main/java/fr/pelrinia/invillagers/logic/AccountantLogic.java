/*
 * Turns eligible adult villagers into accountants and then runs their chores, all driven by one
 * tick call per villager. Once the profession matches, tickAccountant re-equips the villager and
 * runs three jobs on different periods of the villager's tick counter: it queues a storehouse
 * build, it pulls whitelisted items out of lone chests nearby into the carried inventory, and it
 * empties that inventory into paired chests near the storehouse. Collection reads only from single
 * chests and deposit writes only to chests that have a chest beside them, so items move one way.
 * Both directions share insertIntoInventory. The corrupted flag changes the hand item and the
 * storehouse template.
 */
package fr.pelrinia.invillagers.logic;

import fr.pelrinia.invillagers.inventory.VillagerInventoryCarrier;
import fr.pelrinia.invillagers.patch.Mc26Compat;
import fr.pelrinia.invillagers.patch.VillageConstructionSystem;
import fr.pelrinia.invillagers.registry.ModProfessions;

import net.minecraft.class_1263;
import net.minecraft.class_1277;
import net.minecraft.class_1304;
import net.minecraft.class_1646;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2415;
import net.minecraft.class_2470;
import net.minecraft.class_2586;
import net.minecraft.class_2595;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3850;
import net.minecraft.class_3852;

public final class AccountantLogic {
   private AccountantLogic() {
   }

   /**
    * The periods nest, so at a tick count of 200 all three jobs run in the order ensure, collect,
    * deposit, and at 80 collect runs before deposit.
    */
   public static void tickAccountant(class_1646 villager, class_3218 world, boolean corrupted) {
      tryAssignProfession(villager, world);
      // The profession is checked after tryAssignProfession, so a villager converted on this tick
      // starts working on the same tick.
      if (!villager.method_7231().comp_3521().method_40225(ModProfessions.ACCOUNTANT_PROFESSION_KEY)) {
         return;
      }

      equipAccountant(villager, corrupted);

      if (villager.field_6012 % 200 == 0) {
         ensureStorageZone(villager, world, corrupted);
      }

      if (villager.field_6012 % 40 == 0) {
         collectFromVillageChests(villager, world, corrupted);
      }

      if (villager.field_6012 % 80 == 0) {
         depositToStorageZone(villager, world, corrupted);
      }
   }

   /**
    * Only adults with one of the two listed professions can convert, and only when findNearestBell
    * returns a position within 8 blocks; that position is not used beyond the null check.
    */
   public static void tryAssignProfession(class_1646 villager, class_3218 world) {
      if (villager.method_6109()) {
         return;
      }
      class_3850 data = villager.method_7231();
      if (!data.comp_3521().method_40225(class_3852.field_17051) && !data.comp_3521().method_40225(class_3852.field_17062)) {
         return;
      }
      class_2338 pos = villager.method_24515();
      class_2338 bell = findNearestBell(world, pos, 8);
      if (bell != null) {
         villager.method_7195(data.method_16921(ModProfessions.accountantEntry(world.method_30349())));
      }
   }

   private static void equipAccountant(class_1646 villager, boolean corrupted) {
      // Runs every tick and replaces both slots with fresh stacks, so anything else put in the
      // hand or head slot is overwritten.
      villager.method_5673(class_1304.field_6173, new class_1799(corrupted ? class_1802.field_8674 : class_1802.field_8529));
      villager.method_5673(class_1304.field_6169, new class_1799(class_1802.field_8267));
   }

   private static void ensureStorageZone(class_1646 villager, class_3218 world, boolean corrupted) {
      // The storehouse lookup guards against queuing the build again on later 200-tick passes.
      if (VillageConstructionSystem.storehouseOrigin(world, villager.method_24515(), corrupted).isPresent()) {
         return;
      }

      // Falls back to the villager's own position when no bell is within 16 blocks, so a build is
      // still queued.
      class_2338 bell = findNearestBell(world, villager.method_24515(), 16);
      if (bell == null) {
         bell = villager.method_24515();
      }
      String template = corrupted ? "invillager_storehouse" : "village_storehouse";
      // The key is built only from the village key and the template name, so repeated calls for
      // one village produce the same key.
      String key = VillageConstructionSystem.villageKey(world, bell, corrupted)
         + ":fortification:building:" + template;
      // The origin is offset from the bell with no rotation or mirror, e.g. a bell at (100, 64,
      // 200) gives (85, 64, 212).
      VillageConstructionSystem.queueTemplate(
         world, key, bell, bell.method_10069(-15, 0, 12),
         class_2960.method_60655("invillagers", "fortified/" + template),
         class_2470.field_11467, class_2415.field_11302
      );
   }

   /**
    * With no storehouse found, collect and deposit both search around the villager's current
    * position instead.
    */
   private static class_2338 storageCenter(class_1646 villager, class_3218 world, boolean corrupted) {
      return VillageConstructionSystem.storehouseOrigin(world, villager.method_24515(), corrupted)
         .orElse(villager.method_24515());
   }

   private static void collectFromVillageChests(class_1646 villager, class_3218 world, boolean corrupted) {
      // Requires at least two chest pairs within 8 blocks of the storage center before anything is
      // taken, so there is room to deposit.
      if (countDoubleStorage(world, storageCenter(villager, world, corrupted), 8) < 2) {
         return;
      }

      if (!(villager instanceof VillagerInventoryCarrier carrier)) {
         return;
      }

      class_1277 inventory = carrier.invillagers$getInventory();

      class_2338 pos = villager.method_24515();
      // Searches 14 blocks horizontally and 4 vertically around the villager, not around the
      // storage center.
      for (class_2338 check : class_2338.method_25996(pos, 14, 4, 14)) {
         if (!Mc26Compat.blockStateIs(world.method_8320(check), class_2246.field_10034)) {
            continue;
         }

         if (!isSingleChest(world, check)) {
            continue;
         }

         class_2586 blockEntity = world.method_8321(check);
         if (!(blockEntity instanceof class_2595 chest)) {
            continue;
         }

         for (int i = 0; i < chest.method_5439(); i++) {
            class_1799 stack = chest.method_5438(i);
            if (!stack.method_7960() && isStorageCandidate(stack)) {
               // Inserts a copy and then writes back the remainder, which is empty when the whole
               // stack fit.
               class_1799 remaining = insertIntoInventory(inventory, stack.method_7972());
               chest.method_5447(i, remaining);
               // Returning here ends the whole pass, not just this chest, as soon as no slot can
               // take more.
               if (!hasFreeSlot(inventory)) {
                  return;
               }
            }
         }
      }
   }

   private static void depositToStorageZone(class_1646 villager, class_3218 world, boolean corrupted) {
      if (!(villager instanceof VillagerInventoryCarrier carrier)) {
         return;
      }

      class_2338 bell = storageCenter(villager, world, corrupted);
      class_1277 inventory = carrier.invillagers$getInventory();

      // The box is 8 blocks on every axis, which is taller than the 4-block vertical span used
      // when counting pairs.
      for (class_2338 check : class_2338.method_25996(bell, 8, 8, 8)) {
         if (!Mc26Compat.blockStateIs(world.method_8320(check), class_2246.field_10034)) {
            continue;
         }

         if (isSingleChest(world, check)) {
            continue;
         }

         class_2586 blockEntity = world.method_8321(check);
         if (!(blockEntity instanceof class_1263 chest)) {
            continue;
         }

         // Every non-empty carried stack is offered to each chest in turn, and whatever does not
         // fit stays for the next chest.
         for (int i = 0; i < inventory.method_5439(); i++) {
            class_1799 stack = inventory.method_5438(i);
            if (!stack.method_7960()) {
               class_1799 remaining = insertIntoInventory(chest, stack.method_7972());
               inventory.method_5447(i, remaining);
            }
         }
      }
   }

   /**
    * Looks only at the four horizontal neighbours and only at block type, so two separate chests
    * placed side by side both count as not single.
    */
   private static boolean isSingleChest(class_3218 world, class_2338 pos) {
      for (class_2350 dir : class_2350.class_2353.field_11062) {
         if (Mc26Compat.blockStateIs(world.method_8320(pos.method_10093(dir)), class_2246.field_10034)) {
            return false;
         }
      }
      return true;
   }

   /**
    * Accepts the items listed by isFoodItem plus thirteen further items, matched by item only
    * through itemStackIs.
    */
   private static boolean isStorageCandidate(class_1799 stack) {
      return isFoodItem(stack)
         || Mc26Compat.itemStackIs(stack, class_1802.field_8861)
         || Mc26Compat.itemStackIs(stack, class_1802.field_17528)
         || Mc26Compat.itemStackIs(stack, class_1802.field_8620)
         || Mc26Compat.itemStackIs(stack, class_1802.field_27022)
         || Mc26Compat.itemStackIs(stack, class_1802.field_8695)
         || Mc26Compat.itemStackIs(stack, class_1802.field_8477)
         || Mc26Compat.itemStackIs(stack, class_1802.field_8687)
         || Mc26Compat.itemStackIs(stack, class_1802.field_8583)
         || Mc26Compat.itemStackIs(stack, class_1802.field_8684)
         || Mc26Compat.itemStackIs(stack, class_1802.field_8652)
         || Mc26Compat.itemStackIs(stack, class_1802.field_20412)
         || Mc26Compat.itemStackIs(stack, class_1802.field_20391)
         || Mc26Compat.itemStackIs(stack, class_1802.field_20390);
   }

   private static boolean isFoodItem(class_1799 stack) {
      return Mc26Compat.itemStackIs(stack, class_1802.field_8229)
         || Mc26Compat.itemStackIs(stack, class_1802.field_8179)
         || Mc26Compat.itemStackIs(stack, class_1802.field_8567)
         || Mc26Compat.itemStackIs(stack, class_1802.field_8186)
         || Mc26Compat.itemStackIs(stack, class_1802.field_8046)
         || Mc26Compat.itemStackIs(stack, class_1802.field_8176)
         || Mc26Compat.itemStackIs(stack, class_1802.field_8429)
         || Mc26Compat.itemStackIs(stack, class_1802.field_8373)
         || Mc26Compat.itemStackIs(stack, class_1802.field_8209)
         || Mc26Compat.itemStackIs(stack, class_1802.field_8509)
         || Mc26Compat.itemStackIs(stack, class_1802.field_8726)
         || Mc26Compat.itemStackIs(stack, class_1802.field_8544)
         || Mc26Compat.itemStackIs(stack, class_1802.field_8748)
         || Mc26Compat.itemStackIs(stack, class_1802.field_8347)
         || Mc26Compat.itemStackIs(stack, class_1802.field_8504)
         || Mc26Compat.itemStackIs(stack, class_1802.field_8752)
         || Mc26Compat.itemStackIs(stack, class_1802.field_8279)
         || Mc26Compat.itemStackIs(stack, class_1802.field_8741)
         || Mc26Compat.itemStackIs(stack, class_1802.field_8512);
   }

   /**
    * Counts chest blocks that have a chest beside them and halves the total: one double chest
    * gives 2 / 2 = 1, and three chests in a row also give 3 / 2 = 1.
    */
   private static int countDoubleStorage(class_3218 world, class_2338 center, int radius) {
      int count = 0;
      for (class_2338 check : class_2338.method_25996(center, radius, 4, radius)) {
         if (Mc26Compat.blockStateIs(world.method_8320(check), class_2246.field_10034) && !isSingleChest(world, check)) {
            count++;
         }
      }
      return count / 2;
   }

   /**
    * Returns null when nothing matches. The strict comparison keeps the first position found among
    * ties, and squared distance is enough for ordering.
    */
   private static class_2338 findNearestBell(class_3218 world, class_2338 origin, int radius) {
      class_2338 best = null;
      double bestDist = Double.MAX_VALUE;
      // The vertical radius is fixed at 4 whatever horizontal radius is passed.
      for (class_2338 pos : class_2338.method_25996(origin, radius, 4, radius)) {
         if (Mc26Compat.blockStateIs(world.method_8320(pos), class_2246.field_16332)) {
            double dist = pos.method_10262(origin);
            if (dist < bestDist) {
               bestDist = dist;
               best = pos.method_10062();
            }
         }
      }
      return best;
   }

   /**
    * A partial stack counts as free space even if no whitelisted item could merge into it.
    */
   private static boolean hasFreeSlot(class_1277 inventory) {
      for (int i = 0; i < inventory.method_5439(); i++) {
         class_1799 stack = inventory.method_5438(i);
         if (stack.method_7960() || stack.method_7947() < stack.method_7914()) {
            return true;
         }
      }
      return false;
   }

   /**
    * Walks the slots in order: the first empty slot takes the whole remainder, and earlier
    * matching stacks are topped up to their maximum. With slots [60/64 of the same item, empty],
    * inserting 10 adds 4 to slot 0 and puts 6 in slot 1; with an empty slot first, all 10 land
    * there.
    */
   private static class_1799 insertIntoInventory(class_1263 inventory, class_1799 stack) {
      class_1799 remaining = stack.method_7972();
      for (int i = 0; i < inventory.method_5439(); i++) {
         class_1799 slot = inventory.method_5438(i);
         if (slot.method_7960()) {
            inventory.method_5447(i, remaining.method_7972());
            return class_1799.field_8037;
         }
         if (class_1799.method_31577(slot, remaining) && slot.method_7947() < slot.method_7914()) {
            int moved = Math.min(remaining.method_7947(), slot.method_7914() - slot.method_7947());
            slot.method_7933(moved);
            remaining.method_7934(moved);
            inventory.method_5447(i, slot);
            if (remaining.method_7960()) {
               return class_1799.field_8037;
            }
         }
      }
      return remaining;
   }
}
