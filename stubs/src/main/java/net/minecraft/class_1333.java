// Stand-in for Minecraft's LookControl: turns its mob toward a point at once.
package net.minecraft;

public class class_1333 {
	protected final class_1308 field_6361;

	public class_1333(class_1308 entity) {
		this.field_6361 = entity;
	}

	public void method_20248(double x, double y, double z) {
		double dx = x - field_6361.method_23317();
		double dz = z - field_6361.method_23321();
		float yaw = (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0);
		field_6361.method_5808(field_6361.method_23317(), field_6361.method_23318(), field_6361.method_23321(), yaw, field_6361.method_36455());
	}
}
