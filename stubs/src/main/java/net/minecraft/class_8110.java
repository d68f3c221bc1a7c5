// Stand-in for Minecraft's DamageType: the kind of a damage source; named here only as the type of its registry keys.
package net.minecraft;

public final class class_8110 {
	private class_8110() {
	}
}
