// Stand-in for Minecraft's Text (Mojang: Component): a chat message, literal or translatable; no formatting.
package net.minecraft;

import java.util.Arrays;

public interface class_2561 {
	String getString();

	static class_5250 method_43473() {
		return new class_5250("");
	}

	static class_5250 method_43470(String literal) {
		return new class_5250(literal);
	}

	static class_5250 literal(String literal) {
		return method_43470(literal);
	}

	/** A translatable text shows its key, as no language file is loaded. */
	static class_5250 method_43471(String key) {
		return new class_5250(key);
	}

	static class_5250 translatable(String key) {
		return method_43471(key);
	}

	/** A translatable text shows its key followed by its arguments, as no language file is loaded. */
	static class_5250 method_43469(String key, Object... args) {
		return new class_5250(key + Arrays.toString(Arrays.stream(args).map(arg -> arg instanceof class_2561 text ? text.getString() : String.valueOf(arg)).toArray()));
	}
}
