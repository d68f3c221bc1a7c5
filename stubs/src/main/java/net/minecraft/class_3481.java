// Stand-in for Minecraft's BlockTags: the block tags the mod tests, each holding the vanilla blocks it obviously contains.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public final class class_3481 {
	/**
	 * Fixed contents held in the stub; in Minecraft a tag key holds no blocks, which come from
	 * loaded data packs instead.
	 */
	private static final Map<class_6862<?>, Set<class_2248>> CONTENTS = new HashMap<>();
	public static final class_6862<class_2248> field_39030 = of("overworld_natural_logs",
			class_2246.field_10431, class_2246.field_10037, class_2246.field_10511, class_2246.field_10306,
			class_2246.field_10533, class_2246.field_10010, class_2246.field_37545, class_2246.field_42729);
	public static final class_6862<class_2248> field_15475 = of("logs",
			class_2246.field_10431, class_2246.field_10037, class_2246.field_10511, class_2246.field_10306,
			class_2246.field_10533, class_2246.field_10010, class_2246.field_37545, class_2246.field_42729,
			class_2246.field_10519, class_2246.field_10436, class_2246.field_10366, class_2246.field_10254,
			class_2246.field_10622, class_2246.field_10244, class_2246.field_37548, class_2246.field_42732);
	public static final class_6862<class_2248> field_15503 = of("leaves",
			class_2246.field_10503, class_2246.field_9988, class_2246.field_10539, class_2246.field_10335,
			class_2246.field_10098, class_2246.field_10035, class_2246.field_37551, class_2246.field_42731);
	public static final class_6862<class_2248> field_29822 = of("dirt",
			class_2246.field_10566, class_2246.field_10219, class_2246.field_10253, class_2246.field_10520,
			class_2246.field_10402, class_2246.field_28685, class_2246.field_37576);
	public static final class_6862<class_2248> field_15466 = of("sand", class_2246.field_10102, class_2246.field_10534);
	public static final class_6862<class_2248> field_36265 = of("terracotta", class_2246.field_10415);

	private class_3481() {
	}

	private static class_6862<class_2248> of(String id, class_2248... blocks) {
		class_6862<class_2248> tag = class_6862.method_40092(class_7924.field_41254, class_2960.method_60655("minecraft", id));
		CONTENTS.put(tag, Set.of(blocks));
		return tag;
	}

	/**
	 * Stub-only lookup; a tag not set up here counts as empty.
	 */
	static boolean contains(class_6862<?> tag, Object value) {
		return CONTENTS.getOrDefault(tag, Set.of()).contains(value);
	}
}
