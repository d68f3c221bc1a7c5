// Stand-in for Minecraft's StructureStart: the flat world places no worldgen structure, so every start is empty.
package net.minecraft;

import java.util.List;

public class class_3449 {
	static final class_3449 EMPTY = new class_3449();

	public boolean method_16657() {
		return false;
	}

	public List<Object> method_14963() {
		return List.of();
	}
}
