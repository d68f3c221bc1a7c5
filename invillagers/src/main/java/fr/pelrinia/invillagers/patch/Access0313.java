/*
 * Plans and drives the access works around a building site: prepare builds a ring of walkable path
 * one block outside the footprint, a road out to natural ground, dirt pads and temporary
 * scaffolding columns for tall buildings, a stair down to deep foundations, obstacle clearance and
 * foundation fill, and returns them as an ordered step list or null with a refusal stored in
 * REASONS. Before returning, reachablePlan floods standable cells from the road entry over a View
 * of the world with the planned changes laid on it, and requires every step to be seen from one of
 * them. At run time, move, approach, walk and vacant steer workers to scaffolds or standing cells,
 * while transfer and climbing make them crouch on scaffolding and resetClimbing releases each
 * crouch recorded in CROUCHED. finish appends the removal of temporary scaffolds after the sorted
 * work.
 */
package fr.pelrinia.invillagers.patch;

public final class Access0313 {
  /**
   * Boolean keys set on a step's nbt by tag and tested by tagged, which checks only that the key
   * is present: ACCESS marks the access works, STAIR the descent built by descent, TEMP the
   * scaffolds made by scaffold and CLEAN the removal steps appended by finish.
   */
  static final String ACCESS = "invillagers_access0313";
  static final String STAIR = "invillagers_stair0313";
  static final String TEMP = "invillagers_temporary_scaffold";
  static final String CLEAN = "invillagers_scaffold_cleanup";
  /**
   * Last refusal message per world, written by fail, stabilize and reachablePlan, cleared at the
   * start of prepare and read by reason; weak keys let an entry go once its world object is no
   * longer referenced elsewhere.
   */
  static final java.util.Map<Object, String> REASONS = new java.util.WeakHashMap<>();
  /**
   * Per world, the workers whose shift key was set by climbing or transfer, held in weak sets so
   * removed workers drop out without an explicit call.
   */
  static final java.util.Map<Object, java.util.Set<Object>> CROUCHED = new java.util.WeakHashMap<>();

  /**
   * Releases the crouch of every worker recorded for the world and forgets the whole set at once,
   * so a later climbing or transfer call starts a new set; a world with nothing recorded is a
   * no-op.
   */
  public static void resetClimbing(Object world) {
    var crouched = CROUCHED.remove(world);
    if (crouched != null) {
      for (var worker : crouched) Terrain0312.c(worker, name("setShiftKeyDown", "method_5660"), false);
    }
  }

  /**
   * Crouches the worker only while it moves downward, so on scaffolding it sinks instead of
   * standing still; the same call releases the crouch once the vertical speed is no longer below
   * the threshold.
   */
  public static void climbing(Object worker, Object world) {
    // The y component of the delta movement must be below -0.01: a speed of -0.08 counts as
    // falling, while 0 or a tiny drift such as -0.005 does not.
    var falling = ((Number) War0310.field(
        Terrain0312.c(worker, name("getDeltaMovement", "method_18798")),
        name("y", "field_1351"))).doubleValue() < -0.01D;
    Terrain0312.c(worker, name("setShiftKeyDown", "method_5660"), falling);
    // Only crouched workers are recorded; releasing is done directly above, and the worker stays
    // in the set until resetClimbing clears the world.
    if (falling) {
      CROUCHED.computeIfAbsent(world,
          ignored -> java.util.Collections.newSetFromMap(new java.util.WeakHashMap<>())).add(worker);
    }
  }

  /**
   * Makes a worker standing on scaffolding drop straight down when its access goal lies more than
   * one diagonal step away horizontally; the goal is looked up by uuid in the same ACCESS_GOALS
   * map that move fills.
   */
  public static void transfer(Object worker, Object world) {
    var feet = Terrain0312.c(worker, Work0311.name("blockPos"));
    // Compares the block of the cell one below the feet with the scaffolding block; on any other
    // floor the method does nothing.
    if (Terrain0312.c(Terrain0312.state(world, Terrain0312.p(Terrain0312.xyz(feet, 0), Terrain0312.xyz(feet, 1) - 1,
        Terrain0312.xyz(feet, 2))),
        Terrain0312.n("block")) != Terrain0312.c(Terrain0312.block("scaffolding"), Terrain0312.n("block"))) return;
    var goal = ((java.util.Map<?, ?>) War0310.field(
        Terrain0312.cls("fr.pelrinia.invillagers.patch.VillageConstructionSystem"), "ACCESS_GOALS"))
        .get(Terrain0312.c(worker, Work0311.name("uuid")));
    // A worker without a goal entry is left alone.
    if (goal == null) return;
    var target = Terrain0312.c(goal, "target");
    long dx = Terrain0312.xyz(feet, 0) - Terrain0312.xyz(target, 0);
    long dz = Terrain0312.xyz(feet, 2) - Terrain0312.xyz(target, 2);
    // Squared horizontal distance: feet at x 10, z 5 and target at x 11, z 6 give 2 and return,
    // while x 12, z 5 gives 4 and the worker is made to drop.
    if (dx * dx + dz * dz <= 2L) return;
    // Navigation is stopped before the crouch and the downward motion of 0.18 are set, and the
    // worker is recorded so resetClimbing can release it later.
    Terrain0312.c(Terrain0312.c(worker, Work0311.name("navigation")), Work0311.name("stop"));
    Terrain0312.c(worker, name("setShiftKeyDown", "method_5660"), true);
    CROUCHED.computeIfAbsent(world, ignored -> java.util.Collections.newSetFromMap(new java.util.WeakHashMap<>())).add(worker);
    Terrain0312.c(worker, name("setDeltaMovement", "method_18800"), 0.0D, -0.18D, 0.0D);
  }

  /**
   * Member spellings in this class go through here as a pair; the choice between them belongs to
   * Protection0313.n.
   */
  static String name(String mojang, String obfuscation) { return Protection0313.n(mojang, obfuscation); }

  /**
   * Looks up the named constant on the class from War0310.name("blocks") and asks it for
   * defaultState; column and road compare these results with == against surfaceBlock, so that test
   * holds only when the same object comes back on every call.
   */
  static Object material(String mojang, String obfuscation) {
    return Terrain0312.c(
        War0310.field(Terrain0312.cls(War0310.name("blocks")), name(mojang, obfuscation)),
        Terrain0312.n("defaultState"));
  }

  /**
   * Presence test only: a key stored with false would still count as tagged.
   */
  static boolean tagged(Object target, String key) {
    return (boolean) Terrain0312.c(Terrain0312.c(target, "nbt"), Terrain0312.n("contains"), key);
  }

  /**
   * Moves each planned torch or soul torch that would have no permanent support, meaning nothing
   * planned below it, a planned air block or planned scaffolding, down onto the first solid cell
   * beneath it that has a free cell above; returns false with a reason as soon as one torch finds
   * no such cell.
   */
  public static boolean stabilize(Object world, Object center, java.util.Map<?, ?> planned) {
    // Iterates over a copy because relocating a torch removes and inserts entries in the map being
    // scanned.
    for (var entry : new java.util.ArrayList<Object>(planned.values())) {
      var block = Terrain0312.c(Terrain0312.c(entry, "state"), Terrain0312.n("block")).toString();
      // Blocks are matched by their string form, so only these two exact texts are treated as
      // torches.
      if (!block.equals("Block{minecraft:torch}") && !block.equals("Block{minecraft:soul_torch}")) continue;
      var pos = Terrain0312.c(entry, "pos");
      var support = planned.get(Terrain0312.p(Terrain0312.xyz(pos, 0), Terrain0312.xyz(pos, 1) - 1,
          Terrain0312.xyz(pos, 2)));
      if (support != null && !Terrain0312.air(Terrain0312.c(support, "state"))
          && Terrain0312.c(Terrain0312.c(support, "state"), Terrain0312.n("block"))
              != Terrain0312.c(Terrain0312.block("scaffolding"), Terrain0312.n("block"))) continue;
      var anchored = false;
      // Scans from two below the torch down to the center's y inclusive. Trace: torch at y 70,
      // center at 64, planned stone at 66 and nothing planned at 67 or 68 gives level 68 and 67 as
      // air, then 66 as solid with an empty ceiling, so the torch moves to 67.
      for (var level = Terrain0312.xyz(pos, 1) - 2; level >= Terrain0312.xyz(center, 1); level--) {
        var cell = Terrain0312.p(Terrain0312.xyz(pos, 0), level, Terrain0312.xyz(pos, 2));
        var above = Terrain0312.p(Terrain0312.xyz(pos, 0), level + 1, Terrain0312.xyz(pos, 2));
        var occupant = planned.get(cell);
        var ceiling = planned.get(above);
        // A planned state wins; otherwise the real world is read only at the center's level, and
        // every unplanned cell above it is assumed to be air.
        var material = occupant != null ? Terrain0312.c(occupant, "state")
            : level == Terrain0312.xyz(center, 1) ? Terrain0312.state(world, cell) : Terrain0312.block("airBlock");
        // Skips cells that offer no floor or whose cell above is already taken by a planned solid
        // block.
        if (Terrain0312.air(material) || (ceiling != null && !Terrain0312.air(Terrain0312.c(ceiling, "state")))) continue;
        // The new step keeps the torch's state and nbt but sits at the cell above the found
        // support.
        planned.remove(pos);
        ((java.util.Map<Object, Object>) planned).put(above, Work0311.make(
            Terrain0312.cls("fr.pelrinia.invillagers.patch.VillageConstructionSystem$Step"),
            above, Terrain0312.c(entry, "state"), Terrain0312.c(entry, "nbt")));
        anchored = true;
        break;
      }
      // Reaching the center level without a support refuses the whole plan, not just this torch.
      if (!anchored) {
        REASONS.put(world, "Une torche du decor ne dispose pas d'un support permanent.");
        return false;
      }
    }
    return true;
  }

  /**
   * Mutates the step's nbt in place and returns the same step, so calls can be nested to set
   * several keys.
   */
  static Object tag(Object step, String name) {
    Terrain0312.c(Terrain0312.c(step, "nbt"), Terrain0312.n("putBoolean"), name, true);
    return step;
  }

  /**
   * Builds a scaffolding step whose DISTANCE property is 0 and tags it ACCESS and TEMP, so finish
   * will schedule its removal and move and approach can use it.
   */
  static Object scaffold(Object position) {
    var block = Terrain0312.block("scaffolding");
    var type = Terrain0312.cls(name(
        "net.minecraft.world.level.block.ScaffoldingBlock", "net.minecraft.class_3736"));
    return tag(tag(Terrain0312.step(position,
        Terrain0312.c(block, name("setValue", "method_11657"),
            War0310.field(type, name("DISTANCE", "field_16495")), 0), true), ACCESS), TEMP);
  }

  /**
   * Checks a one-block box at the position against both Protection0313.free and Work0311.free;
   * both must accept it.
   */
  static boolean safe(Object world, Object position) {
    var box = Terrain0312.box(Terrain0312.xyz(position, 0), Terrain0312.xyz(position, 1), Terrain0312.xyz(position, 2),
        Terrain0312.xyz(position, 0), Terrain0312.xyz(position, 1), Terrain0312.xyz(position, 2));
    return Protection0313.free(world, box) && Work0311.free(world, box, null);
  }

  /**
   * Fills one column under surface: walks down at most 64 blocks, never under the world's minY, to
   * the first terrain or bedrock, then adds steps from just above that floor up to surface.
   * Returns false if the walk meets a cell that is not clearable or not safe, finds no floor in
   * range, or the gap is deeper than 16.
   */
  static boolean column(Object world, int x, int z, int surface,
      Object surfaceBlock, java.util.Map<Object, Object> changes, java.util.Map<?, ?> structure) {
    var bottom = (int) Terrain0312.c(world, Terrain0312.n("minY"));
    int floor;
    // Trace: surface 64 with terrain at 61 stops at floor 61 and leaves a depth of 3, within the
    // limit of 16.
    for (floor = surface; floor >= Math.max(bottom, surface - 64); floor--) {
      var position = Terrain0312.p(x, floor, z);
      var state = Terrain0312.state(world, position);
      if (Terrain0312.terrain(state) || Terrain0312.bedrock(state)) break;
      if (!Terrain0312.clearable(state) || !safe(world, position)) return false;
    }
    if (floor < Math.max(bottom, surface - 64)) return false;
    if (surface - floor > 16) return false;
    // With floor 61 this fills 62 and 63 with dirt when surfaceBlock is the dirt path, or with the
    // foundation block otherwise, and puts surfaceBlock at 64; cells the structure already places
    // are skipped.
    for (var y = floor + 1; y <= surface; y++) {
      var position = Terrain0312.p(x, y, z);
      if (structure.containsKey(position)) continue;
      var material = y == surface
          ? surfaceBlock
          : surfaceBlock == material("DIRT_PATH", "field_10194")
              ? material("DIRT", "field_10566") : Terrain0312.block("foundation");
      if (!safe(world, position)) return false;
      changes.put(position, tag(Terrain0312.step(position, material, true), ACCESS));
    }
    var surfacePosition = Terrain0312.p(x, surface, z);
    var surfaceState = Terrain0312.state(world, surfacePosition);
    // When the surface cell is itself terrain the loop above adds nothing, so for the path
    // material the top is replaced here unless the world already holds that state or the structure
    // covers it.
    if (!structure.containsKey(surfacePosition) && surfaceState != surfaceBlock
        && surfaceBlock == material("DIRT_PATH", "field_10194")) {
      if (!safe(world, surfacePosition)
          || (!Terrain0312.terrain(surfaceState) && !Terrain0312.clearable(surfaceState))) return false;
      changes.put(surfacePosition, tag(Terrain0312.step(surfacePosition, surfaceBlock, true), ACCESS));
    }
    return true;
  }

  /**
   * Clears the two cells above surface so a worker fits over the deck; air is left as is, terrain
   * and clearable blocks get air steps, and anything else or an unsafe cell returns false.
   */
  static boolean clearHead(Object world, int x, int z, int surface,
      java.util.Map<Object, Object> changes) {
    for (var y = surface + 1; y <= surface + 2; y++) {
      var position = Terrain0312.p(x, y, z);
      var state = Terrain0312.state(world, position);
      if (Terrain0312.air(state)) continue;
      if ((!Terrain0312.terrain(state) && !Terrain0312.clearable(state))
          || !safe(world, position)) return false;
      changes.put(position, tag(
          Terrain0312.step(position, Terrain0312.block("airBlock"), true), ACCESS));
    }
    return true;
  }

  /**
   * Returns the y of the first terrain or bedrock found scanning down from fallback + 1, capped at
   * maxY - 3, to fallback - 64, raised to minY. Integer.MIN_VALUE is the sentinel both for a block
   * that is neither terrain nor clearable and for a scan that finds nothing.
   */
  static int ground(Object world, int x, int z, int fallback) {
    var top = Math.min((int) Terrain0312.c(world, Terrain0312.n("maxY")) - 3, fallback + 1);
    var minimum = Math.max((int) Terrain0312.c(world, Terrain0312.n("minY")), fallback - 64);
    for (var y = top; y >= minimum; y--) {
      var state = Terrain0312.state(world, Terrain0312.p(x, y, z));
      if (Terrain0312.terrain(state) || Terrain0312.bedrock(state)) return y;
      if (!Terrain0312.clearable(state)) return Integer.MIN_VALUE;
    }
    return Integer.MIN_VALUE;
  }

  /**
   * Lays a path straight out from start for up to 64 steps, moving the deck level at most one
   * block per step toward the local ground, and succeeds once, from the third step on, the deck
   * meets the ground. Fails on an unloaded cell, missing ground, a failed column or blocked head
   * room.
   */
  static boolean road(Object world, Object start, int stepX, int stepZ,
      java.util.Map<Object, Object> changes) {
    var level = Terrain0312.xyz(start, 1);
    var deck = material("DIRT_PATH", "field_10194");
    for (var step = 0; step < 64; step++) {
      var x = Terrain0312.xyz(start, 0) + stepX * step;
      var z = Terrain0312.xyz(start, 2) + stepZ * step;
      var position = Terrain0312.p(x, level, z);
      if (!(boolean) Terrain0312.c(world, Work0311.name("loaded"), position)) return false;
      var ground = ground(world, x, z, level);
      if (ground == Integer.MIN_VALUE) return false;
      // Trace with start level 70 and ground 67 all along: step 0 keeps 70, step 1 drops to 69,
      // step 2 to 68, and step 3 reaches 67, equal to the ground, so the road ends there.
      if (step > 0) level += Integer.compare(ground, level);
      // An empty structure map means every cell of the column is built.
      if (!column(world, x, z, level, deck, changes, java.util.Map.of())
          || !clearHead(world, x, z, level, changes)) return false;
      if (step >= 2 && ground == level) return true;
    }
    return false;
  }

  /**
   * Returns the tower footprints on a rectangle: along the lines z = north and z = south every
   * third x from west plus the east end, and along x = west and x = east every third z strictly
   * between. For west 0, east 7, north 0, south 5 this gives x 0, 3, 6, 7 on both long sides plus
   * (0, 3) and (7, 3), ten points.
   */
  static java.util.List<int[]> towers(int west, int east, int north, int south) {
    var result = new java.util.ArrayList<int[]>();
    for (var x = west; x <= east; x++) {
      if ((x - west) % 3 == 0 || x == east) { result.add(new int[] { x, north }); result.add(new int[] { x, south }); }
    }
    for (var z = north + 1; z < south; z++) {
      if ((z - north) % 3 == 0) { result.add(new int[] { west, z }); result.add(new int[] { east, z }); }
    }
    return result;
  }

  /**
   * Returns the ordered access steps for a building, or null after storing a reason. Throughout, x
   * runs from west to south (bounds indices 0 and 3, widened by one) and z from north to east
   * (bounds indices 2 and 5, widened by one), so these four values describe a ring one block
   * outside the footprint.
   */
  public static java.util.List<Object> prepare(Object world, Object origin, Object bounds,
      java.util.Map<?, ?> protectedPlan, java.util.List<Object> collision) {
    REASONS.remove(world);
    var surface = Terrain0312.xyz(origin, 1);
    var top = Terrain0312.b(bounds, 4);
    var west = Terrain0312.b(bounds, 0) - 1;
    var south = Terrain0312.b(bounds, 3) + 1;
    var north = Terrain0312.b(bounds, 2) - 1;
    var east = Terrain0312.b(bounds, 5) + 1;
    var changes = new java.util.LinkedHashMap<Object, Object>();
    var deck = material("DIRT_PATH", "field_10194");
    // Every ring cell gets a path column up to surface and two cells of head room; cells the
    // protected plan places are left out of the column.
    for (var x = west; x <= south; x++) for (var z = north; z <= east; z++) {
      if (x == west || x == south || z == north || z == east) {
        if (!column(world, x, z, surface, deck, changes, protectedPlan)
            || !clearHead(world, x, z, surface, changes))
          return fail(world, "Acces impossible autour du batiment : obstacle protege, liquide ou vide trop profond.");
      }
    }
    var connected = false;
    Object start = null;
    // Each row is {x, z, stepX, stepZ}: the ring cell in line with the origin on each side,
    // heading outward; the first side whose road succeeds is taken.
    for (var candidate : new int[][] {
        { Terrain0312.xyz(origin, 0), north, 0, -1 }, { west, Terrain0312.xyz(origin, 2), -1, 0 },
        { south, Terrain0312.xyz(origin, 2), 1, 0 }, { Terrain0312.xyz(origin, 0), east, 0, 1 }
    }) {
      // The road is tried on a copy so a failed side leaves changes untouched.
      var trial = new java.util.LinkedHashMap<Object, Object>(changes);
      if (road(world, Terrain0312.p(candidate[0], surface, candidate[1]),
          candidate[2], candidate[3], trial)) {
        changes = trial;
        connected = true;
        // The entry cell for reachablePlan is one above the deck at the road's first cell.
        start = Terrain0312.p(candidate[0], surface + 1, candidate[1]);
        break;
      }
    }
    if (!connected) return fail(world, "Aucun chemin praticable ne relie le batiment au terrain naturel.");
    // For buildings more than three blocks above surface, tower points on the ring get dirt at
    // surface; since the map is keyed by position, this replaces the path step there while keeping
    // its place in the insertion order.
    if (top - surface > 3) for (var point : towers(west, south, north, east)) {
      var position = Terrain0312.p(point[0], surface, point[1]);
      changes.put(position, tag(Terrain0312.step(position, material("DIRT", "field_10566"), true), ACCESS));
    }
    // Fills under the whole footprint with foundation blocks down to natural ground, into a
    // separate map that is added to the result last.
    var foundation = new java.util.LinkedHashMap<Object, Object>();
    for (var x = Terrain0312.b(bounds, 0); x <= Terrain0312.b(bounds, 3); x++) {
      for (var z = Terrain0312.b(bounds, 2); z <= Terrain0312.b(bounds, 5); z++) {
        if (!column(world, x, z, surface, Terrain0312.block("foundation"), foundation, protectedPlan))
          return fail(world, "Fondations inaccessibles ou appui naturel absent.");
      }
    }
    // For each solid collision step below surface, terrain between surface and that step is dug
    // out in exposed and, unless the protected plan covers the cell, filled again with foundation
    // in the foundation map.
    var exposed = new java.util.LinkedHashMap<Object, Object>();
    for (var item : collision) {
      if (Terrain0312.air(Terrain0312.c(item, "state"))) continue;
      var position = Terrain0312.c(item, "pos");
      for (var y = surface; y > Terrain0312.xyz(position, 1); y--) {
        var cell = Terrain0312.p(Terrain0312.xyz(position, 0), y, Terrain0312.xyz(position, 2));
        if (!Terrain0312.terrain(Terrain0312.state(world, cell))) continue;
        if (!safe(world, cell)) return fail(world, "La couverture des fondations contient un bloc protege.");
        exposed.put(cell, Terrain0312.step(cell, Terrain0312.block("airBlock"), true));
        if (!protectedPlan.containsKey(cell))
          foundation.put(cell, Terrain0312.step(cell, Terrain0312.block("foundation"), true));
      }
    }

    var result = new java.util.ArrayList<Object>();
    // Result order starts with the air steps from changes, that is the head room over the ring and
    // road.
    changes.values().stream().filter(item -> Terrain0312.air(Terrain0312.c(item, "state"))).forEach(result::add);
    for (var x = west; x <= south; x++) for (var z = north; z <= east; z++) {
      if (x != west && x != south && z != north && z != east) continue;
      // Clears the ring from three above surface up to three above top, but only as far as twelve
      // above surface here; the higher part follows after the scaffolds.
      for (var y = surface + 3; y <= Math.min(top + 3, surface + 12); y++) {
        var position = Terrain0312.p(x, y, z);
        var state = Terrain0312.state(world, position);
        if (Terrain0312.air(state)) continue;
        if ((!Terrain0312.terrain(state) && !Terrain0312.clearable(state)) || !safe(world, position))
          return fail(world, "Obstacle protege au-dessus de l'acces au chantier.");
        result.add(tag(Terrain0312.step(position, Terrain0312.block("airBlock"), true), ACCESS));
      }
    }
    // A solid change on a terrain cell first gets an air step unless
    // VillageConstructionSystem.shapesExistingDirt accepts the existing block for the planned
    // state.
    for (var item : changes.values()) {
      if (!Terrain0312.air(Terrain0312.c(item, "state"))
          && Terrain0312.terrain(Terrain0312.state(world, Terrain0312.c(item, "pos")))
          && !(boolean) Terrain0312.mod("VillageConstructionSystem", "shapesExistingDirt",
              Terrain0312.state(world, Terrain0312.c(item, "pos")), Terrain0312.c(item, "state")))
        result.add(tag(Terrain0312.step(Terrain0312.c(item, "pos"), Terrain0312.block("airBlock"), true), ACCESS));
    }
    // head is one below the lowest solid collision or foundation step, and never above surface.
    var head = surface;
    for (var item : collision) if (!Terrain0312.air(Terrain0312.c(item, "state")))
      head = Math.min(head, Terrain0312.xyz(Terrain0312.c(item, "pos"), 1) - 1);
    for (var item : foundation.values()) head = Math.min(head, Terrain0312.xyz(Terrain0312.c(item, "pos"), 1) - 1);
    // Averages the x of solid steps below surface; with no samples the stair goes east, otherwise
    // east when the mean is at least the middle of the x range, e.g. west 0 and south 10 with a
    // mean of 7 picks the east side.
    var xSum = 0L; var samples = 0L;
    for (var item : collision) if (!Terrain0312.air(Terrain0312.c(item, "state"))
        && Terrain0312.xyz(Terrain0312.c(item, "pos"), 1) < surface)
      { xSum += Terrain0312.xyz(Terrain0312.c(item, "pos"), 0); samples++; }
    for (var item : foundation.values()) if (Terrain0312.xyz(Terrain0312.c(item, "pos"), 1) < surface)
      { xSum += Terrain0312.xyz(Terrain0312.c(item, "pos"), 0); samples++; }
    var stairAtEast = samples == 0L || (double) xSum / samples >= (west + south) / 2.0D;
    // The stair descends one z per level from north - 1, so it ends at this z: surface 64 with
    // head 60 gives north + 3.
    var lane = north - 1 + surface - head;
    var eastLane = Terrain0312.clearable(Terrain0312.state(world, Terrain0312.p(south + 1, head + 1, lane)))
        && Terrain0312.clearable(Terrain0312.state(world, Terrain0312.p(south + 1, head + 2, lane)));
    var westLane = Terrain0312.clearable(Terrain0312.state(world, Terrain0312.p(west - 1, head + 1, lane)))
        && Terrain0312.clearable(Terrain0312.state(world, Terrain0312.p(west - 1, head + 2, lane)));
    // If only one side has two clearable cells above head at that lane, that side wins regardless
    // of the mean.
    if (eastLane != westLane) stairAtEast = eastLane;
    var eastWork = 0; var westWork = 0;
    for (var item : changes.values()) {
      var position = Terrain0312.c(item, "pos");
      if (Terrain0312.xyz(position, 1) >= surface || Terrain0312.air(Terrain0312.c(item, "state"))) continue;
      if (Terrain0312.xyz(position, 0) == south) eastWork++;
      if (Terrain0312.xyz(position, 0) == west) westWork++;
    }
    // If both sides are open, the side whose ring line needs fewer solid steps below surface is
    // chosen.
    if (eastLane && westLane && eastWork != westWork) stairAtEast = eastWork < westWork;
    // A stair is built only when head is at least two below surface; on the east side it runs from
    // column south + 1 with direction -1, on the west side from west - 1 with direction 1.
    if (head < surface - 1
        && !descent(world, stairAtEast ? south + 1 : west - 1, north - 1, surface, head,
            stairAtEast ? -1 : 1, result))
      return fail(world, "Impossible de preparer un escalier vers les fondations sans toucher un obstacle protege.");
    // Solid changes are added lowest first so each block has its support placed before it.
    changes.values().stream().filter(item -> !Terrain0312.air(Terrain0312.c(item, "state")))
        .sorted(java.util.Comparator.comparingInt(item -> Terrain0312.xyz(Terrain0312.c(item, "pos"), 1)))
        .forEach(result::add);

    var scaffolds = new java.util.ArrayList<Object>();
    if (top - surface > 3) {
      // Each tower gets a scaffold in every cell from surface + 1 to top, with an air step first
      // where the world is not air.
      for (var point : towers(west, south, north, east)) for (var y = surface + 1; y <= top; y++) {
        var position = Terrain0312.p(point[0], y, point[1]);
        var state = Terrain0312.state(world, position);
        if ((!Terrain0312.terrain(state) && !Terrain0312.clearable(state))
            || !safe(world, position))
          return fail(world, "La colonne d'echafaudage rencontre un obstacle protege ou du liquide.");
        if (!Terrain0312.air(state))
          result.add(tag(Terrain0312.step(position, Terrain0312.block("airBlock"), true), ACCESS));
        var temporary = scaffold(position);
        result.add(temporary);
        scaffolds.add(temporary);
      }
    }
    // Perimeter without corners: clear what stands above the first twelve levels up to the roof.
    for (var x = west; x <= south; x++) for (var z = north; z <= east; z++) {
      if (x != west && x != south && z != north && z != east) continue;
      // Corner cells of the ring are skipped here, unlike the lower clearance.
      if ((x == west || x == south) && (z == north || z == east)) continue;
      for (var y = surface + 13; y <= top + 3; y++) {
        var position = Terrain0312.p(x, y, z);
        var state = Terrain0312.state(world, position);
        if (Terrain0312.air(state)) continue;
        if ((!Terrain0312.terrain(state) && !Terrain0312.clearable(state))
            || !safe(world, position))
          return fail(world, "Obstacle protege au-dessus du passage autour du chantier.");
        result.add(tag(Terrain0312.step(position, Terrain0312.block("airBlock"), true), ACCESS));
      }
    }
    // Air steps of the building come after the access works, then exposed cells are dug from the
    // top down.
    result.addAll(collision.stream().filter(item -> Terrain0312.air(Terrain0312.c(item, "state"))).toList());
    exposed.values().stream()
        .sorted(java.util.Comparator.comparingInt(item -> -Terrain0312.xyz(Terrain0312.c(item, "pos"), 1)))
        .forEach(result::add);
    // Solid collision steps join the foundation map only where no foundation step already holds
    // the position, and the merged list is placed lowest first.
    collision.forEach(item -> { if (!Terrain0312.air(Terrain0312.c(item, "state")))
        foundation.putIfAbsent(Terrain0312.c(item, "pos"), item); });
    foundation.values().stream()
        .sorted(java.util.Comparator.comparingInt(item -> Terrain0312.xyz(Terrain0312.c(item, "pos"), 1)))
        .forEach(result::add);

    // reachablePlan stores its own reason, so null is returned directly.
    if (!reachablePlan(world, start, bounds, result)) return null;
    return result;
  }

  /**
   * Checks that workers can reach the plan: a breadth-first flood from start over standable cells
   * in the strict view, then each step inside the x and z box must lie within 16 blocks of a
   * flooded cell with an unblocked sight line in the loose view. Returns false with a reason on
   * the first failure.
   */
  static boolean reachablePlan(Object world, Object start, Object bounds, java.util.List<Object> steps) {
    var strict = new View(world, steps, true);
    var loose = new View(world, steps, false);
    var visited = new java.util.HashSet<Object>();
    var queue = new java.util.ArrayDeque<Object>();
    // The search box extends two beyond the bounds sideways, 16 below bounds index 1 and two above
    // bounds index 4, and is widened to cover every STAIR step with one cell to spare.
    var west = Terrain0312.b(bounds, 0) - 2;
    var south = Terrain0312.b(bounds, 3) + 2;
    var north = Terrain0312.b(bounds, 2) - 2;
    var east = Terrain0312.b(bounds, 5) + 2;
    var bottom = Terrain0312.b(bounds, 1) - 16;
    var top = Terrain0312.b(bounds, 4) + 2;
    for (var item : steps) {
      if (!tagged(item, STAIR)) continue;
      var position = Terrain0312.c(item, "pos");
      west = Math.min(west, Terrain0312.xyz(position, 0) - 1);
      south = Math.max(south, Terrain0312.xyz(position, 0) + 1);
      north = Math.min(north, Terrain0312.xyz(position, 2) - 1);
      east = Math.max(east, Terrain0312.xyz(position, 2) + 1);
      bottom = Math.min(bottom, Terrain0312.xyz(position, 1) - 1);
    }
    if (!strict.stand(Terrain0312.xyz(start, 0), Terrain0312.xyz(start, 1), Terrain0312.xyz(start, 2))) {
      REASONS.put(world, "Entree du chantier impraticable : " + start);
      return false;
    }
    visited.add(start);
    queue.add(start);
    while (!queue.isEmpty()) {
      var cell = queue.removeFirst();
      var x = Terrain0312.xyz(cell, 0); var y = Terrain0312.xyz(cell, 1); var z = Terrain0312.xyz(cell, 2);
      // Moves are the four horizontal neighbours and staying in place, each combined with no
      // change, one up or one down in y.
      for (var d : new int[][] { { 1, 0 }, { -1, 0 }, { 0, 1 }, { 0, -1 }, { 0, 0 } })
        for (var dy : new int[] { 0, 1, -1 }) {
          var nx = x + d[0]; var ny = y + dy; var nz = z + d[1];
          // Vertical moves in place are only allowed along scaffolding.
          if (nx < west || nx > south || nz < north || nz > east
              || ny < bottom || ny > top
              || (d[0] == 0 && d[1] == 0
                  && !(strict.scaffold(strict.at(x, y, z)) && strict.scaffold(strict.at(nx, ny, nz)))))
            continue;
          var next = Terrain0312.p(nx, ny, nz);
          if (visited.contains(next) || !strict.stand(nx, ny, nz)) continue;
          visited.add(next); queue.add(next);
        }
    }
    for (var step : steps) {
      var position = Terrain0312.c(step, "pos");
      var reachable = false;
      if (Terrain0312.xyz(position, 0) < west || Terrain0312.xyz(position, 0) > south
          || Terrain0312.xyz(position, 2) < north || Terrain0312.xyz(position, 2) > east) continue;
      // Squared distance up to 256 means 16 blocks: an offset of 10 and 12 gives 244 and passes,
      // 12 and 12 gives 288 and does not.
      for (var cell : visited) {
        long dx = Terrain0312.xyz(cell, 0) - Terrain0312.xyz(position, 0);
        long dy = Terrain0312.xyz(cell, 1) - Terrain0312.xyz(position, 1);
        long dz = Terrain0312.xyz(cell, 2) - Terrain0312.xyz(position, 2);
        if (dx * dx + dy * dy + dz * dz <= 256L && loose.visible(cell, position)) {
          reachable = true; break;
        }
      }
      if (!reachable) {
        REASONS.put(world, "Etape hors de portee des acces prevus : " + position);
        return false;
      }
    }
    return true;
  }

  /**
   * Stores the reason and returns null so callers can return its result directly.
   */
  static java.util.List<Object> fail(Object world, String reason) {
    REASONS.put(world, reason);
    return null;
  }

  // World blocks with the planned air steps (and, when strict, the access blocks) laid over them.
  static final class View {
    /**
     * Unlike the comment above, strict is also applied to solid steps, except the foundation
     * block; the loose view lays only the air steps over the world.
     */
    final Object world;
    final java.util.Map<Object, Object> changed = new java.util.HashMap<>();
    /**
     * Memoizes world reads for the life of the view, so a cell read once keeps that state even if
     * the world changes later.
     */
    final java.util.Map<Object, Object> cache = new java.util.HashMap<>();
    View(Object world, java.util.List<Object> steps, boolean strictAccess) {
      this.world = world;
      for (var step : steps) {
        if (Terrain0312.air(Terrain0312.c(step, "state"))
            || (strictAccess
                && tagged(step, ACCESS)
                && Terrain0312.c(Terrain0312.c(step, "state"), Terrain0312.n("block"))
                    != Terrain0312.c(Terrain0312.block("foundation"), Terrain0312.n("block"))))
          changed.put(Terrain0312.c(step, "pos"), Terrain0312.c(step, "state"));
      }
    }

    /**
     * A planned state in changed wins; otherwise the world state is read once and cached.
     */
    Object at(int x, int y, int z) {
      var position = Terrain0312.p(x, y, z);
      return changed.containsKey(position) ? changed.get(position)
          : cache.computeIfAbsent(position, p -> Terrain0312.state(world, p));
    }

    /**
     * Compares block identity with the scaffolding block, so any state of scaffolding counts.
     */
    boolean scaffold(Object state) {
      return Terrain0312.c(state, Terrain0312.n("block"))
          == Terrain0312.c(Terrain0312.block("scaffolding"), Terrain0312.n("block"));
    }

    /**
     * A cell is passable when it is air, clearable or scaffolding.
     */
    boolean empty(int x, int y, int z) {
      var state = at(x, y, z);
      return Terrain0312.air(state) || Terrain0312.clearable(state) || scaffold(state);
    }

    /**
     * A worker can stand where the cell and the one above are passable and either the cell below
     * is solid or scaffolding is at the cell or below it.
     */
    boolean stand(int x, int y, int z) {
      return empty(x, y, z) && empty(x, y + 1, z)
          && (!empty(x, y - 1, z) || scaffold(at(x, y, z)) || scaffold(at(x, y - 1, z)));
    }

    /**
     * Samples the straight line from a point 1.6 above the start cell's bottom centre to the
     * target's centre every quarter block; reaching the target cell returns true and any sample in
     * a non-passable cell returns false. A length of 4 gives 16 parts and samples 1 to 15; equal
     * points give no samples and true.
     */
    boolean visible(Object start, Object target) {
      var sx = Terrain0312.xyz(start, 0) + 0.5D; var sy = Terrain0312.xyz(start, 1) + 1.6D;
      var sz = Terrain0312.xyz(start, 2) + 0.5D;
      var dx = Terrain0312.xyz(target, 0) + 0.5D - sx; var dy = Terrain0312.xyz(target, 1) + 0.5D - sy;
      var dz = Terrain0312.xyz(target, 2) + 0.5D - sz;
      var length = Math.sqrt(dx * dx + dy * dy + dz * dz);
      var count = (int) Math.ceil(length * 4D);
      for (var step = 1; step < count; step++) {
        var fraction = (double) step / count;
        var cx = (int) Math.floor(sx + dx * fraction);
        var cy = (int) Math.floor(sy + dy * fraction);
        var cz = (int) Math.floor(sz + dz * fraction);
        if (cx == Terrain0312.xyz(target, 0) && cy == Terrain0312.xyz(target, 1) && cz == Terrain0312.xyz(target, 2))
          return true;
        if (!empty(cx, cy, cz)) return false;
      }
      return true;
    }
  }

  /**
   * Builds a stair in one x column that drops one block per z step from surface at northEdge to
   * interiorY, then a six-block exit at interiorY + 1 and + 2 running in direction along x.
   * Refuses depths over 16, unsafe cells and blocks that are neither terrain nor clearable.
   */
  static boolean descent(Object world, int column, int northEdge, int surface,
      int interiorY, int direction, java.util.List<Object> result) {
    if (surface - interiorY > 16) return false;
    var planned = new java.util.LinkedHashMap<Object, Object>();
    var deck = new java.util.ArrayList<Object>();
    var dirt = material("DIRT", "field_10566");
    var path = material("DIRT_PATH", "field_10194");
    // Trace: surface 64 and interiorY 60 give treads at y 64 down to 60 at z northEdge up to
    // northEdge + 4, five in all.
    for (var offset = 0; offset <= surface - interiorY; offset++) {
      var y = surface - offset;
      var z = northEdge + offset;
      // Four cells from the tread up are checked, and any non-air one gets an air step.
      for (var air = y + 3; air >= y; air--) {
        var position = Terrain0312.p(column, air, z);
        var state = Terrain0312.state(world, position);
        if (!safe(world, position) || (!Terrain0312.terrain(state) && !Terrain0312.clearable(state)))
          return false;
        if (!Terrain0312.air(state))
          result.add(tag(tag(Terrain0312.step(position, Terrain0312.block("airBlock"), true),
              ACCESS), STAIR));
      }
      var position = Terrain0312.p(column, y, z);
      // A dirt tread goes in now and a path step for the same cell is kept in deck to be added at
      // the very end.
      result.add(tag(tag(Terrain0312.step(position, dirt, true), ACCESS), STAIR));
      deck.add(tag(tag(Terrain0312.step(position, path, true), ACCESS), STAIR));
      // The ground under each tread is filled via column with dirt just below the tread and
      // foundation further down, into planned rather than result.
      if (!column(world, column, z, y - 1, dirt, planned, java.util.Map.of())) return false;
    }
    for (var step = 1; step <= 6; step++) {
      for (var y = interiorY + 1; y <= interiorY + 2; y++) {
        var position = Terrain0312.p(column + step * direction, y, northEdge + surface - interiorY);
        var state = Terrain0312.state(world, position);
        if (!safe(world, position) || (!Terrain0312.terrain(state) && !Terrain0312.clearable(state)))
          return false;
        result.add(tag(tag(Terrain0312.step(position, Terrain0312.block("airBlock"), true), ACCESS), STAIR));
      }
    }
    // The fill under the treads is added lowest first, and the path treads last so they replace
    // the dirt placed earlier.
    planned.values().stream()
        .sorted(java.util.Comparator.comparingInt(item -> Terrain0312.xyz(Terrain0312.c(item, "pos"), 1)))
        .forEach(item -> result.add(tag(item, STAIR)));
    result.addAll(deck);
    return true;
  }

  /**
   * Falls back to a fixed message when nothing was refused for this world.
   */
  public static String reason(Object world) {
    return REASONS.getOrDefault(world,
        "Aucun refus de preparation enregistre. Verifier les materiaux si le chantier attend.");
  }

  /**
   * Keeps the sorted steps and appends, in reverse order, an air step tagged CLEAN at the position
   * of each TEMP step; scaffold columns are listed bottom up, so they are removed top down.
   */
  static java.util.List<Object> finish(java.util.List<Object> sorted) {
    var result = new java.util.ArrayList<>(sorted);
    for (var index = sorted.size() - 1; index >= 0; index--) {
      var step = sorted.get(index);
      if (tagged(step, TEMP))
        result.add(tag(Terrain0312.step(Terrain0312.c(step, "pos"),
            Terrain0312.block("airBlock"), false), CLEAN));
    }
    return result;
  }

  /**
   * True when any step of the active job carries the ACCESS key.
   */
  static boolean belongs(Object active) {
    return ((java.util.List<?>) Terrain0312.c(active, "steps")).stream().anyMatch(item -> tagged(item, ACCESS));
  }

  /**
   * Picks a scaffold for the worker to climb toward target and sends it there, returning false
   * when none fits. top is one above the origin's y; only steps tagged both TEMP and
   * invillagers_scaffold_owned are considered.
   */
  public static boolean move(Object world, Object worker, Object active, Object target) {
    var support = (Object) null;
    var distance = Long.MAX_VALUE;
    var crossing = new View(world, java.util.List.of(), false);
    var current = Terrain0312.c(worker, Work0311.name("blockPos"));
    var top = Terrain0312.xyz(Terrain0312.c(active, "origin"), 1) + 1;
    // A worker more than one above top going at least three blocks down first looks for a scaffold
    // at top level next to it, at Manhattan distance up to 1, that is present in the world.
    if (Terrain0312.xyz(current, 1) > top + 1 && Terrain0312.xyz(target, 1) < Terrain0312.xyz(current, 1) - 2) {
      for (var item : (java.util.List<?>) Terrain0312.c(active, "steps")) {
        if (!tagged(item, TEMP) || !tagged(item, "invillagers_scaffold_owned")) continue;
        var position = Terrain0312.c(item, "pos");
        if (Terrain0312.xyz(position, 1) != top || Math.abs(Terrain0312.xyz(position, 0) - Terrain0312.xyz(current, 0))
            + Math.abs(Terrain0312.xyz(position, 2) - Terrain0312.xyz(current, 2)) > 1) continue;
        if (crossing.scaffold(Terrain0312.state(world, position))) { support = position; break; }
      }
    }
    // Without such a scaffold, targets no higher than top + 2 are not handled here.
    if (support == null && Terrain0312.xyz(target, 1) <= top + 2) return false;
    if (support == null) {
      for (var item : (java.util.List<?>) Terrain0312.c(active, "steps")) {
        if (!tagged(item, TEMP) || !tagged(item, "invillagers_scaffold_owned")) continue;
        // Otherwise takes the scaffold closest to target among those matching their planned state
        // and having sight of it; with <= a later equal distance replaces an earlier one.
        if (Terrain0312.state(world, Terrain0312.c(item, "pos")) != Terrain0312.c(item, "state")) continue;
        var position = Terrain0312.c(item, "pos");
        if (!crossing.visible(position, target)) continue;
        long dx = Terrain0312.xyz(position, 0) - Terrain0312.xyz(target, 0);
        long dy = Terrain0312.xyz(position, 1) - Terrain0312.xyz(target, 1);
        long dz = Terrain0312.xyz(position, 2) - Terrain0312.xyz(target, 2);
        var squared = dx * dx + dy * dy + dz * dz;
        if (squared <= distance) { support = position; distance = squared; }
      }
    }
    if (support == null) return false;
    // When a high worker's support is not next to it, the nearest top-level scaffold within a
    // squared horizontal distance of 2, diagonals included, is used instead if one exists.
    if (Terrain0312.xyz(current, 1) > top + 1
        && Math.abs(Terrain0312.xyz(support, 0) - Terrain0312.xyz(current, 0))
            + Math.abs(Terrain0312.xyz(support, 2) - Terrain0312.xyz(current, 2)) > 1) {
      var adjacent = (Object) null;
      var closest = Long.MAX_VALUE;
      for (var item : (java.util.List<?>) Terrain0312.c(active, "steps")) {
        if (!tagged(item, TEMP) || !tagged(item, "invillagers_scaffold_owned")) continue;
        var position = Terrain0312.c(item, "pos");
        if (Terrain0312.xyz(position, 1) != top || !crossing.scaffold(Terrain0312.state(world, position))) continue;
        long dx = Terrain0312.xyz(position, 0) - Terrain0312.xyz(current, 0);
        long dz = Terrain0312.xyz(position, 2) - Terrain0312.xyz(current, 2);
        var squared = dx * dx + dz * dz;
        if (squared < closest && squared <= 2L) { closest = squared; adjacent = position; }
      }
      if (adjacent != null) support = adjacent;
    }
    // Records an AccessGoal in ACCESS_GOALS keyed by uuid, built from the dimension, the support
    // and the world's time value plus 40; transfer reads this same map.
    var goals = War0310.field(
        Terrain0312.cls("fr.pelrinia.invillagers.patch.VillageConstructionSystem"), "ACCESS_GOALS");
    var dimension = Terrain0312.c(Terrain0312.c(world, name("dimension", "method_27983")),
        name("identifier", "method_29177"));
    ((java.util.Map<Object, Object>) goals).put(Terrain0312.c(worker, Work0311.name("uuid")),
        Work0311.make(Terrain0312.cls(
            "fr.pelrinia.invillagers.patch.VillageConstructionSystem$AccessGoal"),
            dimension, support, (long) Terrain0312.c(world, Work0311.name("time")) + 40L));
    trace(world, worker, target, support);
    // The worker walks to the cell above the origin's level in the support's column, and that cell
    // is also passed to rememberWorkDestination.
    var approach = Terrain0312.p(Terrain0312.xyz(support, 0), Terrain0312.xyz(Terrain0312.c(active, "origin"), 1) + 1,
        Terrain0312.xyz(support, 2));
    Terrain0312.mod("VillageConstructionSystem", "rememberWorkDestination", worker, approach);
    Terrain0312.c(Terrain0312.c(worker, Work0311.name("navigation")),
        name("moveTo", "method_6337"), Terrain0312.xyz(approach, 0) + 0.5D, (double) Terrain0312.xyz(approach, 1),
        Terrain0312.xyz(approach, 2) + 0.5D, 0.9D);
    return true;
  }

  /**
   * Sends the worker to a standing cell beside support, trying the same level, then one up, then
   * one down, each in four directions. A cell needs itself and the cell above clearable and a
   * non-air, fluid-free floor, a path that canReach, and a moveTo that accepts it; the first
   * success also sets the walk memory.
   */
  public static boolean walk(Object world, Object worker, Object support) {
    for (var level : new int[] { 0, 1, -1 }) for (var direction : new int[][] {
        { 1, 0 }, { -1, 0 }, { 0, 1 }, { 0, -1 }
    }) {
      var position = Terrain0312.p(Terrain0312.xyz(support, 0) + direction[0], Terrain0312.xyz(support, 1) + level,
          Terrain0312.xyz(support, 2) + direction[1]);
      var floor = Terrain0312.state(world, Terrain0312.p(Terrain0312.xyz(position, 0), Terrain0312.xyz(position, 1) - 1,
          Terrain0312.xyz(position, 2)));
      if (!Terrain0312.clearable(Terrain0312.state(world, position))
          || !Terrain0312.clearable(Terrain0312.state(world, Terrain0312.p(Terrain0312.xyz(position, 0),
              Terrain0312.xyz(position, 1) + 1, Terrain0312.xyz(position, 2))))
          || Terrain0312.air(floor) || !Terrain0312.fluidFree(floor)) continue;
      var navigation = Terrain0312.c(worker, Work0311.name("navigation"));
      var path = Terrain0312.c(navigation, name("createPath", "method_6348"), position, 0);
      if (path != null && (boolean) Terrain0312.c(path, name("canReach", "method_21655"))
          && (boolean) Terrain0312.c(navigation, name("moveTo", "method_6337"),
              Terrain0312.xyz(position, 0) + 0.5D, (double) Terrain0312.xyz(position, 1),
              Terrain0312.xyz(position, 2) + 0.5D, 0.9D)) {
        destination(worker, position);
        return true;
      }
    }
    return false;
  }

  /**
   * Sends the worker to a standing cell near target: candidates are every STAIR or TEMP cell and
   * the one above it plus a box 9 wide and 20 tall around target, of which only those within 4
   * blocks, standable and with sight of target are kept, nearest first.
   */
  public static boolean approach(Object world, Object worker, Object active, Object target) {
    var inside = new View(world, java.util.List.of(), false);
    var cells = new java.util.HashSet<Object>();
    for (var item : (java.util.List<?>) Terrain0312.c(active, "steps")) {
      if (!tagged(item, STAIR) && !tagged(item, TEMP)) continue;
      var position = Terrain0312.c(item, "pos");
      for (var level : new int[] { 0, 1 })
        cells.add(Terrain0312.p(Terrain0312.xyz(position, 0), Terrain0312.xyz(position, 1) + level,
            Terrain0312.xyz(position, 2)));
    }
    for (var dx = -4; dx <= 4; dx++) for (var dz = -4; dz <= 4; dz++)
      for (var dy = -16; dy <= 3; dy++)
        cells.add(Terrain0312.p(Terrain0312.xyz(target, 0) + dx, Terrain0312.xyz(target, 1) + dy,
            Terrain0312.xyz(target, 2) + dz));
    var current = Terrain0312.c(worker, Work0311.name("blockPos"));
    var ordered = cells.stream().filter(cell -> {
      long dx = Terrain0312.xyz(cell, 0) - Terrain0312.xyz(target, 0);
      long dy = Terrain0312.xyz(cell, 1) - Terrain0312.xyz(target, 1);
      long dz = Terrain0312.xyz(cell, 2) - Terrain0312.xyz(target, 2);
      return dx * dx + dy * dy + dz * dz <= 16L
          && inside.stand(Terrain0312.xyz(cell, 0), Terrain0312.xyz(cell, 1), Terrain0312.xyz(cell, 2))
          && inside.visible(cell, target);
    }).sorted(java.util.Comparator.comparingLong(cell -> distance(cell, target))).toList();
    var navigation = Terrain0312.c(worker, Work0311.name("navigation"));
    var attempts = 0;
    for (var cell : ordered) {
      // Cells at squared distance below 2 from the worker, its own cell or a face neighbour, are
      // skipped, and at most 32 cells are tried for a path.
      if (distance(cell, current) < 2L) continue;
      if (++attempts > 32) break;
      var path = Terrain0312.c(navigation, name("createPath", "method_6348"), cell, 0);
      if (path == null || !(boolean) Terrain0312.c(path, name("canReach", "method_21655"))) continue;
      trace(world, worker, target, cell);
      destination(worker, cell);
      // The first reachable cell ends the search, and the result of moveTo is returned.
      return (boolean) Terrain0312.c(navigation, name("moveTo", "method_6337"),
          Terrain0312.xyz(cell, 0) + 0.5D, (double) Terrain0312.xyz(cell, 1), Terrain0312.xyz(cell, 2) + 0.5D, 0.9D);
    }
    return false;
  }

  /**
   * Builds a WalkTarget at position with speed 0.9 and distance 0 and stores it in the brain
   * memory named by Work0311.name("walk").
   */
  static void destination(Object worker, Object position) {
    var walk = Work0311.make(Terrain0312.cls(name(
        "net.minecraft.world.entity.ai.memory.WalkTarget",
        "net.minecraft.class_4142")), position, 0.9F, 0);
    Terrain0312.c(Terrain0312.c(worker, Work0311.name("brain")),
        name("setMemory", "method_18878"),
        War0310.field(Work0311.type("memory"), Work0311.name("walk")), walk);
  }

  /**
   * Squared distance, computed in long so large coordinate differences do not overflow int.
   */
  static long distance(Object left, Object right) {
    long dx = Terrain0312.xyz(left, 0) - Terrain0312.xyz(right, 0);
    long dy = Terrain0312.xyz(left, 1) - Terrain0312.xyz(right, 1);
    long dz = Terrain0312.xyz(left, 2) - Terrain0312.xyz(right, 2);
    return dx * dx + dy * dy + dz * dz;
  }

  static void trace(Object world, Object worker, Object target, Object support) {
    // Prints only when the invillagers.masonryDebug system property is true and the world time is
    // a multiple of 200, which limits output to one tick in 200.
    if (!Boolean.getBoolean("invillagers.masonryDebug")
        || (long) Terrain0312.c(world, Work0311.name("time")) % 200L != 0L) return;
    System.out.println("MASON_ROUTE worker=" + Terrain0312.c(worker, Work0311.name("uuid"))
        + " from=" + Terrain0312.c(worker, Work0311.name("blockPos"))
        + " block=" + target + " destination=" + support);
  }

  /**
   * True when no living entity blocks the step's cell: air steps, steps whose state is already in
   * place (by identity) and scaffolding steps pass at once.
   */
  public static boolean vacant(Object world, Object step) {
    var planned = Terrain0312.c(step, "state");
    var position = Terrain0312.c(step, "pos");
    if (Terrain0312.air(planned) || Terrain0312.state(world, position) == planned
        || Terrain0312.c(planned, Terrain0312.n("block"))
            == Terrain0312.c(Terrain0312.block("scaffolding"), Terrain0312.n("block"))) return true;
    // The box is inset by 0.02 on each side so entities that only touch a face are not counted.
    var box = Work0311.make(Terrain0312.cls(Terrain0312.n("aabb")), Terrain0312.xyz(position, 0) + 0.02D,
        Terrain0312.xyz(position, 1) + 0.02D, Terrain0312.xyz(position, 2) + 0.02D,
        Terrain0312.xyz(position, 0) + 0.98D, Terrain0312.xyz(position, 1) + 0.98D, Terrain0312.xyz(position, 2) + 0.98D);
    @SuppressWarnings("unchecked")
    var workers = (java.util.List<Object>) Terrain0312.c(world, Terrain0312.n("entities"),
        Terrain0312.cls(name("net.minecraft.world.entity.LivingEntity",
            "net.minecraft.class_1309")), box,
        (java.util.function.Predicate<Object>) worker ->
            (boolean) Terrain0312.c(worker, Terrain0312.n("alive")));
    // Villagers inside are sent away through walk, but the result still counts them, so the cell
    // is free only on a later call once everyone has left.
    for (var worker : workers) if (War0310.type("villager").isInstance(worker))
      walk(world, worker, position);
    return workers.isEmpty();
  }

  /**
   * True when a step already reached by the cursor, capped by the list size, is one for which
   * Terrain0312.earth holds and has this position and the identical state.
   */
  static boolean owned(Object active, Object position, Object state) {
    var steps = (java.util.List<?>) Terrain0312.c(active, "steps");
    var cursor = (int) Terrain0312.c(active, "cursor");
    for (var index = 0; index < Math.min(cursor, steps.size()); index++) {
      var step = steps.get(index);
      if (Terrain0312.earth(step) && position.equals(Terrain0312.c(step, "pos"))
          && state == Terrain0312.c(step, "state")) return true;
    }
    return false;
  }
}
