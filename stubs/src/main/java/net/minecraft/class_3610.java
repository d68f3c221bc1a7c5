// Stand-in for Minecraft's FluidState: the fluid a block state holds (water, lava, or none).
package net.minecraft;

public final class class_3610 {
	static final class_3610 EMPTY = new class_3610(class_3611.EMPTY);
	static final class_3610 WATER = new class_3610(class_3611.WATER);
	static final class_3610 LAVA = new class_3610(class_3611.LAVA);
	private final class_3611 fluid;

	private class_3610(class_3611 fluid) {
		this.fluid = fluid;
	}

	static class_3610 of(class_3611 fluid) {
		return fluid == class_3611.WATER ? WATER : fluid == class_3611.LAVA ? LAVA : EMPTY;
	}

	public boolean method_15769() {
		return fluid == class_3611.EMPTY;
	}

	/**
	 * Matches when the tag path equals the fluid name, not by tag contents.
	 */
	public boolean method_15767(class_6862<class_3611> tag) {
		return tag.id().method_12832().equals(fluid.name);
	}

	public class_3611 method_15772() {
		return fluid;
	}
}
