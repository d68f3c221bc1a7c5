// Stand-in for Minecraft's IronGolemEntityRenderer: iron golem model and texture; its hooks go by these names.
package net.minecraft;

public class class_913 extends class_927<class_1439, class_10037, class_583<class_10037>> {
	/**
	 * No feature layers are added, unlike Minecraft, whose golem renderer adds its crack and
	 * flower layers.
	 */
	public class_913(class_5617.class_5618 context) {
		super(context, new class_583<>(context.method_32167(class_5602.IRON_GOLEM)) {
		}, 0.7F);
	}

	@Override
	public final class_10037 method_55269() {
		return method_62468();
	}

	@Override
	public final void method_62355(class_1439 golem, class_10037 state, float tickProgress) {
		method_62467(golem, state, tickProgress);
	}

	@Override
	public final class_2960 method_3885(class_10037 state) {
		return method_3987(state);
	}

	public class_10037 method_62468() {
		return new class_10037();
	}

	public void method_62467(class_1439 golem, class_10037 state, float tickProgress) {
		super.method_62355(golem, state, tickProgress);
	}

	public class_2960 method_3987(class_10037 state) {
		return class_2960.method_60655("minecraft", "textures/entity/iron_golem/iron_golem.png");
	}
}
