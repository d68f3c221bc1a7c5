// Stand-in for Minecraft's ComponentChanges: how a stack's components differ from its item's defaults (a null value marks a removal).
package net.minecraft;

import java.util.Map;

public final class class_9326 {
	final Map<class_9331<?>, Object> changes;

	class_9326(Map<class_9331<?>, Object> changes) {
		this.changes = changes;
	}

	public boolean method_57848() {
		return changes.isEmpty();
	}
}
