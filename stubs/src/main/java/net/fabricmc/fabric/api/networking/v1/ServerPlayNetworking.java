// Stand-in for Fabric API's ServerPlayNetworking: keeps the server-side payload receivers; deliver() hands a payload to one in-process.
package net.fabricmc.fabric.api.networking.v1;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.class_3222;
import net.minecraft.class_8710;

public final class ServerPlayNetworking {
	private static final Map<class_8710.class_9154<?>, PlayPayloadHandler<?>> RECEIVERS = new HashMap<>();

	private ServerPlayNetworking() {
	}

	public static <T extends class_8710> boolean registerGlobalReceiver(class_8710.class_9154<T> type, PlayPayloadHandler<T> handler) {
		if (!PayloadTypeRegistry.playC2S().has(type)) {
			throw new IllegalArgumentException("Cannot register handler as no payload type has been registered with name " + type.id());
		}
		return RECEIVERS.putIfAbsent(type, handler) == null;
	}

	public static boolean hasReceiver(class_8710.class_9154<?> type) {
		return RECEIVERS.containsKey(type);
	}

	@SuppressWarnings("unchecked")
	public static <T extends class_8710> boolean deliver(T payload, class_3222 player) {
		PlayPayloadHandler<T> handler = (PlayPayloadHandler<T>) RECEIVERS.get(payload.type());
		if (handler == null) {
			return false;
		}
		handler.receive(payload, new Context(player));
		return true;
	}

	public interface PlayPayloadHandler<T extends class_8710> {
		void receive(T payload, Context context);
	}

	/**
	 * Carries only the player, unlike Fabric API's Context, which also gives the server and a
	 * response sender.
	 */
	public record Context(class_3222 player) {
	}
}
