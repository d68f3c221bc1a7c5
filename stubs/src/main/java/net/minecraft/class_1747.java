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

	/** Places the state at the context's position; true when the level took it. */
	protected boolean method_7708(class_1838 context, class_2680 state) {
		return context.method_8045().method_8652(context.method_8037(), state, 3);
	}

	public class_2248 getBlock() {
		return method_7711();
	}

	/** Places the block against the clicked face when that spot is air, then the block's placed hook; uses up one unless creative. */
	@Override
	public class_1269 method_7884(class_1838 context) {
		class_1937 world = context.method_8045();
		class_2338 pos = context.method_8037().method_10093(context.method_8038());
		// The default state is placed; Minecraft asks the block for its placement state.
		class_2680 state = block.method_9564();
		if (!world.method_8320(pos).method_26215() || !method_7708(new class_1838(world, context.method_8036(), context.method_8041(), pos, context.method_8038()), state)) {
			return class_1269.field_5814;
		}
		block.method_9567(world, pos, state, context.method_8036(), context.method_8041());
		if (context.method_8036() == null || !context.method_8036().method_31549().field_7477) {
			context.method_8041().method_7934(1);
		}
		return class_1269.field_5812;
	}
}
