/*
 * Counts complete beds, by their foot positions, either in the live world or in a construction
 * template. Each source is adapted to BedPairRules.View, and BedPairRules.completeFeet does the
 * pairing. The View class turns block states into the foot, head, partner and same-bed tests,
 * while two caller-supplied functions say whether a position is loaded and which state it holds.
 * completeFeet reads the level; templateCapacity reads a site's planned steps.
 */
package fr.pelrinia.invillagers.patch;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.class_2244;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2680;
import net.minecraft.class_2742;
import net.minecraft.class_3218;
import net.minecraft.class_3341;

public final class HousingBeds {
    private HousingBeds() {
    }

    /**
     * The caller supplies loaded and blocks, so the same bed tests work for a world and for a map
     * of planned states.
     */
    private static final class View
            implements BedPairRules.View<class_2338, class_2680> {
        final Predicate<class_2338> loaded;
        final Function<class_2338, class_2680> blocks;

        View(Predicate<class_2338> loaded, Function<class_2338, class_2680> blocks) {
            this.loaded = loaded;
            this.blocks = blocks;
        }

        @Override
        public boolean loaded(class_2338 position) {
            return this.loaded.test(position);
        }

        @Override
        public class_2680 get(class_2338 position) {
            return this.blocks.apply(position);
        }

        /**
         * True only for a bed block whose part property is field_12557; head checks field_12560
         * the same way.
         */
        @Override
        public boolean foot(class_2680 state) {
            return state.method_26204() instanceof class_2244
                    && state.method_11654(class_2244.field_9967)
                    == class_2742.field_12557;
        }

        @Override
        public boolean head(class_2680 state) {
            return state.method_26204() instanceof class_2244
                    && state.method_11654(class_2244.field_9967)
                    == class_2742.field_12560;
        }

        /**
         * Returns the neighbouring position one block along the state's facing property.
         */
        @Override
        public class_2338 partner(class_2338 position, class_2680 state) {
            class_2350 direction = state.method_11654(class_2244.field_11177);
            return position.method_10093(direction);
        }

        /**
         * Two states pair only when they are the same block with the same facing, so different bed
         * blocks or differently turned halves never form one bed.
         */
        @Override
        public boolean sameBed(class_2680 first, class_2680 second) {
            return first.method_27852(second.method_26204())
                    && first.method_11654(class_2244.field_11177)
                    == second.method_11654(class_2244.field_11177);
        }
    }

    static Optional<Set<class_2338>> completeFeet(
            class_3218 level,
            class_3341 bounds
    ) {
        // Each position is copied to an immutable one because the iterator hands back a reused
        // mutable position; without the copy every entry in refs would end up equal.
        List<class_2338> refs = new ArrayList<>();
        for (class_2338 position : class_2338.method_10094(
                bounds.method_35415(), bounds.method_35416(), bounds.method_35417(),
                bounds.method_35418(), bounds.method_35419(), bounds.method_35420())) {
            refs.add(position.method_10062());
        }
        // Loaded checks and block reads go straight to the level; HousingCapacityStore.capacity
        // treats an empty result as no fresh count.
        return BedPairRules.completeFeet(
                refs, new View(level::method_22340, level::method_8320));
    }

    static int templateCapacity(VillageConstructionSystem.Site site) {
        // Later steps at the same position overwrite earlier ones, so the last planned state wins.
        Map<class_2338, class_2680> blocks = new HashMap<>();
        for (VillageConstructionSystem.Step step : site.steps()) {
            blocks.put(step.pos(), step.state());
        }
        // Every position reports as loaded and anything outside the plan reads as field_10124's
        // default state, so only planned blocks can form beds. An empty result would make
        // orElseThrow throw. The count is the number of complete foot positions.
        return BedPairRules
                .completeFeet(blocks.keySet(), new View(
                        ignored -> true,
                        position -> blocks.getOrDefault(
                                position, class_2246.field_10124.method_9564())))
                .orElseThrow().size();
    }
}
