// Stand-in for Minecraft's MutableText (Mojang: MutableComponent): a text that more text can be appended to.
package net.minecraft;

public class class_5250 implements class_2561 {
	private final StringBuilder content;

	class_5250(String content) {
		this.content = new StringBuilder(content);
	}

	public class_5250 append(class_2561 text) {
		// Only the appended text's string is kept, so its style is lost, unlike Minecraft.
		content.append(text.getString());
		return this;
	}

	@Override
	public String getString() {
		return content.toString();
	}

	@Override
	public String toString() {
		return getString();
	}
}
