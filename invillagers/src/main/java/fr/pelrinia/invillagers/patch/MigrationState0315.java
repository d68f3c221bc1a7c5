/*
 * Serializes one migration journey to a Base64 string and stores it in the server's site list as a
 * site keyed PREFIX plus the origin UUID, with the string in the NBT of that site's single step
 * under DATA. save builds that site and either replaces the site with the same key or appends it,
 * while read scans every prefixed site and decodes each payload back into a Journey. encode always
 * writes format 2, and decode accepts formats 1 and 2, checking collection sizes, material amounts
 * and trailing bytes before it returns.
 */
package fr.pelrinia.invillagers.patch;

import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Durable phases of one collective lifecycle.
 */
public final class MigrationState0315
{
    /**
     * read treats any site whose key starts with this as a migration record; save appends the
     * origin UUID, so a new save for the same origin replaces the old site instead of adding a
     * second one.
     */
    static final String PREFIX = "invillagers:migration0315:";
    /**
     * Name of the string tag inside the single step's NBT that holds the encoded journey.
     */
    static final String DATA = "migration_data0315";

    /**
     * Phases are stored by name and restored with valueOf, so reordering constants keeps old
     * records readable but renaming one makes them fail to decode.
     */
    public enum Phase
    {
        PREPARING,
        TRAVELLING,
        SETTLING,
        RETURNING,
        COMPLETE,
        ABANDONED
    }

    /**
     * encode needs origin, colony, start, destination, waypoint, phase, bridge and status to be
     * non-null; lastPosition is the only field it tolerates as null.
     */
    public static final class Journey
    {
        public java.util.UUID origin;
        public java.util.UUID colony;
        public boolean dark;
        public MigrationRules0315.Point start;
        public MigrationRules0315.Point destination;
        public MigrationRules0315.Point waypoint;
        public Phase phase = Phase.PREPARING;
        public long nextDeparture;
        public long notBefore;
        public int failedRoutes;
        public int house;
        /**
         * Insertion order is kept, so encode writes members in the order they were added and
         * decode restores that order; decode accepts at most 10 entries.
         */
        public final Map<java.util.UUID, MigrationRules0315.Point> members =
                new LinkedHashMap<>();
        /**
         * Item name to amount; decode accepts at most 256 entries, each amount between 0 and 4096.
         */
        public final Map<String, Integer> required = new LinkedHashMap<>();
        /**
         * decode rejects a record in which any id here is not also a key of members.
         */
        public final Set<java.util.UUID> dead = new HashSet<>();
        /**
         * Written only from format 2; a format 1 record decodes with this set empty.
         */
        public final Set<java.util.UUID> deposited = new HashSet<>();
        public String bridge = "";
        public String status = "Preparation";
        public long lastProgress;
        /**
         * encode writes start in place of a null value, so a journey read back from format 2
         * always has a position here.
         */
        public MigrationRules0315.Point lastPosition;

        /**
         * True for PREPARING, TRAVELLING, SETTLING and RETURNING.
         */
        public boolean active()
        {
            return phase != Phase.COMPLETE && phase != Phase.ABANDONED;
        }
    }

    /**
     * Writes x, y, z as three ints (12 bytes); the reader below consumes them in the same order.
     */
    static void point(java.io.DataOutputStream output,
                      MigrationRules0315.Point point) throws java.io.IOException
    {
        output.writeInt(point.x());
        output.writeInt(point.y());
        output.writeInt(point.z());
    }
    static MigrationRules0315.Point point(java.io.DataInputStream input) throws java.io.IOException
    {
        return new MigrationRules0315.Point(input.readInt(), input.readInt(),
                input.readInt());
    }

    /**
     * Field order here must match decode exactly; decode reads the fields after dead only when the
     * format is 2 or more.
     */
    public static String encode(Journey journey)
    {
        try
        {
            java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
            try (java.io.DataOutputStream output = new java.io.DataOutputStream(bytes))
            {
                output.writeInt(2);
                output.writeUTF(journey.origin.toString());
                output.writeUTF(journey.colony.toString());
                output.writeBoolean(journey.dark);
                point(output, journey.start);
                point(output, journey.destination);
                point(output, journey.waypoint);
                output.writeUTF(journey.phase.name());
                output.writeLong(journey.nextDeparture);
                output.writeLong(journey.notBefore);
                output.writeInt(journey.failedRoutes);
                output.writeInt(journey.house);
                // writeUTF throws UTFDataFormatException when a string encodes to more than 65535
                // bytes, which surfaces here as UncheckedIOException.
                output.writeUTF(journey.bridge);
                output.writeUTF(journey.status);
                output.writeInt(journey.members.size());
                for (var entry : journey.members.entrySet())
                {
                    output.writeUTF(entry.getKey().toString());
                    point(output, entry.getValue());
                }
                output.writeInt(journey.required.size());
                for (var entry : journey.required.entrySet())
                {
                    output.writeUTF(entry.getKey());
                    output.writeInt(entry.getValue());
                }
                output.writeInt(journey.dead.size());
                for (java.util.UUID id : journey.dead)
                {
                    output.writeUTF(id.toString());
                }
                // From here on are the fields that format 1 records lack.
                output.writeLong(journey.lastProgress);
                point(output, journey.lastPosition == null ? journey.start
                        : journey.lastPosition);
                output.writeInt(journey.deposited.size());
                for (java.util.UUID id : journey.deposited)
                {
                    output.writeUTF(id.toString());
                }
            }
            return Base64.getEncoder().encodeToString(bytes.toByteArray());
        }
        catch (java.io.IOException exception)
        {
            throw new java.io.UncheckedIOException(exception);
        }
    }

    /**
     * Reads a count and rejects it unless it lies in 0..maximum; with maximum 10, a stored 11 or
     * -1 throws before any entry is read.
     */
    static int length(java.io.DataInputStream input, int maximum)
            throws java.io.IOException
    {
        int value = input.readInt();
        if (value < 0 || value > maximum)
        {
            throw new java.io.IOException("Migration collection limit");
        }
        return value;
    }

    public static Journey decode(String value)
    {
        try (java.io.DataInputStream input = new java.io.DataInputStream(
                new java.io.ByteArrayInputStream(Base64.getDecoder().decode(value))))
        {
            int format = input.readInt();
            // Only versions 1 and 2 are understood; anything else is rejected before fields are
            // read.
            if (format < 1 || format > 2)
            {
                throw new java.io.IOException("Unknown migration format");
            }
            Journey journey = new Journey();
            journey.origin = java.util.UUID.fromString(input.readUTF());
            journey.colony = java.util.UUID.fromString(input.readUTF());
            journey.dark = input.readBoolean();
            journey.start = point(input);
            journey.destination = point(input);
            journey.waypoint = point(input);
            // An unknown phase name makes valueOf throw IllegalArgumentException, which is not
            // caught here and reaches the caller unwrapped.
            journey.phase = Phase.valueOf(input.readUTF());
            journey.nextDeparture = input.readLong();
            journey.notBefore = input.readLong();
            journey.failedRoutes = input.readInt();
            journey.house = input.readInt();
            journey.bridge = input.readUTF();
            journey.status = input.readUTF();
            // A repeated member UUID overwrites the earlier entry, so the map can end up smaller
            // than the stored count.
            for (int count = length(input, 10); count > 0; count--)
            {
                journey.members.put(java.util.UUID.fromString(input.readUTF()), point(input));
            }
            for (int count = length(input, 256); count > 0; count--)
            {
                String item = input.readUTF();
                int amount = input.readInt();
                if (amount < 0 || amount > 4096)
                {
                    throw new java.io.IOException("Invalid material count");
                }
                journey.required.put(item, amount);
            }
            for (int count = length(input, 10); count > 0; count--)
            {
                journey.dead.add(java.util.UUID.fromString(input.readUTF()));
            }
            // A format 1 record stops here, leaving lastProgress 0, lastPosition null and
            // deposited empty.
            if (format >= 2)
            {
                journey.lastProgress = input.readLong();
                journey.lastPosition = point(input);
                for (int count = length(input, 10); count > 0; count--)
                {
                    journey.deposited.add(java.util.UUID.fromString(input.readUTF()));
                }
            }
            // ByteArrayInputStream.available returns the bytes left unread, so any trailing data,
            // a negative counter or a dead id outside members makes the whole record invalid.
            if (input.available() != 0 || journey.failedRoutes < 0 || journey.house < 0
                    || !journey.members.keySet().containsAll(journey.dead))
            {
                throw new java.io.IOException("Invalid migration record");
            }
            return journey;
        }
        catch (java.io.IOException exception)
        {
            throw new java.io.UncheckedIOException(exception);
        }
    }

    /**
     * pos and point convert between Point and the position object from Work0311, passing
     * coordinates in x, y, z order and reading them back by index 0, 1, 2.
     */
    static Object pos(MigrationRules0315.Point point)
    {
        return Work0311.pos(point.x(), point.y(), point.z());
    }

    static MigrationRules0315.Point point(Object pos)
    {
        return new MigrationRules0315.Point(Work0311.coord(pos, 0), Work0311.coord(pos, 1),
                Work0311.coord(pos, 2));
    }

    /**
     * Returns one Journey per prefixed site in site-list order; a prefixed site without exactly
     * one step, or with a bad payload, throws and ends the whole read.
     */
    @SuppressWarnings("unchecked")
    public static List<Journey> read(Object server)
    {
        List<Journey> journeys = new ArrayList<>();
        for (Object site : Work0311.sites(server))
        {
            if (!Growth0315.c(site, "key").toString().startsWith(PREFIX))
            {
                continue;
            }
            List<Object> steps = (List<Object>) Growth0315.c(site, "steps");
            if (steps.size() != 1)
            {
                throw new IllegalStateException("Migration record has no metadata");
            }
            Object data = Growth0315.c(Growth0315.c(steps.getFirst(), "nbt"),
                    Growth0315.n("getString", "method_10558"), DATA);
            // The string lookup may yield an Optional or a plain value; an empty Optional throws
            // NoSuchElementException.
            journeys.add(decode(data instanceof Optional<?> value
                    ? value.orElseThrow().toString() : data.toString()));
        }
        return journeys;
    }

    /**
     * Builds a site from start to destination whose only step is an air step at the destination
     * carrying the encoded journey.
     */
    public static void save(Object server, Journey journey)
    {
        Object start = pos(journey.start);
        Object end = pos(journey.destination);
        Object record = Terrain0312.step(end, Terrain0312.block("airBlock"), false);
        Growth0315.c(Growth0315.c(record, "nbt"),
                Growth0315.n("putString", "method_10582"), DATA, encode(journey));
        int x = journey.destination.x();
        int y = journey.destination.y();
        int z = journey.destination.z();
        // Box of 49 by 81 by 49 blocks around the destination: destination (100, 70, -20) gives
        // (76, 54, -44) to (124, 134, 4).
        Object zone = Work0311.box(x - 24, y - 16, z - 24, x + 24, y + 64, z + 24);
        // True only while PREPARING or TRAVELLING; passed as the last argument of the Site
        // constructor.
        boolean reserved = journey.phase == Phase.PREPARING
                || journey.phase == Phase.TRAVELLING;
        Object value = Work0311.make(Faction037.type(
                        "fr.pelrinia.invillagers.patch.VillageConstructionSystem$Site"),
                PREFIX + journey.origin, start, end, zone, List.of(record), 0, true, reserved);
        List<Object> sites = Work0311.sites(server);
        // Only the first site with the key is replaced, and it keeps its place in the list;
        // without a match the new site goes at the end.
        for (int index = 0; index < sites.size(); index++)
        {
            if (Growth0315.c(sites.get(index), "key").equals(PREFIX + journey.origin))
            {
                sites.set(index, value);
                Terrain0312.dirty(server);
                return;
            }
        }
        sites.add(value);
        Terrain0312.dirty(server);
    }

}
