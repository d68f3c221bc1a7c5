// Stand-in for Fabric API's EntityRendererRegistry: keeps one renderer factory per entity type; a later registration replaces an earlier one.
package net.fabricmc.fabric.api.client.rendering.v1;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_5617;

public final class EntityRendererRegistry {
	private static final Map<class_1299<?>, class_5617<?>> FACTORIES = new LinkedHashMap<>();

	private EntityRendererRegistry() {
	}

	public static <E extends class_1297> void register(class_1299<? extends E> type, class_5617<E> factory) {
		FACTORIES.put(type, factory);
	}

	/** Host side: the factory the client builds this type's renderer with, or null. */
	@SuppressWarnings("unchecked")
	public static <E extends class_1297> class_5617<E> factory(class_1299<E> type) {
		return (class_5617<E>) FACTORIES.get(type);
	}
}
