/*
 * Adds temporary scaffold towers to tall construction sites and removes them afterwards.
 * prepare0311 picks up to four corner columns just outside the site bounds. It puts their
 * placement steps in front of the build, sorted by height, and appends removal steps in reverse
 * order, tagging each kind through boolean NBT flags. During the build, markPlaced records that a
 * scaffold really stands, and accessStand and needsAccess give workers a place to stand under high
 * targets. repair restores the first missing scaffold, and cleanup breaks an owned scaffold only
 * when some storage slot can take the item back.
 */
package fr.pelrinia.invillagers.patch;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.class_1263;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2902;
import net.minecraft.class_3218;
import net.minecraft.class_3341;
import net.minecraft.class_3736;

/** Temporary access scaffolding and its return to storage for progressive construction. */
final class VillageScaffoldingSystem {
	/**
	 * Boolean NBT keys on step data: TEMPORARY marks scaffold placements, OWNED is set once that
	 * scaffold was actually placed, and CLEANUP marks the removal steps appended after the build.
	 */
	private static final String TEMPORARY = "invillagers_temporary_scaffold";
	private static final String OWNED = "invillagers_scaffold_owned";
	private static final String CLEANUP = "invillagers_scaffold_cleanup";

	private VillageScaffoldingSystem() {
	}

	/**
	 * Delegates to Terrain0312.scaffolds and casts its result back to a Site; prepare0311 below is
	 * not reached through this method.
	 */
	static VillageConstructionSystem.Site prepare(class_3218 world, VillageConstructionSystem.Site site) { return (VillageConstructionSystem.Site) Terrain0312.scaffolds(world, site); }

	/**
	 * Prepend scaffolding towers and append their reversed cleanup when the build
	 * rises more than three blocks above its origin.
	 */
	static VillageConstructionSystem.Site prepare0311(class_3218 world, VillageConstructionSystem.Site site) {
		// Height of the highest non-air target; with no such step it falls back to the origin
		// height, so the test below returns the site unchanged.
		int topY = site.steps().stream().filter(step -> !step.state().method_26215())
				.mapToInt(step -> step.pos().method_10264()).max().orElse(site.origin().method_10264());
		// Example: origin y 64 and top 67 differ by 3, so no scaffold is added; a top of 68
		// differs by 4 and goes on.
		if (topY - site.origin().method_10264() <= 3)
			return site;

		class_3341 bounds = site.bounds();
		// Only x and z of these corners are used; the y is recomputed from the heightmap for each
		// column.
		List<class_2338> supports = List.of(new class_2338(bounds.method_35415() - 1, 0, bounds.method_35417()),
				new class_2338(bounds.method_35418() + 1, 0, bounds.method_35417()),
				new class_2338(bounds.method_35415() - 1, 0, bounds.method_35420()),
				new class_2338(bounds.method_35418() + 1, 0, bounds.method_35420()));
		List<VillageConstructionSystem.Step> access = new ArrayList<>();
		for (class_2338 support : supports) {
			// Columns in unloaded chunks or outside the world border are skipped.
			if (!world.method_22340(support) || !world.method_8621().method_11952(support))
				continue;
			int ground = world.method_8624(class_2902.class_2903.field_13203, support.method_10263(), support.method_10260());
			class_2338 bottom = new class_2338(support.method_10263(), ground, support.method_10260());
			// Ground must lie within two blocks of origin plus one, so origin 64 accepts ground 63
			// to 67, and the block under the ground must pass method_26216.
			if (Math.abs(ground - site.origin().method_10264() - 1) > 2
					|| !world.method_8320(bottom.method_10074()).method_26216())
				continue;
			boolean clear = true;
			// Every cell from ground to topY must be air and lie outside any other plot-reserving
			// site's bounds widened by one, so a tower never cuts into or crowds a neighbouring
			// reserved build.
			for (int y = ground; y <= topY; y++) {
				class_2338 position = new class_2338(support.method_10263(), y, support.method_10260());
				if (!world.method_8320(position).method_26215()
						|| VillageConstructionSystem.State.get(world).sites.stream().anyMatch(other -> !other.key().equals(site.key())
						&& other.reservePlot() && position.method_10263() >= other.bounds().method_35415() - 1
						&& position.method_10263() <= other.bounds().method_35418() + 1
						&& position.method_10260() >= other.bounds().method_35417() - 1
						&& position.method_10260() <= other.bounds().method_35420() + 1)) {
					clear = false;
					break;
				}
			}
			if (!clear)
				continue;
			// One step per height, with the first property set to 0 and the boolean property true
			// only at ground level.
			for (int y = ground; y <= topY; y++) {
				class_2487 nbt = new class_2487();
				nbt.method_10556(TEMPORARY, true);
				access.add(new VillageConstructionSystem.Step(
						new class_2338(support.method_10263(), y, support.method_10260()),
						class_2246.field_16492.method_9564().method_11657(class_3736.field_16495, 0)
								.method_11657(class_3736.field_16547, y == ground), nbt));
			}
		}
		// A tall site with no usable column fails here instead of being queued without access.
		if (access.isEmpty())
			throw new IllegalArgumentException("No clear access for scaffolding");
		// Sorting all towers by height places each tier before the one above it across every
		// column.
		access.sort(Comparator.comparingInt(step -> step.pos().method_10264()));
		List<VillageConstructionSystem.Step> steps = new ArrayList<>(access);
		steps.addAll(site.steps());
		// Removal steps come after all original steps and run in reverse placement order, top
		// tiers first.
		for (int i = access.size() - 1; i >= 0; i--) {
			class_2487 nbt = new class_2487();
			nbt.method_10556(CLEANUP, true);
			steps.add(new VillageConstructionSystem.Step(access.get(i).pos(),
					class_2246.field_10124.method_9564(), nbt));
		}
		// The site is rebuilt with progress arguments 0 and false and keeps its original
		// reservePlot.
		return new VillageConstructionSystem.Site(site.key(), site.center(), site.origin(), site.bounds(),
				steps, 0, false, site.reservePlot());
	}

	static boolean isTemporary(VillageConstructionSystem.Step step) {
		// A missing key reads as false, so steps without the flag count as ordinary build steps.
		return step.nbt().method_10577(TEMPORARY).orElse(false);
	}

	static boolean isCleanup(VillageConstructionSystem.Step step) {
		return step.nbt().method_10577(CLEANUP).orElse(false);
	}

	/**
	 * Writes into the step's own NBT, so later scans of site.steps() holding that step see the
	 * flag.
	 */
	static void markPlaced(VillageConstructionSystem.Step step) {
		step.nbt().method_10556(OWNED, true);
	}

	/**
	 * Removes an owned scaffold and returns it to storage. False when no storage
	 * can take it back or the block could not be removed.
	 */
	static boolean cleanup(class_3218 world, List<FortifiedVillageLogisticsSystem.StorageNode> storages,
			VillageConstructionSystem.Site site, VillageConstructionSystem.Step step) {
		// The cleanup step is matched to its placement step by position; when that scaffold was
		// never owned, or the block is no longer scaffolding, the step counts as done.
		boolean owned = site.steps().stream().anyMatch(placed -> placed.pos().equals(step.pos())
				&& isTemporary(placed) && (Boolean) placed.nbt().method_10577(OWNED).orElse(false));
		if (!owned || !world.method_8320(step.pos()).method_27852(class_2246.field_16492))
			return true;
		for (FortifiedVillageLogisticsSystem.StorageNode storage : storages) {
			class_1263 inventory = storage.inventory();
			// Takes the first slot that is empty or holds a matching stack still below both its
			// max stack size and the inventory limit.
			for (int slot = 0; slot < inventory.method_5439(); slot++) {
				class_1799 current = inventory.method_5438(slot);
				class_1799 stack = new class_1799(class_1802.field_16482);
				if (current.method_7960() || class_1799.method_31577(current, stack)
						&& current.method_7947() < Math.min(current.method_7914(), inventory.method_5444())) {
					if (!inventory.method_5437(slot, stack))
						continue;
					// The block is broken before the item is inserted, so a failed removal returns
					// false with the inventory untouched.
					if (!world.method_8652(step.pos(), class_2246.field_10124.method_9564(), 18))
						return false;
					if (current.method_7960())
						inventory.method_5447(slot, stack);
					else
						current.method_7933(1);
					inventory.method_5431();
					return true;
				}
			}
		}
		// No storage had room, so the scaffold stays and the caller gets false.
		return false;
	}

	/**
	 * Return the placed scaffold one block below a high target, closest to it.
	 * Null when the target is scaffolding itself, is not high enough, or no such
	 * scaffold is standing yet.
	 */
	static class_2338 accessStand(class_3218 world, VillageConstructionSystem.Site site,
			VillageConstructionSystem.Step target) {
		// Only real build steps more than three blocks above origin need a stand, the same
		// threshold used by prepare0311 and needsAccess.
		if (!isTemporary(target) && !isCleanup(target)
				&& target.pos().method_10264() > site.origin().method_10264() + 3) {
			int standY = target.pos().method_10264() - 1;
			// Among owned scaffolds exactly one block below the target that are loaded and still
			// standing, picks the one with the smallest squared distance to it.
			return site.steps().stream().filter(VillageScaffoldingSystem::isTemporary)
					.filter(step -> step.pos().method_10264() == standY
					&& (Boolean) step.nbt().method_10577(OWNED).orElse(false)
					&& world.method_22340(step.pos())
					&& world.method_8320(step.pos()).method_27852(class_2246.field_16492))
					.min(Comparator.comparingDouble(step -> step.pos().method_10262(target.pos())))
					.map(VillageConstructionSystem.Step::pos).orElse(null);
		}
		return null;
	}

	/**
	 * True for any high build step on a site with scaffold steps, even when none is standing yet;
	 * accessStand then yields the spot or null.
	 */
	static boolean needsAccess(VillageConstructionSystem.Site site, VillageConstructionSystem.Step target) {
		return !isTemporary(target) && !isCleanup(target)
				&& target.pos().method_10264() > site.origin().method_10264() + 3
				&& site.steps().stream().anyMatch(VillageScaffoldingSystem::isTemporary);
	}

	/**
	 * Handles only the first temporary step whose position is loaded and air: it tries to place it
	 * with materials from storage, marks it owned on success, then returns either way, so one call
	 * restores at most one scaffold.
	 */
	static void repair(class_3218 world, List<FortifiedVillageLogisticsSystem.StorageNode> storages,
			VillageConstructionSystem.Site site) {
		for (VillageConstructionSystem.Step step : site.steps()) {
			if (isTemporary(step) && world.method_22340(step.pos())
					&& world.method_8320(step.pos()).method_26215()) {
				if (VillageConstructionMaterials.place(world, storages, step.state(),
						() -> world.method_8652(step.pos(), step.state(), 18)))
					markPlaced(step);
				return;
			}
		}
	}
}
