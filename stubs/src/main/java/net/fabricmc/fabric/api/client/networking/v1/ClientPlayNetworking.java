// Stand-in for Fabric API's ClientPlayNetworking: send() writes the payload with its codec, reads it back and hands it to the server receiver in-process.
package net.fabricmc.fabric.api.client.networking.v1;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_310;
import net.minecraft.class_3222;
import net.minecraft.class_8710;

public final class ClientPlayNetworking {
	private ClientPlayNetworking() {
	}

	public static boolean canSend(class_8710.class_9154<?> type) {
		Object player = class_310.method_1551().field_1724;
		return player instanceof class_3222 && ServerPlayNetworking.hasReceiver(type);
	}

	public static void send(class_8710 payload) {
		Object client = class_310.method_1551().field_1724;
		if (!(client instanceof class_3222 player)) {
			throw new IllegalStateException("Cannot send packets when not in game!");
		}
		ServerPlayNetworking.deliver(PayloadTypeRegistry.playC2S().transfer(payload), player);
	}
}
