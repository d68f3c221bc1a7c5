// Stand-in for Minecraft's BlockMirror: no mirror, left-right (along z) or front-back (along x).
package net.minecraft;

public enum class_2415 {
	field_11302,
	field_11300,
	field_11301;

	public class_2350 method_10343(class_2350 direction) {
		if (this == field_11301 && direction.method_10166() == class_2350.class_2351.field_11048
				|| this == field_11300 && direction.method_10166() == class_2350.class_2351.field_11051) {
			return direction.method_10153();
		}
		return direction;
	}
}
