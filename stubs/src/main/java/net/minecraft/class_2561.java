// Stand-in for Minecraft's Text: a chat message, literal or translatable; no formatting.
package net.minecraft;

import java.util.Arrays;

public interface class_2561 {
	String getString();

	static class_2561 method_43470(String literal) {
		return () -> literal;
	}

	static class_2561 method_43471(String key) {
		return () -> key;
	}

	/** A translatable text shows its key followed by its arguments, as no language file is loaded. */
	static class_2561 method_43469(String key, Object... args) {
		String shown = key + Arrays.toString(Arrays.stream(args).map(arg -> arg instanceof class_2561 text ? text.getString() : String.valueOf(arg)).toArray());
		return () -> shown;
	}
}
