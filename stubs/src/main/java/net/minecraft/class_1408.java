// Stand-in for Minecraft's EntityNavigation: moves its mob straight toward the path's end, a fixed step per tick.
package net.minecraft;

import java.util.Comparator;
import java.util.List;
import java.util.Set;

/**
 * Slides the mob straight at a one-node path's end, 0.25 blocks times speed per tick, where
 * Minecraft pathfinds around blocks.
 */
public class class_1408 {
	private static final double STEP = 0.25;
	protected final class_1308 field_6684;
	private class_11 path;
	private double speed;

	public class_1408(class_1308 mob) {
		this.field_6684 = mob;
	}

	/**
	 * distance is ignored and no search runs, so the path is just the target block.
	 */
	public class_11 method_6348(class_2338 target, int distance) {
		return target == null ? null : new class_11(List.of(new class_9(target.method_10263(), target.method_10264(), target.method_10260())), target, true);
	}

	public class_11 method_29934(Set<class_2338> targets, int distance) {
		class_2338 from = field_6684.method_24515();
		return targets.stream().min(Comparator.comparingDouble(target -> target.method_10262(from))).map(target -> method_6348(target, distance)).orElse(null);
	}

	public boolean method_6334(class_11 path, double speed) {
		this.path = path;
		this.speed = speed;
		return path != null;
	}

	public boolean method_6337(double x, double y, double z, double speed) {
		return method_6334(method_6348(new class_2338((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z)), 0), speed);
	}

	public boolean method_6335(class_1297 entity, double speed) {
		return method_6334(method_6348(entity.method_24515(), 1), speed);
	}

	public void method_6340() {
		path = null;
	}

	public class_11 method_6345() {
		return path;
	}

	public boolean method_6357() {
		return path == null;
	}

	/** Moves the mob toward the centre of the path's end block; the path ends when the mob is there. */
	public void method_6360() {
		if (path == null) {
			return;
		}
		class_9 end = path.method_45();
		double dx = end.field_40 + 0.5 - field_6684.method_23317();
		double dy = end.field_39 - field_6684.method_23318();
		double dz = end.field_38 + 0.5 - field_6684.method_23321();
		double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
		double step = STEP * speed;
		if (distance <= step) {
			field_6684.method_5814(end.field_40 + 0.5, end.field_39, end.field_38 + 0.5);
			path = null;
		} else {
			field_6684.method_5814(field_6684.method_23317() + dx / distance * step, field_6684.method_23318() + dy / distance * step, field_6684.method_23321() + dz / distance * step);
		}
	}
}
