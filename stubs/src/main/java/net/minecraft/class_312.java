// Stand-in for Minecraft's Mouse: the client's mouse input; the stand-in client never scrolls, so nothing calls method_1598.
package net.minecraft;

public class class_312 {
	/** A scroll of the mouse wheel: nothing here reacts to it. */
	private void method_1598(long window, double horizontal, double vertical) {
	}
}
