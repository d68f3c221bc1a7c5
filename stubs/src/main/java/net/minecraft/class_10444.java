// Stand-in for Minecraft's ItemRenderState: the stack one hand shows in a frame; rendering draws nothing.
package net.minecraft;

public class class_10444 {
	private class_1799 stack = class_1799.field_8037;
	private class_811 displayContext;

	void update(class_1799 stack, class_811 displayContext) {
		this.stack = stack.method_7972();
		this.displayContext = displayContext;
	}

	public boolean method_65606() {
		return stack.method_7960();
	}

	public void method_65604(class_4587 matrices, class_11659 queue, int light, int overlay, int outlineColor) {
	}
}
