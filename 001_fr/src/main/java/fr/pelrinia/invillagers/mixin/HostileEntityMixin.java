package fr.pelrinia.invillagers.mixin;

import fr.pelrinia.invillagers.entity.InVillagerEntity;
import fr.pelrinia.invillagers.entity.PillagerGuardEntity;
import fr.pelrinia.invillagers.entity.VillageChiefEntity;

import java.util.Comparator;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.phys.AABB;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Makes idle monsters target this mod's village entities.
 */
@Mixin(Monster.class)
public abstract class HostileEntityMixin {
    @Inject(method = "aiStep", at = @At("TAIL"))
    private void invillagers$targetPillagerFaction(CallbackInfo ci) {
        Monster self = (Monster) (Object) this;
        // The search runs on the server only, once every 20 ticks.
        if (self.level().isClientSide() || self.tickCount % 20 != 0) {
            return;
        }

        // An existing live target is kept. The search only fills an empty or dead target.
        if (self.getTarget() != null && self.getTarget().isAlive()) {
            return;
        }

        // The search covers 16 blocks horizontally and 8 vertically around the monster. The
        // nearest match by squared distance becomes the target.
        AABB box = self.getBoundingBox().inflate(16.0, 8.0, 16.0);
        LivingEntity target = self.level().getEntitiesOfClass(LivingEntity.class, box, entity ->
                entity.isAlive() && (entity instanceof InVillagerEntity
                    || entity instanceof PillagerGuardEntity
                    || entity instanceof VillageChiefEntity)
            ).stream()
            .min(Comparator.comparingDouble(((Entity) (Object) self)::distanceToSqr))
            .orElse(null);

        if (target != null) {
            self.setTarget(target);
        }
    }
}
