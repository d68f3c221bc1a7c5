/*
 * Spawn egg that places its entity against the clicked face and ties it to the using player from
 * the start. On the server it creates the entity, centers it on the target block, records the
 * owner before adding it to the world, and consumes one egg unless the user's abilities say
 * otherwise. How the owner is recorded depends on the golem class. Two of the classes get the same
 * owner tag format that PlayerBuiltGolemFollowSystem reads.
 */
package fr.pelrinia.invillagers.patch;

import fr.pelrinia.invillagers.entity.CompanionIronGolemEntity;
import fr.pelrinia.invillagers.entity.DiamondGolemEntity;
import fr.pelrinia.invillagers.item.ModSpawnEggItem;

import net.minecraft.class_1269;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1838;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3730;

public final class PlayerOwnedGolemSpawnEggItem extends ModSpawnEggItem {
    private final class_1299<?> entityType;

    public PlayerOwnedGolemSpawnEggItem(class_1299<?> entityType, class_1792.class_1793 settings) {
        super(entityType, settings);
        this.entityType = entityType;
    }

    @Override
    public class_1269 method_7884(class_1838 context) {
        class_1937 world = context.method_8045();
        // On the client it returns field_5812 without spawning; all the work happens on the
        // server.
        if (world.method_8608()) {
            return class_1269.field_5812;
        }
        if (!(world instanceof class_3218 serverWorld)) {
            return class_1269.field_5811;
        }

        // The target is the block next to the clicked one on the clicked side; clicking the top of
        // a block at y 64 spawns at y 65.
        class_2338 spawnPos = context.method_8037().method_10093(context.method_8038());
        class_1297 entity = this.entityType.method_5883(serverWorld, class_3730.field_16465);
        // When the entity cannot be created it returns field_5814 and the egg is not consumed.
        if (entity == null) {
            return class_1269.field_5814;
        }

        entity.method_5808(spawnPos.method_10263() + 0.5, spawnPos.method_10264(), spawnPos.method_10260() + 0.5, 0.0F, 0.0F);
        // The owner is assigned before method_8649, so the entity enters the world already owned.
        assignOwner(entity, context.method_8036());
        serverWorld.method_8649(entity);

        class_1799 stack = context.method_8041();
        class_1657 player = context.method_8036();
        // With no player, one egg is still consumed; a player whose field_7477 ability flag is set
        // keeps the egg.
        if (player == null || !player.method_31549().field_7477) {
            stack.method_7934(1);
        }
        return class_1269.field_5812;
    }

    /**
     * A user who is not a server player leaves the entity unowned, as does any class not listed.
     * The instanceof checks run in order and the first match wins.
     */
    private static void assignOwner(class_1297 entity, class_1657 player) {
        if (!(player instanceof class_3222 serverPlayer)) {
            return;
        }
        if (entity instanceof PatchGolemEntity golem) {
            golem.setPlayerOwner(serverPlayer);
        } else if (entity instanceof CompanionIronGolemEntity companionGolem) {
            companionGolem.setCommander(serverPlayer);
            companionGolem.method_5780("invillagers.owner." + serverPlayer.method_5845());
            companionGolem.method_5971();
        } else if (entity instanceof DiamondGolemEntity diamondGolem) {
            diamondGolem.setCommander(serverPlayer);
            diamondGolem.method_5780("invillagers.owner." + serverPlayer.method_5845());
            diamondGolem.method_5971();
        }
    }
}
