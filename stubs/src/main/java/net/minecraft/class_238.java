// Stand-in for Minecraft's Box: an axis-aligned box between two corners.
package net.minecraft;

import java.util.Optional;

public class class_238 {
	public final double field_1323;
	public final double field_1322;
	public final double field_1321;
	public final double field_1320;
	public final double field_1325;
	public final double field_1324;

	public class_238(double x1, double y1, double z1, double x2, double y2, double z2) {
		this.field_1323 = Math.min(x1, x2);
		this.field_1322 = Math.min(y1, y2);
		this.field_1321 = Math.min(z1, z2);
		this.field_1320 = Math.max(x1, x2);
		this.field_1325 = Math.max(y1, y2);
		this.field_1324 = Math.max(z1, z2);
	}

	/** The unit box of one block. */
	public class_238(class_2338 pos) {
		this(pos.method_10263(), pos.method_10264(), pos.method_10260(), pos.method_10263() + 1, pos.method_10264() + 1, pos.method_10260() + 1);
	}

	public static class_238 method_30048(class_243 center, double dx, double dy, double dz) {
		return new class_238(center.field_1352 - dx / 2, center.field_1351 - dy / 2, center.field_1350 - dz / 2, center.field_1352 + dx / 2, center.field_1351 + dy / 2, center.field_1350 + dz / 2);
	}

	public class_238 method_991(class_238 other) {
		return new class_238(Math.min(field_1323, other.field_1323), Math.min(field_1322, other.field_1322), Math.min(field_1321, other.field_1321),
				Math.max(field_1320, other.field_1320), Math.max(field_1325, other.field_1325), Math.max(field_1324, other.field_1324));
	}

	public boolean method_994(class_238 other) {
		return field_1323 < other.field_1320 && field_1320 > other.field_1323 && field_1322 < other.field_1325 && field_1325 > other.field_1322
				&& field_1321 < other.field_1324 && field_1324 > other.field_1321;
	}

	public class_238 method_1009(double x, double y, double z) {
		return new class_238(field_1323 - x, field_1322 - y, field_1321 - z, field_1320 + x, field_1325 + y, field_1324 + z);
	}

	public class_238 inflate(double x, double y, double z) {
		return method_1009(x, y, z);
	}

	public class_238 method_1014(double amount) {
		return method_1009(amount, amount, amount);
	}

	public class_238 inflate(double amount) {
		return method_1014(amount);
	}

	public boolean method_1008(double x, double y, double z) {
		return method_1006(new class_243(x, y, z));
	}

	/** Where the segment from one point to the other first enters the box, if it does. */
	public Optional<class_243> method_992(class_243 from, class_243 to) {
		// A segment that starts inside the box gives its start point here, as the entry stays 0;
		// Minecraft's Box.raycast counts only a face crossed after the start, and gives empty
		// then.
		double enter = 0.0;
		double leave = 1.0;
		double[] start = {from.field_1352, from.field_1351, from.field_1350};
		double[] delta = {to.field_1352 - from.field_1352, to.field_1351 - from.field_1351, to.field_1350 - from.field_1350};
		double[] min = {field_1323, field_1322, field_1321};
		double[] max = {field_1320, field_1325, field_1324};
		for (int axis = 0; axis < 3; axis++) {
			if (delta[axis] == 0.0) {
				if (start[axis] < min[axis] || start[axis] > max[axis]) {
					return Optional.empty();
				}
			} else {
				double t1 = (min[axis] - start[axis]) / delta[axis];
				double t2 = (max[axis] - start[axis]) / delta[axis];
				enter = Math.max(enter, Math.min(t1, t2));
				leave = Math.min(leave, Math.max(t1, t2));
			}
		}
		return enter <= leave ? Optional.of(new class_243(start[0] + delta[0] * enter, start[1] + delta[1] * enter, start[2] + delta[2] * enter)) : Optional.empty();
	}

	public boolean method_1006(class_243 point) {
		return point.field_1352 >= field_1323 && point.field_1352 < field_1320
				&& point.field_1351 >= field_1322 && point.field_1351 < field_1325
				&& point.field_1350 >= field_1321 && point.field_1350 < field_1324;
	}
}
