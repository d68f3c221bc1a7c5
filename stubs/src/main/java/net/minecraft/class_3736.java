// Stand-in for Minecraft's ScaffoldingBlock: scaffolding with its distance to a supported column and its bottom flag.
package net.minecraft;

import com.mojang.serialization.MapCodec;

public class class_3736 extends class_2248 {
	public static final class_2758 field_16495 = class_2758.of("distance", 0, 7);
	public static final class_2746 field_16547 = class_2746.of("bottom");
	private static final MapCodec<class_3736> CODEC = method_54094(class_3736::new);

	public class_3736(class_4970.class_2251 settings) {
		super(settings.shaped());
		property(field_16495, 7);
		property(field_16547, false);
		property(class_2741.field_12508, false);
	}

	@Override
	protected MapCodec<? extends class_3736> method_53969() {
		return CODEC;
	}
}
