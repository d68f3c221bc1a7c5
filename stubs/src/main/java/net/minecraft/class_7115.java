// Stand-in for Minecraft's MangrovePropaguleBlock: the mangrove's sapling.
package net.minecraft;

import com.mojang.serialization.MapCodec;

public class class_7115 extends class_2473 {
	private static final MapCodec<class_7115> CODEC = method_54094(class_7115::new);

	public class_7115(class_4970.class_2251 settings) {
		super(settings);
	}

	@Override
	protected MapCodec<? extends class_7115> method_53969() {
		return CODEC;
	}
}
