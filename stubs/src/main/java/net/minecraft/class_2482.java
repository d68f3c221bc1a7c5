// Stand-in for Minecraft's SlabBlock: a half block, bottom or top, or two halves as a double slab.
package net.minecraft;

import com.mojang.serialization.MapCodec;

public class class_2482 extends class_2248 {
	public static final class_2754<class_2771> field_11501 = class_2741.field_12485;
	private static final MapCodec<class_2482> CODEC = method_54094(class_2482::new);

	public class_2482(class_4970.class_2251 settings) {
		super(settings.shaped());
		property(field_11501, class_2771.field_12681);
		property(class_2741.field_12508, false);
	}

	@Override
	protected MapCodec<? extends class_2482> method_53969() {
		return CODEC;
	}
}
