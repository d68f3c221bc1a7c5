// Stand-in for Minecraft's RotationAxis: a rotation about an axis, as (x, y, z) radians.
package net.minecraft;

@FunctionalInterface
public interface class_7833 {
	class_7833 field_40714 = radians -> new float[] {radians, 0.0F, 0.0F};
	class_7833 field_40716 = radians -> new float[] {0.0F, radians, 0.0F};

	/**
	 * Returns angles, not the quaternion Minecraft returns.
	 */
	float[] rotation(float radians);

	default float[] rotationDegrees(float degrees) {
		return rotation((float) Math.toRadians(degrees));
	}
}
