/*
 * Registers one block and an item built around it during static initialization, both with the id
 * invillagers:builder_table. Each helper builds an id with id(), turns it into a class_5321 key
 * for its own registry, attaches that key to the settings and hands the result to
 * class_2378.method_10230. register() is empty so that calling it only forces that initialization.
 */
package fr.pelrinia.invillagers.registry;

import java.util.function.Function;

import net.minecraft.class_1747;
import net.minecraft.class_1792;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2378;
import net.minecraft.class_2960;
import net.minecraft.class_4970;
import net.minecraft.class_5321;
import net.minecraft.class_7923;
import net.minecraft.class_7924;

public final class ModBlocks {
    public static final class_2248 BUILDER_TABLE =
        registerBlock("builder_table", class_2248::new, class_4970.class_2251.method_9630(class_2246.field_9980));

    /**
     * Must stay below BUILDER_TABLE, because the item is built from the block value that field
     * holds.
     */
    public static final class_1792 BUILDER_TABLE_ITEM =
        registerBlockItem("builder_table", BUILDER_TABLE);

    private ModBlocks() {
    }

    public static void register() {
    }

    private static class_2248 registerBlock(
        String path,
        Function<class_4970.class_2251, class_2248> factory,
        class_4970.class_2251 settings) {
        class_2960 id = id(path);
        class_5321<class_2248> key = class_5321.method_29179(class_7924.field_41254, id);
        // The key goes onto the settings before the factory runs, so the object is constructed
        // already carrying its key.
        class_2248 block = factory.apply(settings.method_63500(key));
        return class_2378.method_10230(class_7923.field_41175, id, block);
    }

    private static class_1792 registerBlockItem(String path, class_2248 block) {
        class_2960 id = id(path);
        class_5321<class_1792> key = class_5321.method_29179(class_7924.field_41197, id);
        return class_2378.method_10230(class_7923.field_41178, id, new class_1747(block, new class_1792.class_1793().method_63686(key)));
    }

    private static class_2960 id(String path) {
        return class_2960.method_60655("invillagers", path);
    }
}
