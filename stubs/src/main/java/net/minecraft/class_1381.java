// Stand-in for Minecraft's ProjectileAttackGoal: approaches the target and shoots it at a fixed interval.
package net.minecraft;

import java.util.EnumSet;

/**
 * Closes to range, then stands and shoots every interval ticks at full pull, where Minecraft
 * scales pull by distance.
 */
public class class_1381 extends class_1352 {
	private final class_1603 owner;
	private final class_1308 mob;
	private final double speed;
	private final int interval;
	private final float range;
	private int cooldown;

	public class_1381(class_1603 mob, double speed, int interval, float range) {
		this.owner = mob;
		this.mob = (class_1308) mob;
		this.speed = speed;
		this.interval = interval;
		this.range = range;
		method_6265(EnumSet.of(class_1352.class_4134.field_18405, class_1352.class_4134.field_18406));
	}

	@Override
	public boolean method_6264() {
		class_1309 target = mob.method_5968();
		return target != null && target.method_5805();
	}

	@Override
	public void method_6270() {
		cooldown = 0;
	}

	@Override
	public void method_6268() {
		class_1309 target = mob.method_5968();
		if (target == null) {
			return;
		}
		if (mob.method_5858(target) > range * range) {
			mob.method_5942().method_6335(target, speed);
			return;
		}
		mob.method_5942().method_6340();
		if (--cooldown <= 0) {
			owner.method_7105(target, 1.0F);
			cooldown = interval;
		}
	}
}
