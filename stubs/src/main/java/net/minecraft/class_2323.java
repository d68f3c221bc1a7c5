// Stand-in for Minecraft's DoorBlock: the lower or upper block of a door, facing a horizontal direction.
package net.minecraft;

import com.mojang.serialization.MapCodec;

public class class_2323 extends class_2248 {
	public static final class_2754<class_2350> field_10938 = class_2383.field_11177;
	public static final class_2754<class_2756> field_10946 = class_2754.of("half", class_2756.values());
	private static final MapCodec<class_2323> CODEC = method_54094(class_2323::new);

	public class_2323(class_4970.class_2251 settings) {
		// Minecraft's door also has open, hinge and powered properties, which are absent here.
		super(settings.shaped());
		property(field_10938, class_2350.field_11043);
		property(field_10946, class_2756.field_12607);
	}

	@Override
	protected MapCodec<? extends class_2323> method_53969() {
		return CODEC;
	}
}
