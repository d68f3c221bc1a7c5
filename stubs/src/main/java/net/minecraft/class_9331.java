// Stand-in for Minecraft's ComponentType: the key of one item data component, with the codec that saves its value (none for values kept only in memory).
package net.minecraft;

import com.mojang.serialization.Codec;

public final class class_9331<T> {
	private final String id;
	private final Codec<T> codec;

	class_9331(String id, Codec<T> codec) {
		this.id = id;
		this.codec = codec;
	}

	String id() {
		return id;
	}

	Codec<T> codec() {
		return codec;
	}

	@Override
	public String toString() {
		return "minecraft:" + id;
	}
}
