// Stand-in for Minecraft's MatrixStack: push and pop are counted; transforms change nothing, as nothing is drawn.
package net.minecraft;

public class class_4587 {
	private int depth;

	public void method_22903() {
		depth++;
	}

	public void method_22909() {
		if (depth == 0) {
			throw new IllegalStateException("Pop on an empty matrix stack");
		}
		depth--;
	}

	public void method_22907(float[] rotation) {
	}

	public void method_46416(float x, float y, float z) {
	}
}
