/*
 * Tracks convoys per village as slot-numbered records and recomputes them from route, outpost and
 * threat summaries. syncForVillage takes the route summary's convoy count as the target, creates
 * records for missing slots, advances slots below the target through progress, and retires the
 * rest. It writes each result back through store and returns counts of active, delayed and lost
 * convoys. All villages share one flat list, filtered by village id string.
 */
package fr.pelrinia.invillagers.patch;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_10741;
import net.minecraft.class_18;
import net.minecraft.class_3218;
import net.minecraft.class_4284;

final class VillageConvoyState extends class_18 {
	private static final Codec<VillageConvoyState> CODEC = RecordCodecBuilder.create((instance) -> instance.group(
			Codec.list(ConvoyRecord.CODEC).optionalFieldOf("convoys", List.of())
					.forGetter((state) -> List.copyOf(state.convoys))).apply(instance, VillageConvoyState::new));
	static final class_10741<VillageConvoyState> TYPE = new class_10741<>(
			"invillagers_village_convoys",
			VillageConvoyState::new,
			CODEC,
			class_4284.field_19212
	);

	private final List<ConvoyRecord> convoys;

	VillageConvoyState() {
		this(List.of());
	}

	VillageConvoyState(List<ConvoyRecord> convoys) {
		this.convoys = new ArrayList<>(convoys);
	}

	static VillageConvoyState get(class_3218 world) {
		return world.method_17983().method_17924(TYPE);
	}

	Summary syncForVillage(VillagePersistentState.VillageRecord village, VillageRouteState.Summary routeSummary, VillageOutpostState.Summary outpostSummary, VillageRegionalThreatState.ThreatRecord threat, long now) {
		// A negative convoy count is clamped to zero, which retires every slot the loop visits.
		int desired = Math.max(0, routeSummary.convoys());
		// A snapshot taken before the loop; store changes this.convoys but not this list, so
		// lookups in the loop see pre-sync records.
		List<ConvoyRecord> existing = this.forVillage(village.villageId());
		int activeConvoys = 0;
		int delayed = 0;
		int lost = 0;

		// Slots below the desired count are advanced; any extra slots are retired.
		for (int slot = 0; slot < Math.max(desired, existing.size()); slot++) {
			// Slots are matched by number, not list position: with slots 0 and 2 stored and
			// desired 3, slot 1 gets a fresh record. A missing slot at or above desired is created
			// and then retired at once.
			int currentSlot = slot;
			ConvoyRecord current = existing.stream()
					.filter((record) -> record.slot() == currentSlot)
					.findFirst()
					.orElseGet(() -> create(village, currentSlot, now));

			ConvoyRecord updated = currentSlot < desired
					? progress(current, routeSummary, outpostSummary, threat, now)
					: current.retired(now);
			this.store(updated);

			// Inactive results ("lost" or "retired") are never counted as active; only "lost" adds
			// to lost, so retired slots drop out of the summary.
			if (!updated.active()) {
				if ("lost".equals(updated.status())) {
					lost++;
				}
				continue;
			}

			activeConvoys++;
			// The delayed count covers both "delayed" and "escorted" convoys.
			if ("delayed".equals(updated.status()) || "escorted".equals(updated.status())) {
				delayed++;
			}
		}

		return new Summary(activeConvoys, delayed, lost);
	}

	List<ConvoyRecord> forVillage(UUID villageId) {
		String ownerKey = villageId.toString();
		return this.convoys.stream().filter((record) -> record.villageId().equals(ownerKey)).toList();
	}

	/**
	 * Upserts by convoyId, replacing the first match or appending; method_80 runs on both paths.
	 */
	private void store(ConvoyRecord updated) {
		for (int i = 0; i < this.convoys.size(); i++) {
			ConvoyRecord current = this.convoys.get(i);
			if (!current.convoyId().equals(updated.convoyId())) {
				continue;
			}

			this.convoys.set(i, updated);
			this.method_80();
			return;
		}

		this.convoys.add(updated);
		this.method_80();
	}

	/**
	 * New convoys start at stability 60 and "active"; the random id means store appends them
	 * rather than replacing anything.
	 */
	private static ConvoyRecord create(VillagePersistentState.VillageRecord village, int slot, long now) {
		return new ConvoyRecord(
				UUID.randomUUID().toString(),
				village.villageId().toString(),
				slot,
				60,
				"active",
				true,
				now
		);
	}

	/**
	 * Example: stability 60, 3 active routes, 2 active outposts, 1 cut route, routePressure 40, no
	 * fallen outposts gives 60+3+2-10-5 = 50 (40/8 is integer division), then clamped to 0..100.
	 */
	private static ConvoyRecord progress(ConvoyRecord current, VillageRouteState.Summary routeSummary, VillageOutpostState.Summary outpostSummary, VillageRegionalThreatState.ThreatRecord threat, long now) {
		int stability = current.stability();
		stability += routeSummary.active();
		stability += outpostSummary.active();
		stability -= routeSummary.cut() * 10;
		stability -= threat.routePressure() / 8;
		stability -= outpostSummary.fallen() * 8;
		stability = Math.max(0, Math.min(stability, 100));

		String status = "active";
		boolean active = true;
		// Precedence: lost (stability 10 or below) beats delayed, which beats escorted; only lost
		// clears active. Pressure 55 or higher, or any strained route, means delayed.
		if (stability <= 10) {
			status = "lost";
			active = false;
		} else if (threat.routePressure() >= 55 || routeSummary.strained() > 0) {
			status = "delayed";
		} else if (outpostSummary.contested() > 0) {
			status = "escorted";
		}

		return new ConvoyRecord(
				current.convoyId(),
				current.villageId(),
				current.slot(),
				stability,
				status,
				active,
				now
		);
	}

	record ConvoyRecord(
			String convoyId,
			String villageId,
			int slot,
			int stability,
			String status,
			boolean active,
			long lastUpdatedAt
	) {
		/**
		 * Only the two ids are required; a missing active flag decodes as true and a missing
		 * status as "active".
		 */
		static final Codec<ConvoyRecord> CODEC = RecordCodecBuilder.create((instance) -> instance.group(
				Codec.STRING.fieldOf("convoy_id").forGetter(ConvoyRecord::convoyId),
				Codec.STRING.fieldOf("village_id").forGetter(ConvoyRecord::villageId),
				Codec.INT.optionalFieldOf("slot", 0).forGetter(ConvoyRecord::slot),
				Codec.INT.optionalFieldOf("stability", 0).forGetter(ConvoyRecord::stability),
				Codec.STRING.optionalFieldOf("status", "active").forGetter(ConvoyRecord::status),
				Codec.BOOL.optionalFieldOf("active", true).forGetter(ConvoyRecord::active),
				Codec.LONG.optionalFieldOf("last_updated_at", 0L).forGetter(ConvoyRecord::lastUpdatedAt)
		).apply(instance, ConvoyRecord::new));

		/**
		 * Keeps the last stability and marks the record "retired" and inactive, stamped with now.
		 */
		ConvoyRecord retired(long now) {
			return new ConvoyRecord(this.convoyId, this.villageId, this.slot, this.stability, "retired", false, now);
		}
	}

	record Summary(int active, int delayed, int lost) {
	}
}
