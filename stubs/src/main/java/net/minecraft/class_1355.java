// Stand-in for Minecraft's GoalSelector: a mob's goals by priority, started, ticked and stopped each tick.
package net.minecraft;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class class_1355 {
	private final Set<class_4135> goals = new LinkedHashSet<>();

	public void method_6277(int priority, class_1352 goal) {
		goals.add(new class_4135(priority, goal));
	}

	public Set<class_4135> method_35115() {
		return goals;
	}

	/** Lower priority numbers go first; a goal only starts when no earlier goal holds one of its controls. */
	public void method_6275() {
		List<class_4135> ordered = new ArrayList<>(goals);
		ordered.sort(Comparator.comparingInt(class_4135::method_19057));
		EnumSet<class_1352.class_4134> taken = EnumSet.noneOf(class_1352.class_4134.class);
		for (class_4135 entry : ordered) {
			class_1352 goal = entry.method_19058();
			boolean free = goal.method_6271().stream().noneMatch(taken::contains);
			if (entry.method_19056()) {
				if (!free || !goal.method_6266()) {
					entry.method_6270();
					continue;
				}
			} else {
				if (!free || !goal.method_6264()) {
					continue;
				}
				entry.method_6269();
			}
			taken.addAll(goal.method_6271());
			goal.method_6268();
		}
	}
}
