// Stand-in for Minecraft's Brain: a mob's memories, kept per memory type.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

/**
 * Keeps any memory type, without expiry; the game stores memories only for the types registered
 * with the brain.
 */
public class class_4095<E extends class_1309> {
	private final Map<class_4140<?>, Object> memories = new HashMap<>();

	public <U> void method_18878(class_4140<U> type, U value) {
		if (value == null) {
			memories.remove(type);
		} else {
			memories.put(type, value);
		}
	}

	@SuppressWarnings("unchecked")
	public <U> Optional<U> method_18904(class_4140<U> type) {
		return Optional.ofNullable((U) memories.get(type));
	}

	public <U> void method_18875(class_4140<U> type) {
		memories.remove(type);
	}

	public boolean method_18896(class_4140<?> type) {
		return memories.containsKey(type);
	}
}
