/*
 * Decides faction questions by the nearest recorded village to a position. Each check picks the
 * closest village record within a radius, using squared distances (48 blocks around a center, 64
 * around a storage spot). The faction is then compared through that village's invillagerStyle
 * flag.
 */
package fr.pelrinia.invillagers.patch;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import net.minecraft.class_1646;
import net.minecraft.class_2338;
import net.minecraft.class_3218;

final class VillageFaction {
	private VillageFaction() {
	}

	static boolean isInVillager(class_1646 villager) {
		return IvillagerFamilySystem.isVillageBranch(villager);
	}

	static boolean matches(class_3218 world, class_2338 center, class_1646 villager) {
		// With no village within 48 blocks the style counts as false. A plain villager then
		// matches and a village-branch villager does not.
		boolean invillager = VillagePersistentState.get(world).villages().stream()
				.filter(record -> record.center().method_10262(center) <= 48.0D * 48.0D)
				.min(Comparator.comparingDouble(record -> record.center().method_10262(center)))
				.map(VillagePersistentState.VillageRecord::invillagerStyle)
				.orElse(false);
		return isInVillager(villager) == invillager;
	}

	static boolean ownsStorage(class_3218 world, class_2338 center, class_2338 storage) {
		List<VillagePersistentState.VillageRecord> villages = VillagePersistentState.get(world).villages();
		Optional<VillagePersistentState.VillageRecord> home = villages.stream()
				.filter(record -> record.center().method_10262(center) <= 48.0D * 48.0D)
				.min(Comparator.comparingDouble(record -> record.center().method_10262(center)));
		Optional<VillagePersistentState.VillageRecord> owner = villages.stream()
				.filter(record -> record.center().method_10262(storage) <= 64.0D * 64.0D)
				.min(Comparator.comparingDouble(record -> record.center().method_10262(storage)));
		// A missing village on either side yields true, so storage with no recorded village nearby
		// is never refused.
		return home.isEmpty() || owner.isEmpty() || home.get().invillagerStyle() == owner.get().invillagerStyle();
	}
}
