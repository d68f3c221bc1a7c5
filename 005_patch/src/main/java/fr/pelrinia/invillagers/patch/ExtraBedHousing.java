/*
 * Plans and checks extra-bed construction jobs for village houses that have fewer complete beds
 * than residents. Every 100 ticks, tick drops unstarted bed jobs that no longer fit. For each
 * loaded village it then compares the bed count in its completed houses with the larger of its
 * recorded population and its loaded living villagers, and queues at most one two-step bed job per
 * village, placed by find and priced against nearby storage. Bed jobs are ordinary sites in the
 * shared construction state, told apart only by the marker in their key. allowWork and allowStep
 * gate their steps, rechecking the spot with find so a bed is placed only where the plan still
 * holds.
 */
package fr.pelrinia.invillagers.patch;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

public final class ExtraBedHousing {

    /**
     * Bed job keys are built from this marker without its leading colon, after a prefix that ends
     * in a colon, so every such key contains the full marker.
     */
    private static final String MARK = ":extra_bed:";

    private ExtraBedHousing() {
    }

    /**
     * A site counts as a house when its key lacks the marker and either names the housing template
     * or ends in one of the two house building suffixes; bed jobs are excluded, so they never
     * count as houses.
     */
    static boolean house(VillageConstructionSystem.Site site) {
        return !site.key().contains(MARK)
            && (site.key().contains("expand_housing_template")
                || site.key().endsWith(":building:village_house")
                || site.key().endsWith(":building:invillager_house"));
    }

    /**
     * Tests one block per chunk column the box covers, at the box's lowest y; floorDiv keeps
     * negative coordinates right, so minX -1 maps to chunk -1, not 0.
     */
    private static boolean loaded(ServerLevel level, BoundingBox box) {
        for (int x = Math.floorDiv(box.minX(), 16); x <= Math.floorDiv(box.maxX(), 16); x++) {
            for (int z = Math.floorDiv(box.minZ(), 16); z <= Math.floorDiv(box.maxZ(), 16); z++) {
                if (!level.hasChunkAt(new BlockPos(x * 16, box.minY(), z * 16))) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * A cell has a floor when the block under it offers a sturdy top face.
     */
    private static boolean floor(ServerLevel level, BlockPos pos) {
        return level.getBlockState(pos.below())
            .isFaceSturdy(level, pos.below(), Direction.UP);
    }

    private static boolean empty(ServerLevel level, BlockPos pos) {
        return level.getBlockState(pos).isAir()
            && level.getBlockState(pos.above()).isAir()
            && floor(level, pos);
    }

    /**
     * Looks for any non-air block from two above pos up to the box top, which is above the
     * two-block air space that empty checks; a column open up to the box top fails.
     */
    private static boolean roof(ServerLevel level, BlockPos pos, int maxY) {
        for (int y = pos.getY() + 2; y <= maxY; y++) {
            if (!level.getBlockState(new BlockPos(pos.getX(), y, pos.getZ())).isAir()) {
                return true;
            }
        }
        return false;
    }

    private static boolean contains(BoundingBox box, BlockPos pos) {
        return box.isInside(pos);
    }

    /**
     * Picks a foot and head cell for one new bed inside site's bounds, scanning layers bottom up
     * and returning the first pair the planner accepts, or an empty list. ignored names a site
     * whose planned steps and origin must not block the search; allowStep passes the job's own key
     * so the job can recheck itself.
     */
    private static java.util.List<VillageConstructionSystem.Step> find(
        ServerLevel level,
        VillageConstructionSystem.Site site,
        String ignored
    ) {
        BoundingBox box = site.bounds();
        int width = box.getXSpan();
        int length = box.getZSpan();
        // Boxes under 3 or over 32 blocks wide or long, boxes over 32 blocks high, and boxes
        // touching an unloaded chunk are not searched, which caps the per-layer arrays at 1024
        // cells.
        if (width < 3 || length < 3 || width > 32 || length > 32 || box.getYSpan() > 32 || !loaded(level, box)) {
            return java.util.List.of();
        }
        // Only layers strictly between the box's bottom and top are tried.
        for (int y = box.minY() + 1; y < box.maxY(); y++) {
            boolean[] eligible = new boolean[width * length];
            boolean[] compact = new boolean[width * length];
            boolean[] shortSpace = new boolean[width * length];
            for (int z = 0; z < length; z++) {
                for (int x = 0; x < width; x++) {
                    // Cells are numbered row by row as z * width + x, so in a 5-wide box x 2, z 3
                    // is cell 17, and cell % width and cell / width recover 2 and 3.
                    int cell = z * width + x;
                    BlockPos pos = new BlockPos(box.minX() + x, y, box.minZ() + z);
                    // A door cell with a floor is flagged separately; it counts as eligible but is
                    // never compact.
                    shortSpace[cell] = level.getBlockState(pos).getBlock() instanceof DoorBlock && floor(level, pos);
                    eligible[cell] = shortSpace[cell] || empty(level, pos) && roof(level, pos, box.maxY());
                    // Compact cells must also be off the box's outer ring, so with width 5 only x
                    // 1 to 3 qualify.
                    compact[cell] = eligible[cell] && !shortSpace[cell] && x > 0 && x < width - 1 && z > 0
                        && z < length - 1 && roof(level, pos, box.maxY());
                    if (compact[cell]) {
                        // Reject cells next to beds or other occupied blocks inside the house
                        for (Direction direction : Direction.Plane.HORIZONTAL) {
                            BlockPos passage = pos.relative(direction);
                            BlockState state = level.getBlockState(passage);
                            // A neighbour outside the box, or an air neighbour, never rejects the
                            // cell.
                            if (box.isInside(passage)
                                && !state.isAir()
                                && (state.getBlock() instanceof BedBlock || level.getBlockState(passage.above()).isAir()
                                    || level.getBlockEntity(passage) != null)) {
                                compact[cell] = false;
                                break;
                            }
                        }
                    }
                    // A cell where any unfinished site other than the ignored one plans a block,
                    // at the cell or just above it, is dropped, so a bed is not laid over another
                    // job's blocks.
                    if (compact[cell]) {
                        VillageConstructionSystem.State state =
                            VillageConstructionSystem.State.get(level);
                        for (VillageConstructionSystem.Site other : state.sites) {
                            if (other.complete() || other.key().equals(ignored)) {
                                continue;
                            }
                            for (VillageConstructionSystem.Step step : other.steps()) {
                                if (step.pos().equals(pos) || step.pos().equals(pos.above())) {
                                    compact[cell] = false;
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            // The origins of other bed jobs at the same village centre mark foot cells already
            // taken; the set is rebuilt for each layer and holds packed positions.
            Set<Long> used = new HashSet<>();
            for (VillageConstructionSystem.Site other
                : VillageConstructionSystem.State.get(level).sites) {
                if (other.key().contains(MARK)
                    && other.center().equals(site.center())
                    && !other.key().equals(ignored)) {
                    used.add(other.origin().asLong());
                }
            }
            // Copy of y for the lambda, which needs an effectively final variable.
            int floor = y;
            // The filter rejects any cell whose position on this layer is already a bed job's
            // origin.
            var choice = ExtraBedPlanner.chooseReusable(width, eligible, compact, shortSpace,
                cell -> !used.contains(
                    new BlockPos(box.minX() + cell % width, floor, box.minZ() + cell / width).asLong()
                )
            );
            if (choice.isEmpty()) {
                continue;
            }
            int footCell = choice.get().foot();
            int headCell = choice.get().head();
            BlockPos foot =
                new BlockPos(box.minX() + footCell % width, y, box.minZ() + footCell / width);
            BlockPos head =
                new BlockPos(box.minX() + headCell % width, y, box.minZ() + headCell / width);
            // The bed faces from foot toward head: a foot at x 4 and a head at x 5 gives EAST, and
            // with equal x and the head at the smaller z it falls through to NORTH.
            Direction facing =
                head.getX() > foot.getX() ? Direction.EAST
                    : head.getX() < foot.getX() ? Direction.WEST
                    : head.getZ() > foot.getZ() ? Direction.SOUTH
                    : Direction.NORTH;
            // Both halves share one facing and differ only in PART; the first step is the foot and
            // the last the head, which tick and allowStep rely on.
            BlockState base = Blocks.BED.white().defaultBlockState().setValue(BedBlock.FACING, facing);
            return java.util.List.of(
                new VillageConstructionSystem.Step(foot, base.setValue(BedBlock.PART, BedPart.FOOT), new CompoundTag()),
                new VillageConstructionSystem.Step(head, base.setValue(BedBlock.PART, BedPart.HEAD), new CompoundTag())
            );
        }
        return java.util.List.of();
    }

    /**
     * Cleans up stale bed jobs and queues new ones; the checks after the cleanup read a snapshot
     * taken before any job is added in this pass.
     */
    static void tick(ServerLevel level) {
        // Passes only at game times divisible by 100, such as 0, 100 and 200.
        if (level.getGameTime() % 100L != 0L) {
            return;
        }
        VillageConstructionSystem.State state = VillageConstructionSystem.State.get(level);
        // Removes unfinished bed jobs that have not started (cursor 0) and lie in loaded chunks,
        // when allowStep now rejects their first step; the state is marked dirty only if something
        // was removed.
        if (state.sites.removeIf(site -> site.key().contains(MARK)
            && !site.complete()
            && site.cursor() == 0
            && level.hasChunkAt(site.origin())
            && !site.steps().isEmpty()
            && !allowStep(level, site, site.steps().getFirst()))) {
            state.setDirty();
        }
        java.util.List<VillageConstructionSystem.Site> sites =
            java.util.List.copyOf(state.sites);
        for (VillagePersistentState.VillageRecord village : VillagePersistentState.get(level).villages()) {
            String prefix = village.villageId() + ":";
            // A village is skipped while its centre chunk is unloaded or while one of its bed jobs
            // can still proceed, so a new job is queued only when none of them can.
            if (!level.hasChunkAt(village.center()) || sites.stream().anyMatch(site ->
                site.key().startsWith(prefix) && site.key().contains(MARK) && activeJob(level, site))) {
                continue;
            }
            java.util.List<VillageConstructionSystem.Site> houses = sites.stream()
                .filter(site -> site.complete() && house(site) && site.key().startsWith(prefix))
                .toList();
            // Every completed house must be loaded, otherwise the bed count would be partial; the
            // village then waits for a later pass.
            if (houses.isEmpty() || houses.stream().anyMatch(home -> !loaded(level, home.bounds()))) {
                continue;
            }
            Set<Long> beds = new HashSet<>();
            boolean validBeds = true;
            for (VillageConstructionSystem.Site home : houses) {
                // Bed feet are gathered as packed positions in a set, so a bed inside two
                // overlapping house boxes counts once; an empty result from any house skips the
                // village.
                var found = HousingBeds.completeFeet(level, home.bounds());
                if (found.isEmpty()) {
                    validBeds = false;
                    break;
                }
                beds.addAll(found.get());
            }
            if (!validBeds) {
                continue;
            }
            long villagers = BrainIntegration.loadedVillagers(level).stream()
                .filter(villager -> villager.isAlive()
                    && VillageFaction.matches(level, village.center(), villager))
                .count();
            // Demand is the larger of the recorded population and the living loaded villagers of
            // this faction; for example, population 6, 4 villagers and 6 beds means no new bed.
            if (beds.size() >= Math.max(village.population(), villagers)) {
                continue;
            }
            // Eight or more pending jobs at this centre hold back new bed work; bed jobs count
            // here only when they can proceed.
            if (sites.stream().filter(site -> !site.complete()
                && site.center().equals(village.center())
                && (!site.key().contains(MARK) || activeJob(level, site))).count() >= 8L) {
                continue;
            }
            for (VillageConstructionSystem.Site home : houses) {
                // Houses are tried in order, and the first that yields both a spot and an
                // affordable bed gets the job.
                var steps = find(level, home, "");
                if (steps.isEmpty()) {
                    continue;
                }
                var stores =
                    FortifiedVillageLogisticsSystem.findStorageNodes(level, home.center(), home.origin());
                java.util.List<VillageConstructionSystem.Step> chosenSteps = java.util.List.of();
                // Uses the first registered bed block whose foot state the storage nodes can
                // supply, keeping the facing that find chose.
                for (Block type : net.minecraft.core.registries.BuiltInRegistries.BLOCK) {
                    if (!(type instanceof BedBlock)) {
                        continue;
                    }
                    BlockState step = type.defaultBlockState()
                        .setValue(BedBlock.FACING, steps.getFirst().state().getValue(BedBlock.FACING))
                        .setValue(BedBlock.PART, BedPart.FOOT);
                    if (VillageConstructionMaterials.canConsume(level, stores, step)) {
                        chosenSteps = java.util.List.of(
                            new VillageConstructionSystem.Step(
                                steps.getFirst().pos(),
                                step,
                                new CompoundTag()
                            ),
                            new VillageConstructionSystem.Step(
                                steps.getLast().pos(),
                                step.setValue(BedBlock.PART, BedPart.HEAD),
                                new CompoundTag()
                            )
                        );
                        break;
                    }
                }
                if (chosenSteps.isEmpty()) {
                    continue;
                }
                BlockPos foot = chosenSteps.getFirst().pos();
                BlockPos head = chosenSteps.getLast().pos();
                // The key joins the village prefix, the marker word, the foot as a packed long and
                // a random UUID with colons, so it contains MARK and starts with the prefix that
                // the filters above match.
                String key = prefix + MARK.substring(1) + foot.asLong() + ":" + java.util.UUID.randomUUID();
                if (state.sites.stream().anyMatch(job -> job.key().equals(key))) {
                    continue;
                }
                // The job's bounds are the one-block-high rectangle that covers both halves at the
                // foot's y.
                BoundingBox bounds = new BoundingBox(
                    Math.min(foot.getX(), head.getX()),
                    foot.getY(),
                    Math.min(foot.getZ(), head.getZ()),
                    Math.max(foot.getX(), head.getX()),
                    foot.getY(),
                    Math.max(foot.getZ(), head.getZ())
                );
                // The job goes to the front of the shared site list with cursor 0; its origin is
                // the foot, which find reads later to keep other bed jobs off this cell.
                state.sites.add(0, new VillageConstructionSystem.Site(
                    key, home.center(), foot, bounds, chosenSteps, 0, false, false));
                state.setDirty();
                // Only one bed job is queued per village in each pass.
                break;
            }
        }
    }

    /**
     * A job is active only while unfinished, with its cursor on an existing step that allowStep
     * still accepts.
     */
    private static boolean activeJob(ServerLevel level, VillageConstructionSystem.Site site) {
        return !site.complete()
            && site.cursor() >= 0
            && site.cursor() < site.steps().size()
            && allowStep(level, site, site.steps().get(site.cursor()));
    }

    /**
     * Arguments of other types are allowed through; a step is gated only when it is, by identity,
     * one of an unfinished bed job's own steps.
     */
    public static boolean allowWork(Object worldObject, Object stepObject) {
        if (!(worldObject instanceof ServerLevel level)
            || !(stepObject instanceof VillageConstructionSystem.Step step)) {
            return true;
        }
        var state = VillageConstructionSystem.State.get(level);
        for (VillageConstructionSystem.Site site : state.sites) {
            if (site.complete() || !site.key().contains(MARK)) {
                continue;
            }
            for (VillageConstructionSystem.Step owned : site.steps()) {
                if (owned == step) {
                    return allowStep(level, site, step);
                }
            }
        }
        return true;
    }

    /**
     * Reports unfinished work whose site centre lies within 64 blocks of home horizontally,
     * ignoring bed jobs that cannot proceed.
     */
    public static boolean hasPending(ServerLevel level, BlockPos home) {
        for (VillageConstructionSystem.Site site : VillageConstructionSystem.State.get(level).sites) {
            // The differences are widened to long before squaring so that large coordinates cannot
            // overflow; the limit is 64 squared, 4096.
            long dx = (long) site.center().getX() - home.getX();
            long dz = (long) site.center().getZ() - home.getZ();
            if (!site.complete() && dx * dx + dz * dz <= 64L * 64L
                && (!site.key().contains(MARK) || activeJob(level, site))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only bed jobs are gated and any other site passes, while a bed job given a world or step of
     * the wrong type is refused.
     */
    public static boolean allowStep(Object objWorld, Object objSite, Object objStep) {
        if (!(objSite instanceof VillageConstructionSystem.Site site)
            || !site.key().contains(MARK)) {
            return true;
        }
        if (!(objWorld instanceof ServerLevel level)
            || !(objStep instanceof VillageConstructionSystem.Step step)) {
            return false;
        }
        // Each bed half needs a loaded chunk, a sturdy floor and air above.
        if (!level.hasChunkAt(step.pos())
            || !floor(level, step.pos())
            || !level.getBlockState(step.pos().above()).isAir()) {
            return false;
        }
        BlockState state = level.getBlockState(step.pos());
        // A half already placed as planned is accepted, so placing it does not block the job; any
        // other non-air block refuses it.
        if (state.equals(step.state())) {
            return true;
        }
        if (!state.isAir()) {
            return false;
        }
        Direction facing = step.state().getValue(BedBlock.FACING);
        // For the foot, the head cell in front of it must be empty, and a completed house of the
        // same village that contains the foot must still plan exactly this foot and head while the
        // job's own reservations are ignored.
        if (step.state().getValue(BedBlock.PART) == BedPart.FOOT) {
            if (!level.hasChunkAt(step.pos().relative(facing))
                || !empty(level, step.pos().relative(facing))) {
                return false;
            }
            for (VillageConstructionSystem.Site home
                : VillageConstructionSystem.State.get(level).sites) {
                if (!home.complete() || !house(home)
                    || !home.center().equals(site.center())
                    || !contains(home.bounds(), step.pos())) {
                    continue;
                }
                var planned = find(level, home, site.key());
                if (!planned.isEmpty()
                    && planned.getFirst().pos().equals(step.pos())
                    && planned.getLast().pos().equals(step.pos().relative(facing))) {
                    return true;
                }
            }
            return false;
        }
        // For the head, the cell behind it must already hold the foot of the same bed block with
        // the same facing, so the head can only follow its foot.
        if (!level.hasChunkAt(step.pos().relative(facing.getOpposite()))) {
            return false;
        }
        BlockState foot = level.getBlockState(step.pos().relative(facing.getOpposite()));
        return foot.is(step.state().getBlock())
            && foot.getValue(BedBlock.PART) == BedPart.FOOT
            && foot.getValue(BedBlock.FACING) == facing;
    }
}
