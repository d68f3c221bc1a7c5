// Stand-in for Minecraft's FenceGateBlock: a gate in a fence, facing a horizontal direction.
package net.minecraft;

import com.mojang.serialization.MapCodec;

public class class_2349 extends class_2383 {
	private static final MapCodec<class_2349> CODEC = method_54094(class_2349::new);

	public class_2349(class_4970.class_2251 settings) {
		// Minecraft's gate also has open, powered and in_wall properties, which are absent here.
		super(settings);
	}

	@Override
	protected MapCodec<? extends class_2349> method_53969() {
		return CODEC;
	}
}
