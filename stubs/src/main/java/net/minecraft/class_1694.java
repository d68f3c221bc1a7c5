// Stand-in for Minecraft's ChestMinecartEntity: a minecart carrying a chest; here only an entity with a name and a place.
package net.minecraft;

public class class_1694 extends class_1297 {
	public class_1694(class_1299<? extends class_1694> type, class_1937 world) {
		super(type, world);
	}
}
