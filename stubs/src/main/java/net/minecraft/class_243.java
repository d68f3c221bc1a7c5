// Stand-in for Minecraft's Vec3d: a point or direction with double coordinates.
package net.minecraft;

public class class_243 {
	public final double field_1352;
	public final double field_1351;
	public final double field_1350;

	public class_243(double x, double y, double z) {
		this.field_1352 = x;
		this.field_1351 = y;
		this.field_1350 = z;
	}

	public static class_243 method_24953(class_2382 pos) {
		return new class_243(pos.method_10263() + 0.5, pos.method_10264() + 0.5, pos.method_10260() + 0.5);
	}

	public static class_243 method_24955(class_2382 pos) {
		return new class_243(pos.method_10263() + 0.5, pos.method_10264(), pos.method_10260() + 0.5);
	}

	public class_243 method_1020(class_243 other) {
		return new class_243(field_1352 - other.field_1352, field_1351 - other.field_1351, field_1350 - other.field_1350);
	}

	/** The same direction with length 1 (zero stays zero). */
	public class_243 method_1029() {
		double length = Math.sqrt(field_1352 * field_1352 + field_1351 * field_1351 + field_1350 * field_1350);
		return length < 1.0E-4 ? new class_243(0.0, 0.0, 0.0) : new class_243(field_1352 / length, field_1351 / length, field_1350 / length);
	}

	public class_243 method_1031(double dx, double dy, double dz) {
		return new class_243(field_1352 + dx, field_1351 + dy, field_1350 + dz);
	}

	public double method_1025(class_243 other) {
		double dx = field_1352 - other.field_1352;
		double dy = field_1351 - other.field_1351;
		double dz = field_1350 - other.field_1350;
		return dx * dx + dy * dy + dz * dz;
	}

	@Override
	public String toString() {
		return "(" + field_1352 + ", " + field_1351 + ", " + field_1350 + ")";
	}
}
