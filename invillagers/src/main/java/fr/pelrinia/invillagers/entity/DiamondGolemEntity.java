/*
 * A commander-following class_1439 with its own attribute set and a field_8477 drop on
 * method_6078. Unlike CompanionIronGolemEntity, its constructor leaves method_6499 and method_5971
 * alone; only setCommander calls them, after storing the UUID that method_5652 and method_5749
 * persist under "CommanderUuid". method_6007 then reads that UUID to keep the golem near the
 * player and to hand the player's method_6065 result to method_5980.
 */
package fr.pelrinia.invillagers.entity;

import java.util.UUID;

import net.minecraft.class_1282;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1439;
import net.minecraft.class_1646;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1937;
import net.minecraft.class_11368;
import net.minecraft.class_11372;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_5132;
import net.minecraft.class_5134;

public class DiamondGolemEntity extends class_1439 {
    private UUID commanderUuid;

    public DiamondGolemEntity(class_1299<? extends class_1439> entityType, class_1937 world) {
        super(entityType, world);
    }

    /**
     * Set the commander (the player who summoned this golem).
     * The golem will follow this player.
     */
    public void setCommander(class_3222 player) {
        this.commanderUuid = player.method_5667();
        this.method_6499(true); // isPlayerCreated = true
        this.method_5971();
    }

    @Override
    protected void method_5652(class_11372 view) {
        super.method_5652(view);
        if (this.commanderUuid != null) view.method_71469("CommanderUuid", this.commanderUuid.toString());
    }

    @Override
    protected void method_5749(class_11368 view) {
        super.method_5749(view);
        this.commanderUuid = view.method_71441("CommanderUuid").map(UUID::fromString).orElse(null);
    }

    @Override
    public void method_6007() {
        super.method_6007();

        class_1937 level = this.method_73183();
        if (!(level instanceof class_3218 world)) return;

        if (this.commanderUuid == null || this.field_6012 % 10 != 0) return;

        class_1657 player = world.method_18470(this.commanderUuid);
        if (player == null) return;

        double dist = this.method_5858(player);
        // The thresholds are squared: above 576 (24 * 24) the golem is placed at the player plus
        // 2.0 on two axes, and above 25 (5 * 5) it paths there at 1.0. That is a stop radius
        // between the guards' 16 and the companion golem's 36.
        if (dist > 24 * 24) {
            this.method_5808(player.method_23317() + 2.0, player.method_23318(), player.method_23321() + 2.0,
                    this.method_36454(), this.method_36455());
        } else if (dist > 5 * 5) {
            this.method_5942().method_6335(player, 1.0);
        }

        // method_6065 is called twice, and its result is not checked with method_18395, so
        // whatever it returns while method_5805() holds goes to method_5980.
        if (player.method_6065() != null && player.method_6065().method_5805()) {
            this.method_5980(player.method_6065());
        }
    }

    public static class_5132.class_5133 createDiamondGolemAttributes() {
        // Unlike the other attribute sets shown, this one leaves out field_23717 and adds
        // field_23718.
        return class_1439.method_26886()
                .method_26868(class_5134.field_23716, 180.0)  // Max health
                .method_26868(class_5134.field_23721, 32.0)   // Base attack
                .method_26868(class_5134.field_23719, 0.35)   // Movement speed
                .method_26868(class_5134.field_23724, 18.0)   // Armor
                .method_26868(class_5134.field_23718, 1.0);   // Knockback resistance
    }

    @Override
    public boolean method_18395(class_1309 target) {
        // Golem never targets villagers or village guards
        if (target instanceof AbstractVillageGuardEntity || target instanceof class_1646) return false;
        return super.method_18395(target);
    }

    /**
     * Never despawns, whatever the distance.
     */
    public boolean method_5974(double distanceSquared) {
        return false;
    }

    @Override
    public void method_6078(class_1282 damageSource) {
        super.method_6078(damageSource);

        class_1937 level = this.method_73183();
        // This happens only on a class_3218 level and after super.method_6078, so this stack comes
        // on top of whatever the superclass drops.
        if (level instanceof class_3218 world) {
            // Drop 2-3 diamonds when the golem dies
            int diamondCount = 2 + this.field_5974.method_43048(2);
            this.method_5775(world, new class_1799(class_1802.field_8477, diamondCount));
        }
    }
}
