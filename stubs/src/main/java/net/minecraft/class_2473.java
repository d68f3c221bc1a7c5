// Stand-in for Minecraft's SaplingBlock: a sapling, which needs dirt-like ground below it.
package net.minecraft;

import com.mojang.serialization.MapCodec;

public class class_2473 extends class_2248 {
	private static final MapCodec<class_2473> CODEC = method_54094(class_2473::new);

	public class_2473(class_4970.class_2251 settings) {
		// Minecraft's sapling also has a stage property, which is absent here.
		super(settings.noCollision(false));
	}

	@Override
	protected boolean method_9558(class_2680 state, class_1937 world, class_2338 pos) {
		class_2680 ground = world.method_8320(pos.method_10074());
		return ground.method_26164(class_3481.field_29822) || ground.method_27852(class_2246.field_10362);
	}

	@Override
	protected MapCodec<? extends class_2473> method_53969() {
		return CODEC;
	}
}
