/*
 * Keeps a per-world list of village event records, each holding an id, a village id, a type, start
 * and end times and a state string, and stores them through a codec. get looks up the instance
 * registered under TYPE. push appends an "active" record, active finds one for a village, and
 * expireFinished turns overdue active records into "resolved" ones. Both changing methods call
 * setDirty, and expireFinished does so only if something changed.
 */
package fr.pelrinia.invillagers.patch;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_4284;
import net.minecraft.class_18;
import net.minecraft.class_10741;

final class VillageEventState extends class_18 {
    /**
     * A missing "events" key decodes to an empty list, and the getter encodes a copy of the list.
     */
    private static final Codec<VillageEventState> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.list(EventRecord.CODEC).optionalFieldOf("events", java.util.List.of()).forGetter(state -> java.util.List.copyOf(state.events))
    ).apply(instance, VillageEventState::new));
    /**
     * Pairs the id with the no-argument constructor for a fresh state and CODEC for stored data.
     */
    static final class_10741<VillageEventState> TYPE = new class_10741<>(
            class_2960.parse("invillagers_village_events"),
            VillageEventState::new,
            CODEC,
            class_4284.LEVEL
    );

    private final java.util.List<EventRecord> events;

    VillageEventState() {
        this(List.of());
    }

    VillageEventState(java.util.List<EventRecord> events) {
        // The list is copied into an ArrayList because push and expireFinished change it in place,
        // while callers pass lists such as List.of().
        this.events = new ArrayList<>(events);
    }

    static VillageEventState get(class_3218 world) {
        return world.method_17983().method_17924(TYPE);
    }

    /**
     * The end time is now plus duration, so now 1000 and duration 600 give 1600. Records are only
     * appended here, never removed.
     */
    void push(UUID villageId, String eventType, long now, long duration) {
        this.events.add(new EventRecord(
                UUID.randomUUID().toString(),
                villageId.toString(),
                eventType,
                now,
                now + duration,
                "active"
        ));
        setDirty();
    }

    /**
     * Ids are compared as strings, and if a village has several active records, the earliest in
     * list order is returned.
     */
    Optional<EventRecord> active(UUID villageId) {
        return this.events.stream()
                .filter(event -> event.villageId().equals(villageId.toString()) && "active".equals(event.state()))
                .findFirst();
    }

    void expireFinished(long now) {
        boolean changed = false;
        for (int index = 0; index < this.events.size(); index++) {
            EventRecord event = this.events.get(index);
            // The check includes the end tick itself: with endsAt 1600, the record resolves at now
            // 1600. Records are immutable, so a new one replaces the old at the same index and
            // list order stays the same.
            if ("active".equals(event.state()) && now >= event.endsAt()) {
                this.events.set(index, new EventRecord(
                        event.eventId(),
                        event.villageId(),
                        event.type(),
                        event.startedAt(),
                        event.endsAt(),
                        "resolved"
                ));
                changed = true;
            }
        }
        if (changed) {
            setDirty();
        }
    }

    /**
     * Missing times decode as 0 and a missing state as "active", so such a record resolves on the
     * first expireFinished call with a non-negative now.
     */
    record EventRecord(String eventId, String villageId, String type, long startedAt, long endsAt, String state) {
        static final Codec<EventRecord> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.STRING.fieldOf("event_id").forGetter(EventRecord::eventId),
                Codec.STRING.fieldOf("village_id").forGetter(EventRecord::villageId),
                Codec.STRING.fieldOf("type").forGetter(EventRecord::type),
                Codec.LONG.optionalFieldOf("started_at", 0L).forGetter(EventRecord::startedAt),
                Codec.LONG.optionalFieldOf("ends_at", 0L).forGetter(EventRecord::endsAt),
                Codec.STRING.optionalFieldOf("state", "active").forGetter(EventRecord::state)
        ).apply(instance, EventRecord::new));
    }
}
