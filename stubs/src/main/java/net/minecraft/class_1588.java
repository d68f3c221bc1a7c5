// Stand-in for Minecraft's HostileEntity: a monster that hunts players, villagers and iron golems in melee.
package net.minecraft;

public abstract class class_1588 extends class_1314 implements class_1569 {
	protected class_1588(class_1299<? extends class_1588> type, class_1937 world) {
		super(type, world);
	}

	/** The movement tick, declared here as the game does, so a hook on monsters can target it. */
	@Override
	public void method_6007() {
		super.method_6007();
	}

	@Override
	protected void method_5959() {
		field_6201.method_6277(2, new class_1366(this, 1.0, false));
		field_6185.method_6277(2, new class_1400<>(this, class_1657.class, true));
		field_6185.method_6277(3, new class_1400<>(this, class_1646.class, false));
		field_6185.method_6277(3, new class_1400<>(this, class_1439.class, true));
	}
}
