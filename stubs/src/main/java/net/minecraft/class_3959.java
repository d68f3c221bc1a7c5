// Stand-in for Minecraft's RaycastContext: a ray from one point to another through the blocks.
package net.minecraft;

public class class_3959 {
	private final class_243 start;
	private final class_243 end;

	/**
	 * Shape, fluid handling and entity are ignored; Minecraft uses them to decide what stops the
	 * ray.
	 */
	public class_3959(class_243 start, class_243 end, class_3960 shape, class_242 fluids, class_1297 entity) {
		this.start = start;
		this.end = end;
	}

	public class_243 start() {
		return start;
	}

	public class_243 end() {
		return end;
	}

	/** Stand-in for RaycastContext.FluidHandling. */
	public enum class_242 {
		field_1348
	}

	/** Stand-in for RaycastContext.ShapeType. */
	public enum class_3960 {
		field_17558
	}
}
