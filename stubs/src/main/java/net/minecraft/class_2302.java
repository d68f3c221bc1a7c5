// Stand-in for Minecraft's CropBlock: a crop on farmland that grows through its ages until mature.
package net.minecraft;

import com.mojang.serialization.MapCodec;

public class class_2302 extends class_2248 {
	private static final MapCodec<class_2302> CODEC = method_54094(class_2302::new);
	private final class_2758 age;
	/** The item id a mature crop yields beside its seed item, or null when the seed is the produce. */
	final String produce;

	public class_2302(class_4970.class_2251 settings) {
		this(settings, 7, null);
	}

	class_2302(class_4970.class_2251 settings, int maxAge, String produce) {
		super(settings.noCollision(false));
		this.age = class_2758.of("age", 0, maxAge);
		this.produce = produce;
		property(age, 0);
	}

	public boolean method_9825(class_2680 state) {
		return state.method_11654(age) == age.values.getLast();
	}

	public boolean isMaxAge(class_2680 state) {
		return method_9825(state);
	}

	public class_2680 getStateForAge(int value) {
		return method_9564().method_11657(age, value);
	}

	@Override
	protected boolean method_9558(class_2680 state, class_1937 world, class_2338 pos) {
		// Only farmland below is checked here; Minecraft's crop also needs enough light at the
		// position.
		return world.method_8320(pos.method_10074()).method_27852(class_2246.field_10362);
	}

	@Override
	protected MapCodec<? extends class_2302> method_53969() {
		return CODEC;
	}
}
