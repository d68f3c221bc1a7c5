/*
 * Holds the data and small rules a villager brain works on. A Memory keeps remembered locations,
 * task slots and a short event log. TaskManager and GoalPlanner move Task objects between the
 * current, suspended, interrupted and queued slots of that Memory. Faction policies pick goals and
 * retreat decisions, TaskBoard hands out short leases keyed by type and position, and StuckWatcher
 * flags lack of movement. In Memory, fail and success build on remember, and each remember call
 * ends in trim, which keeps the lists bounded. Every time value is a plain long passed in by the
 * caller, so all calls must use one clock for now.
 */
package fr.pelrinia.invillagers.ai;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Domain model shared by villager brains. */
public final class BrainCore {
    private BrainCore() {}

    public enum Faction {VILLAGE, ILLAGER, NONE}

    public enum Relation {ALLY, NEUTRAL, HOSTILE}

    public enum Status {RUNNING, SUSPENDED, COMPLETED, FAILED, CANCELLED}

    public enum Kind {HOME, WORKPLACE, BED, FOOD_STORAGE, RESOURCE_STORAGE, ARMORY, FARM, MINE_ENTRANCE, FOREST,
        WATER_SOURCE, DANGEROUS_ZONE, ENEMY_POSITION, FRIENDLY_OUTPOST, ENEMY_OUTPOST, CONSTRUCTION_SITE, TRADE_LOCATION,
        SAFE_ROUTE, FAILED_ROUTE, LAST_COMBAT_LOCATION}

    public enum Goal {PROFESSION, BUILD, DELIVER, REST, PATROL, SCOUT, DEFEND, ESCORT, RAID, FLANK, COVER, RETREAT,
        REGROUP, RETURN_HOME, RESUPPLY, GATHER, LOOT, BREACH}

    public enum RaidRole {SCOUT, FRONTLINE, RANGED, BREACH, FLANK, SUPPORT, LOOT, GUARD}

    /**
     * A remembered place of one Kind. It is usable only while now is before expires and at or
     * after blockedUntil.
     */
    public static final class Location {
        public Kind kind;
        public long position;
        public long lastSeen;
        public long expires;
        public long blockedUntil;
        public int successCount;
        public int failureCount;
        public double confidence = 1.0;
        public double valueScore = 1.0;
        public double dangerScore;

        public Location() {
        }

        /**
         * Sets lastSeen to now and expires to now plus ttl. The public no-argument constructor
         * leaves expires at 0, so that record is not usable for any positive now until expires is
         * set.
         */
        Location(Kind kind, long position, long now, long ttl) {
            this.kind = kind;
            this.position = position;
            this.lastSeen = now;
            this.expires = now + ttl;
        }

        public boolean usable(long now) {
            return expires > now && blockedUntil <= now;
        }

        /**
         * An unusable record scores negative infinity, so it ranks below every usable one.
         * Example: confidence 1.0, valueScore 1.0, 3 successes, 1 failure and danger 0.5 give 1 +
         * ln 4 + 1 - ln 2 - 0.5, about 2.19.
         */
        public double score(long now) {
            if (!usable(now)) return Double.NEGATIVE_INFINITY;
            return confidence + Math.log1p(successCount) + valueScore
                    - Math.log1p(failureCount) - dangerScore;
        }
    }

    /**
     * One unit of work toward a goal at a target position. Only COMPLETED, FAILED and CANCELLED
     * count as terminal, so SUSPENDED and RUNNING tasks are both still live.
     */
    public static final class Task {
        public Goal goal;
        public Status status = Status.RUNNING;
        public long target;
        public long startedAt;
        public long lastProgressAt;
        public int checkpoint;
        public int progress;
        public int replans;
        public String reason = "";
        public String origin = "personal";

        public Task() {
        }

        /**
         * startedAt and lastProgressAt both begin at now, and origin stays personal until a caller
         * overwrites it.
         */
        public Task(Goal goal, long target, long now) {
            this.goal = goal;
            this.target = target;
            this.lastProgressAt = now;
            this.startedAt = now;
        }

        public boolean terminal() {
            return status == Status.COMPLETED || status == Status.FAILED || status == Status.CANCELLED;
        }
    }

    public static final class TreeSite {
        public long position;
        public long expires;
        public String sapling;

        public TreeSite() {
        }

        public TreeSite(long position, String sapling, long expires) {
            this.position = position;
            this.sapling = sapling;
            this.expires = expires;
        }
    }

    /**
     * Per-villager state kept by the methods below: locations are capped at 96, queued at 8,
     * episodes at 32 and interrupted at 4.
     */
    public static final class Memory {
        public int version = 1;
        public String uuid = "";
        public String scope = "";
        public long lastSeen;
        public long home;
        public boolean hasHome;
        public String routinePhase = "";
        public String chiefOrder = "BALANCE";
        public long routineTarget;
        public int workTicks;
        public int readyCycles;
        public String resource = "";
        public List<TreeSite> replants = new ArrayList<>();
        public String raidRole = "";
        public String raidPhase = "";
        public String supplyVillage = "";
        public int quota;
        public int delivered;
        public long raidTarget;
        public long raidUntil;
        public long nextMission;
        public long supplyUntil;
        public boolean carryingLoot;
        public int raidApproach;
        public long raidWaitUntil;
        public List<Location> locations = new ArrayList<>();
        public Task current;
        public Task suspended;
        public List<Task> interrupted = new ArrayList<>();
        public List<Task> queued = new ArrayList<>();
        public List<String> episodes = new ArrayList<>();

        /**
         * Records are matched on the exact kind and position pair. A repeat sighting refreshes
         * lastSeen and expires and raises confidence by 0.10 up to 1.0, so 0.85 becomes 0.95 and
         * then 1.0. A new record is appended. The trim that follows can drop the returned record
         * itself if ttl is 0 or less.
         */
        public Location remember(Kind kind, long position, long now, long ttl) {
            Location record = locations.stream()
                    .filter(location -> location.kind == kind && location.position == position)
                    .findFirst().orElse(null);
            if (record == null) {
                record = new Location(kind, position, now, ttl);
                locations.add(record);
            } else {
                record.lastSeen = now;
                record.expires = now + ttl;
                record.confidence = Math.min(1.0, record.confidence + 0.10);
            }
            trim(now);
            return record;
        }

        public void fail(long position, long now, String reason) {
            // A failure is stored as a FAILED_ROUTE record that expires 12000 after now.
            Location record = remember(Kind.FAILED_ROUTE, position, now, 20 * 600);
            record.failureCount = Math.min(1_000, record.failureCount + 1);
            // The block grows by 200 per failure and caps at 2400: the first failure blocks for
            // 200, the fifth for 1000, and the twelfth and later for 2400.
            record.blockedUntil = now + Math.min(20 * 120L, 200L * record.failureCount);
            // Each failure takes away 0.15 confidence, with a floor of 0.10. The remember call
            // above first adds 0.10 capped at 1.0, so a repeat failure on a record at 1.0 lands at
            // 0.85.
            record.confidence = Math.max(0.10, record.confidence - 0.15);
            event("failure:" + reason + ":" + position);
        }

        public void success(long position, long now) {
            // Successes are stored under SAFE_ROUTE, a different kind from FAILED_ROUTE, so
            // successes and failures at one position live in separate records with their own
            // counts and expiry.
            Location record = remember(Kind.SAFE_ROUTE, position, now, 20 * 1_200);
            record.successCount = Math.min(1_000, record.successCount + 1);
            event("success:" + position);
        }

        /**
         * Only FAILED_ROUTE records count here, and a position stays blocked until the earlier of
         * its expiry and its blockedUntil.
         */
        public boolean blocked(long position, long now) {
            return locations.stream().anyMatch(location -> location.position == position
                    && location.kind == Kind.FAILED_ROUTE && location.expires > now
                    && location.blockedUntil > now);
        }

        /**
         * Sums over every unexpired record at the position, whatever its kind. DANGEROUS_ZONE and
         * ENEMY_POSITION records subtract 4 times the danger (at least 1) times confidence, so
         * danger 0.5 at confidence 0.8 gives -3.2. Other kinds add score(now), so a still-blocked
         * FAILED_ROUTE record makes the whole sum negative infinity.
         */
        public double preference(long position, long now) {
            return locations.stream().filter(location -> location.position == position
                    && location.expires > now).mapToDouble(location -> location.kind
                    == Kind.DANGEROUS_ZONE || location.kind == Kind.ENEMY_POSITION
                    ? -4.0 * Math.max(1.0, location.dangerScore) * location.confidence
                    : location.score(now)).sum();
        }

        /**
         * Keeps a rolling log of the 32 newest entries and drops the oldest first.
         */
        public void event(String value) {
            episodes.add(value);
            while (episodes.size() > 32) episodes.remove(0);
        }

        public void trim(long now) {
            // Null records, records without a kind and expired records are removed first.
            locations.removeIf(location -> location == null || location.kind == null || location.expires <= now);
            // Above 96 records, the non-HOME, non-BED record with the lowest lastSeen plus 1000
            // times valueScore is evicted, so 1.0 more value offsets 1000 of staleness. If only
            // HOME and BED records remain, the first record is evicted instead.
            while (locations.size() > 96) locations.remove(locations.stream().filter(location ->
                    location.kind != Kind.HOME && location.kind != Kind.BED)
                    .min(Comparator.comparingDouble(location -> location.lastSeen
                            + 1_000.0 * location.valueScore))
                    .orElse(locations.get(0)));
            // queued is re-created if null and then cut from the tail, so the next 8 tasks to run
            // are the ones kept.
            if (queued == null) queued = new ArrayList<>();
            while (queued.size() > 8) queued.remove(queued.size() - 1);
        }
    }

    /**
     * Static moves over a Memory's task slots. current runs, suspended is the next task to resume,
     * interrupted is a stack of older suspended tasks, and queued holds follow-up tasks in order.
     */
    public static final class TaskManager {
        public static void start(Memory memory, Task task) {
            // A live task with the same goal and target is kept and the new one is discarded, so
            // repeated starts keep progress. Any other live task is cancelled and replaced.
            if (memory.current != null && !memory.current.terminal()) {
                if (memory.current.goal == task.goal && memory.current.target == task.target) return;
                memory.current.status = Status.CANCELLED;
            }
            memory.current = task;
        }

        public static void interrupt(Memory memory, Task task) {
            // A live current task moves to suspended, and the task it displaces goes onto the
            // interrupted stack, which keeps its newest 4. A running RETREAT is replaced without
            // being saved.
            if (memory.current != null && !memory.current.terminal() && memory.current.goal != Goal.RETREAT) {
                if (memory.suspended != null) {
                    memory.interrupted.add(memory.suspended);
                    while (memory.interrupted.size() > 4) memory.interrupted.remove(0);
                }
                memory.current.status = Status.SUSPENDED;
                memory.suspended = memory.current;
            }
            memory.current = task;
            task.origin = "survival";
        }

        /**
         * Marks current completed whatever its state, restores suspended as current and pops the
         * newest interrupted task into suspended. Only when nothing was suspended does the first
         * queued task start instead.
         */
        public static void resume(Memory memory, long now) {
            if (memory.current != null) memory.current.status = Status.COMPLETED;
            memory.current = memory.suspended;
            memory.suspended = memory.interrupted.isEmpty() ? null
                    : memory.interrupted.remove(memory.interrupted.size() - 1);
            if (memory.current != null) {
                memory.current.status = Status.RUNNING;
                memory.current.lastProgressAt = now;
            } else if (!memory.queued.isEmpty()) {
                memory.current = memory.queued.remove(0);
            }
        }

        /**
         * Unlike resume, this ignores suspended tasks. With an empty queue the completed task
         * stays in current, and its terminal status lets start replace it later.
         */
        public static void complete(Memory memory, long now) {
            if (memory.current != null) memory.current.status = Status.COMPLETED;
            if (!memory.queued.isEmpty()) {
                memory.current = memory.queued.remove(0);
                memory.current.lastProgressAt = now;
            }
        }
    }

    /**
     * Both planners clear the queue, so any tasks queued before are dropped.
     */
    public static final class GoalPlanner {
        public static void harvest(Memory memory, long workplace, Long storage, long now) {
            // Because start keeps an identical live task, harvesting the same workplace twice
            // keeps the existing task and its progress. origin is set on whichever task ends up
            // current.
            TaskManager.start(memory, new Task(Goal.PROFESSION, workplace, now));
            memory.current.origin = "farm";
            memory.queued.clear();
            // With a storage position the plan is work, deliver, return home; with null storage it
            // is work, then return home.
            if (storage != null) {
                Task deliver = new Task(Goal.DELIVER, storage, now);
                deliver.origin = "farm";
                memory.queued.add(deliver);
            }
            Task rest = new Task(Goal.RETURN_HOME, memory.home, now);
            rest.origin = "farm";
            memory.queued.add(rest);
        }

        public static void patrol(Memory memory, Goal action, long target, long now) {
            TaskManager.start(memory, new Task(action, target, now));
            memory.queued.clear();
            memory.queued.add(new Task(Goal.RETURN_HOME, memory.home, now));
        }
    }

    /**
     * idle picks a goal from a threat flag and a night flag, combat from a flag and a role number,
     * and retreat from health, enemy and ally strength and whether the unit is ranged.
     */
    public interface FactionPolicy {
        Goal idle(boolean threat, boolean night);

        Goal combat(boolean melee, int role);

        boolean retreat(double health, double enemy, double ally, boolean ranged);
    }

    public static final class VillageFactionPolicy implements FactionPolicy {
        public Goal idle(boolean threat, boolean night) {
            return threat ? Goal.PATROL : night ? Goal.REST : Goal.PROFESSION;
        }

        public Goal combat(boolean under, int role) {
            return under ? Goal.COVER : Goal.DEFEND;
        }

        public boolean retreat(double health, double enemy, double ally, boolean ranged) {
            // Retreat never happens with no enemies. With enemies, a non-ranged unit always
            // retreats, and a ranged one retreats below 0.30 health or when enemy exceeds 1.6
            // times ally: 5 against 3 retreats (5 > 4.8), but 4 against 3 does not.
            return enemy > 0.0 && (!ranged || health < 0.30 || enemy > ally * 1.6);
        }
    }

    public static final class IllagerFactionPolicy implements FactionPolicy {
        public Goal idle(boolean threat, boolean night) {
            return threat ? Goal.SCOUT : Goal.PROFESSION;
        }

        public Goal combat(boolean under, int role) {
            // Roles 1, 4, 7 and so on flank. Java remainders keep the sign, so a negative role
            // never gives 1 and always raids.
            return under ? Goal.COVER : role % 3 == 1 ? Goal.FLANK : Goal.RAID;
        }

        public boolean retreat(double health, double enemy, double ally, boolean ranged) {
            // Ranged illagers retreat only below 0.25 health or when enemy exceeds twice ally.
            return enemy > 0.0 && (!ranged || health < 0.25 || enemy > ally * 2.0);
        }
    }

    /**
     * Every faction except ILLAGER, including NONE and null, gets the village policy, and each
     * call makes a new instance.
     */
    public static FactionPolicy policy(Faction faction) {
        return faction == Faction.ILLAGER ? new IllagerFactionPolicy() : new VillageFactionPolicy();
    }

    /**
     * Owners claim a type and position pair for 200 time units, and a claim is refused only while
     * a different owner holds an unexpired lease.
     */
    public static final class TaskBoard {
        public record Lease(String owner, long until) {
        }

        private final Map<String, Lease> leases = new HashMap<>();

        public boolean claim(String type, long position, String owner, long now) {
            String key = type + ':' + position;
            Lease existing = leases.get(key);
            // An expired lease, or one held by the same owner, is overwritten, so claiming again
            // renews until to now plus 200.
            if (existing != null && existing.until > now && !existing.owner.equals(owner)) return false;
            leases.put(key, new Lease(owner, now + 20 * 10L));
            return true;
        }

        /**
         * Drops every lease of the owner, expired or not.
         */
        public void release(String owner) {
            leases.values().removeIf(lease -> lease.owner.equals(owner));
        }

        /**
         * Expired leases stay in the map and count in size until this runs, although claim already
         * ignores them.
         */
        public void expire(long now) {
            leases.values().removeIf(lease -> lease.until <= now);
        }

        public int size() {
            return leases.size();
        }
    }

    /**
     * Reports an active entity that has stayed within 0.5 of an anchor point for 80 time units.
     * Moving any farther resets the anchor.
     */
    public static final class StuckWatcher {
        private double x;
        private double y;
        private double z;
        private long since;
        private boolean initialized;

        public boolean sample(double positionX, double positionY, double positionZ, long now, boolean active) {
            // Going inactive forgets the anchor, so the next active sample starts a fresh wait.
            if (!active) {
                initialized = false;
                return false;
            }
            double movedSquared = (positionX - x) * (positionX - x)
                    + (positionY - y) * (positionY - y) + (positionZ - z) * (positionZ - z);
            // 0.25 is the squared distance, so a total move of more than 0.5 resets both the
            // anchor and the timer.
            if (!initialized || movedSquared > 0.25) {
                initialized = true;
                x = positionX;
                y = positionY;
                z = positionZ;
                since = now;
                return false;
            }
            // After a report, since moves to now but the anchor stays, so an entity that never
            // moves is reported again every 80 units: samples at 0, 80 and 160 return true at 80
            // and 160.
            if (now - since < 80L) return false;
            since = now;
            return true;
        }
    }
}
