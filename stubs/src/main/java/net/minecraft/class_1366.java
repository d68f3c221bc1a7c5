// Stand-in for Minecraft's MeleeAttackGoal: walks to the mob's target and hits it when in reach.
package net.minecraft;

import java.util.EnumSet;

/**
 * Chases a live target, hitting it every 20 ticks within a fixed two-block reach, where
 * Minecraft's reach depends on hitbox sizes.
 */
public class class_1366 extends class_1352 {
	protected final class_1314 field_6503;
	private final double speed;
	private int cooldown;

	public class_1366(class_1314 mob, double speed, boolean pauseWhenMobIdle) {
		this.field_6503 = mob;
		this.speed = speed;
		method_6265(EnumSet.of(class_1352.class_4134.field_18405, class_1352.class_4134.field_18406));
	}

	@Override
	public boolean method_6264() {
		class_1309 target = field_6503.method_5968();
		return target != null && target.method_5805();
	}

	@Override
	public void method_6269() {
		field_6503.method_5942().method_6335(field_6503.method_5968(), speed);
		cooldown = 0;
	}

	@Override
	public void method_6270() {
		field_6503.method_5942().method_6340();
	}

	@Override
	public void method_6268() {
		class_1309 target = field_6503.method_5968();
		if (target == null) {
			return;
		}
		cooldown = Math.max(cooldown - 1, 0);
		if (field_6503.method_5858(target) > 4.0) {
			field_6503.method_5942().method_6335(target, speed);
		} else if (cooldown == 0 && field_6503.method_73183() instanceof class_3218 world) {
			field_6503.method_6121(world, target);
			cooldown = 20;
		}
	}
}
