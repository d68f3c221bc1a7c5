/*
 * Every 100 ticks, prepares wood for construction sites by converting logs into the dark oak items
 * that upcoming steps need. For each open site it reads the distinct states wanted within the next
 * LOOKAHEAD_STEPS steps and gathers inventories from nearby faction villagers, plus storehouse
 * containers while a player is near. plan then converts one unit at a time in copies of those
 * inventories, checking after each unit whether VillageConstructionMaterials could supply the
 * state. It writes back only when that succeeds without taking supply from states already found
 * suppliable at the same center. InventoryAdapter lets WoodConversionPlan work on both real and
 * copied inventories.
 */
package fr.pelrinia.invillagers.patch;

import fr.pelrinia.invillagers.inventory.VillagerInventoryCarrier;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_1263;
import net.minecraft.class_1277;
import net.minecraft.class_1646;
import net.minecraft.class_1747;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3489;
import net.minecraft.class_7923;

public final class IvillagerDarkOakConverter {
    /**
     * Caps both how many construction steps ahead demands are read and how many single-unit
     * conversions one plan may try.
     */
    private static final int LOOKAHEAD_STEPS = 64;

	private IvillagerDarkOakConverter() {
	}

    /**
     * An empty stack or one already field_8652 is never converted; otherwise the log test gets tag
     * membership, whether the item is a class_1747, and its registry path.
     */
    static boolean canConvert(class_1799 stack) {
        if (stack.method_7960() || stack.method_31574(class_1802.field_8652)) {
            return false;
        }
        String path = class_7923.field_41178.method_10221(stack.method_7909()).method_12832();
        return WoodConversionPlan.recognizedLog(
                stack.method_31573(class_3489.field_15539),
				stack.method_7909() instanceof class_1747,
                path
        );
    }

    /**
     * Exposes a real or copied inventory to WoodConversionPlan, with output as the item every
     * conversion produces.
     */
    private static final class InventoryAdapter
            implements WoodConversionPlan.Inventory<class_1799> {
        private final class_1263 inventory;
        private final class_1792 output;

        InventoryAdapter(class_1263 inventory, class_1792 output) {
            this.inventory = inventory;
            this.output = output;
        }

        @Override
        public int size() {
            return this.inventory.method_5439();
        }

        @Override
        public class_1799 get(int index) {
            return this.inventory.method_5438(index);
        }

        @Override
        public void set(int index, class_1799 stack) {
            this.inventory.method_5447(index, stack);
        }

        /**
         * Anything except the output qualifies if canConvert accepts it or it is field_8652, so
         * field_8652 stacks can feed a field_8808 output but never a field_8652 one.
         */
        @Override
        public boolean convertible(class_1799 stack) {
            return !stack.method_7960()
                    && !stack.method_31574(this.output)
                    && (canConvert(stack)
                    || stack.method_31574(class_1802.field_8652));
        }

        @Override
        public int count(class_1799 stack) {
            return stack.method_7947();
        }

        @Override
        public class_1799 withCount(class_1799 stack, int count) {
            return stack.method_46651(count);
        }

        /**
         * The produced stack takes the source's component changes, so data on the consumed item
         * carries over to the result.
         */
        @Override
        public class_1799 darkOak(class_1799 source, int count) {
            class_1799 created = new class_1799(this.output, count);
            created.method_57366(source.method_57380());
            return created;
        }

        /**
         * Room for more produced items in this slot: the inventory's limit for that item when the
         * slot is empty, that limit minus the current count for a stack with the same item and
         * components (never below 0), and 0 for anything else. Example: limit 64 and a matching
         * stack of 60 leave room for 4.
         */
        @Override
        public int room(class_1799 stack, class_1799 produced) {
            if (stack.method_7960()) {
                return this.inventory.method_58350(produced);
            }
            return class_1799.method_31577(stack, produced)
                    ? Math.max(0, this.inventory.method_58350(produced)
                    - stack.method_7947())
                    : 0;
        }
    }

    /**
     * Converts a single unit directly in the given inventory, with no copying and no supply check.
     */
    static boolean convertUnit(class_1263 inventory) {
        return WoodConversionPlan.convertOne(new InventoryAdapter(
                inventory, class_1802.field_8652));
    }

    /**
     * Collects distinct states among steps from the site's cursor up to LOOKAHEAD_STEPS ahead,
     * skipping unloaded positions and ones that already hold the planned state. Example: cursor 10
     * with 40 steps scans indices 10 to 39. The LinkedHashSet drops repeats and keeps first-seen
     * order.
     */
    private static List<class_2680> demands(class_3218 level, VillageConstructionSystem.Site site) {
        Set<class_2680> states = new LinkedHashSet<>();
        for (int index = site.cursor();
             index < Math.min(site.steps().size(), site.cursor() + LOOKAHEAD_STEPS);
             index++) {
            VillageConstructionSystem.Step step = site.steps().get(index);
            String path = class_7923.field_41175.method_10221(step.state().method_26204()).toString();
            if (WoodConversionPlan.darkOakDemand(path)
                    && level.method_22340(step.pos())
                    && !level.method_8320(step.pos()).equals(step.state())) {
                states.add(step.state());
            }
        }
        return List.copyOf(states);
    }

    private static List<class_1263> inventories(
            class_3218 level,
            class_2338 center,
            List<VillageConstructionSystem.Site> sites
    ) {
        List<class_1263> inventories = new ArrayList<>();
        // Identity-based, so the same inventory object reached twice is listed once even if two
        // distinct inventories compare equal.
        Set<class_1263> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        for (class_1646 villager : BrainIntegration.loadedVillagers(level)) {
            // A villager counts only when alive, passing method_37118 at its position, in the
            // faction at this center, and within 40 blocks, which is squared distance 1600.
            if (villager.method_5805()
                    && level.method_37118(villager.method_24515())
                    && VillageFaction.isInVillager(villager)
                    && VillageFaction.matches(level, center, villager)
                    && villager.method_24515().method_10262(center) <= 1600.0
                    && villager instanceof VillagerInventoryCarrier carrier) {
                class_1277 inventory = carrier.invillagers$getInventory();
                if (seen.add(inventory)) {
                    inventories.add(inventory);
                }
            }
        }
        // Storehouse containers are added only while a non-spectator player is within 196 blocks
        // of the center; otherwise only villager inventories are returned.
        if (!level.method_18456().stream().anyMatch(player ->
                !player.method_7325()
                        && player.method_24515().method_10262(center) <= 196.0 * 196.0)) {
            return inventories;
        }
		Set<class_2338> storagePositions = new HashSet<>();
		for (VillageConstructionSystem.Site site : sites) {
			// Only finished storehouse sites within 48 blocks of the center whose origin is loaded
			// are searched.
			if (!site.complete() || !site.key().endsWith(":building:invillager_storehouse")
					|| site.center().method_10262(center) > 48.0 * 48.0
					|| !level.method_22340(site.origin())) {
				continue;
			}
			for (FortifiedVillageLogisticsSystem.StorageNode storage
					: FortifiedVillageLogisticsSystem.findStorageNodes(level, center, site.origin())) {
				class_2338 position = storage.pos();
				// A storage node is skipped if it lies outside the site bounds or in an unloaded
				// position, repeats a position, is not owned by the faction, is neither
				// field_10034 nor field_16328, or its inventory is already listed.
				if (!site.bounds().method_14662(position) || !level.method_22340(position)
						|| !storagePositions.add(position)
						|| !VillageFaction.ownsStorage(level, center, position)
						|| (!level.method_8320(position).method_27852(class_2246.field_10034)
						&& !level.method_8320(position).method_27852(class_2246.field_16328))
						|| !seen.add(storage.inventory())) {
					continue;
				}
				inventories.add(storage.inventory());
			}
		}
        return inventories;
    }

    /**
     * Tells whether the inventories could cover one placement of state without changing them. Each
     * is copied into a fresh class_1277 nine slots larger and wrapped as a GENERAL storage node at
     * origin before VillageConstructionMaterials.canConsume decides. An empty list never supplies.
     */
    private static boolean canSupply(
            class_3218 level,
            class_2338 origin,
            class_2680 state,
            List<class_1277> inventories
    ) {
        List<FortifiedVillageLogisticsSystem.StorageNode> storages = new ArrayList<>();
        for (class_1277 inventory : inventories) {
			class_1277 copy = new class_1277(inventory.method_5439() + 9);
			for (int index = 0; index < inventory.method_5439(); index++) {
				copy.method_5447(index, inventory.method_5438(index).method_7972());
			}
			storages.add(new FortifiedVillageLogisticsSystem.StorageNode(
					origin, copy, FortifiedVillageLogisticsSystem.StorageCategory.GENERAL));
		}
		return !storages.isEmpty()
				&& VillageConstructionMaterials.canConsume(level, storages, state);
    }

	/**
	 * Simulates conversions on copies and commits them only if state becomes suppliable while
	 * every entry in protectedStates stays suppliable. Returns true only when real inventories
	 * were written.
	 */
	private static boolean plan(
            class_3218 level,
            class_2338 center,
            class_2680 state,
			List<class_1263> inventories,
            List<class_2680> protectedStates
    ) {
        List<class_1277> working = new ArrayList<>();
		for (class_1263 inventory : inventories) {
            // working lines up with inventories index for index and slot for slot, which the
            // write-back below relies on.
            class_1277 copy = new class_1277(inventory.method_5439());
			for (int slot = 0; slot < inventory.method_5439(); slot++) {
				copy.method_5447(slot, inventory.method_5438(slot).method_7972());
			}
			working.add(copy);
		}
        if (working.isEmpty()) return false;
        // A state that is already covered needs no conversion; it joins protectedStates so a later
        // plan at the same center cannot convert away the wood it depends on.
        if (canSupply(level, center, state, working)) {
            protectedStates.add(state);
			return false;
		}
        String id = class_7923.field_41175.method_10221(state.method_26204()).toString();
		// Stripped dark oak demands are fed field_8808, everything else field_8652.
		class_1792 output = id.startsWith("minecraft:stripped_dark_oak_")
                ? class_1802.field_8808 : class_1802.field_8652;
        for (int produced = 0; produced < LOOKAHEAD_STEPS; produced++) {
            boolean changed = false;
            // Each round converts one unit in the first working inventory that can, so at most
            // LOOKAHEAD_STEPS units are converted; a round with no change ends the plan.
            for (class_1277 inventory : working) {
                if (WoodConversionPlan.convertOne(new InventoryAdapter(inventory, output))) {
                    changed = true;
                    break;
                }
            }
            if (!changed) return false;
            if (canSupply(level, center, state, working)) {
                // If any protected state lost its supply, the plan is dropped and the real
                // inventories stay untouched.
                for (class_2680 protectedState : protectedStates) {
                    if (!canSupply(level, center, protectedState, working)) {
                        return false;
                    }
                }
                for (int index = 0; index < inventories.size(); index++) {
                    class_1263 target = inventories.get(index);
                    class_1277 source = working.get(index);
                    boolean persisted = false;
                    // Writes back only slots whose stacks differ and marks an inventory changed
                    // once if any of its slots was written.
                    for (int slot = 0; slot < target.method_5439(); slot++) {
                        if (!class_1799.method_7973(
                                target.method_5438(slot), source.method_5438(slot))) {
                            target.method_5447(slot, source.method_5438(slot));
                            persisted = true;
                        }
                    }
                    if (persisted) target.method_5431();
                }
                return true;
            }
        }
        return false;
	}

    /**
     * Runs only when the level time is a multiple of 100, on a snapshot of the site list. cycle
     * holds, per site center, the states found already suppliable during this run and is rebuilt
     * on each run.
     */
    static void tick(class_3218 level) {
        if (level.method_8510() % 100L != 0L) return;
		List<VillageConstructionSystem.Site> sites =
                List.copyOf(VillageConstructionSystem.State.get(level).sites);
        Map<class_2338, List<class_2680>> cycle = new HashMap<>();
        WoodConversionPlan.visitRequests(
                sites, VillageConstructionSystem.Site::center, site -> {
            // Complete sites, sites with an unloaded origin, and sites with no village recorded at
            // their center are passed over.
            if (site.complete() || !level.method_22340(site.origin())
                    || VillagePersistentState.get(level).findByCenter(site.center(), true).isEmpty()) {
                return false;
            }
            List<class_1263> inventories = inventories(level, site.center(), sites);
            // Demands are tried in order, and the visitor returns true on the first plan that
            // changed inventories.
            for (class_2680 demand : demands(level, site)) {
				if (plan(level, site.center(), demand, inventories,
                        cycle.computeIfAbsent(site.center(), center -> new ArrayList<>()))) {
                    return true;
                }
            }
            return false;
        });
    }

}
