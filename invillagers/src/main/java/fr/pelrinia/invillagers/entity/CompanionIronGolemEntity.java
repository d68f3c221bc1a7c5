/*
 * A class_1439 that follows a stored commander: both the constructor and setCommander call
 * method_6499(true), and the UUID is saved and loaded under "CommanderUuid" as in
 * AbstractVillageGuardEntity. method_6007 uses that UUID to move the golem toward the player and
 * to pass the player's method_6065 result to method_5980.
 */
package fr.pelrinia.invillagers.entity;

import java.util.UUID;

import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1439;
import net.minecraft.class_1646;
import net.minecraft.class_1657;
import net.minecraft.class_1937;
import net.minecraft.class_11368;
import net.minecraft.class_11372;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_5132;
import net.minecraft.class_5134;

public class CompanionIronGolemEntity extends class_1439 {
    private UUID commanderUuid;

    public CompanionIronGolemEntity(class_1299<? extends class_1439> entityType, class_1937 world) {
        super(entityType, world);
        this.method_6499(true);
        this.method_5971();
    }

    public static class_5132.class_5133 createCompanionIronGolemAttributes() {
        // Built on class_1439.method_26886() rather than class_1646.method_26955(), and with
        // larger values than the guards, e.g. 120.0 against 36.0 for field_23716.
        return class_1439.method_26886()
                .method_26868(class_5134.field_23716, 120.0)
                .method_26868(class_5134.field_23721, 18.0)
                .method_26868(class_5134.field_23719, 0.38)
                .method_26868(class_5134.field_23717, 40.0)
                .method_26868(class_5134.field_23724, 10.0);
    }

    public void setCommander(class_3222 player) {
        this.commanderUuid = player.method_5667();
        this.method_6499(true);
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

        class_1937 level = method_73183();
        if (!(level instanceof class_3218 world)) return;

        if (this.commanderUuid == null || this.field_6012 % 10 != 0) return;

        class_1657 player = world.method_18470(this.commanderUuid);
        if (player == null) return;

        double dist = this.method_5858(player);
        // This uses the same gate of every tenth field_6012 value as the guards, but with wider
        // radii: above 400 (20 * 20) the golem is placed at the player plus 1.5 on two axes, and
        // above 36 (6 * 6) it paths there at 1.1.
        if (dist > 20 * 20) {
            this.method_5808(player.method_23317() + 1.5, player.method_23318(), player.method_23321() + 1.5,
                    this.method_36454(), this.method_36455());
        } else if (dist > 6 * 6) {
            this.method_5942().method_6335(player, 1.1);
        }

        class_1309 attacker = player.method_6065();
        // Unlike the guard version, the attacker is passed to method_5980 without asking
        // method_18395 below, so a class_1646 attacker is passed too.
        if (attacker != null && attacker.method_5805()) {
            this.method_5980(attacker);
        }
    }

    @Override
    public boolean method_18395(class_1309 target) {
        // This rejects class_1657 as well as class_1646 and guards; the guards, the chief and
        // DiamondGolemEntity reject only the latter two.
        if (target instanceof class_1657 || target instanceof class_1646 || target instanceof AbstractVillageGuardEntity) return false;
        return super.method_18395(target);
    }
}
