// Stand-in for Minecraft's AxeItem: an axe, with the vanilla map of logs and woods to their stripped forms.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

public class class_1743 extends class_1792 {
	protected static final Map<class_2248, class_2248> field_7898 = strippedBlocks();

	public class_1743(class_9886 material, float attackDamage, float attackSpeed, class_1792.class_1793 settings) {
		super(settings.method_7895(material.durability()));
	}

	/** Pairs whose two blocks are both registered. */
	private static Map<class_2248, class_2248> strippedBlocks() {
		Map<class_2248, class_2248> map = new LinkedHashMap<>();
		// Bamboo blocks are left out, though Minecraft's axe strips them too.
		for (String wood : new String[] {"oak", "spruce", "birch", "jungle", "acacia", "dark_oak", "mangrove", "cherry", "pale_oak", "crimson", "warped"}) {
			boolean nether = wood.equals("crimson") || wood.equals("warped");
			for (String part : nether ? new String[] {"_stem", "_hyphae"} : new String[] {"_log", "_wood"}) {
				class_2248 log = class_7923.field_41175.method_63535(class_2960.method_60655("minecraft", wood + part));
				class_2248 stripped = class_7923.field_41175.method_63535(class_2960.method_60655("minecraft", "stripped_" + wood + part));
				if (log != null && stripped != null) {
					map.put(log, stripped);
				}
			}
		}
		return map;
	}
}
