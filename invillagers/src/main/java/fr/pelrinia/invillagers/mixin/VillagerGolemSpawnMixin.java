/*
 * Hooks villagers' golem summoning in method_20688 so that SharedGolemSpawning picks the golem
 * entity type and can spawn an extra one.
 */
package fr.pelrinia.invillagers.mixin;

import fr.pelrinia.invillagers.patch.SharedGolemSpawning;

import net.minecraft.class_1299;
import net.minecraft.class_1439;
import net.minecraft.class_1646;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Lets SharedGolemSpawning pick the golem type villagers summon and spawn an additional one. */
@Mixin(class_1646.class)
public abstract class VillagerGolemSpawnMixin {
  /**
   * Runs just before that method's List.forEach call and hands the villager to
   * SharedGolemSpawning.
   */
  @Inject(method = "method_20688",
      at = @At(value = "INVOKE",
          target = "Ljava/util/List;forEach(Ljava/util/function/Consumer;)V"))
  private void invillagers$spawnSecondAfterSuccess(CallbackInfo callback) {
    SharedGolemSpawning.spawnAdditionalAfterSuccess((class_1646) (Object) this);
  }

  /**
   * Each read of the static class_1299.field_6147 type in that method is replaced by the type
   * SharedGolemSpawning.choose returns for this villager.
   */
  @Redirect(method = "method_20688",
      at = @At(value = "FIELD", target = "Lnet/minecraft/class_1299;field_6147:Lnet/minecraft/class_1299;"))
  private class_1299<? extends class_1439> invillagers$chooseGolemType() {
    return SharedGolemSpawning.choose((class_1646) (Object) this);
  }
}
