// Stand-in for Fabric API's Event: keeps its listeners; invoker() calls them all through one listener.
package net.fabricmc.fabric.api.event;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public final class Event<T> {
	private final List<T> listeners = new ArrayList<>();
	private final Function<List<T>, T> combiner;

	public Event(Function<List<T>, T> combiner) {
		this.combiner = combiner;
	}

	public void register(T listener) {
		listeners.add(listener);
	}

	public T invoker() {
		return combiner.apply(List.copyOf(listeners));
	}

	public List<T> listeners() {
		return List.copyOf(listeners);
	}
}
