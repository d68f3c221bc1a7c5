/*
 * Stores the outpost records of every village as level data and advances them once per sync call.
 * syncForVillage walks the fixed blueprint list and matches each blueprint to a stored record by
 * slot, creating the record when it is missing. It then either advances the record's integrity or
 * retires it, writes it back through store, and tallies the results into a Summary. Records are
 * kept in one flat list shared across villages, and forVillage selects a village's records by
 * comparing stringified ids.
 */
package fr.pelrinia.invillagers.patch;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_4284;
import net.minecraft.class_18;
import net.minecraft.class_10741;

final class VillageOutpostState extends class_18 {
	/**
	 * A missing outposts field decodes to an empty list. The getter encodes a copy of the live
	 * list.
	 */
	private static final Codec<VillageOutpostState> CODEC = RecordCodecBuilder.create(instance -> instance.group(
		Codec.list(OutpostRecord.CODEC).optionalFieldOf("outposts", List.of()).forGetter(state -> List.copyOf(state.outposts))
	).apply(instance, VillageOutpostState::new));
	/**
	 * Links the save name, the empty-state constructor and CODEC, so get can hand back a stored
	 * instance or a new empty one.
	 */
	static final class_10741<VillageOutpostState> TYPE = new class_10741<>(
		class_2960.parse("invillagers_village_outposts"),
		VillageOutpostState::new,
		CODEC,
		class_4284.LEVEL
	);

	private static final OutpostBlueprint[] BLUEPRINTS = new OutpostBlueprint[] {
		new OutpostBlueprint("surveillance", 34, 34, 1)
	};

	private final List<OutpostRecord> outposts;

	VillageOutpostState() {
		this(List.of());
	}

	VillageOutpostState(List<OutpostRecord> outposts) {
		// The list is copied into an ArrayList because store edits it in place, and a decoded or
		// List.of input may not allow that.
		this.outposts = new ArrayList<>(outposts);
	}

	static VillageOutpostState get(class_3218 world) {
		return world.method_17983().method_17924(TYPE);
	}

	Summary syncForVillage(VillagePersistentState.VillageRecord village, VillageRegionalThreatState.ThreatRecord threat, long now) {
		int desired = desiredOutposts(village.level());
		List<OutpostRecord> existing = forVillage(village.villageId());
		int active = 0;
		int fallen = 0;
		int depots = 0;
		int contested = 0;

		// The blueprint's index is compared against the desired count, so blueprints beyond that
		// count are retired. Below level 4 the desired count is 0, and each blueprint's record is
		// still created and then stored as retired.
		for(int index = 0; index < BLUEPRINTS.length; index++) {
			OutpostBlueprint blueprint = BLUEPRINTS[index];
			OutpostRecord current = existing.stream()
				.filter(record -> record.slot() == blueprint.slot())
				.findFirst()
				.orElseGet(() -> create(village, blueprint, now));
			OutpostRecord updated = index < desired ? progress(current, village, threat, now) : current.retired(now);
			store(updated);
			if(updated.active()) {
				active++;
				if("depot".equals(updated.role())) {
					depots++;
				}
				// Strained and contested outposts stay active but are counted here. A fallen
				// outpost is inactive and counted only in fallen.
				if("strained".equals(updated.status()) || "contested".equals(updated.status())) {
					contested++;
				}
			} else if("fallen".equals(updated.status())) {
				fallen++;
			}
		}
		// For example, one active surveillance outpost and no depots give 1*12 + 0*6 = 12.
		int influenceBonus = active * 12 + depots * 6;
		return new Summary(active, fallen, depots, contested, influenceBonus);
	}

	List<OutpostRecord> forVillage(UUID villageId) {
		String id = villageId.toString();
		return outposts.stream().filter(record -> record.villageId().equals(id)).toList();
	}

	/**
	 * Replaces the record with the same outpostId if one exists, or appends it. Either way the
	 * state is marked dirty, even when the record is unchanged.
	 */
	private void store(OutpostRecord updated) {
		for(int index = 0; index < outposts.size(); index++) {
			if(outposts.get(index).outpostId().equals(updated.outpostId())) {
				outposts.set(index, updated);
				setDirty();
				return;
			}
		}
		outposts.add(updated);
		setDirty();
	}

	private static int desiredOutposts(int level) {
		if(level >= 4) {
			return 1;
		}
		return 0;
	}

	/**
	 * New outposts start at integrity 35 in founding status and active. Both timestamps are the
	 * current time.
	 */
	private static OutpostRecord create(VillagePersistentState.VillageRecord village, OutpostBlueprint blueprint, long now) {
		return new OutpostRecord(
			UUID.randomUUID().toString(),
			village.villageId().toString(),
			blueprint.role(),
			blueprint.offsetX(),
			blueprint.offsetZ(),
			blueprint.slot(),
			35,
			"founding",
			true,
			now,
			now
		);
	}

	private static OutpostRecord progress(OutpostRecord current, VillagePersistentState.VillageRecord village, VillageRegionalThreatState.ThreatRecord threat, long now) {
		// Integer division applies. Worked case: 7 guards, 5 artisans, level 5, no outpost losses,
		// threat high, security 40 gives 2 + 2 + 2 + 3 - 0 - 3 - 0 = 6. That takes integrity from
		// 35 to 41, and statusFor then returns strained.
		int delta = 2 + Math.max(0, village.guards() / 3) + Math.max(0, village.artisans() / 2);
		delta += village.level() >= 5 ? 3 : 0;
		delta -= threat.outpostLosses() > 0 ? 8 : 0;
		delta -= "critical".equals(threat.status()) ? 6 : "high".equals(threat.status()) ? 3 : 0;
		delta -= village.security() < 30 ? 4 : 0;
		// Clamped to 0..100, so a series of bad syncs leaves an outpost at 0 rather than below it.
		int integrity = clamp(current.integrity() + delta, 0, 100);
		String status = statusFor(integrity, threat.status());
		return new OutpostRecord(
			current.outpostId(),
			current.villageId(),
			current.role(),
			current.offsetX(),
			current.offsetZ(),
			current.slot(),
			integrity,
			status,
			!"fallen".equals(status),
			current.establishedAt(),
			now
		);
	}

	/**
	 * The bands are: 0–12 fallen, 13–32 contested, 33–58 strained. Above 58 the result is active,
	 * unless the threat is high or critical, in which case it stays strained.
	 */
	private static String statusFor(int integrity, String threatStatus) {
		if(integrity <= 12) {
			return "fallen";
		}
		if(integrity <= 32) {
			return "contested";
		}
		if(integrity > 58 && !"high".equals(threatStatus) && !"critical".equals(threatStatus)) {
			return "active";
		}
		return "strained";
	}

	private static int clamp(int value, int min, int max) {
		return Math.max(min, Math.min(max, value));
	}

	private record OutpostBlueprint(String role, int offsetX, int offsetZ, int slot) {}

	record OutpostRecord(
		String outpostId,
		String villageId,
		String role,
		int offsetX,
		int offsetZ,
		int slot,
		int integrity,
		String status,
		boolean active,
		long establishedAt,
		long lastUpdatedAt
	) {
		static final Codec<OutpostRecord> CODEC = RecordCodecBuilder.create(instance -> instance.group(
			Codec.STRING.fieldOf("outpost_id").forGetter(OutpostRecord::outpostId),
			Codec.STRING.fieldOf("village_id").forGetter(OutpostRecord::villageId),
			Codec.STRING.optionalFieldOf("role", "surveillance").forGetter(OutpostRecord::role),
			Codec.INT.optionalFieldOf("offset_x", 0).forGetter(OutpostRecord::offsetX),
			Codec.INT.optionalFieldOf("offset_z", 0).forGetter(OutpostRecord::offsetZ),
			Codec.INT.optionalFieldOf("slot", 0).forGetter(OutpostRecord::slot),
			Codec.INT.optionalFieldOf("integrity", 0).forGetter(OutpostRecord::integrity),
			Codec.STRING.optionalFieldOf("status", "founding").forGetter(OutpostRecord::status),
			Codec.BOOL.optionalFieldOf("active", true).forGetter(OutpostRecord::active),
			Codec.LONG.optionalFieldOf("established_at", 0L).forGetter(OutpostRecord::establishedAt),
			Codec.LONG.optionalFieldOf("last_updated_at", 0L).forGetter(OutpostRecord::lastUpdatedAt)
		).apply(instance, OutpostRecord::new));

		/**
		 * Keeps integrity and establishedAt, and stamps lastUpdatedAt with the given time.
		 */
		OutpostRecord retired(long now) {
			return new OutpostRecord(outpostId, villageId, role, offsetX, offsetZ, slot, integrity, "retired", false, establishedAt, now);
		}
	}

	record Summary(int active, int fallen, int depots, int contested, int influenceBonus) {}
}
