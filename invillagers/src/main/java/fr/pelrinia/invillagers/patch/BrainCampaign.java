/*
 * Runs illager expeditions against villages of the other side as a phase machine stored in each
 * agent's memory. Squads are formed by assign in three places: in tick from a remembered enemy
 * outpost, in observeCombat from a fight, and in nativeRaids from active raids. Each enrolled
 * member gets a target, a deadline, a role and the APPROACH phase. tick then moves members through
 * APPROACH, SEARCH, REGROUP and RETURN, using approach for ring entrances, knownStorage, steal and
 * deposit for loot, and breach when no path exists. Agents with no raid fall back to escort.
 */
package fr.pelrinia.invillagers.patch;

import fr.pelrinia.invillagers.ai.BrainCore;
import fr.pelrinia.invillagers.logic.VillagerLogistics;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.class_1263;
import net.minecraft.class_1297;
import net.minecraft.class_1304;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1646;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1928;
import net.minecraft.class_2248;
import net.minecraft.class_2323;
import net.minecraft.class_2338;
import net.minecraft.class_2349;
import net.minecraft.class_2354;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3959;
import net.minecraft.class_3965;

public final class BrainCampaign {
   private BrainCampaign() {
   }

   // Whether the nearest village within 64 blocks of the position belongs to the other side.
   static boolean hostileSite(BrainIntegration.Agent agent, class_3218 world, class_2338 pos) {
      // With no village in range the result is false, so ground with no village never counts as
      // hostile.
      return (Boolean)VillagePersistentState.get(world).villages().stream().filter((village) -> {
         return village.center().method_10262(pos) <= 4096.0;
      }).min(Comparator.comparingDouble((village) -> {
         return village.center().method_10262(pos);
      })).map((village) -> {
         // Because < binds tighter than !=, this compares the village's boolean style with whether
         // the agent's side value is negative; for example, a side of -1 makes a village whose
         // style is false count as hostile.
         return village.invillagerStyle() != War0310.side(agent.mob) < 0;
      }).orElse(false);
   }

   /**
    * True when the main-hand stack is one of two item types, which sends the mob to the first role
    * table in role.
    */
   static boolean ranged(class_1308 mob) {
      return mob.method_6047().method_31574(class_1802.field_8102) || mob.method_6047().method_31574(class_1802.field_8399);
   }

   /**
    * Picks a role by cycling a fixed table with the squad index, and floorMod keeps negative
    * indexes in range. For example, index 7 gives FLANK (7 mod 6 = 1) for a ranged mob and
    * FRONTLINE (7 mod 7 = 0) for a melee one.
    */
   static BrainCore.RaidRole role(class_1308 mob, int index) {
      if (ranged(mob)) {
         BrainCore.RaidRole[] rangedRoles = new BrainCore.RaidRole[]{BrainCore.RaidRole.RANGED, BrainCore.RaidRole.FLANK, BrainCore.RaidRole.SCOUT, BrainCore.RaidRole.SUPPORT, BrainCore.RaidRole.LOOT, BrainCore.RaidRole.GUARD};
         return rangedRoles[Math.floorMod(index, rangedRoles.length)];
      } else {
         BrainCore.RaidRole[] meleeRoles = new BrainCore.RaidRole[]{BrainCore.RaidRole.FRONTLINE, BrainCore.RaidRole.FLANK, BrainCore.RaidRole.BREACH, BrainCore.RaidRole.LOOT, BrainCore.RaidRole.SUPPORT, BrainCore.RaidRole.GUARD, BrainCore.RaidRole.SCOUT};
         return meleeRoles[Math.floorMod(index, meleeRoles.length)];
      }
   }

   /**
    * Gives each living idle illager in the list a raid on the target lasting 2400 ticks, a role,
    * the APPROACH phase and a 12000-tick enemy outpost memory. Sorting by UUID text makes the role
    * order independent of list order. The index only advances for mobs that are enrolled, and mobs
    * already on a raid keep their role and phase.
    */
   static void assign(List<class_1308> mobs, class_2338 target, long time) {
      List raiders = mobs.stream().filter(class_1309::method_5805).sorted(Comparator.comparing((mob) -> {
         return mob.method_5667().toString();
      })).toList();
      int index = 0;

      Iterator iterator;
      class_1308 mob;
      BrainIntegration.Agent agent;
      for(iterator = raiders.iterator(); iterator.hasNext(); ) {
         mob = (class_1308)iterator.next();
         agent = BrainIntegration.attach(mob);
         if (agent != null && agent.faction == BrainCore.Faction.ILLAGER && agent.memory.raidPhase.isEmpty()) {
            agent.memory.raidTarget = target.method_10063();
            agent.memory.raidUntil = time + 2400L;
            BrainCore.RaidRole raidRole = role(mob, index++);
            agent.memory.raidRole = raidRole.name();
            agent.memory.raidPhase = "APPROACH";
            agent.memory.remember(BrainCore.Kind.ENEMY_OUTPOST, target.method_10063(), time, 12000L);
            agent.memory.event("expedition:" + agent.memory.raidRole);
         }
      }

   }

   // Enlists the raiders of active raids in this dimension, read reflectively from InVillagerRaidSystem.
   public static void nativeRaids(class_3218 world) {
      // The static field is read by name; if it is not a Map, nothing happens.
      if (War0310.field(InVillagerRaidSystem.class, "ACTIVE_RAIDS") instanceof Map raids) {
         Iterator raidIterator = raids.values().iterator();

         while(raidIterator.hasNext()) {
            Object raid = raidIterator.next();
            // Raid keys starting with this dimension's id followed by # select raids in this
            // world; any other key, or a non-string key, is skipped.
            if (War0310.call(raid, "key") instanceof String key && key.startsWith(String.valueOf(world.method_27983().method_29177()) + "#")) {
               class_2338 center = (class_2338)War0310.call(raid, "center");
               if (War0310.call(raid, "raiders") instanceof List raiderIds) {
                  ArrayList raiders = new ArrayList();
                  Iterator idIterator = raiderIds.iterator();

                  while(idIterator.hasNext()) {
                     Object id = idIterator.next();
                     // Ids that are not UUIDs, or that resolve to no class_1308 in this world, are
                     // dropped.
                     if (id instanceof UUID uuid && world.method_14190(uuid) instanceof class_1308 mob) {
                        BrainIntegration.Agent agent = BrainIntegration.attach(mob);
                        // Only raiders for whom the raid center lies on a hostile site are
                        // enrolled.
                        if (agent != null && hostileSite(agent, world, center)) {
                           raiders.add(mob);
                        }
                     }
                  }

                  // assign still drops dead, non-illager and already-raiding mobs, so an empty or
                  // fully filtered list enrolls nobody.
                  assign(raiders, center, world.method_8510());
               }
            }
         }
      }
   }

   /**
    * On every call, records the threat's position as the last combat location for 12000 ticks,
    * which needs agent.threat to be set. An idle illager past its mission cooldown whose threat
    * stands on a hostile site then forms a squad with its illager fighter allies. A lone illager
    * starts nothing, because at least two are needed. Unlike tick, this path leaves nextMission
    * unchanged.
    */
   static void observeCombat(BrainIntegration.Agent agent, class_3218 world, long time) {
      agent.memory.remember(BrainCore.Kind.LAST_COMBAT_LOCATION, agent.threat.method_24515().method_10063(), time, 12000L);
      if (agent.faction == BrainCore.Faction.ILLAGER && agent.memory.raidPhase.isEmpty() && time >= agent.memory.nextMission) {
         if (!hostileSite(agent, world, agent.threat.method_24515())) {
            return;
         }

         ArrayList squad = new ArrayList();
         squad.add(agent.mob);
         Iterator iterator = agent.allies.iterator();

         while(iterator.hasNext()) {
            class_1309 ally = (class_1309)iterator.next();
            if (ally instanceof class_1308 fighter) {
               if (BrainIntegration.faction(fighter) == BrainCore.Faction.ILLAGER && War0310.fighter(fighter)) {
                  squad.add(fighter);
               }
            }
         }

         if (squad.size() >= 2) {
            assign(squad, agent.threat.method_24515(), time);
         }

      }
   }

   /**
    * Restarts the current task and tags it expedition, which retreat uses to tell raid tasks apart
    * from other tasks.
    */
   static void task(BrainIntegration.Agent agent, BrainCore.Goal goal, class_2338 target, long time) {
      BrainCore.TaskManager.start(agent.memory, new BrainCore.Task(goal, target.method_10063(), time));
      agent.memory.current.origin = "expedition";
   }

   // Picks the best unblocked point on a ring around the raid target; the radius depends on the role.
   static class_2338 approach(BrainIntegration.Agent agent, long time) {
      BrainCore.Memory memory = agent.memory;
      class_2338 target = class_2338.method_10092(memory.raidTarget);

      BrainCore.RaidRole role;
      try {
         // An unknown role name falls back to SCOUT and is written back, so later calls parse
         // cleanly.
         role = BrainCore.RaidRole.valueOf(memory.raidRole);
      } catch (IllegalArgumentException e) {
         role = BrainCore.RaidRole.SCOUT;
         memory.raidRole = role.name();
      }

      // RANGED stands 8 blocks out, SUPPORT and GUARD stand 6 out, and every other role stands 3
      // out.
      int radius = role == BrainCore.RaidRole.RANGED ? 8 : (role != BrainCore.RaidRole.SUPPORT && role != BrainCore.RaidRole.GUARD ? 3 : 6);
      class_2338 best = null;
      double bestScore = -1.7976931348623157E308;

      for(int step = 0; step < 8; ++step) {
         // The eight points are 45 degrees apart, and the start is offset by the role ordinal and
         // raidApproach. Roles therefore spread around the target, and each retreat turns the
         // start a quarter circle. With radius 3 and a sum of 1, cos and sin of 45 degrees times 3
         // are about 2.12, which rounds to an offset of (2, 0, 2) at the target's height.
         double angle = (double)(role.ordinal() + memory.raidApproach + step) * 3.141592653589793 / 4.0;
         class_2338 candidate = target.method_10069((int)Math.round(Math.cos(angle) * (double)radius), 0, (int)Math.round(Math.sin(angle) * (double)radius));
         if (!memory.blocked(candidate.method_10063(), time)) {
            // Each later step costs 0.25, and only a strictly higher score replaces the best, so
            // among equal preferences the earliest unblocked point wins.
            double score = memory.preference(candidate.method_10063(), time) - (double)step * 0.25;
            if (score > bestScore) {
               best = candidate;
               bestScore = score;
            }
         }
      }

      // Null when all eight points are blocked; tick then ends the raid, and retreat skips marking
      // a spot.
      return best;
   }

   /**
    * Applies only in an active phase other than RETURN and REGROUP. It takes the target of the
    * running expedition raid, flank or breach task, or else a freshly computed approach point.
    * That spot is marked failed and stored as a dangerous zone for 2400 ticks with danger 3.0. The
    * ring then turns two steps, or 90 degrees, and the agent regroups after a 200-tick wait.
    */
   static void retreat(BrainIntegration.Agent agent, long time) {
      BrainCore.Memory memory = agent.memory;
      if (!memory.raidPhase.isEmpty() && !memory.raidPhase.equals("RETURN") && !memory.raidPhase.equals("REGROUP")) {
         BrainCore.Task current = memory.current;
         class_2338 target = current != null && "expedition".equals(current.origin) && (current.goal == BrainCore.Goal.RAID || current.goal == BrainCore.Goal.FLANK || current.goal == BrainCore.Goal.BREACH) ? class_2338.method_10092(current.target) : approach(agent, time);
         if (target != null) {
            memory.fail(target.method_10063(), time, "defended_raid_entrance");
            memory.remember(BrainCore.Kind.DANGEROUS_ZONE, target.method_10063(), time, 2400L).dangerScore = 3.0D;
         }

         memory.raidApproach = (memory.raidApproach + 2) % 8;
         memory.raidWaitUntil = time + 200L;
         memory.raidPhase = "REGROUP";
      }
   }

   // Nearest remembered container, either in the raided village or near home.
   static class_2338 knownStorage(BrainIntegration.Agent agent, class_3218 world, boolean hostile) {
      // Keeps usable, unblocked storage memories whose position is loaded and still holds an
      // inventory block entity. In hostile mode a spot must be on a hostile site within 32 blocks
      // (squared 1024) of the raid target. Otherwise it must be off hostile sites and within 32
      // blocks of home. Returns null when none qualifies.
      return (class_2338)agent.memory.locations.stream().filter((location) -> {
         return location.kind == BrainCore.Kind.RESOURCE_STORAGE && location.usable(world.method_8510()) && !agent.memory.blocked(location.position, world.method_8510());
      }).map((location) -> {
         return class_2338.method_10092(location.position);
      }).filter(world::method_22340).filter((pos) -> {
         return world.method_8321(pos) instanceof class_1263;
      }).filter((pos) -> {
         return hostile ? hostileSite(agent, world, pos) && pos.method_10262(class_2338.method_10092(agent.memory.raidTarget)) <= 1024.0 : !hostileSite(agent, world, pos) && pos.method_10262(class_2338.method_10092(agent.memory.home)) <= 1024.0;
      }).min(Comparator.comparingDouble((pos) -> {
         return pos.method_10262(agent.mob.method_24515());
      })).orElse(null);
   }

   static boolean near(class_1308 mob, class_2338 pos) {
      // True within 3 blocks (squared 9) of the block center and with a clear line of sight.
      return mob.method_5707(class_243.method_24953(pos)) <= 9.0 && worldVisible(mob, pos);
   }

   static boolean worldVisible(class_1308 mob, class_2338 pos) {
      // Casts a block ray from the mob's eyes to the block center; a miss, or a hit on the target
      // block itself, counts as visible, so a container's own block does not hide it.
      class_3965 hit = mob.method_37908().method_17742(new class_3959(mob.method_33571(), class_243.method_24953(pos), class_3959.class_3960.field_17558, class_3959.class_242.field_1348, mob));
      return hit.method_17783() == class_239.class_240.field_1333 || hit.method_17777().equals(pos);
   }

   // Takes up to 16 of the first wood, stone, iron or farm item into the empty off hand.
   static boolean steal(BrainIntegration.Agent agent, class_3218 world, class_2338 pos) {
      // Checks the same gamerule that breach checks, reach with sight, a hostile site, an empty
      // off hand and an inventory block entity; if any of these fails, nothing is touched.
      if (world.method_64395().method_8355(class_1928.field_19388) && near(agent.mob, pos) && hostileSite(agent, world, pos) && agent.mob.method_6079().method_7960() && world.method_8321(pos) instanceof class_1263 inventory) {
         for(int slot = 0; slot < inventory.method_5439(); ++slot) {
            class_1799 stack = inventory.method_5438(slot);
            if (BrainWork.matches(stack, "wood") || BrainWork.matches(stack, "stone") || BrainWork.matches(stack, "iron") || BrainLogistics.farmItem(stack)) {
               // Only the first matching slot is taken; a stack of 40 gives 16 and leaves 24 in
               // the container.
               agent.mob.method_5673(class_1304.field_6171, inventory.method_5434(slot, Math.min(16, stack.method_7947())));
               // Sets the off-hand drop chance to 2.0 for the carried loot.
               agent.mob.method_5946(class_1304.field_6171, 2.0F);
               // Marks the container changed so the removal is saved.
               inventory.method_5431();
               // carryingLoot makes tick switch to RETURN, and deposit later empties the hand.
               agent.memory.carryingLoot = true;
               return true;
            }
         }

         return false;
      } else {
         return false;
      }
   }

   /**
    * Puts a copy of the off-hand stack into a container that is off hostile sites and within reach
    * and sight, and keeps whatever did not fit in the hand. Returns true and clears carryingLoot
    * only when everything fits; after a partial insert it returns false, with the rest still
    * carried.
    */
   static boolean deposit(BrainIntegration.Agent agent, class_3218 world, class_2338 pos) {
      if (agent.memory.carryingLoot && near(agent.mob, pos) && !hostileSite(agent, world, pos) && world.method_8321(pos) instanceof class_1263 inventory) {
         class_1799 rest = VillagerLogistics.insertIntoInventory(inventory, agent.mob.method_6079().method_7972());
         agent.mob.method_5673(class_1304.field_6171, rest);
         inventory.method_5431();
         if (rest.method_7960()) {
            agent.memory.carryingLoot = false;
            return true;
         }
      }

      return false;
   }

   // Breaks a door, gate or fence at the position when mob griefing allows it.
   static boolean breach(BrainIntegration.Agent agent, class_3218 world, class_2338 pos) {
      // Also requires a loaded position, a hostile site, reach with sight, no construction
      // reservation and a passing Work0311.resourceSafe check.
      if (world.method_22340(pos) && world.method_64395().method_8355(class_1928.field_19388) && hostileSite(agent, world, pos) && near(agent.mob, pos) && !VillageConstructionSystem.isReserved(world, pos) && Work0311.resourceSafe(world, pos)) {
         class_2680 state = world.method_8320(pos);
         class_2248 block = state.method_26204();
         // Negative hardness marks unbreakable blocks, which are left alone.
         if ((block instanceof class_2323 || block instanceof class_2349 || block instanceof class_2354) && state.method_26214(world, pos) >= 0.0F) {
            // The block is broken with drops, credited to the mob, and the success is remembered
            // for the position.
            if (world.method_8651(pos, true, agent.mob)) {
               agent.memory.success(pos.method_10063(), world.method_8510());
               return true;
            } else {
               return false;
            }
         } else {
            return false;
         }
      } else {
         return false;
      }
   }

   /**
    * Runs one step of the expedition phase machine. An idle agent may start a raid from a
    * remembered outpost and otherwise falls through to escort. Active phases return true except
    * when navigation toward home or storage fails.
    */
   static boolean tick(BrainIntegration.Agent agent, class_3218 world, long time) {
      BrainCore.Memory memory = agent.memory;
      Iterator iterator;
      if (memory.raidPhase.isEmpty()) {
         if (agent.faction == BrainCore.Faction.ILLAGER && War0310.fighter(agent.mob) && time >= memory.nextMission) {
            // The 200-tick cooldown is set before the search, so a failed attempt is retried no
            // sooner than 200 ticks later.
            memory.nextMission = time + 200L;
            Optional outpost = memory.locations.stream().filter((location) -> {
               return location.kind == BrainCore.Kind.ENEMY_OUTPOST && location.usable(time) && !memory.blocked(location.position, time);
            }).filter((location) -> {
               return hostileSite(agent, world, class_2338.method_10092(location.position));
            }).findFirst();
            ArrayList squad = new ArrayList();
            squad.add(agent.mob);
            iterator = agent.allies.iterator();

            while(iterator.hasNext()) {
               class_1309 ally = (class_1309)iterator.next();
               if (ally instanceof class_1308 fighter) {
                  if (BrainIntegration.faction(fighter) == BrainCore.Faction.ILLAGER && War0310.fighter(fighter)) {
                     squad.add(fighter);
                  }
               }
            }

            // A squad needs at least one illager fighter besides this agent; assign then also sets
            // this agent's phase if it qualifies.
            if (outpost.isPresent() && squad.size() > 1) {
               assign(squad, class_2338.method_10092(((BrainCore.Location)outpost.get()).position), time);
            }
         }

         // Still idle means no raid was assigned, so the tick goes to escort instead.
         if (memory.raidPhase.isEmpty()) {
            return escort(agent, world, time);
         }
      }

      // A non-illager with leftover raid state is reset and returns false.
      if (agent.faction != BrainCore.Faction.ILLAGER) {
         memory.raidPhase = "";
         return false;
      } else {
         // After the deadline, or once the target is no longer hostile, every phase, REGROUP
         // included, becomes RETURN.
         if (time > memory.raidUntil || !hostileSite(agent, world, class_2338.method_10092(memory.raidTarget))) {
            memory.raidPhase = "RETURN";
         }

         if (memory.raidPhase.equals("REGROUP")) {
            // While regrouping, the task is restarted toward home on every tick until the agent is
            // near it.
            task(agent, BrainCore.Goal.REGROUP, class_2338.method_10092(memory.home), time);
            if (!near(agent.mob, class_2338.method_10092(memory.home))) {
               return BrainIntegration.navigatePlan(agent, world, class_2338.method_10092(memory.home), time);
            } else {
               // Counts all illager allies, not only fighters, for the resume check below.
               long illagers = agent.allies.stream().filter((ally) -> {
                  return ally instanceof class_1308 && BrainIntegration.faction((class_1308)ally) == BrainCore.Faction.ILLAGER;
               }).count();
               // The 200-tick wait set by retreat or by an unreachable entrance must pass before
               // the agent decides.
               if (time < memory.raidWaitUntil) {
                  return true;
               } else {
                  // Resume only when at least half health and backed by another illager.
                  if (!(agent.mob.method_6032() < (double)agent.mob.method_6063() * 0.5) && illagers >= 1L) {
                     memory.raidPhase = "APPROACH";
                  } else {
                     memory.raidPhase = "RETURN";
                  }

                  return true;
               }
            }
         } else {
            // Loot in hand ends the raid at once, whatever the phase.
            if (memory.carryingLoot) {
               memory.raidPhase = "RETURN";
            }

            class_2338 storage;
            if (memory.raidPhase.equals("RETURN")) {
               // Loot goes to the nearest friendly storage near home, falling back to home itself;
               // without loot the agent simply heads home.
               storage = memory.carryingLoot ? knownStorage(agent, world, false) : class_2338.method_10092(memory.home);
               if (storage == null) {
                  storage = class_2338.method_10092(memory.home);
               }

               task(agent, BrainCore.Goal.RETURN_HOME, storage, time);
               if (!near(agent.mob, storage)) {
                  return BrainIntegration.navigatePlan(agent, world, storage, time);
               } else {
                  // A failed deposit marks the storage as failed and keeps RETURN, so the next
                  // tick picks a storage again.
                  if (memory.carryingLoot && !deposit(agent, world, storage)) {
                     memory.fail(storage.method_10063(), time, "loot_storage_unavailable");
                     return true;
                  } else {
                     // Arrival ends the raid: phase and role are cleared, and the next mission
                     // waits 600 ticks.
                     memory.raidPhase = "";
                     memory.raidRole = "";
                     memory.nextMission = time + 600L;
                     BrainCore.TaskManager.complete(memory, time);
                     return true;
                  }
               }
            } else {
               storage = knownStorage(agent, world, true);
               // LOOT members try to loot, and so does anyone when no enemies are present; a
               // failed steal still ends the raid.
               if (storage != null && (memory.raidRole.equals("LOOT") || agent.enemies.isEmpty())) {
                  task(agent, BrainCore.Goal.LOOT, storage, time);
                  if (near(agent.mob, storage)) {
                     if (steal(agent, world, storage)) {
                        memory.raidPhase = "RETURN";
                     } else {
                        memory.fail(storage.method_10063(), time, "no_loot_or_occupied_hand");
                        memory.raidPhase = "RETURN";
                     }

                     return true;
                  }

                  // If no path to the storage is planned, the agent moves on to the entrance
                  // instead.
                  if (BrainIntegration.navigatePlan(agent, world, storage, time)) {
                     return true;
                  }
               }

               class_2338 entrance = approach(agent, time);
               // With every ring point blocked, the raid is abandoned.
               if (entrance == null) {
                  memory.raidPhase = "RETURN";
                  return true;
               } else {
                  task(agent, memory.raidRole.equals("FLANK") ? BrainCore.Goal.FLANK : BrainCore.Goal.RAID, entrance, time);
                  if (near(agent.mob, entrance)) {
                     // Reaching the entrance starts SEARCH only once, with a 200-tick timer and a
                     // success record; the raid ends when the timer runs out.
                     if (!memory.raidPhase.equals("SEARCH")) {
                        memory.raidPhase = "SEARCH";
                        memory.raidWaitUntil = time + 200L;
                        memory.success(entrance.method_10063(), time);
                     }

                     if (time >= memory.raidWaitUntil) {
                        memory.raidPhase = "RETURN";
                     }

                     return true;
                  } else if (BrainIntegration.navigatePlan(agent, world, entrance, time)) {
                     return true;
                  } else {
                     Iterator nearby;
                     // When no path exists, only BREACH members call breach on nearby positions, 2
                     // blocks across and 1 up or down; the first success uses up the tick.
                     if (memory.raidRole.equals("BREACH")) {
                        nearby = class_2338.method_25996(agent.mob.method_24515(), 2, 1, 2).iterator();

                        while(nearby.hasNext()) {
                           class_2338 pos = (class_2338)nearby.next();
                           if (breach(agent, world, pos)) {
                              return true;
                           }
                        }
                     }

                     // Otherwise the entrance is marked failed, the ring turns 90 degrees, the
                     // role becomes FLANK and the agent regroups after 200 ticks.
                     memory.fail(entrance.method_10063(), time, "raid_entrance_unreachable");
                     memory.raidApproach = (memory.raidApproach + 2) % 8;
                     memory.raidRole = BrainCore.RaidRole.FLANK.name();
                     memory.raidWaitUntil = time + 200L;
                     memory.raidPhase = "REGROUP";
                     return true;
                  }
               }
            }
         }
      }
   }

   // Follows the nearest travelling or endangered villager ally once it is 4 or more blocks away.
   static boolean escort(BrainIntegration.Agent agent, class_3218 world, long time) {
      if (!War0310.fighter(agent.mob)) {
         return false;
      } else {
         Optional nearest = agent.allies.stream().filter((ally) -> {
            return ally instanceof class_1646 villager && (Migration0315.travelling(villager) || BrainIntegration.emergency(villager));
         }).min(Comparator.comparingDouble(agent.mob::method_5858));
         if (nearest.isEmpty()) {
            return false;
         } else {
            class_2338 targetPos = ((class_1297)nearest.get()).method_24515();
            // Squared distance 16 is 4 blocks; a villager closer than that gets no escort.
            if (agent.mob.method_5858((class_1297)nearest.get()) < 16.0D) {
               return false;
            } else if (!BrainIntegration.claim(agent, ((class_1297)nearest.get()).method_5667().getLeastSignificantBits(), time)) {
               return false;
            } else {
               task(agent, BrainCore.Goal.ESCORT, targetPos, time);
               return BrainIntegration.navigatePlan(agent, world, targetPos, time);
            }
         }
      }
   }
}
