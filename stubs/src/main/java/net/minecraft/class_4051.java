// Stand-in for Minecraft's TargetPredicate: which living entity a mob may pick as a target, and how far away.
package net.minecraft;

public class class_4051 {
	private double baseMaxDistance = -1.0;

	private class_4051() {
	}

	public static class_4051 method_36625() {
		return new class_4051();
	}

	public class_4051 method_18418(double baseMaxDistance) {
		this.baseMaxDistance = baseMaxDistance;
		return this;
	}

	/**
	 * Checks only identity, life, method_18395 and squared range; Minecraft also weighs
	 * visibility.
	 */
	public boolean method_18419(class_3218 world, class_1309 tester, class_1309 target) {
		if (tester == target || !target.method_5805() || tester != null && !tester.method_18395(target)) {
			return false;
		}
		return baseMaxDistance < 0.0 || tester == null || tester.method_5858(target) <= baseMaxDistance * baseMaxDistance;
	}

	// Stand-in for Minecraft's TargetPredicate.EntityPredicate: whether a living entity may be targeted in a world.
	@FunctionalInterface
	public interface class_10254 {
		boolean test(class_1309 target, class_3218 world);
	}
}
