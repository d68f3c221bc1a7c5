// Stand-in for Minecraft's Screen: init() adds the widgets, which are kept as children; nothing is drawn.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/**
 * Each init makes a new text renderer instead of using the client's, and children come back as a
 * copy, not the live list.
 */
public abstract class class_437 {
	protected final class_2561 field_22785;
	protected class_310 field_22787;
	protected class_327 field_22793;
	public int field_22789;
	public int field_22790;
	private final List<Object> children = new ArrayList<>();

	protected class_437(class_2561 title) {
		this.field_22785 = title;
	}

	public final void method_25423(class_310 client, int width, int height) {
		this.field_22787 = client;
		this.field_22793 = new class_327();
		this.field_22789 = width;
		this.field_22790 = height;
		children.clear();
		method_25426();
	}

	protected void method_25426() {
	}

	protected <T> T method_37063(T drawable) {
		children.add(drawable);
		return drawable;
	}

	public List<Object> method_25396() {
		return List.copyOf(children);
	}

	public void method_25393() {
	}

	public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
	}

	public void method_25419() {
		field_22787.method_1507(null);
	}

	public boolean method_25421() {
		return true;
	}
}
