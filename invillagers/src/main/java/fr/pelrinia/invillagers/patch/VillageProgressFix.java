/*
 * Derives village progress values from the saved village record and from construction sites whose
 * keys start with "<villageId>:". populationTarget and capStage both read those sites, and
 * populationTarget also takes housing capacities from HousingCapacityStore. rewardOnce keeps a
 * world-saved ledger of project ids so that each id is rewarded once.
 */
package fr.pelrinia.invillagers.patch;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.class_18;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_3218;
import net.minecraft.class_4284;
import net.minecraft.class_7225;

public final class VillageProgressFix {
	private VillageProgressFix() {
	}

	/**
	 * Starts from a base of 8 and adds the capacity of each qualifying site; with no village
	 * record at site it returns 8. Example: one complete "v1:building:village_house" site of
	 * capacity 3 gives 11, and addExact throws instead of wrapping on overflow.
	 */
	public static int populationTarget(class_3218 world, class_2338 site, boolean enabled) {
		String villageId = VillagePersistentState.get(world).findByCenter(site, enabled)
				.map(record -> record.villageId().toString()).orElse("");
		if (villageId.isEmpty()) {
			return 8;
		}
		int fixedHousing = 0;
		for (VillageConstructionSystem.Site candidate : VillageConstructionSystem.State.get(world).sites) {
			// A site counts only if it is complete, keyed under this village, has method_10262
			// against site of at most 2304.0, and its key names an expansion template or a village
			// or invillager house building.
			if (!candidate.complete()
					|| !candidate.key().startsWith(villageId + ":")
					|| candidate.center().method_10262(site) > 2304.0
					|| (!candidate.key().contains("expand_housing_template")
					&& !candidate.key().endsWith(":building:village_house")
					&& !candidate.key().endsWith(":building:invillager_house"))) {
				continue;
			}
			fixedHousing += HousingCapacityStore.get(world).capacity(world, candidate);
		}
		return Math.addExact(8, fixedHousing);
	}

	/**
	 * Raises the stage by at most one per call: below stage 1 the cap is 1, otherwise the next
	 * stage needs the complete "time_lapse:stage:<live>" site. Example: live 2 and ticket 5 gives
	 * 3 with that site complete, else 2.
	 */
	public static int capStage(
			class_3218 world,
			VillagePersistentState.VillageRecord village,
			int ticketStage) {
		int live = village.stage();
		if (ticketStage <= live) {
			return live;
		}
		if (live < 1) {
			return Math.min(1, ticketStage);
		}
		String returningGate = village.villageId() + ":time_lapse:stage:" + live;
		boolean gateComplete = VillageConstructionSystem.State.get(world).sites.stream()
				.anyMatch(site -> site.key().equals(returningGate) && site.complete());
		return gateComplete ? Math.min(ticketStage, live + 1) : live;
	}

	public static boolean rewardOnce(class_3218 world, VillageProjectState.ProjectRecord project, boolean enabled) {
		if (!enabled) {
			return false;
		}
		Ledger ledger = world.method_17983().method_17924(Ledger.TYPE, "invillagers_project_rewards_once");
		// Set.add returns false for an id already present, so a repeat pays nothing and leaves the
		// ledger unmarked.
		if (!ledger.paid.add(project.projectId())) {
			return false;
		}
		ledger.method_80();
		return true;
	}

	static final class Ledger extends class_18 {
		private static final Codec<Ledger> CODEC = RecordCodecBuilder.create(instance -> instance.group(
				Codec.STRING.listOf().optionalFieldOf("paid", List.of()).forGetter(ledger ->
						List.copyOf(ledger.paid))).apply(instance, Ledger::new));
		private static final class_18.class_8645<Ledger> TYPE = new class_18.class_8645<>(Ledger::new, (tag, registries) -> {
			// An empty saved string loads as an empty set rather than as one empty id.
			String encoded = tag.method_10558("paid");
			return new Ledger(encoded.isEmpty() ? List.of() : Arrays.asList(encoded.split(",")));
		}, class_4284.field_19212);
		final Set<String> paid;

		Ledger() {
			this(List.of());
		}

		Ledger(List<String> paid) {
			this.paid = new LinkedHashSet<>(paid);
		}

		@Override
		public class_2487 method_75(class_2487 tag, class_7225.class_7874 registries) {
			// Paid project ids are stored as one comma-separated string.
			tag.method_10582("paid", String.join(",", paid));
			return tag;
		}
	}
}
