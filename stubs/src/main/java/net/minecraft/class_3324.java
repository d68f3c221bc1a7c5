// Stand-in for Minecraft's PlayerManager (Mojang: PlayerList): the players in the server's levels.
package net.minecraft;

import net.minecraft.server.MinecraftServer;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class class_3324 {
	private final MinecraftServer server;

	public class_3324(MinecraftServer server) {
		this.server = server;
	}

	/**
	 * Gathered anew from levels, unlike Minecraft, which returns its stored list.
	 */
	public List<class_3222> method_14571() {
		List<class_3222> players = new ArrayList<>();
		server.method_3738().forEach(world -> players.addAll(world.method_18456()));
		return players;
	}

	public class_3222 method_14602(UUID uuid) {
		return method_14571().stream().filter(player -> player.method_5667().equals(uuid)).findFirst().orElse(null);
	}
}
