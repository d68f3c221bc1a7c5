// Stand-in for Minecraft's SoundEvent: the id of a sound; nothing is played.
package net.minecraft;

public final class class_3414 {
	private final class_2960 id;

	class_3414(String path) {
		this.id = class_2960.method_60655("minecraft", path);
	}

	@Override
	public String toString() {
		return "SoundEvent[" + id + "]";
	}
}
