// Stand-in for Minecraft's IllusionerEntity: a spell-casting illager (spells are not simulated).
package net.minecraft;

public class class_1581 extends class_1543 {
	public class_1581(class_1299<? extends class_1581> type, class_1937 world) {
		super(type, world);
	}
}
