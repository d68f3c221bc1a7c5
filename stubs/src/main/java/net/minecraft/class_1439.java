// Stand-in for Minecraft's IronGolemEntity: a golem that fights monsters and remembers whether a player built it.
package net.minecraft;

/**
 * A golem that only hunts and hits monsters, where Minecraft's golem does not seek out creepers
 * and has more goals.
 */
public class class_1439 extends class_1427 {
	private boolean playerCreated;

	public class_1439(class_1299<? extends class_1439> type, class_1937 world) {
		super(type, world);
	}

	public static class_5132.class_5133 method_26886() {
		return class_1308.method_26828()
				.method_26868(class_5134.field_23716, 100.0)
				.method_26868(class_5134.field_23719, 0.25)
				.method_26868(class_5134.field_23718, 1.0)
				.method_26868(class_5134.field_23721, 15.0);
	}

	@Override
	protected void method_5959() {
		field_6201.method_6277(1, new class_1366(this, 1.0, true));
		field_6185.method_6277(3, new class_1400<>(this, class_1308.class, 5, false, false, (target, world) -> target instanceof class_1569));
	}

	public boolean method_6496() {
		return playerCreated;
	}

	public void method_6499(boolean playerCreated) {
		this.playerCreated = playerCreated;
	}
}
