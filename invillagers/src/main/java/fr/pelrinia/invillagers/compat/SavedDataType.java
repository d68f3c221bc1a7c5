package fr.pelrinia.invillagers.compat;

import com.mojang.serialization.Codec;

import java.util.function.Supplier;

import net.minecraft.class_18;
import net.minecraft.class_2509;
import net.minecraft.class_4284;

/**
 * Describes a saved data: its id, constructor, codec and data-fix type, and
 * builds the matching saved-data factory.
 */
public record SavedDataType<T extends class_18>(
		String id,
		Supplier<T> constructor,
		Codec<T> codec,
		class_4284 type
) {
	/**
	 * Loading throws through getOrThrow when the codec rejects the tag, instead of falling back to
	 * a new instance.
	 */
	public class_18.class_8645<T> factory() {
		return new class_18.class_8645<>(
				this.constructor,
				(tag, registries) -> this.codec.parse(registries.method_57093(class_2509.field_11560), tag).getOrThrow(),
				this.type
		);
	}
}
