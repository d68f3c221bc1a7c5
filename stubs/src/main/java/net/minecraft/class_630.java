// Stand-in for Minecraft's ModelPart: named children, a default transform, the angles a pose sets and a visible flag; nothing is drawn.
package net.minecraft;

import java.util.Map;
import java.util.NoSuchElementException;

public final class class_630 {
	public float field_3654;
	public float field_3675;
	public float field_3674;
	public boolean field_3665 = true;
	private Map<String, class_630> field_3661;
	private final class_5603 defaultTransform;

	public class_630(Map<String, class_630> children, class_5603 defaultTransform) {
		this.field_3661 = children;
		this.defaultTransform = defaultTransform;
		method_41923();
	}

	public class_630 method_32086(String name) {
		class_630 child = field_3661.get(name);
		if (child == null) {
			throw new NoSuchElementException("Can't find part " + name);
		}
		return child;
	}

	public boolean method_41919(String name) {
		return field_3661.containsKey(name);
	}

	/** Back to the default angles. */
	public void method_41923() {
		// Only angles are reset here; Minecraft also restores pivot and scale.
		field_3654 = defaultTransform.pitch();
		field_3675 = defaultTransform.yaw();
		field_3674 = defaultTransform.roll();
	}

	/** Applies this part's transform to the matrices: nothing is drawn, so nothing to do. */
	public void method_22703(class_4587 matrices) {
	}
}
