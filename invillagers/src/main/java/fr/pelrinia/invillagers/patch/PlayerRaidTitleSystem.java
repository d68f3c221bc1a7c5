/*
 * Tracks a per-player title level from 0 to 4 and turns it into a lasting field_18980 effect.
 * Levels live in a saved state with a codec, so they survive restarts. award raises a player's
 * level, and the tick handler that initialize registers keeps every online player's effect topped
 * up at a strength that matches the level. titleText builds the translatable message for a level.
 */
package fr.pelrinia.invillagers.patch;

import com.mojang.serialization.Codec;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.class_10741;
import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_18;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_4284;
import net.minecraft.server.MinecraftServer;

final class PlayerRaidTitleSystem {
    private static final int MAX_TITLE_LEVEL = 4;
    /**
     * This works with the 100-tick threshold in refreshPlayerDiscounts. An effect applied at 220
     * ticks is renewed once fewer than 100 remain, about 121 ticks later, so it never runs out
     * while the level is held.
     */
    private static final int HERO_REFRESH_DURATION = 220;
    /**
     * Stored under this name, created empty through the no-argument constructor, and read and
     * written with CODEC.
     */
    private static final class_10741<PlayerRaidTitleState> TYPE = new class_10741("invillagers_player_raid_titles", PlayerRaidTitleState::new, PlayerRaidTitleState.CODEC, class_4284.field_45081);
    private static boolean initialized;

    private PlayerRaidTitleSystem() {}

    static void initialize() {
        if (initialized) return;
        initialized = true;
        // Runs for every player on every tick; players at level 0 return early inside
        // refreshPlayerDiscounts.
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            for (class_3222 player : server.method_3760().method_14571()) {
                refreshPlayerDiscounts(player, getTitleLevel(player));
            }
        });
    }

    /**
     * Adds one and caps the result at MAX_TITLE_LEVEL, so 3 becomes 4 and 4 stays 4. setLevel
     * marks the state for saving, the effect is refreshed at once, and the new level is returned.
     */
    static int award(class_3222 player) {
        // The state hangs off the server's method_30002 world, so a single table serves the player
        // in every dimension.
        PlayerRaidTitleState state = getState(player.method_51469().method_8503());
        int nextLevel = Math.min(MAX_TITLE_LEVEL, state.level(player.method_5667()) + 1);
        state.setLevel(player.method_5667(), nextLevel);
        refreshPlayerDiscounts(player, nextLevel);
        return nextLevel;
    }

    static int getTitleLevel(class_3222 player) {
        return getState(player.method_51469().method_8503()).level(player.method_5667());
    }

    static class_2561 titleText(int level) {
        return class_2561.method_43469("title.invillagers.enemy_defeated", level);
    }

    private static void refreshPlayerDiscounts(class_3222 player, int level) {
        if (level <= 0) return;
        // The level is already at least 1 here, so the clamp only caps it at 4; the amplifier
        // equals the level.
        int amplifier = Math.min(MAX_TITLE_LEVEL, Math.max(1, level));
        class_1293 current = player.method_6112(class_1294.field_18980);
        // Nothing is done while the existing effect has at least 100 ticks left at an equal or
        // higher amplifier. A stronger effect from elsewhere is left alone until it runs low, and
        // then this amplifier replaces it.
        if (current != null
                && current.method_5584() >= 100
                && current.method_5578() >= amplifier) {
            return;
        }
        player.method_6092(new class_1293(class_1294.field_18980, HERO_REFRESH_DURATION, amplifier, false, true, true));
    }

    private static PlayerRaidTitleState getState(MinecraftServer server) {
        return server.method_30002().method_17983().method_17924(TYPE);
    }

    private static final class PlayerRaidTitleState extends class_18 {
        /**
         * Keys are saved as strings and mapped to UUIDs on load and back to strings on save.
         */
        private static final Codec<PlayerRaidTitleState> CODEC = Codec.unboundedMap(Codec.STRING, Codec.INT)
                .xmap(PlayerRaidTitleState::fromCodec, PlayerRaidTitleState::toCodec);
        private final Map<UUID, Integer> levels;

        private PlayerRaidTitleState() {
            this(new HashMap<>());
        }

        private PlayerRaidTitleState(Map<UUID, Integer> levels) {
            this.levels = levels;
        }

        private static PlayerRaidTitleState fromCodec(Map<String, Integer> raw) {
            Map<UUID, Integer> levels = new HashMap<>();
            // Any entry whose key is not a valid UUID string is dropped silently during loading.
            for (Map.Entry<String, Integer> entry : raw.entrySet()) {
                try {
                    levels.put(UUID.fromString(entry.getKey()), entry.getValue());
                } catch (IllegalArgumentException ignored) {
                }
            }
            return new PlayerRaidTitleState(levels);
        }

        private Map<String, Integer> toCodec() {
            Map<String, Integer> raw = new HashMap<>();
            for (Map.Entry<UUID, Integer> entry : this.levels.entrySet()) {
                raw.put(entry.getKey().toString(), entry.getValue());
            }
            return raw;
        }

        /**
         * A player with no entry counts as level 0.
         */
        private int level(UUID playerUuid) {
            return this.levels.getOrDefault(playerUuid, 0);
        }

        private void setLevel(UUID playerUuid, int level) {
            this.levels.put(playerUuid, level);
            // method_80 flags the state as changed so the new level is saved.
            method_80();
        }
    }
}
