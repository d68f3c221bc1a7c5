// Stand-in for Minecraft's Properties: the shared block-state properties blocks are built from.
package net.minecraft;

/**
 * A few of Minecraft's shared properties, with their real names and ranges.
 */
public final class class_2741 {
	public static final class_2746 field_12508 = class_2746.of("waterlogged");
	public static final class_2754<class_2771> field_12485 = class_2754.of("type", class_2771.values());
	public static final class_2758 field_12510 = class_2758.of("moisture", 0, 7);
	public static final class_2758 field_12536 = class_2758.of("layers", 1, 8);
	public static final class_2758 field_27220 = class_2758.of("candles", 1, 4);
	public static final class_2758 field_12543 = class_2758.of("pickles", 1, 4);
	public static final class_2758 field_12509 = class_2758.of("eggs", 1, 4);
	public static final class_2758 field_42835 = class_2758.of("flower_amount", 1, 4);
	public static final class_2758 field_55829 = class_2758.of("segment_amount", 1, 4);

	private class_2741() {
	}
}
