// Stand-in for Minecraft's MobEntity (Mojang: Mob): goals, target, navigation and persistence of an AI-driven entity.
package net.minecraft;

public class class_1308 extends class_1309 {
	protected final class_1355 field_6201 = new class_1355();
	protected final class_1355 field_6185 = new class_1355();
	private final class_1408 navigation;
	private class_1309 target;
	private boolean persistent;
	private boolean attacking;
	private boolean baby;

	public class_1308(class_1299<? extends class_1308> type, class_1937 world) {
		super(type, world);
		this.navigation = new class_1408(this);
		method_5959();
	}

	public static class_5132.class_5133 method_26828() {
		return class_1309.method_26827().method_26867(class_5134.field_23717).method_26867(class_5134.field_23721);
	}

	/** Adds the mob's goals; the constructor calls it once. */
	protected void method_5959() {
	}

	/** Runs the target goals, the goals and the navigation, then moves. */
	@Override
	public void method_6007() {
		field_6185.method_6275();
		field_6201.method_6275();
		navigation.method_6360();
		super.method_6007();
	}

	public class_1408 method_5942() {
		return navigation;
	}

	/**
	 * Builds a new look control on each call, while Minecraft returns the one the mob keeps.
	 */
	public class_1333 method_5988() {
		return new class_1333(this);
	}

	public class_1309 method_5968() {
		return target;
	}

	public void method_5980(class_1309 target) {
		this.target = target;
	}

	public class_1309 getTarget() {
		return method_5968();
	}

	public void setTarget(class_1309 target) {
		method_5980(target);
	}

	public void method_5971() {
		persistent = true;
	}

	public void setPersistenceRequired() {
		method_5971();
	}

	public boolean method_5974(double distanceSquared) {
		return true;
	}

	public void method_19540(boolean attacking) {
		this.attacking = attacking;
	}

	public boolean method_6510() {
		return attacking;
	}

	public void method_7217(boolean baby) {
		this.baby = baby;
	}

	@Override
	public boolean method_6109() {
		return baby;
	}

	/** Drop chances only matter for loot on death, which the stand-in does not roll. */
	public void method_5946(class_1304 slot, float chance) {
	}

	/** Turns the mob's head and body toward the entity at once. */
	public void method_5951(class_1297 entity, float maxYawChange, float maxPitchChange) {
		double dx = entity.method_23317() - method_23317();
		double dz = entity.method_23321() - method_23321();
		float yaw = (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0);
		// Pitch stays unchanged and the turn limits are ignored. Minecraft turns pitch toward the
		// entity too, within those limits.
		method_5808(method_23317(), method_23318(), method_23321(), yaw, method_36455());
	}

	public class_1315 method_5943(class_5425 world, class_1266 difficulty, class_3730 reason, class_1315 entityData) {
		return entityData;
	}

	@Override
	public class_1269 method_5688(class_1657 player, class_1268 hand) {
		return method_5992(player, hand);
	}

	protected class_1269 method_5992(class_1657 player, class_1268 hand) {
		return class_1269.field_5811;
	}
}
