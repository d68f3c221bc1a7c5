// Stand-in for Minecraft's PersistentState (Mojang: SavedData): data saved with a level when marked dirty.
package net.minecraft;

import java.util.function.BiFunction;
import java.util.function.Supplier;

public abstract class class_18 {
	private boolean dirty;

	public void method_80() {
		dirty = true;
	}

	public void setDirty() {
		method_80();
	}

	public boolean method_79() {
		return dirty;
	}

	public void method_78(boolean dirty) {
		this.dirty = dirty;
	}

	/** Writes the data into the tag; saved data that uses a codec type never reaches this. */
	public class_2487 method_75(class_2487 tag, class_7225.class_7874 registries) {
		return tag;
	}

	/** Stand-in for PersistentState.Type: builds new data, or reads it from its saved tag. */
	public record class_8645<T extends class_18>(Supplier<T> constructor, BiFunction<class_2487, class_7225.class_7874, T> deserializer, class_4284 type) {
	}
}
