/*
 * Runs village migration: every few seconds it picks one village, picks a party of residents and a
 * distant destination, then walks that party there and founds a new village. Each migration is a
 * MigrationState0315.Journey, cached per world and saved after each change. A journey moves
 * through the phases PREPARING, TRAVELLING, SETTLING, and then COMPLETE, or RETURNING and
 * ABANDONED. tick drives the journeys, and advance sends each journey to prepare, route and
 * tryBridge/bridge, or settle. died, loadedEntity and converted are entity-event hooks that keep
 * journey membership and member tags in step with the world. Game objects are reached only by
 * reflection through Growth0315, Work0311 and related helpers.
 */
package fr.pelrinia.invillagers.patch;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;

public final class Migration0315 {
 /**
  * Tag prefix marking a villager as part of a journey; the colony UUID is appended to it, so any
  * tag starting with it counts as travelling.
  */
 static final String TAG = "invillagers.migrant0315.";
 /**
  * Per world, a count of destination attempts for each origin village id; it drives the direction
  * and radius search in tick, and the weak keys let an unloaded world drop out.
  */
 static final Map<Object, Map<UUID, Integer>> SEARCH = new WeakHashMap<>();
 /**
  * Journeys per world, read once through MigrationState0315.read and then changed in place; tick
  * adds and removes entries in this same list.
  */
 static final Map<Object, List<MigrationState0315.Journey>> CACHE = new WeakHashMap<>();
 /**
  * Set by route when one of its probe columns is unloaded; advance reads it right after a null
  * route to choose between pausing and treating the route as failed.
  */
 static boolean pendingChunks;
 static long now(Object world) { return (Long) Growth0315.c(world, Work0311.name("time")); }
 static UUID uuid(Object entity) { return (UUID) Growth0315.c(entity, Work0311.name("uuid")); }
 static Object at(Object entity) { return Growth0315.c(entity, Work0311.name("blockPos")); }
 static boolean loaded(Object world, Object pos) { return (Boolean) Growth0315.c(world, Work0311.name("loaded"), pos); }
 static List<MigrationState0315.Journey> journeys(Object world) { return CACHE.computeIfAbsent(world, MigrationState0315::read); }

 /**
  * True when any tag on the entity starts with TAG; the colony suffix is ignored, so membership in
  * any journey counts.
  */
 public static boolean travelling(Object entity) {
  return Growth0315.tags(entity).stream().anyMatch(s -> s.startsWith(TAG));
 }

 /**
  * Filters out villagers already tagged for a journey.
  */
 public static List<?> available(List<?> villagers) {
  return villagers.stream().filter(v -> !travelling(v)).toList();
 }

 /**
  * Returns the path part of the villager's profession registry key, for example "minecraft:farmer"
  * becomes "farmer".
  */
 static String job(Object villager) {
  Object data = Growth0315.c(villager, Work0311.name("villagerData"));
  Object profession = null;
  // The break only ends the method scan, so every name in this list is still tried, and a later
  // match replaces an earlier one.
  for (String name : List.of("profession", "comp_3521", "method_16924"))
   for (Method method : data.getClass().getMethods())
    if (method.getName().equals(name) && method.getParameterCount() == 0) {
     profession = Growth0315.c(data, name);
     break;
    }
  // A profession that no accessor returned is a hard failure, not a default job.
  if (profession == null) throw new IllegalStateException("Villager profession accessor");
  // Unwrap a registry holder if the profession is wrapped in one
  for (Method method : profession.getClass().getMethods())
   if ((method.getName().equals("value") || method.getName().equals("comp_349"))
    && method.getParameterCount() == 0) {
    profession = Growth0315.c(profession, method.getName());
    break;
   }
  // Looks up the profession in the built-in profession registry and keeps the text after the first
  // colon.
  String id = Growth0315.c(War0310.field(Faction037.type(Growth0315.n("net.minecraft.core.registries.BuiltInRegistries", "net.minecraft.class_7923")), Growth0315.n("VILLAGER_PROFESSION", "field_41195")),
   Growth0315.n("getKey", "method_10221"), profession).toString().split(":", 2)[1];
  // "builder_mason" is reported as "builder", so every builder check in this class also matches
  // it.
  return id.equals("builder_mason") ? "builder" : id;
 }

 /**
  * Collects villagers within 192 blocks of the village center that are friendly to the village,
  * adult and alive.
  */
 static List<?> residents(Object world, Object village) {
  return Faction037.nearby(world, Growth0315.c(village, "center"), War0310.type("villager").getName(), 192.0).stream()
   .filter(v -> Reputation0314.friendly(v, village) && !(Boolean) Growth0315.c(v, Growth0315.n("isBaby", "method_6109"))
    && (Boolean) Growth0315.c(v, Growth0315.n("isAlive", "method_5805")))
   .filter(v -> {
    // A villager with a home belongs here only if that home is this village; one without a home
    // belongs here if it stands inside the village.
    Object home = Growth0315.home(world, v).orElse(null);
    return home == null ? Growth0315.contains(world, village, at(v))
     : Growth0315.id(home).equals(Growth0315.id(village));
   }).toList();
 }

 /**
  * Resolves the loaded entities for every member not marked dead, in the key order of
  * journey.members, so the first entry is the leader.
  */
 static List<?> members(Object world, MigrationState0315.Journey journey) {
  List<Object> entities = new ArrayList<>();
  for (UUID id : journey.members.keySet()) {
   if (journey.dead.contains(id)) continue;
   Object entity = Growth0315.c(world, Growth0315.n("getEntity", "method_14190"), id);
   // All or nothing: if any living member is missing or dead in the world, the list is empty, and
   // advance waits for a reload.
   if (entity == null || !(Boolean) Growth0315.c(entity, Growth0315.n("isAlive", "method_5805")))
    return List.of();
   entities.add(entity);
  }
  return entities;
 }

 /**
  * Builds a rule-engine Resident for each villager. It is eligible only when it is not travelling,
  * not engaged in combat and has no contract-builder tag.
  */
 static List<MigrationRules0315.Resident> descriptions(List<?> villagers, boolean dark) {
  return villagers.stream().map(v -> new MigrationRules0315.Resident(uuid(v), dark,
   true, !travelling(v) && !War0310.engaged(v)
    && Growth0315.tags(v).stream().noneMatch(s -> s.startsWith("invillagers.contract_builder0315.")),
   job(v))).toList();
 }

 /**
  * Finds a village record by id with a linear scan; null when no record matches, which is used
  * both for a lost origin and for a colony not yet founded.
  */
 static Object record(Object world, UUID id) {
  return Growth0315.villages(world).stream().filter(v -> Growth0315.id(v).equals(id)).findFirst().orElse(null);
 }

 /**
  * Replaces only y, using the stable surface height from PatchTerrainHelper; x and z are kept.
  */
 static MigrationRules0315.Point surface(Object world, int x, int z) {
  int y = (Integer) Growth0315.c(Faction037.type("fr.pelrinia.invillagers.patch.PatchTerrainHelper"), "findStableSurfaceY",
   world, x, z);
  return new MigrationRules0315.Point(x, y, z);
 }

 /**
  * Checks a box 48 blocks wide on x and z, from 16 blocks below to 32 above the destination,
  * against Work0311.free under a key tied to the origin village.
  */
 static boolean free(Object world, MigrationState0315.Journey journey) {
  int x = journey.destination.x(), y = journey.destination.y(), z = journey.destination.z();
  return Work0311.free(world, Work0311.box(x - 24, y - 16, z - 24, x + 24, y + 32, z + 24),
   "invillagers:migration0315:" + journey.origin);
 }

 /**
  * Does nothing unless the world time is a multiple of 20. On those ticks it advances one active
  * journey; on multiples of 200 it may also start one new journey.
  */
 public static void tick(Object world) {
  long now = now(world);
  if (now % 20 != 0) return;
  List<MigrationState0315.Journey> all = journeys(world);
  List<MigrationState0315.Journey> active = all.stream().filter(MigrationState0315.Journey::active).toList();
  if (!active.isEmpty()) {
   // Round robin: with 3 active journeys, time 60 selects index 0 and time 80 selects index 1, so
   // each journey is advanced every 20 × count ticks.
   MigrationState0315.Journey journey = active.get((int) ((now / 20 % active.size())));
   if (now >= journey.notBefore) advance(world, journey);
  }
  // Only every 200 ticks is one village, chosen round robin the same way, checked for a new
  // departure.
  if (now % 200 != 0) return;
  List<?> villages = Growth0315.villages(world);
  if (villages.isEmpty()) return;
  Object village = villages.get((int) ((now / 200) % villages.size()));
  MigrationState0315.Journey journey = all.stream().filter(j -> j.origin.equals(Growth0315.id(village))).findFirst().orElse(null);
  // A village has at most one journey in the list. A new one is blocked while it is active or
  // before its nextDeparture cooldown ends.
  if (journey != null && (journey.active() || now < journey.nextDeparture)) return;
  List<?> residents = residents(world, village);
  // The rule engine chooses the party from the resident descriptions; an empty result means this
  // village cannot send a group now.
  List<MigrationRules0315.Resident> party = MigrationRules0315.party(
   descriptions(residents, Reputation0314.dark(village)), Reputation0314.dark(village),
   Set.of(), false, now, 0L);
  if (party.isEmpty()) return;
  // Each attempt tries the next of 16 directions, then widens the radius in steps of 256 blocks
  int attempt = SEARCH.computeIfAbsent(world, ignored -> new HashMap<>()).merge(Growth0315.id(village), 1, Integer::sum) - 1;
  // Example: a count of 18 gives attempt 17, so angle 1 × π/8 and distance 1024 + 1 × 256 = 1280.
  // Attempts from 80 on repeat the same 80 candidates.
  double angle = attempt % 16 * Math.PI / 8.0;
  int distance = 1024 + attempt / 16 % 5 * 256;
  MigrationRules0315.Point origin = MigrationState0315.point(Growth0315.c(village, "center"));
  MigrationRules0315.Point destination = new MigrationRules0315.Point(
   origin.x() + (int) Math.round(Math.cos(angle) * distance), origin.y(),
   origin.z() + (int) Math.round(Math.sin(angle) * distance));
  // Destinations with x or z beyond 29,998,000 are dropped; the long cast keeps Math.abs from
  // overflowing.
  if (Math.abs((long) destination.x()) > 29_998_000L || Math.abs((long) destination.z()) > 29_998_000L) return;
  // Active journeys reserve their destinations with a 24-block radius, so the rule check can
  // refuse overlapping sites and sites near existing village centers.
  List<MigrationRules0315.Reservation> reservations = all.stream().filter(MigrationState0315.Journey::active)
   .map(j -> new MigrationRules0315.Reservation(j.colony, j.origin, j.destination, 24)).toList();
  if (!MigrationRules0315.destination(origin, destination, 24,
   villages.stream().map(v -> MigrationState0315.point(Growth0315.c(v, "center"))).toList(), reservations)) return;
  MigrationState0315.Journey created = new MigrationState0315.Journey();
  created.origin = Growth0315.id(village);
  // A random colony id that also marks member tags until settle replaces it with the new village
  // record's id.
  created.colony = UUID.randomUUID();
  created.dark = Reputation0314.dark(village);
  created.start = origin;
  created.destination = destination;
  created.waypoint = origin;
  created.notBefore = now;
  // 24,000 ticks until this village may start another journey; advance also uses this to expire a
  // preparation that takes too long.
  created.nextDeparture = now + 24_000;
  for (MigrationRules0315.Resident resident : party) {
   Object entity = residents.stream().filter(v -> uuid(v).equals(resident.id())).findFirst().orElseThrow();
   created.members.put(resident.id(), MigrationState0315.point(at(entity)));
  }
  created.required.putAll(MigrationRules0315.workstations(party));
  // The supply list is workstations plus 6 bread per member, wood logs matching the dark style,
  // stone, dirt, one bed per member, two chests and a bell.
  created.required.merge("minecraft:bread", party.size() * 6, Integer::sum);
  created.required.put(created.dark ? "minecraft:dark_oak_log" : "minecraft:oak_log", 64);
  created.required.put("minecraft:cobblestone", 64);
  created.required.put("minecraft:dirt", 64);
  created.required.put("minecraft:white_bed", party.size());
  created.required.put("minecraft:chest", 2);
  created.required.merge("minecraft:bell", 1, Integer::sum);
  // Adds every block of the starter house template to required, so the group carries the house
  // with it.
  houseMaterials(world, created);
  // The finished or cooled-down journey for this village is replaced, keeping one entry per
  // origin.
  if (journey != null) all.remove(journey);
  all.add(created);
  MigrationState0315.save(world, created);
 }

 /**
  * Handles one journey per call. It checks, in order, for expiry, a lost origin, total loss and
  * unloaded members, then hands off by phase; only TRAVELLING and RETURNING reach the walking code
  * below.
  */
 static void advance(Object world, MigrationState0315.Journey journey) {
  // A preparation that runs past nextDeparture is abandoned, which also resets the cooldown.
  if (journey.phase == MigrationState0315.Phase.PREPARING && now(world) > journey.nextDeparture) {
   abandon(world, journey, "Preparation expiree : emplacement libere");
   return;
  }
  Object village = record(world, journey.origin);
  if (village == null) { abandon(world, journey, "Village d'origine absent"); return; }
  List<?> members = members(world, journey);
  // Dead members still stay in journey.members, so this compares the dead set against the full
  // roster.
  if (journey.dead.size() == journey.members.size()) { abandon(world, journey, "Aucun survivant dans le groupe"); return; }
  // members is empty here only because some living member is unloaded; the journey waits without
  // changing phase.
  if (members.isEmpty()) { journey.status = "En attente du rechargement du groupe"; return; }
  // Records each member's last known position so the journey stays meaningful when saved.
  for (Object member : members) journey.members.put(uuid(member), MigrationState0315.point(at(member)));
  if (journey.phase == MigrationState0315.Phase.PREPARING) { prepare(world, journey, village, members); return; }
  // A party with no builder cannot bridge or build, so a travelling party turns back; a settling
  // party is left alone.
  if (journey.phase != MigrationState0315.Phase.SETTLING && members.stream().noneMatch(member -> job(member).equals("builder"))) {
   journey.phase = MigrationState0315.Phase.RETURNING;
   journey.status = "Retour : plus de macon dans le groupe";
  }
  if (journey.phase == MigrationState0315.Phase.SETTLING) { settle(world, journey, village, members); return; }
  // A returning party heads for the start point and any other party heads for the destination; the
  // same walking code serves both.
  MigrationRules0315.Point goal = journey.phase == MigrationState0315.Phase.RETURNING ? journey.start : journey.destination;
  Object leader = members.getFirst();
  MigrationRules0315.Point current = MigrationState0315.point(at(leader));
  // Count a failed route when the leader has barely moved for a while
  if (journey.lastPosition != null && current.distanceXZ(journey.lastPosition) < 4) {
   // A stalled leader adds at most one failure every 400 ticks; the stored progress time is reset
   // so the next count waits another 400.
   if (now(world) - journey.lastProgress > 400) {
    journey.failedRoutes++;
    journey.lastProgress = now(world);
    MigrationState0315.save(world, journey);
   }
  } else {
   journey.lastPosition = current;
   journey.lastProgress = now(world);
   MigrationState0315.save(world, journey);
  }
  // Arrival needs the leader within 64 blocks of the goal and every member within 256, so a
  // straggler delays the switch.
  if (MigrationState0315.point(at(leader)).distanceXZ(goal) <= 64 && members.stream().allMatch(member ->
   MigrationState0315.point(at(member)).distanceXZ(goal) <= 256)) {
   if (journey.phase == MigrationState0315.Phase.RETURNING) {
    abandon(world, journey, "Groupe revenu au village d'origine");
    release(members);
    return;
   }
   journey.phase = MigrationState0315.Phase.SETTLING;
   journey.house = 0;
   journey.status = "Installation";
   MigrationState0315.save(world, journey);
   return;
  }
  // Members in danger pause all movement and routing for this pass.
  if (members.stream().anyMatch(Work0311::danger)) { journey.status = "Le groupe se met a l'abri"; return; }
  // While a bridge key is set, nothing else happens until bridge reports the site finished or gone
  // by returning true.
  if (!journey.bridge.isEmpty() && !bridge(world, journey, members)) return;
  Object waypoint = MigrationState0315.pos(journey.waypoint);
  boolean together = members.stream().allMatch(member -> Growth0315.distance(at(member), at(leader)) <= 256);
  // && binds before ||: a new waypoint is computed when the leader is within 9 of the old one and
  // the group is together, or whenever any route failure is pending.
  if (Growth0315.distance(at(leader), waypoint) <= 9 && together || journey.failedRoutes > 0) {
   MigrationRules0315.Point next = route(world, leader, goal, journey.failedRoutes);
   if (next == null) {
    // route sets pendingChunks, so an unloaded probe pauses the journey instead of counting a
    // failure.
    if (pendingChunks) { journey.status = "Pause : trajet non charge"; return; }
    if (tryBridge(world, journey, members)) return;
    journey.failedRoutes++;
    journey.notBefore = now(world) + 100;
    journey.status = "Recherche d'un autre passage";
    // After 64 failed searches the party gives up and returns, with the count reset so the way
    // home gets its own 64 tries.
    if (journey.failedRoutes >= 64) { journey.phase = MigrationState0315.Phase.RETURNING; journey.failedRoutes = 0; }
    MigrationState0315.save(world, journey);
    return;
   }
   journey.waypoint = next;
   journey.failedRoutes = 0;
   waypoint = MigrationState0315.pos(next);
   MigrationState0315.save(world, journey);
  }
  if (!loaded(world, waypoint)) { journey.status = "Pause : trajet non charge"; return; }
  // The leader moves on only when everyone is close; the others always walk toward the leader's
  // current spot.
  if (together) walk(leader, waypoint);
  for (Object member : members) if (member != leader) walk(member, at(leader));
 }

 /**
  * Re-checks the party against the village each call and abandons the journey on any change. It
  * then loads the destination chunks and snaps the site to the surface, gathers the group, loads
  * supplies, and finally tags members and starts TRAVELLING.
  */
 static void prepare(Object world, MigrationState0315.Journey journey, Object village, List<?> members) {
  List<MigrationRules0315.Resident> residents = descriptions(residents(world, village), journey.dark);
  // The origin must still have at least 50 residents, and exactly 10 members must be loaded, all
  // friendly, not engaged and not already travelling.
  if (residents.size() < 50 || members.size() != 10 || members.stream().anyMatch(member ->
   !Reputation0314.friendly(member, village) || War0310.engaged(member) || travelling(member))) {
   abandon(world, journey, "Groupe devenu indisponible avant le depart"); return;
  }
  // Workstations now needed for the members' jobs must still be covered by the required amounts
  // fixed at creation.
  for (Map.Entry<String, Integer> workstation : MigrationRules0315.workstations(descriptions(members, journey.dark)).entrySet())
   if (journey.required.getOrDefault(workstation.getKey(), 0) < workstation.getValue()) {
    abandon(world, journey, "Metiers du groupe modifies avant le depart"); return;
   }
  // Each essential job must travel with the group and also remain in the village
  for (String profession : List.of("builder", "lumberjack", "miner", "terrassier")) {
   // For each essential job there must be a member holding it and a resident outside the journey's
   // roster holding it.
   if (members.stream().noneMatch(member -> job(member).equals(profession)) || residents.stream().noneMatch(resident ->
    resident.job().equals(profession) && !journey.members.containsKey(resident.id()))) {
    abandon(world, journey, "Un metier essentiel ne peut plus rester au village"); return;
   }
  }
  // Load the 5x5 chunks around the destination, one per call
  if (journey.house < 25) {
   // house serves as a chunk counter in this phase: 7 gives chunk offsets x = 0, z = −1, and 0 to
   // 24 cover a 5 × 5 square centered on the destination chunk.
   int x = journey.house % 5 - 2, z = journey.house / 5 - 2;
   Growth0315.c(world, Growth0315.n("getChunkAt", "method_8500"), Work0311.pos(((journey.destination.x() >> 4) + x) * 16,
    journey.destination.y(), ((journey.destination.z() >> 4) + z) * 16));
   journey.house++;
   MigrationState0315.save(world, journey);
   return;
  }
  // If the destination chunk unloaded again, the 25 chunk requests start over.
  if (!loaded(world, MigrationState0315.pos(journey.destination))) { journey.house = 0; MigrationState0315.save(world, journey); return; }
  // The stored destination takes the real surface height before the terrain and protection checks.
  journey.destination = surface(world, journey.destination.x(), journey.destination.z());
  if (!free(world, journey) || !Terrain0312.terrain(Terrain0312.state(world, MigrationState0315.pos(journey.destination)))) {
   abandon(world, journey, "Terrain d'arrivee inutilisable"); return;
  }
  // Members farther than 48*48 by Growth0315.distance from the start are called back first;
  // supplies are loaded only when all are close.
  if (members.stream().anyMatch(member -> Growth0315.distance(at(member), MigrationState0315.pos(journey.start)) > 48 * 48L)) {
   for (Object member : members) walk(member, MigrationState0315.pos(journey.start));
   return;
  }
  List<?> nodes = (List<?>) Growth0315.mod("FortifiedVillageLogisticsSystem", "findStorageNodes", world,
   MigrationState0315.pos(journey.start), MigrationState0315.pos(journey.start));
  // Supplies0315.load takes the required items from the village storage nodes into the members; on
  // a shortfall the journey retries after 200 ticks.
  if (!Supplies0315.load(world, nodes, members, journey.required)) {
   journey.status = "Materiaux, nourriture ou postes de travail insuffisants";
   journey.notBefore = now(world) + 200;
   MigrationState0315.save(world, journey);
   return;
  }
  // Binds each member to the origin village, clears its home and job memories, tags it with the
  // colony and keeps it from despawning.
  for (Object member : members) {
   Growth0315.assign(member, village);
   clearMemories(member);
   Growth0315.c(member, War0310.name("addTag"), TAG + journey.colony);
   Growth0315.c(member, Growth0315.n("setPersistenceRequired", "method_5971"));
  }
  // house is reset here because TRAVELLING does not use it and settle reuses it as a house flag.
  journey.phase = MigrationState0315.Phase.TRAVELLING;
  journey.house = 0;
  journey.lastProgress = now(world);
  journey.lastPosition = MigrationState0315.point(at(members.getFirst()));
  journey.status = "Migration en cours";
  MigrationState0315.save(world, journey);
 }

 /**
  * For home, job site, potential job site and meeting point, it releases the claimed point of
  * interest and then erases the memory from the brain.
  */
 static void clearMemories(Object villager) {
  for (String[] field : new String[][]{{"HOME", "field_18438"}, {"JOB_SITE", "field_18439"},
   {"POTENTIAL_JOB_SITE", "field_25160"}, {"MEETING_POINT", "field_18440"}}) {
   Object memory = War0310.field(Work0311.type("memory"), Growth0315.n(field[0], field[1]));
   Growth0315.c(villager, Growth0315.n("releasePoi", "method_19176"), memory);
   Growth0315.c(Growth0315.c(villager, Work0311.name("brain")), Work0311.name("erase"), memory);
  }
 }

 /**
  * Removes every journey tag from each given entity, whatever its colony suffix.
  */
 static void release(List<?> members) {
  for (Object member : members) Growth0315.tags(member).removeIf(tag -> tag.startsWith(TAG));
 }

 /**
  * Records the target through Access0313.destination, then starts navigation to the block center
  * at speed 0.90 and returns whether a path was accepted.
  */
 static boolean walk(Object entity, Object target) {
  Object navigation = Growth0315.c(entity, Work0311.name("navigation"));
  Access0313.destination(entity, target);
  return (Boolean) Growth0315.c(navigation, Growth0315.n("moveTo", "method_6337"),
   Work0311.coord(target, 0) + 0.5, (double) Work0311.coord(target, 1), Work0311.coord(target, 2) + 0.5, 0.90);
 }

 /**
  * Looks for the next waypoint along a heading from the entity toward the goal, trying 16, 8, 4
  * and then 2 blocks. It returns the first standable surface cell the navigator can reach, or
  * null.
  */
 static MigrationRules0315.Point route(Object world, Object entity, MigrationRules0315.Point goal, int failed) {
  // Cleared on each call so the flag describes only this search.
  pendingChunks = false;
  MigrationRules0315.Point current = MigrationState0315.point(at(entity));
  double base = Math.atan2(goal.z() - current.z(), goal.x() - current.x());
  // After failures, alternate left and right of the direct heading in widening steps
  int mode = failed % 9;
  // The failure count turns the heading: mode 1 is +π/8, 2 is −π/8, 3 is +2π/8, and so on, up to
  // mode 8 at −4π/8, then back to straight ahead.
  double angle = base + (mode == 0 ? 0 : (mode + 1) / 2 * (mode % 2 == 0 ? -1 : 1) * Math.PI / 8);
  for (int distance : new int[]{16, 8, 4, 2}) {
   int x = current.x() + (int) Math.round(Math.cos(angle) * distance);
   int z = current.z() + (int) Math.round(Math.sin(angle) * distance);
   // An unloaded column is skipped and flagged; a shorter step may still succeed.
   if (!loaded(world, Work0311.pos(x, current.y(), z))) { pendingChunks = true; continue; }
   MigrationRules0315.Point column = surface(world, x, z);
   Object pos = Work0311.pos(x, column.y() + 1, z);
   // The cell just above the surface must be standable before a path is even requested.
   if (!new Access0313.View(world, List.of(), false).stand(x, column.y() + 1, z)) continue;
   Object path = Growth0315.c(Growth0315.c(entity, Work0311.name("navigation")),
    Growth0315.n("createPath", "method_6348"), pos, 0);
   if (path != null && (Boolean) Growth0315.c(path, Growth0315.n("canReach", "method_21655")))
    return MigrationState0315.point(pos);
  }
  return null;
 }

 /**
  * Untags any members still loaded, marks the journey ABANDONED with a reason and starts a fresh
  * 24,000-tick cooldown.
  */
 static void abandon(Object world, MigrationState0315.Journey journey, String status) {
  release(members(world, journey));
  journey.phase = MigrationState0315.Phase.ABANDONED;
  journey.status = status;
  journey.nextDeparture = now(world) + 24_000L;
  MigrationState0315.save(world, journey);
 }

 /**
  * Tries to start a short plank bridge from under the builder along one of the four axis
  * directions. It returns true once a bridge site is registered and its key is saved in
  * journey.bridge.
  */
 static boolean tryBridge(Object world, MigrationState0315.Journey journey, List<?> members) {
  Object builder = members.stream().filter(member -> job(member).equals("builder")).findFirst().orElse(null);
  if (builder == null) return false;
  MigrationRules0315.Point position = MigrationState0315.point(at(builder));
  // Starts one block below the builder's feet, the block it stands on.
  MigrationRules0315.Point anchor = new MigrationRules0315.Point(position.x(), position.y() - 1, position.z());
  Access0313.View view = new Access0313.View(world, List.of(), false);
  // Tells the rule engine what lies at each point: unloaded, protected if the three-block column
  // is not free, solid bank, air, water detected by the state text, or any other obstacle.
  MigrationRules0315.Crossing crossing = new MigrationRules0315.Crossing() {
   public MigrationRules0315.Terrain at(MigrationRules0315.Point point) {
    Object pos = MigrationState0315.pos(point);
    // Migration0315 is named explicitly because this inner class has its own at method.
    if (!Migration0315.loaded(world, pos)) return MigrationRules0315.Terrain.UNLOADED;
    if (!Work0311.free(world, Work0311.box(point.x(), point.y(), point.z(), point.x(), point.y() + 2, point.z()), null))
     return MigrationRules0315.Terrain.PROTECTED;
    Object state = Terrain0312.state(world, pos);
    if (Terrain0312.terrain(state)) return MigrationRules0315.Terrain.SOLID_BANK;
    if (Terrain0312.air(state)) return MigrationRules0315.Terrain.AIR;
    String text = state.toString();
    return text.contains("minecraft:water") ? MigrationRules0315.Terrain.WATER : MigrationRules0315.Terrain.OBSTACLE;
   }
   public boolean headroom(MigrationRules0315.Point point) {
    return view.empty(point.x(), point.y() + 1, point.z()) && view.empty(point.x(), point.y() + 2, point.z());
   }
  };
  // Only build a bridge that ends closer to the current goal than where it starts
  MigrationRules0315.Point goal = journey.phase == MigrationState0315.Phase.RETURNING ? journey.start : journey.destination;
  // Tries +x, −x, +z and −z in that order with a length limit of 8, keeping the first bridge that
  // passes the check below.
  for (int[] direction : new int[][]{{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
   List<MigrationRules0315.Point> path = MigrationRules0315.bridge(anchor, direction[0], direction[1], 8, crossing);
   // Empty bridges, and bridges that do not end closer to the goal, are skipped.
   if (path.isEmpty() || path.getLast().distanceXZ(goal) >= anchor.distanceXZ(goal)) continue;
   Object plank = block(journey.dark ? "minecraft:dark_oak_planks" : "minecraft:oak_planks");
   List<Object> steps = path.stream().map(point -> Terrain0312.step(MigrationState0315.pos(point), plank, false)).toList();
   MigrationRules0315.Point end = path.getLast();
   // The time suffix makes each bridge key unique, even for repeated bridges by the same colony.
   String key = "invillagers:migration_bridge0315:" + journey.colony + ":" + now(world);
   Object bounds = Work0311.box(Math.min(anchor.x(), end.x()), anchor.y(), Math.min(anchor.z(), end.z()),
    Math.max(anchor.x(), end.x()), anchor.y() + 2, Math.max(anchor.z(), end.z()));
   Work0311.sites(world).add(Work0311.make(Faction037.type("fr.pelrinia.invillagers.patch.VillageConstructionSystem$Site"), key,
    at(builder), MigrationState0315.pos(path.getFirst()), bounds, steps, 0, true, true));
   // journey.bridge now holds the site key; advance hands control to bridge until the site is done
   // or gone.
   journey.bridge = key;
   journey.status = "Construction d'un pont court";
   MigrationState0315.save(world, journey);
   return true;
  }
  return false;
 }

 /**
  * Maps an item id to its block's default state through the item registry entry.
  */
 static Object block(String id) {
  return Growth0315.c(Growth0315.c(Supplies0315.item(id), Growth0315.n("getBlock", "method_7711")),
   Growth0315.n("defaultBlockState", "method_9564"));
 }

 /**
  * Adds one item per block of the plains small house template, placed at the destination with the
  * first Mirror and Rotation constants, to journey.required. A missing template or an air-item
  * block other than a wall torch throws.
  */
 static void houseMaterials(Object world, MigrationState0315.Journey journey) {
  Object identifier = Growth0315.c(Faction037.type(Growth0315.n("net.minecraft.resources.Identifier", "net.minecraft.class_2960")),
   Growth0315.n("parse", "method_60654"), "minecraft:village/plains/houses/plains_small_house_1");
  // The template is written to a new compound tag so templateSteps can read its block list.
  Object template = Growth0315.c(((Optional<?>) Growth0315.c(Growth0315.c(world,
   Growth0315.n("getStructureManager", "method_14183")),
   Growth0315.n("get", "method_15094"), identifier)).orElseThrow(),
   Growth0315.n("save", "method_15175"), Work0311.make(Faction037.type(Growth0315.n("net.minecraft.nbt.CompoundTag", "net.minecraft.class_2487"))));
  Object mirror = Faction037.type(Growth0315.n("net.minecraft.world.level.block.Mirror", "net.minecraft.class_2415")).getEnumConstants()[0];
  Object rotation = Faction037.type(Growth0315.n("net.minecraft.world.level.block.Rotation", "net.minecraft.class_2470")).getEnumConstants()[0];
  for (Object step : (List<?>) Growth0315.mod("VillageConstructionSystem", "templateSteps", world, template,
   MigrationState0315.pos(journey.destination), mirror, rotation)) {
   Object state = Growth0315.c(step, "state");
   if (journey.dark) state = Faction037.darkState(state);
   String text = state.toString();
   // Bed heads and upper door halves come with their other half
   if (Terrain0312.air(state) || text.contains("part=head") || text.contains("half=upper")) continue;
   String id = Supplies0315.itemId(Growth0315.c(Growth0315.c(state, Growth0315.n("getBlock", "method_26204")),
    Growth0315.n("asItem", "method_8389")));
   // Wall torches have no item of their own, so they are counted as a soul torch or a normal
   // torch, depending on the state text.
   if (id.equals("minecraft:air")) {
    if (!text.contains("wall_torch")) throw new IllegalStateException("Unsupported starter-house material " + state);
    id = text.contains("soul") ? "minecraft:soul_torch" : "minecraft:torch";
   }
   // Dirt path is counted as plain dirt.
   if (id.equals("minecraft:dirt_path")) id = "minecraft:dirt";
   // A double slab costs two items.
   journey.required.merge(id, text.contains("type=double") ? 2 : 1, Integer::sum);
  }
 }

 /**
  * Builds the current bridge site one step per call with the builder. It returns true only when
  * the site is missing or finished, so advance keeps it as the blocking task until then.
  */
 static boolean bridge(Object world, MigrationState0315.Journey journey, List<?> members) {
  Object site = Work0311.sites(world).stream().filter(candidate -> Growth0315.c(candidate, "key").equals(journey.bridge)).findFirst().orElse(null);
  // A vanished site clears the key and lets travel continue.
  if (site == null) { journey.bridge = ""; MigrationState0315.save(world, journey); return true; }
  List<?> steps = (List<?>) Growth0315.c(site, "steps");
  int cursor = (Integer) Growth0315.c(site, "cursor");
  // On completion the failure count is also reset, so the next route search goes straight ahead.
  if (cursor >= steps.size()) { journey.bridge = ""; journey.failedRoutes = 0; MigrationState0315.save(world, journey); return true; }
  Object step = steps.get(cursor), position = Growth0315.c(step, "pos");
  Object builder = members.stream().filter(member -> job(member).equals("builder")).findFirst().orElse(null);
  if (builder == null) return false;
  // Until the builder is at the next step's position, it is only sent to approach, and travel
  // stays blocked.
  if (!(Boolean) Growth0315.mod("ProfessionFieldWorkSystem", "isAtEarthwork", builder, position)) {
   Access0313.approach(world, builder, site, position);
   return false;
  }
  MigrationRules0315.Point point = MigrationState0315.point(position);
  // A protected cell turns the party back instead of waiting.
  if (!Work0311.free(world, Work0311.box(point.x(), point.y(), point.z(), point.x(), point.y(), point.z()), journey.bridge)) {
   journey.phase = MigrationState0315.Phase.RETURNING;
   journey.status = "Pont bloque par une protection";
   MigrationState0315.save(world, journey);
   return false;
  }
  // VillageConstructionMaterials.place draws the block from the members' carried items and then
  // runs the setBlock supplier with flag 3; a false result leaves the cursor where it is for a
  // later retry.
  if (!(Boolean) Growth0315.mod("VillageConstructionMaterials", "place", world, Supplies0315.carried(members),
   Growth0315.c(step, "state"), (BooleanSupplier) () ->
    (Boolean) Growth0315.c(world, Growth0315.n("setBlock", "method_8652"), position, Growth0315.c(step, "state"), 3)))
   return false;
  Growth0315.c(builder, Work0311.name("swing"), War0310.field(Work0311.type("hand"), Work0311.name("mainHand")));
  List<Object> sites = Work0311.sites(world);
  // Sites are replaced, not changed in place: a copy with cursor + 1 goes into the same list
  // index, and the site store is marked dirty.
  sites.set(sites.indexOf(site), Terrain0312.site(site, Growth0315.c(site, "bounds"), steps, cursor + 1, true));
  Terrain0312.dirty(world);
  // Placing a step still returns false, so travel waits for the next call.
  return false;
 }

 /**
  * Founds the colony in steps, one stage per call: the village record, then the camp site, then
  * depositing supplies, then the first house; the journey completes when that house site is
  * finished.
  */
 static void settle(Object world, MigrationState0315.Journey journey, Object origin, List<?> members) {
  // Guarded by a lookup of the colony id, so the record is created once; after creation colony
  // holds the record id and this lookup succeeds.
  if (record(world, journey.colony) == null) {
   Object snapshot = Work0311.make(Faction037.type("fr.pelrinia.invillagers.patch.VillageSiteScanner$VillageSnapshot"),
    MigrationState0315.pos(journey.destination), journey.dark, members.size(), 0, 4, false);
   Object record = Growth0315.c(Faction037.type("fr.pelrinia.invillagers.patch.VillagePersistentState$VillageRecord"), "create", snapshot, now(world));
   // From here colony is the new village's id, so campKey and later saves use it.
   journey.colony = Growth0315.id(record);
   Growth0315.c(Growth0315.mod("VillagePersistentState", "get", world), "update", record);
   Growth0315.inherit(world, origin, record);
   for (Object member : members) Growth0315.assign(member, record);
   release(members);
   MigrationState0315.save(world, journey);
  }
  String campKey = "invillagers:colony_camp0315:" + journey.colony;
  Object camp = Work0311.sites(world).stream().filter(site -> Growth0315.c(site, "key").equals(campKey)).findFirst().orElse(null);
  // The camp site is stored once; a refusal retries after 200 ticks.
  if (camp == null) {
   if (!camp(world, journey, members, campKey)) { journey.status = "Terrain du camp refuse"; journey.notBefore = now(world) + 200; }
   MigrationState0315.save(world, journey);
   return;
  }
  if (!(Boolean) Growth0315.c(camp, "complete")) { journey.status = "Construction des lits, du stockage et des postes de travail"; return; }
  // deposit must empty every member's inventory into the camp chests before the house is placed.
  if (!deposit(world, journey, members)) { journey.status = "Depot des materiaux transportes"; return; }
  if (journey.house == 0) {
   Object position = Work0311.pos(journey.destination.x() + 12, journey.destination.y(), journey.destination.z());
   Object templateId = Growth0315.c(Faction037.type(Growth0315.n("net.minecraft.resources.Identifier", "net.minecraft.class_2960")),
    Growth0315.n("parse", "method_60654"), "minecraft:village/plains/houses/plains_small_house_1");
   Object style = Growth0315.c(Faction037.type("fr.pelrinia.invillagers.logic.BuilderLogic$VillageStyle"),
    "fromBiome", world, position, journey.dark);
   Object houseCenter = Work0311.pos(journey.destination.x() + 20, journey.destination.y(), journey.destination.z());
   // Places the template 20 blocks east of the destination; if placement is refused, it retries
   // after 200 ticks.
   if (!(Boolean) Growth0315.c(Faction037.type("fr.pelrinia.invillagers.logic.BuilderLogic"),
    "placeVanillaTemplate", world, houseCenter, templateId, journey.dark, style, 0, 0)) {
    journey.status = "Emplacement de maison refuse";
    journey.notBefore = now(world) + 200;
    MigrationState0315.save(world, journey);
    return;
   }
   journey.house = 1;
   // The bridge field now tracks the key of the first house site
   journey.bridge = Growth0315.c(Work0311.sites(world).getLast(), "key").toString();
   MigrationState0315.save(world, journey);
  }
  Object house = Work0311.sites(world).stream().filter(site -> Growth0315.c(site, "key").equals(journey.bridge)).findFirst().orElse(null);
  // Members stay in SETTLING until the house site named by journey.bridge reports complete.
  if (house == null || !(Boolean) Growth0315.c(house, "complete")) { journey.status = "Construction de la premiere maison"; return; }
  release(members);
  journey.phase = MigrationState0315.Phase.COMPLETE;
  journey.status = "Nouveau village fonde";
  // Ends with the same 24,000-tick cooldown as an abandonment.
  journey.nextDeparture = now(world) + 24_000L;
  MigrationState0315.save(world, journey);
 }

 /**
  * Extends a villager's material sources with the inventories of members of settling journeys near
  * its owning village. A villager without an owner gets the list unchanged.
  */
 public static List materials(Object world, List<?> nearby, Object villager) {
  Object record = Contracts0315.owner(world, villager);
  if (record == null) return nearby;
  Object center = Growth0315.c(record, "center");
  List<Object> result = new ArrayList<>(nearby);
  // Inventories are compared by identity, so a carrier already in the list is not added twice.
  Set<Object> inventories = Collections.newSetFromMap(new IdentityHashMap<>());
  for (Object carrier : nearby) inventories.add(Growth0315.c(carrier, "inventory"));
  // A settling journey counts when its destination is within 48*48 by Growth0315.distance of the
  // record's center.
  for (MigrationState0315.Journey journey : journeys(world))
   if (journey.phase == MigrationState0315.Phase.SETTLING
    && Growth0315.distance(center, MigrationState0315.pos(journey.destination)) <= 48 * 48L) {
    for (Object carrier : Supplies0315.carried(members(world, journey)))
     if (inventories.add(Growth0315.c(carrier, "inventory"))) result.add(carrier);
   }
  return result;
 }

 /**
  * Stores a non-special placement step keyed by position; a later entry at the same position
  * replaces the earlier one.
  */
 static void add(Map<Object, Object> placements, Object position, Object state) {
  placements.put(position, Terrain0312.step(position, state, false));
 }

 /**
  * Lays out the camp around the destination: two chests and a bell in a row, workstations in a
  * grid north of it, and bed pairs south of it. It returns whether VillageConstructionSystem
  * stored the site.
  */
 static boolean camp(Object world, MigrationState0315.Journey journey, List<?> members, String key) {
  int x = journey.destination.x(), y = journey.destination.y(), z = journey.destination.z();
  Map<Object, Object> placements = new LinkedHashMap<>();
  add(placements, Work0311.pos(x, y + 1, z), block("minecraft:chest"));
  add(placements, Work0311.pos(x + 2, y + 1, z), block("minecraft:chest"));
  add(placements, Work0311.pos(x + 4, y + 1, z), block("minecraft:bell"));
  int slot = 0;
  for (Map.Entry<String, Integer> entry : MigrationRules0315.workstations(descriptions(members, journey.dark)).entrySet())
   for (int ignored = 0; ignored < entry.getValue(); ignored++) {
    // Five workstations per row, 3 blocks apart, with rows going north: slot 7 lands at x − 6 + 2
    // × 3 = x and z − 5 − 3 = z − 8.
    add(placements, Work0311.pos(x - 6 + slot % 5 * 3, y + 1, z - 5 - slot / 5 * 3), block(entry.getKey()));
    slot++;
   }
  Object bed = block("minecraft:white_bed");
  // The bed's head half is found by enum name, through the PART property read from the foot state.
  Object part = War0310.field(Faction037.type(Growth0315.n("net.minecraft.world.level.block.BedBlock",
   "net.minecraft.class_2244")), Growth0315.n("PART", "field_9967"));
  Object head = Arrays.stream(Growth0315.c(bed, Growth0315.n("getValue", "method_11654"),
   part).getClass().getEnumConstants()).filter(value -> value.toString().equalsIgnoreCase("head")).findFirst().orElseThrow();
  Object headBed = Growth0315.c(bed, Growth0315.n("setValue", "method_11657"), part, head);
  // Each member gets a foot at bedZ and a head one block north; villager 3 gets bedX = x + 3 and
  // bedZ = z + 4, and the 10 members fill rows at z + 4 and z + 7.
  for (int villager = 0; villager < members.size(); villager++) {
   int bedX = x - 6 + villager % 5 * 3;
   int bedZ = z + 4 + villager / 5 * 3;
   add(placements, Work0311.pos(bedX, y + 1, bedZ), bed);
   add(placements, Work0311.pos(bedX, y + 1, bedZ - 1), headBed);
  }
  // The site bounds, x ± 8, z − 10 to z + 9 and y to y + 2, cover two workstation rows and two bed
  // rows.
  return ((Optional<?>) Growth0315.mod("VillageConstructionSystem", "store", world, key,
   MigrationState0315.pos(journey.destination), MigrationState0315.pos(journey.destination),
   Work0311.box(x - 8, y, z - 10, x + 8, y + 2, z + 9), placements, true)).isPresent();
 }

 /**
  * Unloads each member's inventory into the two camp chests at x and x + 2. It returns true only
  * when every member is marked deposited, and members not yet close to the chests are walked
  * there.
  */
 static boolean deposit(Object world, MigrationState0315.Journey journey, List<?> members) {
  Object target = Work0311.pos(journey.destination.x(), journey.destination.y() + 1, journey.destination.z());
  List<Object> handlers = new ArrayList<>();
  // Chests are looked up each call; until one exists, nothing is deposited.
  for (int x : new int[] {0, 2}) {
   Object chest = Growth0315.c(world, Growth0315.n("getBlockEntity", "method_8321"),
    Work0311.pos(journey.destination.x() + x, journey.destination.y() + 1, journey.destination.z()));
   if (chest != null) handlers.add(chest);
  }
  if (handlers.isEmpty()) return false;
  boolean complete = true;
  for (Object member : members) {
   if (journey.deposited.contains(uuid(member))) continue;
   Object inventory = Growth0315.c(member, "invillagers$getInventory");
   if (Supplies0315.contents(List.of(inventory)).isEmpty()) { journey.deposited.add(uuid(member)); continue; }
   // A member farther than 9 by Growth0315.distance only walks this call and counts as unfinished.
   if (Growth0315.distance(at(member), target) > 9) { walk(member, target); complete = false; continue; }
   for (int slot = 0; slot < Supplies0315.size(inventory); slot++) {
    Object item = Supplies0315.copy(Supplies0315.get(inventory, slot));
    // Each slot's copy is offered to each chest in turn until nothing is left; the remainder goes
    // back into the slot.
    for (Object handler : handlers)
     if (Supplies0315.count(item) > 0)
      item = Growth0315.c(Faction037.type("fr.pelrinia.invillagers.logic.VillagerLogistics"), "insertIntoInventory", handler, item);
    Supplies0315.set(inventory, slot, item);
   }
   if (Supplies0315.contents(List.of(inventory)).isEmpty()) journey.deposited.add(uuid(member));
   else complete = false;
  }
  MigrationState0315.save(world, journey);
  // Saved even when unfinished, so the deposited set survives reloads.
  return complete;
 }

 /**
  * Marks the entity dead in each active journey listing it. A travelling party turns back, and any
  * bridge key is cleared.
  */
 public static void died(Object entity, Object world) {
  for (MigrationState0315.Journey journey : journeys(world))
   if (journey.active() && journey.members.containsKey(uuid(entity))) {
    journey.dead.add(uuid(entity));
    if (journey.phase == MigrationState0315.Phase.TRAVELLING) {
     journey.phase = MigrationState0315.Phase.RETURNING;
     journey.bridge = "";
     // A pending failure forces advance to compute a new waypoint toward the start at once.
     journey.failedRoutes = 1;
     journey.status = "Retour apres la perte d'un membre et de ses provisions";
    }
    MigrationState0315.save(world, journey);
   }
 }

 /**
  * Removes stale journey tags from a loaded entity that no active journey lists as a member.
  */
 public static void loadedEntity(Object entity, Object world) {
  if (!travelling(entity) || journeys(world).stream().anyMatch(journey ->
   journey.active() && journey.members.containsKey(uuid(entity)))) return;
  release(List.of(entity));
 }

 /**
  * Carries a member through an entity conversion. A converted entity that is not a trader ends
  * membership like a death, after the original's supplies are dropped; otherwise the roster entry
  * and tag move to the new entity.
  */
 public static void converted(Object original, Object converted) {
  Object world = Reputation0314.world(original);
  for (MigrationState0315.Journey journey : journeys(world))
   if (journey.active() && journey.members.containsKey(uuid(original))) {
    // The return leaves after the first matching journey, and died has already handled every
    // journey listing the original.
    if (!Reputation0314.trader(converted)) {
     Supplies0315.drop(world, original);
     died(original, world);
     return;
    }
    // The last known position moves to the new UUID, so members() resolves the converted entity.
    MigrationRules0315.Point point = journey.members.remove(uuid(original));
    journey.members.put(uuid(converted), point);
    if (travelling(original)) Growth0315.c(converted, War0310.name("addTag"), TAG + journey.colony);
    MigrationState0315.save(world, journey);
   }
 }
}
