// Stand-in for Minecraft's VillagerEntityRenderer: villager model with the held item layer; its hooks go by these names.
package net.minecraft;

public class class_963 extends class_927<class_1646, class_10080, class_620> {
	public class_963(class_5617.class_5618 context) {
		super(context, new class_620(context.method_32167(class_5602.VILLAGER)), 0.5F);
		// Only the held item layer is added here, while Minecraft's villager renderer also adds
		// head and clothing layers.
		method_4046(new class_4004(this));
	}

	@Override
	public final class_10080 method_55269() {
		return method_62568();
	}

	@Override
	public final void method_62355(class_1646 villager, class_10080 state, float tickProgress) {
		method_62567(villager, state, tickProgress);
	}

	@Override
	public final class_2960 method_3885(class_10080 state) {
		return method_4151(state);
	}

	@Override
	protected void render(class_10080 state) {
		field_4737.method_62123(state);
	}

	public class_10080 method_62568() {
		return new class_10080();
	}

	public void method_62567(class_1646 villager, class_10080 state, float tickProgress) {
		super.method_62355(villager, state, tickProgress);
		state.field_53448 = villager.method_36455();
	}

	public class_2960 method_4151(class_10080 state) {
		return class_2960.method_60655("minecraft", "textures/entity/villager/villager.png");
	}
}
