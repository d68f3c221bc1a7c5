// Stand-in for Minecraft's DamageSource: the damage type and the entity that caused the damage.
package net.minecraft;

public class class_1282 {
	private final class_5321<class_8110> type;
	private final class_1297 attacker;

	public class_1282(class_5321<class_8110> type, class_1297 attacker) {
		this.type = type;
		this.attacker = attacker;
	}

	public class_1297 method_5529() {
		return attacker;
	}

	public boolean method_49708(class_5321<class_8110> type) {
		return this.type.equals(type);
	}

	public boolean method_48789(class_6862<class_8110> tag) {
		return class_8103.contains(tag, type);
	}

	@Override
	public String toString() {
		return "DamageSource (" + type.method_29177() + ")";
	}
}
