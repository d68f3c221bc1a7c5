/*
 * Runs paced construction and earthwork actions for a villager through reflective calls, resolving
 * methods by name through Work0311 and helper classes by name in this package. A shared weak map
 * holds, per villager, the time before which that villager may not act again. An action that
 * reports success and changes the block at its position sets a 20-tick wait and swings the main
 * hand. cleanup separately replaces temporary scaffolding with the planned block.
 */
package fr.pelrinia.invillagers.patch;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public final class Masonry0315 {
	/**
	 * Weak keys let an entry go once its villager object is otherwise unreferenced; a villager
	 * with no entry may act at once.
	 */
	private static final Map<Object, Long> NEXT = new WeakHashMap<>();

	private static Object invoke(Object target, String name, Object... args) {
		return Work0311.call(target, name, args);
	}

	private static Object invokeStatic(
			String className,
			String name,
			Object... args
	) {
		return invoke(
				Faction037.type("fr.pelrinia.invillagers.patch."
						+ className),
				name,
				args
		);
	}

	public static boolean cleanup(
            Object level,
			List<?> inventories,
			Object site,
			Object eligible
    ) {
        Object pos = invoke(eligible, "pos");
		// The position counts as temporary only if some site step there carries both scaffold tags
		// and the block currently there prints as scaffolding.
		boolean temporary =
                ((List<?>) invoke(site, "steps")).stream().anyMatch(step ->
						pos.equals(invoke(step, "pos"))
								&& Access0313.tagged(
										step, "invillagers_temporary_scaffold")
								&& Access0313.tagged(
										step, "invillagers_scaffold_owned"))
                        && invoke(level, Work0311.name("state"), pos)
								.toString().startsWith("Block{minecraft:scaffolding}");
		// Anything that is not temporary scaffolding needs no cleanup and reports success.
		if (!temporary) {
			return true;
		}
		if (!Wall0315.step(level, eligible)) {
			return false;
		}
        return (Boolean) invoke(
                level,
                Protection0313.n("setBlock", "method_8652"),
                pos,
				invoke(eligible, "state"),
                18
        );
    }

	public static boolean placeSite(
            Object level,
            List<?> inventories,
			Object site,
			Object eligible,
			Object villager
    ) {
		// Checked before the cooldown, so a refused step ends the call without touching the pacing
		// map.
		if (!ExtraBedHousing.allowStep(level, site, eligible)) {
			return false;
		}
        Object pos = invoke(eligible, "pos");
		Object before = invoke(level, Work0311.name("state"), pos);
		long now = (Long) invoke(level, Work0311.name("time"));
		if (now < NEXT.getOrDefault(villager, Long.MIN_VALUE)) {
			return false;
		}
		// A villager not yet at the work position is moved, or told to approach when the move
		// fails, and the step waits for a later call.
		if (!(Boolean) invokeStatic(
				"ProfessionFieldWorkSystem", "isAtEarthwork", villager, pos)) {
			if (!Access0313.move(level, villager, site, pos)) {
				Access0313.approach(level, villager, site, pos);
			}
			return false;
		}
		boolean done = (Boolean) invokeStatic(
				"VillageConstructionSystem",
				"placeSiteStep",
				level,
				inventories,
				site,
				eligible
		);
		// States are compared by reference, so only a different returned object counts as work and
		// starts the cooldown; a success that leaves the block unchanged leaves the villager free
		// to act again.
		if (done && before != invoke(level, Work0311.name("state"), pos)) {
			worked(villager, now);
		}
		return done;
    }

	public static boolean earth(
			Object level,
			Object villager,
			List<?> inventories,
			Object site,
			Object eligible
	) {
		long now = (Long) invoke(level, Work0311.name("time"));
		if (now < NEXT.getOrDefault(villager, Long.MIN_VALUE)) {
			return false;
		}
		Object pos = invoke(eligible, "pos");
		Object before = invoke(level, Work0311.name("state"), pos);
		boolean done = (Boolean) invokeStatic(
				"Terrain0312", "perform0315",
				level, villager, inventories, site, eligible
		);
		// Same change test as placeSite, taken around the earthwork call.
		if (done && before != invoke(level, Work0311.name("state"), pos)) {
			worked(villager, now);
		}
		return done;
	}

	/**
	 * Example: work at time 500 blocks this villager's next placeSite or earth call until 520.
	 */
	private static void worked(Object villager, long now) {
		NEXT.put(villager, now + 20L);
		invoke(villager, Work0311.name("swing"),
				War0310.field(
						Work0311.type("hand"), Work0311.name("mainHand")));
	}
}
