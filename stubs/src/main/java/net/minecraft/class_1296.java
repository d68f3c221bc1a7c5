// Stand-in for Minecraft's PassiveEntity (Mojang: AgeableMob): a mob that can breed a child.
package net.minecraft;

public abstract class class_1296 extends class_1314 {
	protected class_1296(class_1299<? extends class_1296> type, class_1937 world) {
		super(type, world);
	}

	/** The child of this mob and the partner, or null when they cannot breed. */
	public class_1296 method_7225(class_3218 world, class_1296 partner) {
		return null;
	}
}
