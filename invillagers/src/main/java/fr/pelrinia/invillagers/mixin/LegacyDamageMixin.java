/*
 * Hooks the start and each return of method_5643. The start pushes the sum of method_6032 and
 * method_6067. The return pops that sum and, when the call returned true and method_8608 on the
 * world is false, passes the drop to AFTER_DAMAGE listeners.
 */
package fr.pelrinia.invillagers.mixin;

import fr.pelrinia.invillagers.compat.LegacyDamageEvents;

import java.util.ArrayDeque;

import net.minecraft.class_1282;
import net.minecraft.class_1309;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_1309.class)
public abstract class LegacyDamageMixin {
   // A stack so nested damage calls each get their own health snapshot
   @Unique
   private final ArrayDeque<Float> invillagers$healthBeforeDamage = new ArrayDeque<>();

   @Inject(
      method = {"method_5643"},
      at = {@At("HEAD")}
   )
   private void invillagers$beforeDamage(class_1282 source, float amount, CallbackInfoReturnable<Boolean> ci) {
      class_1309 entity = (class_1309)(Object)this;
      // Taken before the damage logic runs, so nested calls cannot overwrite an outer snapshot.
      this.invillagers$healthBeforeDamage.push(entity.method_6032() + entity.method_6067());
   }

   @Inject(
      method = {"method_5643"},
      at = {@At("RETURN")}
   )
   private void invillagers$afterDamage(class_1282 source, float amount, CallbackInfoReturnable<Boolean> ci) {
      class_1309 entity = (class_1309)(Object)this;
      if (!this.invillagers$healthBeforeDamage.isEmpty()) {
         // Popped before the world and result checks, so the stack stays balanced even when no
         // event fires.
         float before = this.invillagers$healthBeforeDamage.pop();
         if (!entity.method_37908().method_8608()) {
            if ((Boolean)ci.getReturnValue()) {
               // Clamped at zero so a rise reports nothing taken; for example before 20, after 14
               // and 0 gives 6.
               float taken = Math.max(0.0F, before - entity.method_6032() - entity.method_6067());
               ((LegacyDamageEvents.AfterDamage)LegacyDamageEvents.AFTER_DAMAGE.invoker()).afterDamage(entity, source, amount, taken, taken == 0.0F);
            }
         }
      }
   }
}
