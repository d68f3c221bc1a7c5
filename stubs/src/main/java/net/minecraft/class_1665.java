// Stand-in for Minecraft's PersistentProjectileEntity (arrow): flies straight along its velocity and hurts the first living entity it reaches.
package net.minecraft;

public class class_1665 extends class_1297 {
	class_1309 owner;
	private double vx;
	private double vy;
	private double vz;

	public class_1665(class_1299<? extends class_1665> type, class_1937 world) {
		super(type, world);
	}

	public void method_7485(double x, double y, double z, float speed, float divergence) {
		double length = Math.sqrt(x * x + y * y + z * z);
		if (length > 0.0) {
			vx = x / length * speed;
			vy = y / length * speed;
			vz = z / length * speed;
		}
	}

	/** Moves one velocity step; a hit deals twice the speed as damage from the shooter. The arrow is gone after a hit or 100 ticks. */
	@Override
	public void method_5773() {
		super.method_5773();
		// No gravity or drag here, unlike Minecraft's arrows, which fall and slow.
		method_5814(method_23317() + vx, method_23318() + vy, method_23321() + vz);
		if (method_73183() instanceof class_3218 world) {
			for (class_1309 target : world.method_8390(class_1309.class, method_5829().method_1014(0.3), entity -> entity != owner && entity.method_5805())) {
				class_1282 source = owner != null ? world.method_48963().method_48812(owner) : world.method_48963().method_48830();
				target.method_64397(world, source, (float) Math.ceil(2.0 * Math.sqrt(vx * vx + vy * vy + vz * vz)));
				method_31472();
				return;
			}
		}
		if (field_6012 >= 100) {
			method_31472();
		}
	}
}
