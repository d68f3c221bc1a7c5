// Stand-in for Minecraft's HeldItemFeatureRenderer: the held items layer of an armed model; draws nothing.
package net.minecraft;

public class class_989<S extends class_10426, M> extends class_3887<S, M> {
	public class_989(class_3883<S, M> context) {
		super(context);
	}

	@Override
	public void method_4199(class_4587 matrices, class_11659 queue, int light, S state, float limbAngle, float limbDistance) {
	}
}
