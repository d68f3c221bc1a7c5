/*
 * Registers the portable_crate block entity type for both crate blocks in a static initializer;
 * calling register() forces that initialization.
 */
package fr.pelrinia.invillagers.patch;

import net.fabricmc.fabric.api.object.builder.v1.block.entity.FabricBlockEntityTypeBuilder;
import net.minecraft.class_2378;
import net.minecraft.class_7923;
import net.minecraft.class_2960;
import net.minecraft.class_2591;

final class PatchBlockEntities {
  /**
   * Runs once, when the class is first initialized, which the first register() call triggers.
   */
  static final class_2591<PortableCrateBlockEntity> PORTABLE_CRATE = class_2378.register(
      class_7923.BLOCK_ENTITY_TYPE,
      class_2960.fromNamespaceAndPath(InVillagersPatch.MOD_ID, "portable_crate"),
      FabricBlockEntityTypeBuilder.create(
          PortableCrateBlockEntity::new,
          PatchBlocks.CARAVAN_CRATE_IVILLAGER,
          PatchBlocks.SUPPLY_CRATE_IVILLAGER
      ).build()
  );

  private static boolean registered;

  private PatchBlockEntities() {
  }

  static void register() {
    if (registered) {
      return;
    }

    // The flag only makes later calls return early; the registration already happened above.
    registered = true;
  }
}
