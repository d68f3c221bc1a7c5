// Stand-in for Minecraft's TextRenderer: no font; every character counts as 6 pixels wide.
package net.minecraft;

public class class_327 {
	public String method_27523(String text, int maxWidth) {
		return text.substring(0, Math.min(text.length(), Math.max(0, maxWidth / 6)));
	}
}
