// Stand-in for Minecraft's FenceBlock: a fence post (its connections to neighbours are not modelled).
package net.minecraft;

import com.mojang.serialization.MapCodec;

public class class_2354 extends class_2248 {
	private static final MapCodec<class_2354> CODEC = method_54094(class_2354::new);

	public class_2354(class_4970.class_2251 settings) {
		super(settings.shaped());
	}

	@Override
	protected MapCodec<? extends class_2354> method_53969() {
		return CODEC;
	}
}
