// Stand-in for Minecraft's DrawContext: nothing is drawn.
package net.minecraft;

public class class_332 {
	public void method_27534(class_327 textRenderer, class_2561 text, int centerX, int y, int color) {
	}

	public void method_25300(class_327 textRenderer, String text, int centerX, int y, int color) {
	}

	public void method_51427(class_1799 stack, int x, int y) {
	}
}
