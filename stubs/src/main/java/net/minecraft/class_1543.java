// Stand-in for Minecraft's IllagerEntity: the raider base of pillagers, vindicators, evokers and illusioners.
package net.minecraft;

public abstract class class_1543 extends class_3763 {
	protected class_1543(class_1299<? extends class_1543> type, class_1937 world) {
		super(type, world);
	}

	/** Stand-in for IllagerEntity.State: the arm pose of an illager model. */
	public enum class_1544 {
		field_7207,
		field_7208,
		field_7211,
		field_21512
	}
}
