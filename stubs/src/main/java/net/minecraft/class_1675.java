// Stand-in for Minecraft's ProjectileUtil: creates the arrow a mob shoots.
package net.minecraft;

public final class class_1675 {
	private class_1675() {
	}

	/** An arrow of the shooter at its eye height, not yet added to the world. */
	public static class_1665 method_18813(class_1309 entity, class_1799 stack, float damageModifier, class_1799 bow) {
		class_1665 arrow = class_1299.field_6122.method_5883(entity.method_73183(), class_3730.field_16467);
		arrow.owner = entity;
		arrow.method_5814(entity.method_23317(), entity.method_23323(0.85) - 0.1, entity.method_23321());
		return arrow;
	}
}
