// Stand-in for Minecraft's StairsBlock: a stair block facing a horizontal direction.
package net.minecraft;

import com.mojang.serialization.MapCodec;

public class class_2510 extends class_2248 {
	public static final class_2754<class_2350> field_11571 = class_2383.field_11177;
	private static final MapCodec<class_2510> CODEC = method_54094(class_2510::new);

	public class_2510(class_4970.class_2251 settings) {
		super(settings.shaped());
		property(field_11571, class_2350.field_11043);
	}

	@Override
	protected MapCodec<? extends class_2510> method_53969() {
		return CODEC;
	}
}
