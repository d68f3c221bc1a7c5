// Stand-in for Minecraft's CraftingRecipeInput: a crafting grid, trimmed to the rows and columns that hold items.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public final class class_9694 {
	public static final class_9694 field_51631 = new class_9694(0, 0, List.of());
	private final int width;
	private final int height;
	private final List<class_1799> stacks;

	private class_9694(int width, int height, List<class_1799> stacks) {
		this.width = width;
		this.height = height;
		this.stacks = stacks;
	}

	/** Row-major stacks of a width × height grid; empty border rows and columns are cut off. */
	public static class_9694 method_59986(int width, int height, List<class_1799> stacks) {
		int minX = width, minY = height, maxX = -1, maxY = -1;
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				if (!stacks.get(x + y * width).method_7960()) {
					minX = Math.min(minX, x);
					minY = Math.min(minY, y);
					maxX = Math.max(maxX, x);
					maxY = Math.max(maxY, y);
				}
			}
		}
		if (maxX < 0) {
			return field_51631;
		}
		List<class_1799> trimmed = new ArrayList<>();
		for (int y = minY; y <= maxY; y++) {
			for (int x = minX; x <= maxX; x++) {
				trimmed.add(stacks.get(x + y * width));
			}
		}
		return new class_9694(maxX - minX + 1, maxY - minY + 1, trimmed);
	}

	public static class_9694 of(int width, int height, List<class_1799> stacks) {
		return method_59986(width, height, stacks);
	}

	int width() {
		return width;
	}

	int height() {
		return height;
	}

	List<class_1799> stacks() {
		return stacks;
	}
}
