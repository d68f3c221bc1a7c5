// Stand-in for Minecraft's PillagerEntityRenderer: illager model with held items.
package net.minecraft;

public class class_934 extends class_927<class_1604, class_10035, class_575<class_10035>> {
	public class_934(class_5617.class_5618 context) {
		super(context, new class_575<>(context.method_32167(class_5602.field_27576)), 0.5F);
		method_4046(new class_989<>(this));
	}

	@Override
	public class_10035 method_55269() {
		return new class_10035();
	}

	@Override
	public void method_62355(class_1604 pillager, class_10035 state, float tickProgress) {
		super.method_62355(pillager, state, tickProgress);
		class_10426.method_65577(pillager, state, field_55298);
	}

	@Override
	public class_2960 method_3885(class_10035 state) {
		return class_2960.method_60655("minecraft", "textures/entity/illager/pillager.png");
	}
}
