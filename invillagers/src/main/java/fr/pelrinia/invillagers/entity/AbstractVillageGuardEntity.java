/*
 * Shared base for the swordsman and archer guards: it sets their attribute values, goals and
 * target filter, and keeps a commander UUID. setCommander stores that UUID, method_5652 and
 * method_5749 write and read it under "CommanderUuid", and method_6007 uses it to keep the guard
 * near that player and to target the living entity the player's method_6065 returns. method_6078
 * adds random drops, to which each subclass appends its own weapon drop after calling super.
 */
package fr.pelrinia.invillagers.entity;

import java.util.UUID;

import net.minecraft.class_1282;
import net.minecraft.class_1299;
import net.minecraft.class_1304;
import net.minecraft.class_1309;
import net.minecraft.class_1361;
import net.minecraft.class_1394;
import net.minecraft.class_1400;
import net.minecraft.class_1588;
import net.minecraft.class_1646;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1937;
import net.minecraft.class_11368;
import net.minecraft.class_11372;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3763;
import net.minecraft.class_5132;
import net.minecraft.class_5134;

public abstract class AbstractVillageGuardEntity extends class_1646 {
    protected AbstractVillageGuardEntity(class_1299<? extends class_1646> entityType, class_1937 world) {
        super(entityType, world);
        this.method_5971();
    }

    public static class_5132.class_5133 createGuardAttributes() {
        return class_1646.method_26955()
                .method_26868(class_5134.field_23716, 36.0)
                .method_26868(class_5134.field_23721, 6.0)
                .method_26868(class_5134.field_23719, 0.38)
                .method_26868(class_5134.field_23717, 32.0)
                .method_26868(class_5134.field_23724, 8.0);
    }

    @Override
    protected void method_5959() {
        super.method_5959();
        // These goals are added on top of whatever super.method_5959 registered; the swordsman
        // later adds a class_1366 at priority 2 after calling this method.
        this.field_6201.method_6277(6, new class_1394(this, 0.7));
        this.field_6201.method_6277(7, new class_1361(this, class_1657.class, 8.0F));
        this.field_6185.method_6277(1, new class_1400<>(this, class_3763.class, true));
        this.field_6185.method_6277(2, new class_1400<>(this, class_1588.class, true));
    }

    @Override
    public boolean method_18395(class_1309 target) {
        // A village guard never targets villagers or other village guards.
        if (target instanceof class_1646 || target instanceof AbstractVillageGuardEntity) {
            return false;
        }
        return super.method_18395(target);
    }

    // ─── COMMANDER ────────────────────────────────────────────────────────────

    protected UUID commanderUuid;

    public void setCommander(class_3222 player) {
        this.commanderUuid = player.method_5667();
        this.method_5971();
    }

    @Override
    protected void method_5652(class_11372 view) {
        super.method_5652(view);
        // A null commander writes no key, and method_5749 then reads the empty Optional back as
        // null; a stored string that UUID.fromString cannot parse throws there.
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
        // Everything below runs only on a class_3218 level; elsewhere the method ends after super.
        if (!(level instanceof class_3218 world)) return;

        // With no commander nothing happens; with one, the follow logic runs only when field_6012
        // is a multiple of 10, e.g. at 10 or 20 but not at 15.
        if (this.commanderUuid == null || this.field_6012 % 10 != 0) return;

        class_1657 player = world.method_18470(this.commanderUuid);
        if (player == null) return;

        double dist = this.method_5858(player);
        // The thresholds are squared to match dist: above 324 (18 * 18) the guard is placed at the
        // player's position plus 1.0 on two axes, keeping its own method_36454 and method_36455
        // values; above 16 (4 * 4) it paths to the player at 1.15; at 16 or less it does neither.
        if (dist > 18 * 18) {
            this.method_5808(player.method_23317() + 1.0, player.method_23318(), player.method_23321() + 1.0,
                    this.method_36454(), this.method_36455());
        } else if (dist > 4 * 4) {
            this.method_5942().method_6335(player, 1.15);
        }

        class_1309 attacker = player.method_6065();
        // The method_18395 check stops the guard from taking a class_1646 or another guard as its
        // target, even when that is what the commander's method_6065 returns.
        if (attacker != null && attacker.method_5805() && this.method_18395(attacker)) {
            this.method_5980(attacker);
        }
    }

    // ─── DROPS ────────────────────────────────────────────────────────────────

    @Override
    public void method_6078(class_1282 damageSource) {
        super.method_6078(damageSource);

        class_1937 level = method_73183();
        if (!(level instanceof class_3218 world)) return;

        // Draws happen in a fixed order on field_5974: a float below 0.9f adds 1 or 2 field_8687,
        // then 2 + method_43048(5) field_8675 are dropped every time (5 for a result of 3), then a
        // float below 0.18f adds one field_8620.
        if (this.field_5974.method_43057() < 0.9f) {
            this.method_5775(world, new class_1799(class_1802.field_8687, this.field_5974.method_43056() ? 1 : 2));
        }

        this.method_5775(world, new class_1799(class_1802.field_8675, 2 + this.field_5974.method_43048(5)));

        if (this.field_5974.method_43057() < 0.18f) {
            this.method_5775(world, new class_1799(class_1802.field_8620));
        }
    }

    // ─── HELPERS ──────────────────────────────────────────────────────────────

    protected void equipArmor() {
        this.method_5673(class_1304.field_6169, new class_1799(class_1802.field_8743));
        this.method_5673(class_1304.field_6174, new class_1799(class_1802.field_8523));
        this.method_5673(class_1304.field_6172, new class_1799(class_1802.field_8396));
        this.method_5673(class_1304.field_6166, new class_1799(class_1802.field_8660));
    }
}
