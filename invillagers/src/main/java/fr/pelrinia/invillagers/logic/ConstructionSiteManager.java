/*
 * Validates a contract request, picks its template and queues it for a village, telling the player
 * where it was placed. queueSite only forwards to Contracts0315.queue, while queueSite0315 carries
 * the logic shown here. A request is refused with false when the rotation index or scale is out of
 * range, when the template id is invalid or no template can be chosen, when the same village
 * already has a contract at that origin, or when queuing returns no position.
 */
package fr.pelrinia.invillagers.logic;

import fr.pelrinia.invillagers.patch.VillageConstructionSystem;

import java.util.List;
import java.util.Optional;

import net.minecraft.class_1646;
import net.minecraft.class_2338;
import net.minecraft.class_2415;
import net.minecraft.class_2470;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

public final class ConstructionSiteManager {
   private ConstructionSiteManager() {
   }

   public static boolean queueSite(class_3222 player, class_3218 world, class_2338 origin, BuilderLogic.BuildOrder order, boolean corrupted, String templateIdRaw, int rotationIndex, int scaleSteps, List<class_1646> workers) { return fr.pelrinia.invillagers.patch.Contracts0315.queue(player, world, origin, order, corrupted, templateIdRaw, rotationIndex, scaleSteps, workers); }

   public static boolean queueSite0315(
      class_3222 player,
      class_3218 world,
      class_2338 origin,
      BuilderLogic.BuildOrder order,
      boolean corrupted,
      String templateIdRaw,
      int rotationIndex,
      int scaleSteps,
      List<class_1646> workers
   ) {
      // Only rotation indexes 0 to 3, which index class_2470.values(), and a scale of zero are
      // accepted.
      if (rotationIndex < 0 || rotationIndex > 3 || scaleSteps != 0) {
         return false;
      }

      class_2960 template;
      try {
         if (templateIdRaw != null && !templateIdRaw.isBlank()) {
            template = class_2960.method_60654(templateIdRaw);
         } else {
            List<class_2960> choices = StructureContractOptions.choices(
               order,
               corrupted,
               false,
               VanillaStructureCatalog.StructureCategory.ALL
            );
            if (choices.isEmpty()) {
               return false;
            }
            // floorMod keeps the index non-negative for negative packed origins, e.g. -7 with 5
            // choices gives 3, and the same origin always gets the same template.
            template = choices.get(Math.floorMod(origin.method_10063(), choices.size()));
         }
      } catch (RuntimeException invalidId) {
         return false;
      }

      // The village is resolved from the first worker's position, or from the origin when there
      // are no workers.
      class_2338 center = workers.isEmpty() ? origin : workers.get(0).method_24515();
      String key = VillageConstructionSystem.villageKey(world, center, corrupted)
         + ":contract:"
         + origin.method_10063();
      if (VillageConstructionSystem.existingOrigin(world, key).isPresent()) {
         return false;
      }

      Optional<class_2338> placed = VillageConstructionSystem.queueContractTemplate(
         world,
         key,
         center,
         origin,
         template,
         class_2470.values()[rotationIndex],
         class_2415.field_11302
      );
      return placed
      .map(placedOrigin -> {
         // The first message is sent with the overlay flag set and the second, with the placed
         // coordinates, without it.
         player.method_43502(class_2561.method_43471("message.invillagers.construction_started"), true);
         player.method_43502(class_2561.method_43469(
            "message.invillagers.construction_location",
            placedOrigin.method_10263(), placedOrigin.method_10264(), placedOrigin.method_10260()
         ), false);
         return true;
      })
      .orElse(false);
   }
}
