// Stand-in for Minecraft's LeavesBlock: leaves with their distance to a log and whether a player placed them.
package net.minecraft;

import com.mojang.serialization.MapCodec;

public class class_2397 extends class_2248 {
	public static final class_2758 field_11199 = class_2758.of("distance", 1, 7);
	public static final class_2746 field_11200 = class_2746.of("persistent");
	private static final MapCodec<class_2397> CODEC = method_54094(class_2397::new);

	public class_2397(class_4970.class_2251 settings) {
		super(settings);
		property(field_11199, 7);
		// Minecraft's leaves also have a waterlogged property, which is absent here.
		property(field_11200, false);
	}

	@Override
	protected MapCodec<? extends class_2397> method_53969() {
		return CODEC;
	}
}
