/*
 * Moves builder villagers to the current step of the nearest matching construction site. tick
 * picks the closest incomplete site and starts a BUILD task with the site cursor as checkpoint.
 * The villager then either works in place at an earthwork or searches for a standing spot with
 * sight of the step. When no claimed spot within four tries yields a full path, Access0313.move
 * takes over.
 */
package fr.pelrinia.invillagers.patch;

import fr.pelrinia.invillagers.ai.BrainCore;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import net.minecraft.class_11;
import net.minecraft.class_1646;
import net.minecraft.class_2338;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_4140;
import net.minecraft.class_4142;

public final class BrainConstruction {
   private BrainConstruction() {
   }

   static boolean tick(BrainIntegration.Agent agent, class_3218 world, long time) {
      // Only villagers that ProfessionRoutineSystem counts as builders take part; every other mob
      // returns false.
      if (!(agent.mob instanceof class_1646)) {
         return false;
      } else {
         class_1646 villager = (class_1646)agent.mob;
         if (!ProfessionRoutineSystem.isBuilder(villager)) {
            return false;
         } else {
            VillageConstructionSystem.Site site = (VillageConstructionSystem.Site)VillageConstructionSystem.State.get(world).sites.stream().filter((candidate) -> {
               // A site must still have a step at its cursor, lie within 64 blocks (squared 4096)
               // of the villager and match its faction; the nearest origin wins.
               return !candidate.complete() && candidate.cursor() < candidate.steps().size() && candidate.origin().method_10262(villager.method_24515()) < 4096.0 && VillageFaction.matches(world, candidate.center(), villager);
            }).min(Comparator.comparingDouble((candidate) -> {
               return candidate.origin().method_10262(villager.method_24515());
            })).orElse(null);
            if (site == null) {
               return false;
            } else {
               class_2338 step = ((VillageConstructionSystem.Step)site.steps().get(site.cursor())).pos();
               BrainCore.TaskManager.start(agent.memory, new BrainCore.Task(BrainCore.Goal.BUILD, step.method_10063(), time));
               agent.memory.current.origin = "construction";
               agent.memory.current.checkpoint = site.cursor();
               if (ProfessionFieldWorkSystem.isAtEarthwork(villager, step)) {
                  // At the earthwork the villager is left to steer itself, and the tick counts as
                  // handled.
                  agent.controlsMovement = false;
                  return true;
               } else {
                  // Safe, unblocked spots within 4 blocks of the step that have line of sight to it.
                  List<class_2338> standSpots = new ArrayList<>();
                  Iterator around = class_2338.method_25996(step, 4, 4, 4).iterator();

                  while(true) {
                     while(true) {
                        class_2338 spot;
                        do {
                           do {
                              do {
                                 if (!around.hasNext()) {
                                    // Closer spots are tried first.
                                    standSpots.sort(Comparator.comparingDouble((candidate) -> {
                                       return candidate.method_10262(villager.method_24515());
                                    }));
                                    int attempts = 0;
                                    Iterator<class_2338> spotIterator = standSpots.iterator();

                                    while(spotIterator.hasNext()) {
                                       spot = spotIterator.next();
                                       // Spots that fail the claim are skipped without using up an
                                       // attempt, so at most four claimed spots get a path check.
                                       if (!BrainIntegration.claim(agent, spot.method_10063(), time)) {
                                          continue;
                                       }

                                       if (++attempts > 4) {
                                          break;
                                       }

                                       class_11 path = villager.method_5942().method_6348(spot, 0);
                                       // The path must pass method_21655; otherwise the next spot
                                       // is tried.
                                       if (path != null && path.method_21655()) {
                                          agent.destination = spot;
                                          agent.controlsMovement = true;
                                          // Sets the walk target memory to the spot at speed 0.9
                                          // and starts the same path on the navigator.
                                          villager.method_18868().method_18878(class_4140.field_18445, new class_4142(spot, 0.9F, 0));
                                          villager.method_5942().method_6334(path, 0.9D);
                                          return true;
                                       }
                                    }

                                    // With no reachable spot, movement falls to Access0313.move
                                    // for this site and step.
                                    Access0313.move(world, villager, site, step);
                                    return true;
                                 }

                                 // Squared distance 16 trims the 9x9x9 cube to a 4-block ball; an
                                 // offset of (3, 3, 0) gives 18 and is dropped.
                                 class_2338 offset = (class_2338)around.next();
                                 // The outward iterator hands back a reused mutable position, so
                                 // it is copied before being kept.
                                 spot = offset.method_10062();
                              } while(spot.method_10262(step) > 16.0);
                           } while(!BrainIntegration.safe(world, spot));
                        } while(agent.memory.blocked(spot.method_10063(), time));

                        // The sight line runs from the spot, raised by the villager's eye height,
                        // to the step's center; a hit on the step itself still counts as seen.
                        class_243 eye = class_243.method_24955(spot).method_1031(0.0D, (double)villager.method_5751(), 0.0D);
                        class_3965 hit = world.method_17742(new class_3959(eye, class_243.method_24953(step), class_3959.class_3960.field_17558, class_3959.class_242.field_1348, villager));
                        if (hit.method_17783() == class_239.class_240.field_1333 || hit.method_17777().equals(step)) {
                           standSpots.add(spot);
                        }
                     }
                  }
               }
            }
         }
      }
   }
}
