// Stand-in for Minecraft's PlayerAdvancementTracker: the criteria a player has been granted.
package net.minecraft;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class class_2985 {
	private final Map<class_2960, Set<String>> granted = new HashMap<>();

	/** Grants the criterion; true when it was not granted before. */
	public boolean method_12878(class_8779 advancement, String criterion) {
		return granted.computeIfAbsent(advancement.comp_1919(), id -> new HashSet<>()).add(criterion);
	}

	@Override
	public String toString() {
		return "Advancements" + granted;
	}
}
