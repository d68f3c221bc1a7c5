// Stand-in for Minecraft's StructurePlacementData: how a template is turned and mirrored when placed.
package net.minecraft;

public class class_3492 {
	private class_2415 mirror = class_2415.field_11302;
	private class_2470 rotation = class_2470.field_11467;
	/**
	 * Stored but never read here; Minecraft applies these settings when placing.
	 */
	private boolean ignoreEntities;
	private boolean updateNeighbors;

	public class_3492 method_15125(class_2415 mirror) {
		this.mirror = mirror;
		return this;
	}

	public class_3492 method_15123(class_2470 rotation) {
		this.rotation = rotation;
		return this;
	}

	public class_3492 method_15133(boolean ignoreEntities) {
		this.ignoreEntities = ignoreEntities;
		return this;
	}

	public class_3492 method_15131(boolean updateNeighbors) {
		this.updateNeighbors = updateNeighbors;
		return this;
	}

	public class_2415 method_15114() {
		return mirror;
	}

	public class_2470 method_15113() {
		return rotation;
	}
}
