// Stand-in for Minecraft's ScreenHandlerType (Mojang: MenuType): the kind of a menu.
package net.minecraft;

public final class class_3917<T extends class_1703> {
	public static final class_3917<class_1707> field_18665 = new class_3917<>("generic_9x2");
	private final String id;

	private class_3917(String id) {
		this.id = id;
	}

	@Override
	public String toString() {
		return "minecraft:" + id;
	}
}
