// Stand-in for Minecraft's HorizontalFacingBlock: a block turned toward one of the four horizontal directions.
package net.minecraft;

public abstract class class_2383 extends class_2248 {
	public static final class_2754<class_2350> field_11177 = class_2754.of("facing", class_2350.field_11043, class_2350.field_11035, class_2350.field_11039, class_2350.field_11034);

	protected class_2383(class_4970.class_2251 settings) {
		super(settings.shaped());
		property(field_11177, class_2350.field_11043);
	}
}
