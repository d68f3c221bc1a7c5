// Stand-in for Minecraft's BarrelBlock: a barrel holding a BarrelBlockEntity.
package net.minecraft;

import com.mojang.serialization.MapCodec;

/**
 * No facing or open properties, unlike Minecraft's barrel.
 */
public class class_3708 extends class_2237 {
	private static final MapCodec<class_3708> CODEC = method_54094(class_3708::new);

	public class_3708(class_4970.class_2251 settings) {
		super(settings);
	}

	@Override
	public class_2586 method_10123(class_2338 pos, class_2680 state) {
		return new class_3719(pos, state);
	}

	@Override
	protected MapCodec<? extends class_3708> method_53969() {
		return CODEC;
	}
}
