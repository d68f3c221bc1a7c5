/*
 * After each run of method_6007, a class_1588 instance whose method_5968 result is null or fails
 * method_5805 takes the entities of the three imported types from method_8390 and passes the one
 * with the smallest method_5858 value to method_5980.
 */
package fr.pelrinia.invillagers.mixin;

import fr.pelrinia.invillagers.entity.InVillagerEntity;
import fr.pelrinia.invillagers.entity.PillagerGuardEntity;
import fr.pelrinia.invillagers.entity.VillageChiefEntity;

import java.util.Comparator;

import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1588;
import net.minecraft.class_238;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_1588.class)
public abstract class HostileEntityMixin {
    @Inject(method = "method_6007", at = @At("TAIL"))
    private void invillagers$targetPillagerFaction(CallbackInfo ci) {
        class_1588 self = (class_1588) (Object) this;
        // The search runs only when method_8608() is false and field_6012 is a multiple of 20, so
        // it runs at 40 but not at 41.
        if (self.method_73183().method_8608() || self.field_6012 % 20 != 0) {
            return;
        }

        if (self.method_5968() != null && self.method_5968().method_5805()) {
            return;
        }

        class_238 box = self.method_5829().method_1009(16.0, 8.0, 16.0);
        // An empty list of candidates gives null through orElse.
        class_1309 target = self.method_73183().method_8390(class_1309.class, box, entity ->
                entity.method_5805() && (entity instanceof InVillagerEntity
                    || entity instanceof PillagerGuardEntity
                    || entity instanceof VillageChiefEntity)
            ).stream()
            .min(Comparator.comparingDouble(((class_1297) (Object) self)::method_5858))
            .orElse(null);

        // With no candidate, method_5980 is not called.
        if (target != null) {
            self.method_5980(target);
        }
    }
}
