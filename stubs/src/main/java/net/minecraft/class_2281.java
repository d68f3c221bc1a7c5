// Stand-in for Minecraft's ChestBlock: a chest facing a horizontal direction, holding a ChestBlockEntity.
package net.minecraft;

import com.mojang.serialization.MapCodec;

public class class_2281 extends class_2237 {
	public static final class_2754<class_2350> field_10768 = class_2383.field_11177;
	private static final MapCodec<class_2281> CODEC = method_54094(class_2281::new);

	public class_2281(class_4970.class_2251 settings) {
		super(settings.shaped());
		// Unlike Minecraft's chest, no single/left/right chest-type property is declared.
		property(field_10768, class_2350.field_11043);
		property(class_2741.field_12508, false);
	}

	@Override
	public class_2586 method_10123(class_2338 pos, class_2680 state) {
		return new class_2595(pos, state);
	}

	@Override
	protected MapCodec<? extends class_2281> method_53969() {
		return CODEC;
	}
}
