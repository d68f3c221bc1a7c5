// Stand-in for Fabric API's ServerTickEvents: fired by the host at the end of each server tick and of each level's tick.
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_3218;
import net.minecraft.server.MinecraftServer;

public final class ServerTickEvents {
	public static final Event<EndTick> END_SERVER_TICK = new Event<>(listeners -> server -> {
		for (EndTick listener : listeners) {
			listener.onEndTick(server);
		}
	});
	public static final Event<EndWorldTick> END_WORLD_TICK = new Event<>(listeners -> world -> {
		for (EndWorldTick listener : listeners) {
			listener.onEndTick(world);
		}
	});

	private ServerTickEvents() {
	}

	public interface EndTick {
		void onEndTick(MinecraftServer server);
	}

	public interface EndWorldTick {
		void onEndTick(class_3218 world);
	}
}
