// Stand-in for Minecraft's BlockArgumentParser: reads a block state written as "ns:id[key=value,…]".
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public final class class_2259 {
	private class_2259() {
	}

	/** Trailing block-entity data ("{…}") is ignored. */
	public static class_7211 method_41957(class_2378<class_2248> blocks, String text, boolean allowNbt) {
		// allowNbt is ignored and nothing is validated, whereas Minecraft's parser throws a syntax
		// exception on bad input.
		int nbt = text.indexOf('{');
		String state = nbt >= 0 ? text.substring(0, nbt) : text;
		int open = state.indexOf('[');
		Map<String, String> properties = new HashMap<>();
		if (open >= 0) {
			String inside = state.substring(open + 1, state.lastIndexOf(']') > open ? state.lastIndexOf(']') : state.length());
			for (String pair : inside.split(",")) {
				int equals = pair.indexOf('=');
				if (equals > 0) {
					properties.put(pair.substring(0, equals).trim(), pair.substring(equals + 1).trim());
				}
			}
			state = state.substring(0, open);
		}
		return new class_7211(class_2680.of(class_2960.method_60654(state.trim()), properties));
	}

	/** Stand-in for BlockArgumentParser.BlockResult. */
	public record class_7211(class_2680 comp_622) {
	}
}
