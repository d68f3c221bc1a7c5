// Stand-in for Minecraft's HorseEntity: a horse that can be tamed.
package net.minecraft;

public class class_1498 extends class_1296 {
	private boolean tame;

	public class_1498(class_1299<? extends class_1498> type, class_1937 world) {
		super(type, world);
	}

	public void method_6766(boolean tame) {
		this.tame = tame;
	}
}
