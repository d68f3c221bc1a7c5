// Stand-in for Minecraft's ItemTags: the item tags the mod tests, with their vanilla contents as a rule on item ids.
package net.minecraft;

public final class class_3489 {
	public static final class_6862<class_1792> field_15539 = class_6862.method_40092(class_7924.field_41197, class_2960.method_60655("minecraft", "logs"));

	private class_3489() {
	}

	static boolean contains(class_6862<class_1792> tag, class_1792 item) {
		String path = class_7923.field_41178.method_10221(item).method_12832();
		// Any other item tag holds nothing here.
		return tag.equals(field_15539) && (path.endsWith("_log") || path.endsWith("_wood") || path.endsWith("_stem") || path.endsWith("_hyphae"));
	}
}
