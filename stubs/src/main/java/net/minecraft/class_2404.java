// Stand-in for Minecraft's FluidBlock: the block of a water or lava source.
package net.minecraft;

import com.mojang.serialization.MapCodec;

public class class_2404 extends class_2248 {
	private static final MapCodec<class_2404> CODEC = method_54094(class_2404::new);

	public class_2404(class_4970.class_2251 settings) {
		// Minecraft's fluid block also has a level property, 0 to 15, which is absent here.
		super(settings);
	}

	@Override
	protected MapCodec<? extends class_2404> method_53969() {
		return CODEC;
	}
}
