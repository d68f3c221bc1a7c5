/*
 * Makes iron golems follow and defend the player who owns them, with ownership recorded as a
 * string tag on the golem. initialize hooks tick onto the end of every server tick. tick visits
 * every player in every world, and tickPlayerGolems gathers nearby golems that pass method_5805,
 * claims eligible unowned ones and hands owned ones to followAndProtect. followAndProtect moves a
 * golem toward its owner and retargets it from the player's recent combat. The tags are the only
 * shared state, so a golem tagged elsewhere with the same format is handled the same way.
 */
package fr.pelrinia.invillagers.patch;

import java.util.List;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.class_1309;
import net.minecraft.class_1439;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

final class PlayerBuiltGolemFollowSystem {
    private static final String OWNER_TAG_PREFIX = "invillagers.owner.";
    /**
     * With an interval of 1 the modulo is always 0, so every world is processed on every tick; a
     * larger value would thin the work out.
     */
    private static final long CHECK_INTERVAL = 1L;
    private static boolean initialized;

    private PlayerBuiltGolemFollowSystem() {}

    static void initialize() {
        // The guard keeps a second call from registering the tick handler twice.
        if (initialized) return;
        initialized = true;
        ServerTickEvents.END_SERVER_TICK.register(PlayerBuiltGolemFollowSystem::tick);
    }

    private static void tick(MinecraftServer server) {
        for (class_3218 world : server.method_3738()) {
            if (world.method_8510() % CHECK_INTERVAL != 0L) continue;
            for (class_3222 player : world.method_18456()) {
                tickPlayerGolems(world, player);
            }
        }
    }

    private static void tickPlayerGolems(class_3218 world, class_3222 player) {
        // The box grows by 96 horizontally and 32 vertically. A golem outside it is not touched in
        // this player's pass, even if that player owns it.
        class_238 searchBox = player.method_5829().method_1009(96.0, 32.0, 96.0);
        List<class_1439> nearbyIronGolems = world.method_8390(class_1439.class, searchBox, class_1309::method_5805);
        for (class_1439 golem : nearbyIronGolems) {
            if (isHostilePatchGolem(golem)) continue;
            // An owned golem is handled only in its owner's pass; the other players skip it, so it
            // is never pulled between players.
            if (hasAnyOwner(golem)) {
                if (!belongsToPlayer(golem, player)) continue;
                followAndProtect(golem, player);
                continue;
            }
            // An unowned golem is claimed only when method_6496 holds and it is within 12 blocks
            // (144 squared). If two players qualify, the one the world lists first claims it, and
            // later passes see the tag.
            if (!golem.method_6496()) continue;
            if (golem.method_5858(player) <= 144.0) {
                markOwner(golem, player);
                followAndProtect(golem, player);
            }
        }
    }

    private static void followAndProtect(class_1439 golem, class_3222 player) {
        swimIfNeeded(golem);
        double distanceSquared = golem.method_5858(player);
        // The thresholds are squared distances. Beyond 24 blocks (576) the golem is moved onto the
        // player with its rotation kept and its navigation stopped. Between 6 (36) and 24 blocks
        // it paths to the player at speed 1.1. Within 6 blocks it gets no movement command.
        if (distanceSquared > 576.0) {
            golem.method_5808(player.method_23317(), player.method_23318(), player.method_23321(), golem.method_36454(), golem.method_36455());
            golem.method_5942().method_6340();
        } else if (distanceSquared > 36.0) {
            golem.method_5942().method_6335(player, 1.1);
        }

        class_1309 currentTarget = golem.method_5968();
        // A target that is the owner, or that carries one of the golem's owner tags, is dropped.
        if (currentTarget == player || sharesOwner(golem, currentTarget)) {
            golem.method_5980(null);
        }

        // The player's method_6065 entity takes priority, and the return keeps the method_6052
        // entity from overwriting it in the same tick.
        class_1309 attacker = player.method_6065();
        if (attacker != null && attacker.method_5805() && attacker != golem && !sharesOwner(golem, attacker)) {
            golem.method_5980(attacker);
            return;
        }

        class_1309 attacking = player.method_6052();
        if (attacking != null && attacking.method_5805() && attacking != golem && !sharesOwner(golem, attacking)) {
            golem.method_5980(attacking);
        }
    }

    private static void swimIfNeeded(class_1439 golem) {
        // When method_5799 holds, the vertical velocity is raised to at least 0.12 while the
        // horizontal parts are kept, and field_6037 is set alongside.
        if (!golem.method_5799()) return;
        class_243 velocity = golem.method_18798();
        golem.method_18800(velocity.field_1352, Math.max(velocity.field_1351, 0.12), velocity.field_1350);
        golem.field_6037 = true;
    }

    /**
     * Patch golems of the ZOMBIE variant are never claimed or moved here.
     */
    private static boolean isHostilePatchGolem(class_1439 golem) {
        if (!(golem instanceof PatchGolemEntity patchGolem) || patchGolem.getPatchVariant() != PatchGolemVariant.ZOMBIE) {
            return false;
        }
        return true;
    }

    private static void markOwner(class_1439 golem, class_3222 player) {
        golem.method_5780(ownerTag(player));
        golem.method_5971();
    }

    private static boolean belongsToPlayer(class_1439 golem, class_3222 player) {
        return golem.method_5752().contains(ownerTag(player));
    }

    private static boolean hasAnyOwner(class_1439 golem) {
        for (String tag : golem.method_5752()) {
            if (!tag.startsWith(OWNER_TAG_PREFIX)) continue;
            return true;
        }
        return false;
    }

    /**
     * Returns true when the entity carries any of the golem's owner tags, and false for null.
     * Golems of one owner ignore each other this way. The owner player normally has no such tag,
     * which is why followAndProtect compares against the player directly.
     */
    private static boolean sharesOwner(class_1439 golem, class_1309 entity) {
        if (entity == null) return false;
        for (String tag : golem.method_5752()) {
            if (!tag.startsWith(OWNER_TAG_PREFIX)) continue;
            if (entity.method_5752().contains(tag)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The tag is the prefix followed by the player's method_5845 string.
     * PlayerOwnedGolemSpawnEggItem writes the same literal prefix.
     */
    private static String ownerTag(class_3222 player) {
        return OWNER_TAG_PREFIX + player.method_5845();
    }
}
