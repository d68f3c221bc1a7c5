/*
 * Applies village allegiance to villager behaviour: trade refusal based on reputation, a welcome
 * bonus, friend-or-foe checks, rebuilding of empty trade lists and clearing remembered points that
 * lie in unfriendly villages. Every game call goes through reflection via Faction037.call, and
 * pick chooses between the named and intermediary member spelling depending on what Work0311
 * reports. Side values from War0310.side are compared with -1 when the other party is dark and 1
 * otherwise, and 0 never counts as friendly. residency0315 must run on the server world, and when
 * the world time is a multiple of 20 it may hand off to returnHome.
 */
package fr.pelrinia.invillagers.patch;

import java.lang.reflect.Method;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class Reputation0314 {
	/**
	 * Prefix prepended to the short module names given to invokeModule.
	 */
	private static final String P = "fr.pelrinia.invillagers.patch.";
	/**
	 * Per runtime class, the getter name used to reach the world; ConcurrentHashMap lets
	 * computeIfAbsent run the method scan once per class under concurrent calls.
	 */
	private static final Map<Class<?>, String> WORLD_METHODS = new ConcurrentHashMap<>();

	private static Object invoke(Object target, String method, Object... parameters) {
		return Faction037.call(target, method, parameters);
	}

	private static Object invokeModule(String module, String method, Object... parameters) {
		return invoke(Faction037.type(P + module), method, parameters);
	}

	/**
	 * Named mode is detected by whether Work0311 maps "state" to the named getter; every pick call
	 * depends on this test.
	 */
	private static boolean named() { return Work0311.name("state").equals("getBlockState"); }
	private static String pick(String named, String intermediary) { return named() ? named : intermediary; }

	public static Object world(Object villager) {
		if (named()) return invoke(villager, "level");
		// Newer intermediary mappings expose the world under a different getter; resolved once per class.
		return invoke(villager, WORLD_METHODS.computeIfAbsent(villager.getClass(), type -> {
			for (Method method : type.getMethods()) {
				if (method.getParameterCount() == 0 && method.getName().equals("method_73183")) return "method_73183";
			}
			return "method_37908";
		}));
	}

	public static boolean dark(Object entity) { return (Boolean) invoke(entity, "invillagerStyle"); }

	/**
	 * Adds 25 to base when a village with this id exists and is not dark, capped at 100; for
	 * example base 80 gives min(100, 105) = 100, while a missing or dark village returns base
	 * unchanged.
	 */
	public static int welcome(int base, Object world, UUID id) {
		Optional<?> village = (Optional<?>) invoke(invokeModule("VillagePersistentState", "get", world), "findById", id);
		return village.isPresent() && !dark(village.get()) ? Math.min(100, base + 25) : base;
	}

	public static boolean trader(Object entity) { return War0310.type("villager").isInstance(entity); }

	/**
	 * True only when a's side is non-zero and matches b's expected side, so side 1 with a non-dark
	 * b is friendly and side 1 with a dark b is not.
	 */
	public static boolean friendly(Object a, Object b) {
		int left = War0310.side(a);
		return left != 0 && left == (dark(b) ? -1 : 1);
	}

	public static boolean threat(boolean vanilla, Object target, Object source) {
		// Unaligned targets keep the vanilla answer; aligned targets treat any unfriendly source
		// as a threat.
		return War0310.side(target) == 0 ? vanilla : !friendly(target, source);
	}

	public static List<?> population(List<?> ready, boolean dark) {
		return ready.stream().filter(village -> War0310.side(village) == (dark ? -1 : 1)).toList();
	}

	/**
	 * Returns the squared distance with no square root, which is enough for ordering and for
	 * comparing against squared limits.
	 */
	private static double distance(Object position, Object pos) {
		double sum = 0;
		for (int i = 0; i < 3; i++) {
			double d = Work0311.coord(position, i) - Work0311.coord(pos, i);
			sum += d * d;
		}
		return sum;
	}

	public static Optional<?> village(Object world, Object pos, int side) { return Growth0315.village(world, pos, side); }
	public static Optional<?> merchantVillage(Object world, Object merchant) { return Growth0315.merchantVillage(world, merchant); }
	public static boolean foreign(Object world, Object entity, Object pos) {
		// False when no village is found at pos; otherwise true when the entity is not friendly to
		// that village.
		return village(world, pos, 0).map(target -> !friendly(entity, target)).orElse(false);
	}

	public static boolean refuses(Object merchant, Object player) {
		Object world = world(merchant);
		// Client-side worlds never refuse.
		if (!Work0311.type("server").isInstance(world)) return false;
		Optional<?> village = merchantVillage(world, merchant);
		// Without a village the fallback reputation is -45 for a dark merchant and 25 otherwise.
		// The threshold is -25 for dark merchants and -35 otherwise, so a village-less dark
		// merchant refuses (-45 <= -25) and a village-less light one does not (25 > -35).
		int reputation = village.isPresent()
			? (int) invokeModule("VillageReputationSystem", "getReputation", world, invoke(village.get(), "villageId"), invoke(player, Work0311.name("uuid")))
			: War0310.side(merchant) < 0 ? -45 : 25;
		return reputation <= (War0310.side(merchant) < 0 ? -25 : -35);
	}

	public static Object failedInteraction() {
		return War0310.field(Faction037.type(pick("net.minecraft.world.InteractionResult", "net.minecraft.class_1269")), pick("FAIL", "field_5814"));
	}

	public static void repairOffers(Object villager) {
		Object world = world(villager);
		if (!Work0311.type("server").isInstance(world)) return;
		// Offers are only regenerated when the list is empty, so existing trades are left alone.
		if (!((List<?>) invoke(villager, pick("getOffers", "method_8264"))).isEmpty()) return;
		String method = pick("updateTrades", "method_7237");
		// Walks from the runtime class up through its superclasses and their declared methods, so
		// non-public overrides are found. The first overload that takes nothing, or takes one
		// parameter accepting this world, is called by name; other overloads are skipped, and if
		// none match the method throws.
		for (Class<?> type = villager.getClass(); type != null; type = type.getSuperclass()) {
			for (Method candidate : type.getDeclaredMethods()) {
				if (!candidate.getName().equals(method)) continue;
				if (candidate.getParameterCount() == 0) invoke(villager, method);
				else if (candidate.getParameterCount() == 1 && candidate.getParameterTypes()[0].isInstance(world)) invoke(villager, method, world);
				else continue;
				return;
			}
		}
		throw new IllegalStateException("Missing villager trade generation");
	}
	public static void lowerOffers(Object villager, int level, Object trader, Object random, Object vanilla, Object mixed) {
		// When vanilla already has offers, nothing is appended.
		if (!((List<?>) vanilla).isEmpty()) return;
		// Appends every tier below level, so level 3 appends tiers 1 and 2, and level 1 or lower
		// appends nothing.
		for (int tier = 1; tier < level; tier++) invokeModule("compat.TradeOfferHelper", "appendOffers", villager, tier, trader, random, vanilla, mixed);
	}

	public static void residency0315(Object villager) {
		Object world = world(villager);
		if (!Work0311.type("server").isInstance(world)) return;
		Object memories = invoke(villager, Work0311.name("brain"));
		boolean removed = false;
		// Each pair holds the named and intermediary field names of one memory type.
		for (String[] memory : new String[][]{{"HOME", "field_18438"}, {"JOB_SITE", "field_18439"}, {"POTENTIAL_JOB_SITE", "field_25160"}, {"MEETING_POINT", "field_18440"}}) {
			Object type = War0310.field(Work0311.type("memory"), pick(memory[0], memory[1]));
			Optional<?> remembered = (Optional<?>) invoke(memories, Work0311.name("getMemory"), type);
			// A memory is kept when it is absent, lies in another dimension, or points to a
			// position that is not inside an unfriendly village.
			if (remembered.isEmpty() || !invoke(remembered.get(), pick("dimension", "comp_2207")).equals(invoke(world, pick("dimension", "method_27983")))
				|| !foreign(world, villager, invoke(remembered.get(), pick("pos", "comp_2208")))) continue;
			invoke(villager, pick("releasePoi", "method_19176"), type);
			invoke(memories, Work0311.name("erase"), type);
			removed = true;
		}
		// Clearing the walk target and stopping navigation only when something was removed and the
		// villager is not engaged keeps engaged villagers on their current course.
		if (removed && !War0310.engaged(villager)) {
			invoke(memories, Work0311.name("erase"), War0310.field(Work0311.type("memory"), Work0311.name("walk")));
			invoke(invoke(villager, Work0311.name("navigation")), Work0311.name("stop"));
		}
		if ((Long) invoke(world, Work0311.name("time")) % 20L == 0L && !War0310.engaged(villager)) returnHome(world, villager);
	}

	public static void returnHome(Object world, Object villager) {
		Object pos = invoke(villager, Work0311.name("blockPos"));
		// Nothing happens unless the villager currently stands in an unfriendly village.
		if (!foreign(world, villager, pos)) return;
		((List<?>) invoke(invokeModule("VillagePersistentState", "get", world), "villages")).stream()
			.filter(village -> friendly(villager, village))
			.filter(village -> (boolean) invoke(world, Work0311.name("loaded"), invoke(village, "center")))
			.min(Comparator.comparingDouble(village -> distanceToVillage(pos, village)))
			.ifPresent(village -> Access0313.destination(villager, invoke(village, "center")));
	}

	private static double distanceToVillage(Object pos, Object village) { return distance(invoke(village, "center"), pos); }
	/**
	 * Compares a squared distance, so 4096 corresponds to a radius of 64 blocks.
	 */
	private static boolean isWithinRange(Object pos, Object village) { return distance(invoke(village, "center"), pos) <= 4096.0; }
	/**
	 * Side 0 matches any entity; a negative side matches dark entities and a positive side matches
	 * the rest.
	 */
	private static boolean matchesSide(int side, Object entity) { return side == 0 || dark(entity) == side < 0; }

	public static void residency(Object villager) { Growth0315.residency(villager); }
}
