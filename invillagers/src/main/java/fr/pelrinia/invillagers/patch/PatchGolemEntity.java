/*
 * A golem whose behaviour depends on its PatchGolemVariant. The overridden method_6007 does its
 * work only on a class_3218 level. There, non-zombie golems swim upward, bind to a nearby player,
 * and follow and defend that owner; emerald golems also heal allies, and gold golems renew an
 * effect on themselves. Other overrides add immunities, on-hit effects, targeting exclusions,
 * healing by item and item drops. The owner is kept as a UUID that is saved and loaded with the
 * entity. It is also mirrored as the string "invillagers.owner.<owner>", added through method_5780
 * and read back in sharesOwner via method_5752, so golems of one owner recognise each other.
 */
package fr.pelrinia.invillagers.patch;

import fr.pelrinia.invillagers.entity.AbstractVillageGuardEntity;
import fr.pelrinia.invillagers.entity.VillageChiefEntity;

import java.util.Optional;
import java.util.UUID;

public class PatchGolemEntity extends net.minecraft.class_1439 {
    private static final String OWNER_UUID_KEY = "InvillagersOwner";
    private static final String OWNER_TAG_PREFIX = "invillagers.owner.";

    private final PatchGolemVariant variant;
    /**
     * Null until a player is bound; while null, belongsToOwner and sharesOwner return false and
     * bindNearbyBuilder keeps searching.
     */
    private UUID ownerUuid;

    protected PatchGolemEntity(net.minecraft.class_1299<? extends net.minecraft.class_1439> type, net.minecraft.class_1937 world, PatchGolemVariant variant) {
        super(type, world);
        this.variant = variant;
        // bindNearbyBuilder and the swim step both require method_6496() to be true. Because
        // construction clears the flag, automatic binding waits until it is set to true, which
        // setPlayerOwner does.
        this.method_6499(false);
        if (variant != PatchGolemVariant.ZOMBIE) {
            // Zombie golems get no goal at priority 0.
            this.field_6201.method_6277(0, new net.minecraft.class_1347(this));
        }
    }

    public PatchGolemVariant getPatchVariant() {
        return this.variant;
    }

    /**
     * Zombie golems ignore this call and stay ownerless. For other variants it stores the UUID,
     * sets method_6499(true), calls method_5971, and adds the owner string that other golems check
     * in sharesOwner.
     */
    public void setPlayerOwner(net.minecraft.class_3222 owner) {
        if (this.variant == PatchGolemVariant.ZOMBIE) {
            return;
        }
        this.ownerUuid = owner.method_5667();
        this.method_6499(true);
        this.method_5971();
        this.method_5780(OWNER_TAG_PREFIX + owner.method_5845());
    }

    /**
     * Takes health, damage and speed from the variant. The last two values are fixed by variant:
     * NETHERITE gets 240, 28, 0.22, 1.0 and 16.0; DIAMOND gets 0.75 and 12.0; all others get 0.75
     * and 6.0.
     */
    public static net.minecraft.class_5132.class_5133 createAttributes(PatchGolemVariant variant) {
        return net.minecraft.class_1439.method_26886()
                .method_26868(net.minecraft.class_5134.field_23716, variant.maxHealth())
                .method_26868(net.minecraft.class_5134.field_23721, variant.attackDamage())
                .method_26868(net.minecraft.class_5134.field_23719, variant.movementSpeed())
                .method_26868(net.minecraft.class_5134.field_23718, variant == PatchGolemVariant.NETHERITE ? 1.0 : 0.75)
                .method_26868(net.minecraft.class_5134.field_23724, variant == PatchGolemVariant.NETHERITE
                        ? 16.0
                        : variant == PatchGolemVariant.DIAMOND
                        ? 12.0
                        : 6.0);
    }

    /**
     * After super, the owner steps run when field_6012 is a multiple of 10, and the heal or effect
     * step runs when it is a multiple of 40. At 40 both blocks run; at 50, only the first.
     */
    @Override
    public void method_6007() {
        super.method_6007();
        var level = this.method_73183();
        if (!(level instanceof net.minecraft.class_3218 world)) {
            return;
        }

        if (this.variant != PatchGolemVariant.ZOMBIE && this.method_6496()) {
            swimIfNeeded();
        }

        if (this.field_6012 % 10 == 0 && this.variant != PatchGolemVariant.ZOMBIE) {
            bindNearbyBuilder(world);
            followAndProtectOwner(world);
        }

        if (this.field_6012 % 40 == 0) {
            if (this.variant == PatchGolemVariant.EMERALD) {
                healVillageAllies();
            } else if (this.variant == PatchGolemVariant.GOLD) {
                // The duration of 80 is twice the 40 interval, so the effect is renewed while the
                // previous one is still running.
                this.method_6092(new net.minecraft.class_1293(net.minecraft.class_1294.field_5904, 80, 1, true, false, true));
            }
        }
    }

    /**
     * Returning false reports that no damage was taken. A DIAMOND golem regains 4 health from
     * sources in tag field_42253. A NETHERITE golem simply ignores sources in tag field_42246. All
     * other cases go to super.
     */
    @Override
    public boolean method_64397(net.minecraft.class_3218 world, net.minecraft.class_1282 source, float amount) {
        if (this.variant == PatchGolemVariant.DIAMOND && source.method_48789(net.minecraft.class_8103.field_42253)) {
            this.method_6025(4.0F);
            return false;
        }
        if (this.variant == PatchGolemVariant.NETHERITE && source.method_48789(net.minecraft.class_8103.field_42246)) {
            return false;
        }
        return super.method_64397(world, source, amount);
    }

    @Override
    public boolean method_6121(net.minecraft.class_3218 world, net.minecraft.class_1297 target) {
        // Extra effects apply only when super reports a hit and the target is a class_1309. Zombie
        // golems apply three effects for 160, 100 and 120 with amplifier 0, netherite golems call
        // method_5639(5.0F), and diamond golems apply one effect for 80.
        var attacked = super.method_6121(world, target);
        if (attacked && target instanceof net.minecraft.class_1309 living) {
            if (this.variant == PatchGolemVariant.ZOMBIE) {
                living.method_37222(new net.minecraft.class_1293(net.minecraft.class_1294.field_5903, 160, 0), this);
                living.method_37222(new net.minecraft.class_1293(net.minecraft.class_1294.field_5899, 100, 0), this);
                living.method_37222(new net.minecraft.class_1293(net.minecraft.class_1294.field_5916, 120, 0), this);
            } else if (this.variant == PatchGolemVariant.NETHERITE) {
                living.method_5639(5.0F);
            } else if (this.variant == PatchGolemVariant.DIAMOND) {
                living.method_37222(new net.minecraft.class_1293(net.minecraft.class_1294.field_5909, 80, 0), this);
            }
        }
        return attacked;
    }

    @Override
    public boolean method_18395(net.minecraft.class_1309 target) {
        // The owner and anything carrying the same owner string are never valid targets, for any
        // variant.
        if (this.belongsToOwner(target) || this.sharesOwner(target)) {
            return false;
        }
        // Zombie golems skip this check, so they can still target villagers and other allies.
        if (this.variant != PatchGolemVariant.ZOMBIE && isVillageAlly(target)) {
            return false;
        }
        return super.method_18395(target);
    }

    /**
     * Returns false for every distance.
     */
    public boolean method_5974(double distanceSquared) {
        return false;
    }

    /**
     * Healing happens only when the held stack is the variant's healItem and health is below
     * maximum. It restores 25 health and consumes one item unless method_31549().field_7477 is
     * set. At full health the interaction falls through to super.
     */
    @Override
    protected net.minecraft.class_1269 method_5992(net.minecraft.class_1657 player, net.minecraft.class_1268 hand) {
        var stack = player.method_5998(hand);
        if (Mc26Compat.itemStackIs(stack, this.variant.healItem()) && this.method_6032() < this.method_6063()) {
            if (!player.method_31549().field_7477) {
                stack.method_7934(1);
            }
            this.method_6025(25.0F);
            return net.minecraft.class_1269.field_5812;
        }
        return super.method_5992(player, hand);
    }

    /**
     * Drops before super runs, and only on a class_3218 level. The ternary binds before the
     * addition, so NETHERITE drops exactly 2, while every other variant drops 3 plus 0 to 2, that
     * is 3 to 5.
     */
    @Override
    public void method_6078(net.minecraft.class_1282 damageSource) {
        var level = this.method_73183();
        if (level instanceof net.minecraft.class_3218 world) {
            int count = this.variant == PatchGolemVariant.NETHERITE ? 2 : 3 + world.method_8409().method_43048(3);
            this.method_5775(world, new net.minecraft.class_1799(this.variant.dropItem(), count));
        }
        super.method_6078(damageSource);
    }

    /**
     * Writes the owner only when one is set, so ownerless golems store no key.
     */
    @Override
    protected void method_5652(net.minecraft.class_11372 view) {
        super.method_5652(view);
        if (this.ownerUuid != null) {
            view.method_71469(OWNER_UUID_KEY, this.ownerUuid.toString());
        }
    }

    @Override
    protected void method_5749(net.minecraft.class_11368 view) {
        super.method_5749(view);
        // A missing or malformed value leaves the golem ownerless instead of throwing.
        this.ownerUuid = view.method_71441(OWNER_UUID_KEY)
                .flatMap(PatchGolemEntity::parseUuid)
                .orElse(null);
        // The owner string is added again on load, so sharesOwner keeps matching after a reload.
        if (this.ownerUuid != null) {
            this.method_5780(OWNER_TAG_PREFIX + this.ownerUuid);
        }
    }

    /**
     * Binds only when there is no owner yet and method_6496() is true. It takes the result of
     * method_18460 with 8.0 and accepts it only if it is a class_3222.
     */
    private void bindNearbyBuilder(net.minecraft.class_3218 world) {
        if (this.ownerUuid != null || !this.method_6496()) {
            return;
        }
        var nearest = world.method_18460(this, 8.0);
        if (nearest instanceof net.minecraft.class_3222 serverPlayer) {
            this.setPlayerOwner(serverPlayer);
        }
    }

    /**
     * Distances are squared. Beyond 576 (24 squared), the golem moves onto the owner and calls
     * method_6340. Between 36 and 576, it navigates toward the owner at 1.1. At 36 or less, it
     * does not move. Does nothing if the owner is offline, fails method_5805 or is on another
     * level.
     */
    private void followAndProtectOwner(net.minecraft.class_3218 world) {
        var owner = this.ownerPlayer(world);
        if (owner == null || !owner.method_5805() || owner.method_73183() != world) {
            return;
        }
        double distanceSquared = this.method_5858(owner);
        if (distanceSquared > 24.0 * 24.0) {
            this.method_5808(owner.method_23317(), owner.method_23318(), owner.method_23321(), this.method_36454(), this.method_36455());
            this.method_5942().method_6340();
        } else if (distanceSquared > 36.0) {
            this.method_5942().method_6335(owner, 1.1);
        }

        var currentTarget = this.method_5968();
        // Drops a target that is the owner or shares the owner.
        if (currentTarget == owner || this.sharesOwner(currentTarget)) {
            this.method_5980(null);
        }

        // The owner's method_6065 entity takes priority: the return keeps the method_6052 entity
        // from replacing it.
        var attacker = owner.method_6065();
        if (attacker != null && attacker.method_5805() && attacker != this && !this.sharesOwner(attacker)) {
            this.method_5980(attacker);
            return;
        }

        var attacking = owner.method_6052();
        if (attacking != null && attacking.method_5805() && attacking != this && !this.sharesOwner(attacking)) {
            this.method_5980(attacking);
        }
    }

    /**
     * Looks the UUID up among the server's players, so an owner who is not online resolves to
     * null.
     */
    private net.minecraft.class_3222 ownerPlayer(net.minecraft.class_3218 world) {
        if (this.ownerUuid == null) {
            return null;
        }
        return world.method_8503().method_3760().method_14602(this.ownerUuid);
    }

    /**
     * Only while method_5799() is true. Vertical speed is raised to at least 0.12: -0.3 becomes
     * 0.12, while 0.5 stays 0.5.
     */
    private void swimIfNeeded() {
        if (!this.method_5799()) {
            return;
        }
        var velocity = this.method_18798();
        this.method_18800(velocity.field_1352, Math.max(velocity.field_1351, 0.12), velocity.field_1350);
        this.field_6037 = true;
    }

    private boolean belongsToOwner(net.minecraft.class_1309 entity) {
        return this.ownerUuid != null
                && entity instanceof net.minecraft.class_3222 player
                && player.method_5667().equals(this.ownerUuid);
    }

    /**
     * Checks entity for null because method_5968() may return null when called from
     * followAndProtectOwner.
     */
    private boolean sharesOwner(net.minecraft.class_1309 entity) {
        return this.ownerUuid != null && entity != null && entity.method_5752().contains(OWNER_TAG_PREFIX + this.ownerUuid);
    }

    /**
     * Turns a malformed UUID string into an empty Optional instead of an exception.
     */
    private static Optional<UUID> parseUuid(String value) {
        try {
            return Optional.of(UUID.fromString(value));
        } catch (IllegalArgumentException exception) {
            return Optional.empty();
        }
    }

    /**
     * Heals each player or village ally within the bounding box grown by 12 by 2, and only those
     * below maximum health.
     */
    private void healVillageAllies() {
        for (var target : this.method_73183().method_8390(net.minecraft.class_1309.class, this.method_5829().method_1014(12.0), PatchGolemEntity::isHealableByEmeraldGolem)) {
            if (target.method_6032() < target.method_6063()) {
                target.method_6025(2.0F);
            }
        }
    }

    private void clearNegativeEffects(net.minecraft.class_3218 world) {
        var box = this.method_5829().method_1014(10.0);
        for (var target : world.method_8390(net.minecraft.class_1309.class, box, PatchGolemEntity::isVillageAlly)) {
            target.method_6016(net.minecraft.class_1294.field_5899);
            target.method_6016(net.minecraft.class_1294.field_5920);
            target.method_6016(net.minecraft.class_1294.field_5911);
            target.method_6016(net.minecraft.class_1294.field_5909);
            target.method_6016(net.minecraft.class_1294.field_5919);
        }
    }

    private static boolean isMagic(net.minecraft.class_1282 source) {
        return source.method_49708(net.minecraft.class_8111.field_42349)
                || source.method_49708(net.minecraft.class_8111.field_42329)
                || source.method_49708(net.minecraft.class_8111.field_42350)
                || source.method_49708(net.minecraft.class_8111.field_42351)
                || source.method_49708(net.minecraft.class_8111.field_42333);
    }

    /**
     * ZOMBIE golems are class_1439 instances too, so they are rejected first; otherwise the last
     * clause would count them as allies. A class_1439 that is also a class_1588 is not an ally.
     */
    static boolean isVillageAlly(net.minecraft.class_1309 entity) {
        if (entity instanceof PatchGolemEntity golem && golem.variant == PatchGolemVariant.ZOMBIE) {
            return false;
        }
        return entity instanceof net.minecraft.class_1646
                || entity instanceof VillageChiefEntity
                || entity instanceof AbstractVillageGuardEntity
                || (entity instanceof net.minecraft.class_1439 && !(entity instanceof net.minecraft.class_1588));
    }

    /**
     * Players qualify in addition to village allies.
     */
    private static boolean isHealableByEmeraldGolem(net.minecraft.class_1309 entity) {
        return entity instanceof net.minecraft.class_1657 || isVillageAlly(entity);
    }
}
