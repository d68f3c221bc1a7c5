// Stand-in for Minecraft's VillagerHeldItemFeatureRenderer: the villager's held item layer; draws nothing.
package net.minecraft;

public class class_4004 extends class_3887<class_10080, class_620> {
	public class_4004(class_3883<class_10080, class_620> context) {
		super(context);
	}

	@Override
	public void method_4199(class_4587 matrices, class_11659 queue, int light, class_10080 state, float limbAngle, float limbDistance) {
	}
}
