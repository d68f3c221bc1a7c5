// Stand-in for Minecraft's BlockItem: the item that stands for a block; it records itself as that block's item.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public class class_1747 extends class_1792 {
	static final Map<class_2248, class_1792> BLOCK_ITEMS = new HashMap<>();
	private final class_2248 block;

	public class_1747(class_2248 block, class_1792.class_1793 settings) {
		super(settings);
		this.block = block;
		BLOCK_ITEMS.putIfAbsent(block, this);
	}

	public class_2248 method_7711() {
		return block;
	}

	public class_2248 getBlock() {
		return method_7711();
	}
}
