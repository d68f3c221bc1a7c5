// Stand-in for Minecraft's Mouse: the client's mouse input, of which only the wheel is used.
package net.minecraft;

public class class_312 {
	/** A scroll of the mouse wheel: nothing here reacts to it. */
	private void method_1598(long window, double horizontal, double vertical) {
	}

	/** Host side: the window's scroll callback, called when the wheel turns. */
	public void scrolled(double horizontal, double vertical) {
		// Unlike Minecraft, the scroll neither reaches a screen nor changes the hotbar slot.
		method_1598(0L, horizontal, vertical);
	}
}
