// Stand-in for Minecraft's Path: the nodes a mob walks along toward a target block.
package net.minecraft;

import java.util.List;

public class class_11 {
	private final List<class_9> nodes;
	private final class_2338 target;
	private final boolean reachesTarget;

	public class_11(List<class_9> nodes, class_2338 target, boolean reachesTarget) {
		this.nodes = nodes;
		this.target = target;
		this.reachesTarget = reachesTarget;
	}

	public class_9 method_45() {
		return nodes.isEmpty() ? null : nodes.get(nodes.size() - 1);
	}

	public class_2338 method_48() {
		return target;
	}

	public boolean method_21655() {
		return reachesTarget;
	}
}
