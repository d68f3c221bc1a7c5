// Stand-in for Fabric API's PayloadTypeRegistry: keeps each payload id's codec; the in-process connection writes and reads payloads with it.
package net.fabricmc.fabric.api.networking.v1;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;
import net.minecraft.class_2540;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public final class PayloadTypeRegistry<B extends class_2540> {
	private static final PayloadTypeRegistry<class_9129> PLAY_C2S = new PayloadTypeRegistry<>(class_9129::new);
	private final Map<class_8710.class_9154<?>, class_9139<? super B, ? extends class_8710>> codecs = new HashMap<>();
	private final Supplier<B> buffers;

	private PayloadTypeRegistry(Supplier<B> buffers) {
		this.buffers = buffers;
	}

	public static PayloadTypeRegistry<class_9129> playC2S() {
		return PLAY_C2S;
	}

	/**
	 * Returns nothing in this stub, unlike Fabric API, whose register gives back the payload type
	 * that pairs the id with its codec.
	 */
	public <T extends class_8710> void register(class_8710.class_9154<T> id, class_9139<? super B, T> codec) {
		if (codecs.putIfAbsent(id, codec) != null) {
			throw new IllegalArgumentException("Packet type " + id.id() + " is already registered");
		}
	}

	boolean has(class_8710.class_9154<?> id) {
		return codecs.containsKey(id);
	}

	@SuppressWarnings("unchecked")
	public <T extends class_8710> T transfer(T payload) {
		class_9139<? super B, T> codec = (class_9139<? super B, T>) codecs.get(payload.type());
		if (codec == null) {
			throw new IllegalArgumentException("Packet type " + payload.type().id() + " is not registered");
		}
		B buf = buffers.get();
		codec.encode(buf, payload);
		return codec.decode(buf);
	}
}
