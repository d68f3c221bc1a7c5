// Stand-in for Minecraft's TextFieldWidget: keeps its text (cut to the max length) and tells the listener on each change.
package net.minecraft;

import java.util.function.Consumer;

public class class_342 {
	private String text = "";
	private int maxLength = 32;
	private Consumer<String> changedListener;

	public class_342(class_327 textRenderer, int x, int y, int width, int height, class_2561 message) {
	}

	public void method_1880(int maxLength) {
		this.maxLength = maxLength;
		if (text.length() > maxLength) {
			method_1852(text);
		}
	}

	public void method_47404(class_2561 placeholder) {
	}

	public void method_1852(String text) {
		this.text = text.length() > maxLength ? text.substring(0, maxLength) : text;
		if (changedListener != null) {
			changedListener.accept(this.text);
		}
	}

	public void method_1863(Consumer<String> changedListener) {
		this.changedListener = changedListener;
	}
}
