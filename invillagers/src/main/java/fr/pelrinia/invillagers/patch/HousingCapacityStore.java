/*
 * Persists a housing capacity per site key in the level's saved data and answers capacity lookups.
 * The first lookup for a key seeds the value from the site's template. Later lookups rescan the
 * beds in the site's bounds at most once per refresh interval and write the result back when it
 * changes. Saving goes through CODEC, while the refresh schedule lives only in memory, so after
 * loading every key is due for a rescan on its first lookup.
 */
package fr.pelrinia.invillagers.patch;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.class_18;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2509;
import net.minecraft.class_3218;
import net.minecraft.class_4284;
import net.minecraft.class_7225;

public final class HousingCapacityStore extends class_18 {
    /**
     * Stored as a map from site key to integer under capacities; a tag without that field decodes
     * to an empty map.
     */
    private static final Codec<HousingCapacityStore> CODEC =
            RecordCodecBuilder.create(instance -> instance.group(
                    Codec.unboundedMap(Codec.STRING, Codec.INT)
                            .optionalFieldOf("capacities", Map.of())
                            .forGetter(store -> store.capacities)
            ).apply(instance, HousingCapacityStore::new));
    /**
     * An unparsable tag fails with IllegalStateException instead of loading as an empty store.
     */
    private static final class_18.class_8645<HousingCapacityStore>
            TYPE = new class_18.class_8645<>(
            HousingCapacityStore::new,
            (tag, registries) -> CODEC.parse(class_2509.field_11560, tag)
                    .result()
                    .orElseThrow(() -> new IllegalStateException(
                            "Cannot read housing capacities")),
            class_4284.field_19212
    );

    final Map<String, Integer> capacities;

    @Override
    public class_2487 method_75(class_2487 tag, class_7225.class_7874 registries) {
        // Encodes the whole store and copies the resulting compound's entries into the given tag;
        // the cast expects the codec to yield a compound.
        tag.method_10543((class_2487) CODEC.encodeStart(class_2509.field_11560, this)
                .result()
                .orElseThrow(() -> new IllegalStateException(
                        "Cannot save housing capacities")));
        return tag;
    }

	private final HousingRefreshSchedule refresh = new HousingRefreshSchedule();

    HousingCapacityStore() {
        this(Map.of());
    }

    HousingCapacityStore(Map<String, Integer> capacities) {
        // Copied into a LinkedHashMap so capacity can put into it even when the source, such as
        // Map.of(), is immutable.
        this.capacities = new LinkedHashMap<>(capacities);
    }

    static HousingCapacityStore get(class_3218 level) {
        return level.method_17983().method_17924(
                TYPE, "invillagers_housing_capacity");
    }

    int capacity(class_3218 level, VillageConstructionSystem.Site site) {
        Integer cached = this.capacities.get(site.key());
        // First lookup for a key: the template's bed count becomes the cached value, and the store
        // is marked dirty so it gets saved.
        if (cached == null) {
            cached = HousingBeds.templateCapacity(site);
            this.capacities.put(site.key(), cached);
            method_80();
        }
        long time = level.method_8510();
		// Not due yet, so the cached value is returned without reading the world.
		if (!this.refresh.due(site.key(), time)) {
			return cached.intValue();
		}
        Optional<Set<class_2338>> feet =
                HousingBeds.completeFeet(level, site.bounds());
        // An empty scan leaves the schedule untouched, so the next call tries again instead of
        // waiting out the interval.
        if (feet.isEmpty()) {
            return cached.intValue();
        }
		this.refresh.completed(site.key(), time);
        int capacity = RepairRules.housingCapacity(feet.get().size());
        // Marks dirty only on a change, so repeated equal results cause no saves.
        if (capacity != cached.intValue()) {
            this.capacities.put(site.key(), capacity);
            method_80();
        }
        return capacity;
    }

}
