/*
 * Checks proposed placements against player-placed blocks and Work0311.free, reading sites and
 * steps reflectively through Work0311.call. playerColumns scans an area through a position index
 * grouped by coordinates shifted right by 4. step, direct and supply each test one position, and
 * only step passes the owning site's key.
 */
package fr.pelrinia.invillagers.patch;

import java.util.List;
import java.util.Map;
import java.util.Set;

/** Refuse les emprises qui recouvrent des blocs poses par des joueurs ou des positions non libres. */
public final class Wall0315 {
	private static Object get(Object value, String name) { return Work0311.call(value, name); }

	public static boolean playerColumns(Object world, Object bounds, boolean strict) {
		// A strict check tests single blocks, which Protection0313.free already matches against
		// each player block, so the column check is skipped.
		if (strict) return true;
		Map index = Protection0313.index(world);
		// Bounds 0 and 3 are the x range and 2 and 5 the z range; for example x from 17 to 40
		// visits groups 1 and 2. Only x and z are compared, so a player block at any height inside
		// the area rejects it.
		for (int x = Work0311.bound(bounds, 0) >> 4; x <= Work0311.bound(bounds, 3) >> 4; x++) {
			for (int z = Work0311.bound(bounds, 2) >> 4; z <= Work0311.bound(bounds, 5) >> 4; z++) {
				for (Object position : (Set) index.getOrDefault("invillagers:player_blocks0313:" + x + ":" + z, Set.of())) {
					if (Work0311.coord(position, 0) >= Work0311.bound(bounds, 0)
							&& Work0311.coord(position, 0) <= Work0311.bound(bounds, 3)
							&& Work0311.coord(position, 2) >= Work0311.bound(bounds, 2)
							&& Work0311.coord(position, 2) <= Work0311.bound(bounds, 5)) return false;
				}
			}
		}
		return true;
	}

	private static boolean allowed(Object world, Object position, String key) {
		int x = Work0311.coord(position, 0);
		int y = Work0311.coord(position, 1);
		int z = Work0311.coord(position, 2);
		return Work0311.free(world, Work0311.box(x, y, z, x, y, z), key);
	}

	/**
	 * Looks for the first incomplete site whose remaining steps, from its cursor on, hold this
	 * exact step object, and checks the position with that site's key; with no match the key stays
	 * null.
	 */
	public static boolean step(Object world, Object step) {
		String key = null;
		for (Object site : Work0311.sites(world)) {
			if ((Boolean) get(site, "complete")) continue;
			List steps = (List) get(site, "steps");
			for (int i = (Integer) get(site, "cursor"); i < steps.size(); i++) {
				if (steps.get(i) == step) { key = (String) get(site, "key"); break; }
			}
			if (key != null) break;
		}
		return allowed(world, get(step, "pos"), key);
	}

	public static boolean direct(Object world, Object position) {
		// While VillageConstructionSystem reports isPlanning, direct placements pass without a
		// check.
		if ((Boolean) get(Faction037.type("fr.pelrinia.invillagers.patch.VillageConstructionSystem"), "isPlanning")) {
			return true;
		}
		return allowed(world, position, null);
	}

	public static boolean supply(Object world, Object position) { return allowed(world, position, null); }
}
