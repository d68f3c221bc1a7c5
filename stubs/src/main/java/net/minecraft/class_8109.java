// Stand-in for Minecraft's DamageSources: makes the damage sources of the vanilla damage types.
package net.minecraft;

public class class_8109 {
	public class_1282 method_48830() {
		return new class_1282(class_8111.GENERIC, null);
	}

	public class_1282 method_48812(class_1309 attacker) {
		return new class_1282(class_8111.MOB_ATTACK, attacker);
	}

	public class_1282 method_48802(class_1657 attacker) {
		return new class_1282(class_8111.PLAYER_ATTACK, attacker);
	}
}
