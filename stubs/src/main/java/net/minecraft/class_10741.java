// Stand-in for Minecraft's PersistentStateType (Mojang: SavedDataType): the id, constructor and codec of saved data.
package net.minecraft;

import com.mojang.serialization.Codec;

import java.util.function.Supplier;

public record class_10741<T extends class_18>(String id, Supplier<T> constructor, Codec<T> codec, class_4284 dataFixType) {
	public class_10741(class_2960 id, Supplier<T> constructor, Codec<T> codec, class_4284 dataFixType) {
		this(id.method_12832(), constructor, codec, dataFixType);
	}
}
