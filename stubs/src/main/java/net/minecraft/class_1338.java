// Stand-in for Minecraft's FleeEntityGoal: walks away from the nearest matching entity within a distance.
package net.minecraft;

import java.util.Comparator;
import java.util.EnumSet;
import java.util.function.Predicate;

public class class_1338<T extends class_1309> extends class_1352 {
	protected final class_1314 field_6391;
	private final Class<T> fleeFrom;
	private final float distance;
	private final double slowSpeed;
	private final Predicate<class_1309> inclusionSelector;
	private class_1309 threat;

	public class_1338(class_1314 mob, Class<T> fleeFrom, float distance, double slowSpeed, double fastSpeed, Predicate<class_1309> inclusionSelector) {
		this.field_6391 = mob;
		this.fleeFrom = fleeFrom;
		this.distance = distance;
		this.slowSpeed = slowSpeed;
		this.inclusionSelector = inclusionSelector;
		method_6265(EnumSet.of(class_1352.class_4134.field_18405));
	}

	@Override
	public boolean method_6264() {
		threat = field_6391.method_73183().method_8390(fleeFrom, field_6391.method_5829().method_1014(distance),
				entity -> entity != field_6391 && entity.method_5805() && inclusionSelector.test(entity))
				.stream().min(Comparator.comparingDouble(field_6391::method_5858)).orElse(null);
		return threat != null;
	}

	@Override
	public boolean method_6266() {
		return !field_6391.method_5942().method_6357();
	}

	@Override
	public void method_6269() {
		double dx = field_6391.method_23317() - threat.method_23317();
		double dz = field_6391.method_23321() - threat.method_23321();
		double length = Math.max(Math.sqrt(dx * dx + dz * dz), 0.001);
		// Heads 8 blocks straight away at the slow speed; Minecraft instead picks a random farther
		// spot and switches to fastSpeed when the threat is near.
		field_6391.method_5942().method_6337(field_6391.method_23317() + dx / length * 8, field_6391.method_23318(), field_6391.method_23321() + dz / length * 8, slowSpeed);
	}
}
