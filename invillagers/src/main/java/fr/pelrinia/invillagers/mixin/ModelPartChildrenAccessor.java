/*
 * Exposes field_3661 of class_630, a map from names to class_630 parts, for reading it and for
 * replacing the whole map.
 */
package fr.pelrinia.invillagers.mixin;

import java.util.Map;

import net.minecraft.class_630;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_630.class)
public interface ModelPartChildrenAccessor {
	@Accessor("field_3661")
	Map<String, class_630> invillagers$getChildren();

	@Mutable
	@Accessor("field_3661")
	void invillagers$setChildren(Map<String, class_630> children);
}
