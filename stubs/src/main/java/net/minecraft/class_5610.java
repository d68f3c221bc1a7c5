// Stand-in for Minecraft's ModelPartData: a part being built, with its named children.
package net.minecraft;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class class_5610 {
	private final class_5603 transform;
	private final Map<String, class_5610> children = new LinkedHashMap<>();

	class_5610(class_5606 builder, class_5603 transform) {
		// The builder's cuboids are dropped, unlike Minecraft, which bakes them.
		this.transform = transform;
	}

	public class_5610 method_32117(String name, class_5606 builder, class_5603 transform) {
		class_5610 child = new class_5610(builder, transform);
		children.put(name, child);
		return child;
	}

	/** Builds the part; its children map cannot be changed afterwards. */
	class_630 build() {
		Map<String, class_630> parts = new LinkedHashMap<>();
		children.forEach((name, child) -> parts.put(name, child.build()));
		return new class_630(Collections.unmodifiableMap(parts), transform);
	}
}
