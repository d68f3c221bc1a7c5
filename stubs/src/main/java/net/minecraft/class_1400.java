// Stand-in for Minecraft's ActiveTargetGoal: gives the mob the nearest living entity of a class as its target.
package net.minecraft;

import java.util.Comparator;
import java.util.EnumSet;

/**
 * Gives a mob without a live target the nearest live entity of the class within 16 blocks.
 */
public class class_1400<T extends class_1309> extends class_1352 {
	private static final double RANGE = 16.0;
	protected final class_1308 field_6660;
	private final Class<T> targetClass;
	private final class_4051.class_10254 predicate;
	private class_1309 found;

	public class_1400(class_1308 mob, Class<T> targetClass, boolean checkVisibility) {
		this(mob, targetClass, checkVisibility, null);
	}

	public class_1400(class_1308 mob, Class<T> targetClass, boolean checkVisibility, class_4051.class_10254 predicate) {
		this(mob, targetClass, 10, checkVisibility, false, predicate);
	}

	/**
	 * Ignores reciprocalChance and both checks, so it searches every tick, while Minecraft
	 * searches on a random one tick in reciprocalChance.
	 */
	public class_1400(class_1308 mob, Class<T> targetClass, int reciprocalChance, boolean checkVisibility, boolean checkCanNavigate, class_4051.class_10254 predicate) {
		this.field_6660 = mob;
		this.targetClass = targetClass;
		this.predicate = predicate;
		method_6265(EnumSet.of(class_1352.class_4134.field_18408));
	}

	@Override
	public boolean method_6264() {
		class_1309 current = field_6660.method_5968();
		if (current != null && current.method_5805() || !(field_6660.method_73183() instanceof class_3218 world)) {
			return false;
		}
		found = world.method_8390(targetClass, field_6660.method_5829().method_1014(RANGE),
				entity -> entity != field_6660 && entity.method_5805() && field_6660.method_18395(entity) && (predicate == null || predicate.test(entity, world)))
				.stream().min(Comparator.comparingDouble(field_6660::method_5858)).orElse(null);
		return found != null;
	}

	@Override
	public boolean method_6266() {
		class_1309 current = field_6660.method_5968();
		return current != null && current.method_5805();
	}

	@Override
	public void method_6269() {
		field_6660.method_5980(found);
	}

	@Override
	public void method_6270() {
		class_1309 current = field_6660.method_5968();
		if (current != null && !current.method_5805()) {
			field_6660.method_5980(null);
		}
	}
}
