// Stand-in for Fabric API's ClientTickEvents: fired by the host at the start of each client tick, before input is handled.
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_310;

public final class ClientTickEvents {
	public static final Event<StartTick> START_CLIENT_TICK = new Event<>(listeners -> client -> {
		for (StartTick listener : listeners) {
			listener.onStartTick(client);
		}
	});

	private ClientTickEvents() {
	}

	@FunctionalInterface
	public interface StartTick {
		void onStartTick(class_310 client);
	}
}
