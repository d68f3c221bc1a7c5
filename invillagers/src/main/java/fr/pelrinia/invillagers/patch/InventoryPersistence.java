/*
 * Saves an item stack into a tag under FullStack using the item stack codec and registry-aware NBT
 * ops taken from the villager, and restores it from there. A tag without the key returns the
 * caller's fallback unchanged, while a stack that fails to encode or decode throws
 * IllegalStateException instead of being dropped.
 */
package fr.pelrinia.invillagers.patch;

import net.minecraft.class_1646;
import net.minecraft.class_1799;
import net.minecraft.class_2487;
import net.minecraft.class_2509;
import net.minecraft.class_2520;

public final class InventoryPersistence {
    private InventoryPersistence() {
    }

    public static void save(class_2487 tag, class_1799 stack, class_1646 villager) {
        tag.method_10566("FullStack", class_1799.field_24671.encodeStart(
                villager.method_56673().method_57093(class_2509.field_11560), stack
        ).result().orElseThrow(() -> new IllegalStateException("Cannot save complete Invillagers inventory stack")));
    }

    public static class_1799 restore(class_1799 fallback, class_2487 tag, class_1646 villager) {
        class_2520 full = tag.method_10580("FullStack");
        if (full == null) {
            return fallback;
        }
        return class_1799.field_24671.parse(
                villager.method_56673().method_57093(class_2509.field_11560), full
        ).result().orElseThrow(() -> new IllegalStateException("Cannot restore complete Invillagers inventory stack"));
    }
}
