// Stand-in for Minecraft's BedBlock: a two-block bed, facing a direction, each block its head or foot part.
package net.minecraft;

import com.mojang.serialization.MapCodec;

public class class_2244 extends class_2383 {
	public static final class_2754<class_2742> field_9967 = class_2754.of("part", class_2742.values());
	private static final MapCodec<class_2244> CODEC = method_54094(class_2244::new);

	public class_2244(class_4970.class_2251 settings) {
		super(settings);
		property(field_9967, class_2742.field_12557);
	}

	@Override
	protected MapCodec<? extends class_2244> method_53969() {
		return CODEC;
	}
}
